package com.obmefen.momsays.billing;

import java.util.HashMap;

/**
 * The store listings returned by a query, by SKU.
 */
public class Inventory {
    final HashMap<String, SkuDetails> skuMap = new HashMap<>();

    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }
}

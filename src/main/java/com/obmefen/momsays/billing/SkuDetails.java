/*
 * Holds the listing fields of one SKU, parsed from a single DETAILS_LIST entry and read through
 * the getters.
 */
package com.obmefen.momsays.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store listing of one SKU, read from an entry of the service's DETAILS_LIST.
 */
public class SkuDetails {
    final String sku;
    final String title;
    final String price;
    final String description;

    /**
     * Only malformed JSON throws; optString gives an empty field for a missing key instead of an
     * exception.
     */
    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        sku = o.optString("productId");
        title = o.optString("title");
        price = o.optString("price");
        description = o.optString("description");
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    public String getDescription() {
        return description;
    }
}

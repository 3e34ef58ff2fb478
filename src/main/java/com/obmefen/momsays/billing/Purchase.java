package com.obmefen.momsays.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as reported in the service's INAPP_PURCHASE_DATA. Only built once its signature
 * has been verified. State: 0 = purchased, 1 = canceled, 2 = refunded.
 */
public class Purchase {
    final String sku;
    final long purchaseTime;
    final int purchaseState;
    final String token;

    public Purchase(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        sku = o.optString("productId");
        purchaseTime = o.optLong("purchaseTime");
        purchaseState = o.optInt("purchaseState");
        token = o.optString("purchaseToken");
    }

    public String getToken() {
        return token;
    }

    public String getSku() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public int getPurchaseState() {
        return purchaseState;
    }
}

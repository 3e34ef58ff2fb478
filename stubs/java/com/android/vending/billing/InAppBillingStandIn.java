/*
 * Stand-in for the Google Play billing service (the service bound with the action
 * "com.android.vending.billing.InAppBillingService.BIND" in package "com.android.vending"),
 * written from the app's billing helper and the interface com.ixsavo.ipc.IRemoteService.
 * It answers as for a user who has bought nothing: billing is supported, every SKU asked for has
 * a listing, there are no purchases, and a purchase never completes (the buy intent call answers
 * 1, "user canceled", as if the user backed out of the buy screen). It sells nothing, so nothing
 * it answers can make the app paid.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.ixsavo.ipc.IRemoteService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The binder the host hands to the app when it binds the service; it is an IRemoteService itself.
 */
public class InAppBillingStandIn extends Binder implements IRemoteService {

    @Override
    public IBinder asBinder() {
        return this;
    }

    // isBillingSupported: yes, for any type
    @Override
    public int queryStatus(int apiVersion, String packageName, String type) {
        return 0;
    }

    // getSkuDetails: a listing for each SKU in ITEM_ID_LIST; SKUs naming a year get the yearly price
    @Override
    public Bundle execute(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            String price = sku.contains("year") ? "$9.99" : "$0.99";
            try {
                details.add(new JSONObject().put("productId", sku).put("type", type)
                        .put("price", price).put("title", "Ad-free (" + sku + ")")
                        .put("description", price).toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    // getPurchases: none
    @Override
    public Bundle getResultBundle(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return bundle;
    }

    // getBuyIntent: the user canceled, no BUY_INTENT
    @Override
    public Bundle getDetails(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 1);
        return bundle;
    }

    // getBuyIntentToReplaceSkus: the user canceled, no BUY_INTENT
    @Override
    public Bundle sendRequest(int apiVersion, String packageName, List oldSkus, String newSku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 1);
        return bundle;
    }

    // consumePurchase: 8, item not owned
    @Override
    public int removeCallback(int apiVersion, String packageName, String purchaseToken) {
        return 8;
    }
}

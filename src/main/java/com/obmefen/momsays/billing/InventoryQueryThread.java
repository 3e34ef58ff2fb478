/*
 * Fetches the store listings for a list of subscription SKUs on its own thread. It makes one
 * execute call to the billing service, parses each returned JSON entry into the Inventory, and
 * hands the result to the main looper through InventoryResultRunnable.
 */
package com.obmefen.momsays.billing;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.ixsavo.ipc.IRemoteService;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * Gets the store listings of the subscription SKUs from the billing service and posts the
 * result to the main thread.
 */
class InventoryQueryThread extends Thread {
    final IRemoteService service;
    final String packageName;
    final ArrayList<String> skus;
    final QueryInventoryFinishedListener listener;

    InventoryQueryThread(IRemoteService service, String packageName, ArrayList<String> skus, QueryInventoryFinishedListener listener) {
        this.service = service;
        this.packageName = packageName;
        this.skus = skus;
        this.listener = listener;
    }

    @Override
    public void run() {
        Inventory inventory = new Inventory();
        IabResult result;
        Bundle querySkus = new Bundle();
        // The SKUs go to the service under ITEM_ID_LIST; 3 is the billing API version and "subs"
        // the item type, the same values the helper's other calls pass.
        querySkus.putStringArrayList("ITEM_ID_LIST", skus);
        try {
            Bundle skuDetails = service.execute(3, packageName, "subs", querySkus);
            int response = skuDetails.getInt("RESPONSE_CODE");
            // On a non-zero code the inventory stays empty, but the result still carries that
            // code, so the listener may get, for example, 3 with no listings.
            if (response == 0) {
                for (String json : skuDetails.getStringArrayList("DETAILS_LIST")) {
                    SkuDetails details = new SkuDetails(json);
                    inventory.skuMap.put(details.sku, details);
                }
            }
            result = new IabResult(response, "sku details queried");
        } catch (RemoteException | JSONException e) {
            result = new IabResult(6, "sku details query failed: " + e);
        }
        // Posting through a main-looper Handler makes the listener run on the main thread, on
        // success and on failure alike.
        new Handler(Looper.getMainLooper()).post(new InventoryResultRunnable(listener, result, inventory));
    }
}

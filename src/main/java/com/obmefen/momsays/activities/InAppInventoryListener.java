/*
 * Turns the result of the Play billing inventory query into rows for the purchase screen's
 * adapter. It first closes the activity's shared wait dialog and clears that field. On success it
 * builds one PurchaseItem for each requested SKU from the inventory's details. The item whose SKU
 * matches the saved purchase SKU preference is marked purchased and gets the purchase state saved
 * in preferences. On failure it only shows a toast.
 */
package com.obmefen.momsays.activities;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.obmefen.momsays.DebugLog;
import com.obmefen.momsays.R;
import com.obmefen.momsays.billing.IabResult;
import com.obmefen.momsays.billing.Inventory;
import com.obmefen.momsays.billing.QueryInventoryFinishedListener;

import java.util.ArrayList;

class InAppInventoryListener implements QueryInventoryFinishedListener {
    final InAppPurchaseActivity activity;
    /**
     * SKUs to list, in this order; each one is looked up in the inventory by its string.
     */
    final ArrayList skus;

    InAppInventoryListener(InAppPurchaseActivity activity, ArrayList skus) {
        this.activity = activity;
        this.skus = skus;
    }

    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
        DebugLog.log("InAppPurchaseActivity", "onQueryInventoryFinished");
        if (activity.waitDialog != null) {
            DebugLog.log("InAppPurchaseActivity", "cancel PlayCommDialogFragment");
            activity.waitDialog.cancelDialog();
            activity.waitDialog = null;
        } else {
            DebugLog.log("InAppPurchaseActivity", "PlayCommDialogFragment is null");
        }
        if (result.isFailure()) {
            // handle failure
            Toast.makeText(activity.getContext(), "Failed to retrieve list of upgrades", Toast.LENGTH_LONG).show();
        } else if (result.isSuccess()) {
            // get the SKU of the item we purchased
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getContext());
            // Falls back to "none" when nothing has been bought, so no SKU matches unless one is
            // literally named that.
            String purchasedSKu = prefs.getString(activity.getString(R.string.no_ad_purchase_sku_key), "none");
            for (Object s : skus) {
                String sku = (String) s;
                PurchaseItem purchaseItem = new PurchaseItem();
                purchaseItem.sku = sku;
                purchaseItem.title = inv.getSkuDetails(sku).getTitle();
                purchaseItem.price = inv.getSkuDetails(sku).getPrice();
                purchaseItem.description = inv.getSkuDetails(sku).getDescription();
                purchaseItem.purchased = sku.equals(purchasedSKu);
                if (purchaseItem.purchased) {
                    DebugLog.log("InAppPurchaseActivity", "found purchased item: " + purchaseItem.sku);
                    // Purchase state recorded when the purchase finished, or 99 if that key was
                    // never written.
                    purchaseItem.purchaseState = prefs.getInt(activity.getString(R.string.no_ad_purchase_state_key), 99);
                    DebugLog.log("InAppPurchaseActivity", "set state to: " + purchaseItem.purchaseState);
                    DebugLog.log("InAppPurchaseActivity", "preference state: " + PreferenceManager.getDefaultSharedPreferences(activity.getContext()).getInt(activity.getString(R.string.no_ad_purchase_state_key), 99));
                } else {
                    // A null state marks an item that is not owned.
                    purchaseItem.purchaseState = null;
                }
                activity.purchaseAdapter.addItem(purchaseItem);
            }
        }
    }
}

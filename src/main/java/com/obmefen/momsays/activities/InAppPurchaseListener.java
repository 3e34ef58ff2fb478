/*
 * Handles the end of a Play billing purchase flow. On success it saves the token, SKU, time and
 * state of the purchase in the default shared preferences, starts a service to fetch the
 * subscription expiry and rebuilds the purchase list. A failed result is only logged.
 */
package com.obmefen.momsays.activities;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.obmefen.momsays.DebugLog;
import com.obmefen.momsays.R;
import com.obmefen.momsays.ServerUtils$GetSubscriptionExpiryService;
import com.obmefen.momsays.billing.IabResult;
import com.obmefen.momsays.billing.OnIabPurchaseFinishedListener;
import com.obmefen.momsays.billing.Purchase;

class InAppPurchaseListener implements OnIabPurchaseFinishedListener {
    final InAppPurchaseActivity activity;

    InAppPurchaseListener(InAppPurchaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase info) {
        DebugLog.log("InAppPurchaseActivity", "onIabPurchaseFinished");
        if (result.isSuccess()) {
            DebugLog.log("InAppPurchaseActivity", "result is success");
            // store purchase meta data
            PreferenceManager.getDefaultSharedPreferences(activity.getContext()).edit()
                    .putString(activity.getString(R.string.no_ad_purchase_token_key), info.getToken())
                    .putString(activity.getString(R.string.no_ad_purchase_sku_key), info.getSku())
                    .putLong(activity.getString(R.string.no_ad_purchase_time_key), info.getPurchaseTime())
                    .putInt(activity.getString(R.string.no_ad_purchase_state_key), info.getPurchaseState())
                    .apply();
            // start a service to retrieve and cache the expiration time
            activity.startService(new Intent(activity.getContext(), ServerUtils$GetSubscriptionExpiryService.class));
            // Runs after apply, which updates the in-memory preferences at once, so the rebuilt
            // list already sees the new SKU and state and marks this item purchased.
            activity.buildInventoryList();
        } else {
            DebugLog.log("InAppPurchaseActivity", "result is not success");
        }
    }
}

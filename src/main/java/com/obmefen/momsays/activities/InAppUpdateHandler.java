/*
 * Receives the outcome that the subscription cancel thread posts on the given looper. For either
 * outcome it first closes the cancel progress dialog. On what 0 it writes the canceled state into
 * preferences and rebuilds the purchase list; on what 1 it only shows a failure toast. A weak
 * reference means a message that arrives after the activity is gone is logged and dropped.
 */
package com.obmefen.momsays.activities;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.obmefen.momsays.DebugLog;
import com.obmefen.momsays.R;

import java.lang.ref.WeakReference;

class InAppUpdateHandler extends Handler {
    private final WeakReference activityRef;

    public InAppUpdateHandler(Looper looper, InAppPurchaseActivity activity) {
        super(looper);
        activityRef = new WeakReference(activity);
    }

    @Override
    public void handleMessage(Message msg) {
        DebugLog.log("InAppPurchaseActivity.UIUpdateHandler", "handleMessage");
        InAppPurchaseActivity activity = (InAppPurchaseActivity) activityRef.get();
        if (activity != null) {
            DebugLog.log("InAppPurchaseActivity.UIUpdateHandler", "activity is not null");
            // Closed before what is checked, so the spinner goes away whether or not the cancel
            // worked.
            if (activity.cancelWaitDialog != null) {
                activity.cancelWaitDialog.cancelProgress();
            } else {
                DebugLog.log("InAppPurchaseActivity.UIUpdateHandler", "mCancelWaitDialog is null");
            }
            // 0 and 1 are the success and failure codes that SubscriptionCancelThread sends.
            if (msg.what == 0) {
                DebugLog.log("InAppPurchaseActivity.UIUpdateHandler", "message is cancel success");
                Toast.makeText(activity, "Subscription canceled", Toast.LENGTH_LONG).show();
                // set the state straight to canceled
                PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt(activity.getString(R.string.no_ad_purchase_state_key), 1).apply();
                // rebuild everything
                activity.buildInventoryList();
            } else if (msg.what == 1) {
                Toast.makeText(activity, "Failed to cancel subscription", Toast.LENGTH_LONG).show();
                DebugLog.log("InAppPurchaseActivity.UIUpdateHandler", "message is cancel failure");
            }
        } else {
            DebugLog.log("InAppPurchaseActivity.UIUpdateHandler", "activity is null");
        }
    }
}

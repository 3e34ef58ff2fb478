/*
 * Handles the confirm button of the cancel-subscription dialog: it reads the SKU stored in the
 * fragment's arguments and asks the hosting purchase activity to cancel that subscription.
 */
package com.obmefen.momsays.activities;

import android.content.DialogInterface;

import com.obmefen.momsays.DebugLog;

class ConfirmCancelClickListener implements DialogInterface.OnClickListener {
    final ConfirmCancelDialogFragment fragment;

    ConfirmCancelClickListener(ConfirmCancelDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        DebugLog.log("InAppPurchaseActivity", "cancel clicked");
        // ask the activity to cancel the subscription for this sku
        InAppPurchaseActivity activity = (InAppPurchaseActivity) fragment.getActivity();
        // Relies on the fragment being attached to an InAppPurchaseActivity and having arguments
        // that contain a sku_key string.
        activity.cancelSubscription(fragment.getArguments().getString("sku_key"));
    }
}

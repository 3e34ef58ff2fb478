/*
 * Reacts to billing setup finishing. On success it records that the inventory can be loaded,
 * relabels the wait dialog and starts the inventory query. On failure it closes the dialog and
 * reports that the store could not be reached.
 */
package com.obmefen.momsays.activities;

import android.widget.Toast;

import com.obmefen.momsays.billing.IabResult;
import com.obmefen.momsays.billing.SetupFinishedListener;

class InAppSetupListener implements SetupFinishedListener {
    final InAppPurchaseActivity activity;

    InAppSetupListener(InAppPurchaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSetupFinished(IabResult result) {
        if (result.isSuccess()){
            activity.inventoryLoaded = true;
            if (activity.waitDialog != null) {
                activity.waitDialog.setMessage("Retrieving list of available upgrades");
            }
            activity.buildInventoryList();
        } else {
            activity.inventoryLoaded = false;
            if (activity.waitDialog != null) {
                activity.waitDialog.cancelDialog();
                activity.waitDialog = null;
                // The toast appears only when a wait dialog was open.
                Toast.makeText(activity, "Unable to connect to Google Play Store", Toast.LENGTH_LONG).show();
            }
        }
    }
}

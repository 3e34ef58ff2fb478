/*
 * Tests the upgrade screen against a billing object installed through AppHost.setBilling, whose
 * overridden methods supply the bundles the screen reads. They cover listing the subscriptions,
 * starting a purchase, rejecting a purchase whose signature does not verify, the toasts shown when
 * billing refuses or cannot be bound, and a cancellation that the server rejects. open() and tap()
 * each follow their action with AppHost.run(500), so the asynchronous billing calls finish before
 * the test checks anything. The cancellation test runs an external server process and destroys it
 * in a finally block.
 */
package com.obmefen.momsays.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingStandIn;
import com.obmefen.momsays.AppHost;
import com.obmefen.momsays.InAppUtils;
import com.obmefen.momsays.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseActivityTest {
    static InAppPurchaseActivity open() throws Exception {
        InAppPurchaseActivity activity = Robolectric.buildActivity(InAppPurchaseActivity.class).setup().get();
        AppHost.run(500);
        return activity;
    }

    static void tap(View row) throws Exception {
        AppHost.tap(row);
        AppHost.run(500);
    }

    @Test
    public void listsSubscriptionsAndTapStartsPurchaseThatMustVerify() throws Exception {
        AppHost.configure();
        // a buy screen that opens
        AppHost.setBilling(new InAppBillingStandIn() {
            @Override
            public Bundle getDetails(int api, String pkg, String sku, String type, String payload) {
                Bundle b = new Bundle();
                // The buy intent is a PendingIntent for a "buy" action. FLAG_IMMUTABLE is given
                // because newer Android versions require a mutability flag.
                b.putParcelable("BUY_INTENT", PendingIntent.getActivity(AppHost.app(), 0, new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
                return b;
            }
        });
        TaskListActivity tasks = Robolectric.buildActivity(TaskListActivity.class).setup().get();
        tasks.navigationView.getMenu().performIdentifierAction(R.id.task_list_drawer_purchase, 0);
        // Only create and start run here, so the progress dialog can be checked before the screen
        // resumes and the listing arrives.
        ActivityController<InAppPurchaseActivity> c = Robolectric.buildActivity(InAppPurchaseActivity.class,
                shadowOf(tasks).getNextStartedActivity()).create().start();
        AppHost.step();
        assertEquals("Connecting to Google Play Store", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        InAppPurchaseActivity activity = c.postCreate(null).resume().visible().get();
        AppHost.run(500);

        View monthly = activity.purchaseRecycler.getChildAt(0);
        assertEquals("Ad-free, monthly", ((TextView) monthly.findViewById(R.id.textViewPurchaseTitle)).getText().toString());
        // The second row is the yearly plan, so its price ends in "/year".
        assertTrue(((TextView) activity.purchaseRecycler.getChildAt(1).findViewById(R.id.textViewPurhcasePrice)).getText().toString().endsWith("/year"));
        tap(monthly);
        // A recorded intent sender request shows that tapping the row launched the buy screen's
        // PendingIntent.
        assertNotNull(shadowOf(activity).getLastIntentSenderRequest());

        // the buy screen answers with a purchase whose signature does not verify: nothing is stored
        shadowOf(activity).callOnActivityResult(InAppPurchaseActivity.PURCHASE_REQUEST_CODE, Activity.RESULT_OK, new Intent()
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"no_ad_monthly\",\"purchaseToken\":\"t\",\"purchaseTime\":" + System.currentTimeMillis() + "}")
                .putExtra("INAPP_DATA_SIGNATURE", "c2ln"));
        assertFalse(InAppUtils.hasPurchasedAdFree(activity));
    }

    @Test
    public void billingMissingOrRefusingToasts() throws Exception {
        AppHost.configure();
        // the service refuses the listing, then it is missing
        AppHost.setBilling(new InAppBillingStandIn() {
            @Override
            public Bundle execute(int api, String pkg, String type, Bundle skus) {
                Bundle b = new Bundle();
                // Returning this response code for the listing makes the screen show the
                // listing-failure toast.
                b.putInt("RESPONSE_CODE", 6);
                return b;
            }
        });
        open();
        assertEquals("Failed to retrieve list of upgrades", ShadowToast.getTextOfLatestToast());
        // Making the billing action unbindable means the second open cannot connect at all, which
        // the second toast reports.
        shadowOf(AppHost.app()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        open();
        assertEquals("Unable to connect to Google Play Store", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelSubscriptionFailsAtServer() throws Exception {
        AppHost.configure();
        // These keys make the screen see an existing monthly subscription, so tapping its row
        // offers to cancel it.
        PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().putString("no_ad_purchase_sku_key", "no_ad_monthly")
                .putString("no_ad_purchase_token_key", "t").putInt("no_ad_purchase_state_key", 0).commit();
        Process server = AppHost.startServer();
        try {
            tap(open().purchaseRecycler.getChildAt(0));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The cancellation goes to the server off the main thread, so the test polls for up to
            // 10000 ms until a toast appears.
            assertTrue(AppHost.runUntil(() -> ShadowToast.getLatestToast() != null, 10000));
            assertEquals("Failed to cancel subscription", ShadowToast.getTextOfLatestToast());
        } finally {
            server.destroyForcibly().waitFor();
        }
    }
}

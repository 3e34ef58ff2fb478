/*
 * Checks that opening contacts from the task list's drawer is sometimes replaced by an
 * interstitial ad, and that the ad-free subscription removes the banner and skips the ad. Two
 * pieces of shared state steer each case: the last ad time kept by UtilityTable, and the no-ad
 * keys in the default shared preferences. The contacts helper drives the drawer and reports
 * whether an activity was started, so a null result means the ad dialog took the activity's place.
 * The second test also asks a separate server process for the purchase's expiry.
 */
package com.obmefen.momsays.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obmefen.momsays.AppHost;
import com.obmefen.momsays.R;
import com.obmefen.momsays.db.UtilityTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * Returns the next started activity's intent, or null when the drawer tap started none, which
     * the tests read as the ad dialog being shown instead.
     */
    static Intent contacts(TaskListActivity tasks) {
        tasks.navigationView.getMenu().performIdentifierAction(R.id.task_list_drawer_contacts, 0);
        AppHost.step();
        return shadowOf(tasks).getNextStartedActivity();
    }

    @Test
    public void bannerAndInterstitialAtMostEveryFourHours() {
        AppHost.configure();
        TaskListActivity tasks = Robolectric.buildActivity(TaskListActivity.class).setup().get();
        assertTrue(tasks.findViewById(R.id.adView).isShown());
        // Zero makes the next visit count as the first one, which the test's own comment says
        // skips the ad.
        UtilityTable.setLastAdTime(0L, tasks);
        // the first visit opens the contacts at once; the first ad is due in 24 hours
        assertNotNull(contacts(tasks));
        // 19 * 3600000 is 68,400,000 ms, or 19 hours, so the check leaves five hours of slack
        // below the 24 hours the comment expects.
        assertTrue(UtilityTable.getLastAdTime(tasks) > System.currentTimeMillis() + 19 * 3600000L);
        // Five hours back is more than the four hours the test name allows between ads, so the
        // next visit shows the dialog.
        UtilityTable.setLastAdTime(System.currentTimeMillis() - 5 * 3600000L, tasks);
        assertNull(contacts(tasks));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Backing out of the ad dialog lets the contacts screen start after all.
        ShadowDialog.getLatestDialog().onBackPressed();
        AppHost.step();
        assertNotNull(shadowOf(tasks).getNextStartedActivity());
        // shown just now: no ad
        assertNotNull(contacts(tasks));
        // with the ad-free subscription: no banner
        PreferenceManager.getDefaultSharedPreferences(tasks).edit().putString("no_ad_purchase_sku_key", "no_ad_monthly")
                .putLong("no_ad_expiry_millis_key", System.currentTimeMillis() + 86400000L).commit();
        // A fresh activity is built so its layout is inflated after the expiry, one day
        // (86,400,000 ms) ahead, has been stored.
        assertNull(Robolectric.buildActivity(TaskListActivity.class).setup().get().findViewById(R.id.adView));
    }

    @Test
    public void expiryFromServerEndsAdFree() throws Exception {
        AppHost.configure();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppHost.app());
        // The purchase time is ten days (864,000,000 ms) back and no expiry key is stored, so the
        // expiry has to come from the server.
        prefs.edit().putString("no_ad_purchase_sku_key", "no_ad_monthly").putString("no_ad_purchase_token_key", "t")
                .putLong("no_ad_purchase_time_key", System.currentTimeMillis() - 10 * 86400000L).commit();
        TaskListActivity tasks = Robolectric.buildActivity(TaskListActivity.class).setup().get();
        UtilityTable.setLastAdTime(System.currentTimeMillis() - 5 * 3600000L, tasks);
        // The server runs as its own process and is destroyed in the finally block, so it is
        // stopped even when an assertion fails.
        Process server = AppHost.startServer();
        try {
            // bought 10 days ago, expiry not known yet: no ad, and the expiry is asked of the server
            assertNotNull(contacts(tasks));
            // Polls for up to 10000 ms until the server's answer has been written into the
            // preferences.
            assertTrue(AppHost.runUntil(() -> prefs.contains("no_ad_expiry_millis_key"), 10000));
            // the server answers a past expiry, not renewing: the purchase is dropped and the ad shows
            assertNull(contacts(tasks));
            assertFalse(prefs.contains("no_ad_purchase_sku_key"));
        } finally {
            server.destroyForcibly().waitFor();
        }
    }
}

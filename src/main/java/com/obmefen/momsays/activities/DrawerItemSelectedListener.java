/*
 * Handles taps in the task list's navigation drawer. Each tap first checks the item and closes the
 * drawers. The tasks item then only logs, the contacts item opens the contact list, sometimes
 * after an interstitial ad, and any other id goes to openOtherScreen. When the ad is shown, the
 * contact list is not started here; AdClosedListener starts it once the ad closes.
 */
package com.obmefen.momsays.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.view.MenuItem;

import com.obmefen.momsays.DebugLog;
import com.obmefen.momsays.InAppUtils;
import com.obmefen.momsays.R;
import com.obmefen.momsays.db.UtilityTable;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

class DrawerItemSelectedListener implements NavigationView.OnNavigationItemSelectedListener {
    final TaskListActivity activity;
    DrawerItemSelectedListener(TaskListActivity act) { activity = act; }
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        DebugLog.log("TaskListActivity", "item clicked: " + menuItem.getTitle());
        menuItem.setChecked(true);
        activity.drawerLayout.closeDrawers();

        if (menuItem.getItemId() == R.id.task_list_drawer_tasks) {
            DebugLog.log("TaskListActivity", "Tasks selected");

        } else if (menuItem.getItemId() == R.id.task_list_drawer_contacts) {
            DebugLog.log("TaskListActivity", "Contacts selected");

            // if ad-free has not been purchased, show an interstitial at most every 4 hours
            if (!InAppUtils.hasPurchasedAdFree(activity.getAppContext())) {
                long lastAdShown = UtilityTable.getLastAdTime(activity.getAppContext());

                // A stored time of 0 means no ad time was saved yet: no ad is shown and the time
                // is set 72,000,000 ms ahead, so with the 14,400,000 ms gap below, the first ad
                // can appear only after 86,400,000 ms.
                if (lastAdShown == 0) {
                    UtilityTable.setLastAdTime(System.currentTimeMillis() + 72000000, activity.getAppContext());
                    activity.startActivityForResult(new Intent(activity.getAppContext(), ContactListActivity.class), 99);
                } else if (activity.interstitialAd != null && activity.interstitialAd.isLoaded() && (lastAdShown + 14400000 < System.currentTimeMillis())) {

                    // hit 4 hrs, show ad
                    UtilityTable.setLastAdTime(System.currentTimeMillis(), activity.getAppContext());
                    // The time is saved just before the ad shows, so the next gap counts from this
                    // showing; the contact list opens later from AdClosedListener.onAdClosed.
                    activity.interstitialAd.show();
                    // Records a screen view under the ad screen name on the application's
                    // analytics tracker.
                    Tracker t = activity.getMainApplication().getTracker();
                    t.setScreenName(activity.getAppContext().getString(R.string.ga_screen_iad));
                    t.send(new HitBuilders.ScreenViewBuilder().build());
                } else {
                    // Reached when there is no ad object, the ad is not loaded or the gap has not
                    // passed; the stored time stays as it is, so the next tap checks again.
                    activity.startActivityForResult(new Intent(activity.getAppContext(), ContactListActivity.class), 99);

                }
            } else {
                activity.startActivityForResult(new Intent(activity.getAppContext(), ContactListActivity.class), 99);
            }

        } else {
            openOtherScreen(activity, menuItem.getItemId());
        }
        // Returning true tells NavigationView to show the tapped item as selected.
        return true;
    }

    /**
     * The drawer items both drawers share: settings, what's new, help and purchase. Other ids do
     * nothing.
     */
    static void openOtherScreen(Activity activity, int itemId) {
        if (itemId == R.id.task_list_drawer_settings) {
            // Settings is started for a result with request code 0; the other screens here are
            // started without a result.
            activity.startActivityForResult(new Intent(activity, SettingsActivity.class), 0);

        } else if (itemId == R.id.task_list_drawer_wnew) {
            activity.startActivity(new Intent(activity, UpgradeNoticeActivity.class));

        } else if (itemId == R.id.task_list_drawer_help) {
            Uri helpLoc = Uri.parse("http://www.help-site.example/mom-says-help.html");
            Intent helpIntent = new Intent(Intent.ACTION_VIEW, helpLoc);
            activity.startActivity(helpIntent);

        } else if (itemId == R.id.task_list_drawer_purchase) {
            activity.startActivity(new Intent(activity, InAppPurchaseActivity.class));

        }
    }
}

/*
 * Checks how the app reacts when Wi-Fi comes up or goes down, and how an access point gets
 * approved, either from the notification prompt or from the access-point list screen. Started
 * services are only inspected from the shadow's queue, except that AppHost.startNext runs the one
 * that handles an approval. Accepted access points are looked up by their SSID in quotes, the form
 * the tests store and look them up in. Each test begins with the started-service queue emptied, so
 * the services each step starts can be checked one by one in order.
 */
package com.obmefen.momsays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import com.obmefen.momsays.activities.TaskListActivity;
import com.obmefen.momsays.activities.WifiAPListActivity;
import com.obmefen.momsays.db.WifiApTable;
import com.obmefen.momsays.services.MDNSCacheService;
import com.obmefen.momsays.services.NetworkServersService;
import com.obmefen.momsays.services.SyncService;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Wi-Fi connectivity and access-point approval (J4). The services the app asks for are only
 * looked at, never run, so no mDNS goes out on this machine's interfaces.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiConnectivityTest {
    Application app;
    /**
     * Read through its shadow to find the prompt posted under NOTIFICATION_ID_WIFIAP and whether
     * it has been cancelled.
     */
    NotificationManager notifications;

    @Before
    public void start() {
        AppHost.configure();
        app = AppHost.app();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Robolectric.buildActivity(TaskListActivity.class).setup();
        // the bound MDNSCacheService must not browse once an AP is accepted
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.sync_switch_id), "never").commit();
        while (shadowOf(app).getNextStartedService() != null) ;
    }

    /** The device's Wi-Fi comes up or goes down. */
    void wifi(boolean up) {
        AppHost.connectWifi(up, "HomeNet");
        // Zero time passes, but pending work runs, so the connectivity change is handled before
        // the test looks at notifications and services.
        AppHost.passTime(0);
    }

    String nextStarted() {
        return shadowOf(app).getNextStartedService().getComponent().getClassName();
    }

    @Test
    public void newApAskedAllowedThenLost() throws Exception {
        wifi(true);
        Notification prompt = shadowOf(notifications).getNotification(NotifyTools.NOTIFICATION_ID_WIFIAP);
        assertEquals("Allow", prompt.actions[0].title);
        // An access point not yet approved gets a prompt and starts no service.
        assertNull(shadowOf(app).peekNextStartedService());

        // Sends the Allow action, lets the broadcast be handled and then runs the service it
        // starts; only after that is the prompt cancelled and the access point stored as accepted.
        prompt.actions[0].actionIntent.send();
        AppHost.passTime(0);
        AppHost.startNext();
        assertNull(shadowOf(notifications).getNotification(NotifyTools.NOTIFICATION_ID_WIFIAP));
        assertEquals(MDNSCacheService.class.getName(), nextStarted());
        assertTrue(WifiApTable.getWifiApBySsid("\"HomeNet\"", app).getAcceptYn());

        wifi(true);
        // Once the access point is accepted, Wi-Fi coming up starts the sync service and then the
        // network servers service, in that order; going down stops them in reverse order.
        assertEquals(SyncService.class.getName(), nextStarted());
        assertEquals(NetworkServersService.class.getName(), nextStarted());
        wifi(false);
        assertEquals(NetworkServersService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(SyncService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(NetworkUtils.isWifiUp(app, null));
    }

    @Test
    public void allowOnThePromptForAnApNotStoredIsKept() throws Exception {
        // The prompt is shown directly for an SSID that no Wi-Fi event ever stored, and Allow must
        // still add it as accepted.
        NotifyTools.showWifiApPrompt("\"CafeNet\"", app);
        shadowOf(notifications).getNotification(NotifyTools.NOTIFICATION_ID_WIFIAP).actions[0].actionIntent.send();
        AppHost.passTime(0);
        AppHost.startNext();
        assertTrue(WifiApTable.getWifiApBySsid("\"CafeNet\"", app).getAcceptYn());
    }

    @Test
    public void apListAcceptsAndRefuses() throws Exception {
        wifi(true);
        Notification prompt = shadowOf(notifications).getNotification(NotifyTools.NOTIFICATION_ID_WIFIAP);
        prompt.contentIntent.send();
        // Tapping the prompt body opens the access-point list; the activity is built from the
        // intent that tap started, and opening it cancels the prompt.
        WifiAPListActivity list = Robolectric.buildActivity(WifiAPListActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertNull(shadowOf(notifications).getNotification(NotifyTools.NOTIFICATION_ID_WIFIAP));

        // The first row holds the access point just seen; it starts unchecked because it has not
        // been approved.
        CheckBox accept = ((RecyclerView) list.findViewById(R.id.wifi_ap_list_recycler)).getChildAt(0).findViewById(R.id.checkBoxAcceptAP);
        assertFalse(accept.isChecked());
        // Checking the box approves the access point, so Wi-Fi counts as up and the mDNS cache
        // service starts; unchecking it withdraws that approval and Wi-Fi no longer counts as up.
        accept.performClick();
        AppHost.startNext();
        assertTrue(NetworkUtils.isWifiUp(app, null));
        assertEquals(MDNSCacheService.class.getName(), nextStarted());
        accept.performClick();
        AppHost.startNext();
        assertFalse(NetworkUtils.isWifiUp(app, null));
    }
}

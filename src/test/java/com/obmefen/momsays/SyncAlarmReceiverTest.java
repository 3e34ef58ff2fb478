/*
 * Checks how the app schedules its heartbeat and reminder alarms and reacts to boot and battery
 * broadcasts, by reading the alarms held by Robolectric's AlarmManager shadow. minutesTo finds an
 * alarm by its intent action and converts its trigger time into whole minutes from now. beat
 * advances the clock to the heartbeat, checks that the heartbeat service is what starts and runs
 * it, then reports the next interval. The tests change battery, notification and restart
 * preferences and compare the resulting intervals.
 */
package com.obmefen.momsays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import com.obmefen.momsays.activities.SettingsActivity;
import com.obmefen.momsays.activities.SettingsFragment;
import com.obmefen.momsays.activities.TaskListActivity;
import com.obmefen.momsays.db.dao.TaskDAO;
import com.obmefen.momsays.db.dao.UserDAO;
import java.util.Calendar;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The heartbeat and reminder alarms and the boot and battery broadcasts (J2, J3, J30). */
@RunWith(RobolectricTestRunner.class)
public class SyncAlarmReceiverTest {
    /**
     * Set afresh in start before each test.
     */
    Context app;

    @Before
    public void start() {
        AppHost.configure();
        app = AppHost.app();
    }

    /** Minutes until the alarm of that action, -1 if none is set. */
    long minutesTo(String action) {
        for (ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                // Adding 30000 ms before dividing rounds to the nearest minute instead of down. A
                // trigger 119 500 ms ahead gives (119500 + 30000) / 60000 = 2, where plain
                // division would give 1. Only the first alarm with a matching action is used.
                return (a.triggerAtTime - System.currentTimeMillis() + 30000) / DateUtils.MINUTE_IN_MILLIS;
            }
        }
        return -1;
    }

    /** Lets the heartbeat alarm fire and its service run; minutes to the next beat. */
    long beat() {
        while (shadowOf(AppHost.app()).getNextStartedService() != null) ;
        // Uses the rounded minutes, so the clock moves by whole minutes; if no heartbeat alarm is
        // set, minutesTo is -1 and time is moved back by one minute.
        AppHost.passTime(minutesTo("msays_action_heartbeat") * DateUtils.MINUTE_IN_MILLIS);
        assertEquals(SyncAlarmReceiver.HeartbeatService.class.getName(), shadowOf(AppHost.app()).peekNextStartedService().getComponent().getClassName());
        AppHost.startNext();
        return minutesTo("msays_action_heartbeat");
    }

    void setPref(int key, String value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(key), value).commit();
    }

    @Test
    public void heartbeatFollowsBatteryMode() {
        Robolectric.buildActivity(TaskListActivity.class).setup();
        assertEquals(2, minutesTo("msays_action_heartbeat"));
        assertEquals(2, beat());
        // no Wi-Fi: the servers are stopped; the unregistered user is registered
        assertEquals("com.obmefen.momsays.services.NetworkServersService", shadowOf(AppHost.app()).getNextStoppedService().getComponent().getClassName());
        assertEquals(ServerUtils$ServerRegisterService.class.getName(), shadowOf(AppHost.app()).getNextStartedService().getComponent().getClassName());
        setPref(R.string.pref_battery_saver_key, "saver");
        // Each preference change takes effect at the following beat, so the interval that beat
        // returns reflects the new mode: 10 minutes for saver and 30 for the single-user value.
        assertEquals(10, beat());
        setPref(R.string.pref_battery_saver_key, app.getString(R.string.single_user_battery_use_value));
        assertEquals(30, beat());
    }

    @Test
    public void bootAndBattery() {
        // Restart-on-reboot must be on for the boot broadcast to restore the alarms that the test
        // checks below.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_restart_on_reboot_key), true).commit();
        setPref(R.string.pref_notification_freq_key, "1");
        Robolectric.buildActivity(TaskListActivity.class).setup();
        // reboot: alarms and the process are gone, the data stays
        while (shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm() != null) ;
        AppHost.newProcess();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Zero time passes, but pending work runs, so the boot broadcast is handled before the
        // alarms are read.
        AppHost.passTime(0);
        assertEquals(2, minutesTo("msays_action_heartbeat"));
        // A notification frequency of "1" gives a 60-minute reminder alarm.
        assertEquals(60, minutesTo("msays_action_notify"));

        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        // Low battery stretches the heartbeat to 30 minutes and battery okay brings it back to 2;
        // each shows up at the following beat.
        assertEquals(30, beat());
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
        assertEquals(2, beat());
    }

    @Test
    public void taskDueReminder() {
        Robolectric.buildActivity(TaskListActivity.class).setup();
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 1);
        // Two tasks due at 00:01: one yesterday and one today, both already past once the day has
        // started.
        for (long due : new long[]{today.getTimeInMillis() - DateUtils.DAY_IN_MILLIS, today.getTimeInMillis()}) {
            TaskDAO task = new TaskDAO();
            task.mTitle = "Water the plants";
            task.mDueDate = due;
            task.mAssignee = task.mOwner = UserDAO.getPrimaryUser(app).mUser;
            task.insert(app);
        }
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment prefs = (PreferenceFragment) settings.getFragmentManager().findFragmentByTag(SettingsFragment.TAG);
        ((ListPreference) prefs.findPreference(app.getString(R.string.pref_notification_freq_key))).setValue("1");
        ((ListPreference) prefs.findPreference(app.getString(R.string.pref_notify_key))).setValue("due");
        assertEquals(60, minutesTo("msays_action_notify"));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        AppHost.passTime(DateUtils.HOUR_IN_MILLIS);
        Notification due = shadowOf(nm).getNotification(1);
        // With "due" both tasks are counted, so the reminder notification under id 1 carries 2.
        assertEquals(2, due.number);
        assertEquals(TaskListActivity.class.getName(), shadowOf(due.contentIntent).getSavedIntent().getComponent().getClassName());
        ((ListPreference) prefs.findPreference(app.getString(R.string.pref_notify_key))).setValue("overdue");
        // Two hours pass so that at least one more hourly reminder fires after the switch to
        // "overdue"; only one of the two tasks is then counted.
        AppHost.passTime(2 * DateUtils.HOUR_IN_MILLIS);
        assertEquals(1, shadowOf(nm).getNotification(1).number);
    }
}

/*
 * Opens the settings screen from the task list's drawer before each test and checks how changing
 * preferences affects the user, tasks, services, dialogs and backup. open() stores the activity,
 * its fragment and the default preferences in fields. It also drains the services started so far,
 * so later checks see only the starts and stops the test causes. pref(), tap() and dialog() reach
 * a preference by key, a row by title and a preference's dialog by the key used as the fragment
 * tag.
 */
package com.obmefen.momsays.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.backup.BackupAgent;
import android.app.backup.BackupManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ListView;
import com.obmefen.momsays.AppHost;
import com.obmefen.momsays.R;
import com.obmefen.momsays.db.ProviderUris;
import com.obmefen.momsays.db.UtilityTable;
import com.obmefen.momsays.db.WifiApTable;
import com.obmefen.momsays.db.dao.TaskDAO;
import com.obmefen.momsays.db.dao.UserDAO;
import com.obmefen.momsays.services.NetworkServersService;
import com.obmefen.momsays.services.SyncService;
import java.io.File;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The settings screen opened from the drawer (J32, J33) and the backup of its preferences (J39). */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    SettingsActivity settings;
    SettingsFragment fragment;
    SharedPreferences prefs;

    @Before
    public void open() {
        AppHost.configure();
        TaskListActivity tasks = Robolectric.buildActivity(TaskListActivity.class).setup().get();
        tasks.navigationView.getMenu().performIdentifierAction(R.id.task_list_drawer_settings, 0);
        settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(tasks).getNextStartedActivity()).setup().get();
        fragment = settings.settingsFragment;
        prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        while (shadowOf(AppHost.app()).getNextStartedService() != null) ;
    }

    Preference pref(int key) {
        return fragment.findPreference(settings.getString(key));
    }

    /** Taps the row with that title. */
    void tap(String title) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            // Every row whose title matches is clicked, using a view from the adapter, the way a
            // finger tap on the list would.
            if (title.equals(((Preference) list.getItemAtPosition(i)).getTitle())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    AlertDialog dialog(int key) {
        shadowOf(Looper.getMainLooper()).idle();
        // Each preference dialog fragment is tagged with its preference key. The looper is idled
        // first so the fragment exists.
        return (AlertDialog) ((DialogFragment) settings.getFragmentManager().findFragmentByTag(settings.getString(key))).getDialog();
    }

    @Test
    public void userNameChangeAsksFirst() {
        String phoneId = UtilityTable.getPhoneId(settings);
        TaskDAO task = new TaskDAO();
        task.mTitle = "Feed the cat";
        task.mDueDate = System.currentTimeMillis();
        // The task belongs to the primary user, so the count of tasks after the rename shows that
        // they were removed.
        task.mAssignee = task.mOwner = UserDAO.getPrimaryUser(settings).mUser;
        task.insert(settings);

        EditTextPreference name = (EditTextPreference) pref(R.string.pref_change_name_key);
        name.setText("Bob");
        TaskListJobsTest.press(dialog(R.string.pref_change_name_key), DialogInterface.BUTTON_NEGATIVE);
        // Declining keeps the default name and the phone id.
        assertEquals("No Name", prefs.getString(name.getKey(), null));
        assertEquals("No Name", name.getSummary());
        assertEquals(phoneId, UtilityTable.getPhoneId(settings));

        name.setText("Carol");
        TaskListJobsTest.press(dialog(R.string.pref_change_name_key), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Carol", UserDAO.getPrimaryUser(settings).mUser);
        assertEquals("Carol", name.getSummary());
        // Confirming the name gives the device a new phone id, deletes its tasks and restarts the
        // servers service with the reset flag.
        assertNotEquals(phoneId, UtilityTable.getPhoneId(settings));
        assertEquals(0, settings.getContentResolver().query(ProviderUris.TASK_URI, null, null, null, null).getCount());
        Intent restart = shadowOf(AppHost.app()).getNextStartedService();
        assertEquals(NetworkServersService.class.getName(), restart.getComponent().getClassName());
        assertTrue(restart.getBooleanExtra("reset_servers_key", false));
    }

    @Test
    public void otherPreferences() {
        ((ListPreference) pref(R.string.sync_switch_id)).setValue("never");
        // Setting sync to never stops the servers service first and the sync service second, in
        // that order.
        assertEquals(NetworkServersService.class.getName(), shadowOf(AppHost.app()).getNextStoppedService().getComponent().getClassName());
        assertEquals(SyncService.class.getName(), shadowOf(AppHost.app()).getNextStoppedService().getComponent().getClassName());
        ((ListPreference) pref(R.string.sync_switch_id)).setValue("wifi");
        // Setting it back to wifi starts only the servers service again.
        assertEquals(NetworkServersService.class.getName(), shadowOf(AppHost.app()).getNextStartedService().getComponent().getClassName());

        // single user warns once more unless "do not show again" is ticked; it has OK only
        ((ListPreference) pref(R.string.pref_battery_saver_key)).setValue(settings.getString(R.string.single_user_battery_use_value));
        AlertDialog warning = dialog(R.string.pref_battery_saver_key);
        // The single-user warning has no negative button, just OK.
        assertFalse(warning.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        ((CheckBox) warning.findViewById(R.id.checkBoxDoNotShowAgain)).setChecked(true);
        TaskListJobsTest.press(warning, DialogInterface.BUTTON_POSITIVE);
        // Ticking "do not show again" stores the preference key plus ":dialog"; "Reset Dialogs"
        // removes that key again.
        assertTrue(prefs.contains(settings.getString(R.string.pref_battery_saver_key) + ":dialog"));
        tap("Reset Dialogs");
        assertEquals("Dialogs Reset", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains(settings.getString(R.string.pref_battery_saver_key) + ":dialog"));

        tap("Start after reboot");
        assertTrue(prefs.getBoolean(settings.getString(R.string.pref_restart_on_reboot_key), false));
        tap("Accept new Wifi networks");
        assertTrue(prefs.getBoolean(settings.getString(R.string.pref_wifi_promiscuous_switch), false));
        // a new access point is then accepted without asking
        assertFalse(WifiApTable.insertIfNeeded("\"CafeNet\"", settings));
        assertTrue(WifiApTable.getWifiApBySsid("\"CafeNet\"", settings).getAcceptYn());
    }

    @Test
    public void preferencesAreBackedUp() throws Exception {
        ((ListPreference) pref(R.string.pref_notify_key)).setValue("due");
        // Changing a preference notifies the backup manager of changed data.
        assertTrue(shadowOf(new BackupManager(settings)).isDataChanged());
        // the agent the manifest names backs up the file the preferences are kept in
        BackupAgent agent = Robolectric.setupBackupAgent(Class.forName(settings.getApplicationInfo().backupAgentName).asSubclass(BackupAgent.class));
        // Reflection reaches the helper registered under "default_prefs" and its preference group
        // names.
        Object helper = ((java.util.Map<?, ?>) ReflectionHelpers.getField(ReflectionHelpers.getField(agent, "mDispatcher"), "mHelpers")).get("default_prefs");
        String[] files = ReflectionHelpers.getField(helper, "mPrefGroups");
        // The first group's name plus ".xml" must be a real file under shared_prefs, so the backup
        // covers the file that holds the preferences.
        assertTrue(new File(settings.getDataDir(), "shared_prefs/" + files[0] + ".xml").exists());
    }
}

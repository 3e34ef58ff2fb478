/*
 * Schedules and reacts to the app's periodic work through AlarmManager broadcasts and
 * connectivity, boot and battery events. onReceive handles each action in turn: a wifi connection
 * records the access point and starts sync services for accepted ones, boot restores the
 * notification alarm when the user prefers that, and a heartbeat alarm starts HeartbeatService.
 * HeartbeatService sets the heartbeat, wifi-sync and server-sync intervals from the battery
 * preference and charge level, schedules the next heartbeat, then runs wifi and/or server sync as
 * the sync preference says, limited by the last-sync timestamps. The static interval and timestamp
 * fields are shared across the process by the receiver and the service, so they return to their
 * defaults whenever the process restarts.
 */
package com.obmefen.momsays;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.obmefen.momsays.db.UtilityTable;
import com.obmefen.momsays.db.WifiApTable;
import com.obmefen.momsays.db.dao.UserDAO;
import com.obmefen.momsays.db.dao.WifiApDao;
import com.obmefen.momsays.services.NetworkServersService;
import com.obmefen.momsays.services.SyncService;

import java.util.Date;

public class SyncAlarmReceiver extends BroadcastReceiver {
    public static final String LOGTAG = SyncAlarmReceiver.class.getName();

    /**
     * Two minutes (120,000 ms); it is also the normal heartbeat period, and the medium and saver
     * heartbeats are five and fifteen times it (10 and 30 minutes).
     */
    private static final long DEFAULT_SERVER_UPDATE_INTERVAL = DateUtils.MINUTE_IN_MILLIS * 2;

    /**
     * Server sync period requested through setServerUpdateInterval; HeartbeatService copies it
     * into sServerSyncInterval in mode 0 and uses at least 10 minutes of it in mode 1.
     */
    public static long sServerUpdateInterval = DEFAULT_SERVER_UPDATE_INTERVAL;
    public static long DEFAULT_WIFI_HEARTBEAT_INTERVAL = DateUtils.MINUTE_IN_MILLIS * 20;
    public static long BATTERY_SAVER_WIFI_HEARTBEAT_INTERVAL = DateUtils.MINUTE_IN_MILLIS * 30;

    /**
     * Intervals in force now, rewritten by HeartbeatService on each run from the battery setting.
     */
    public static long sServerSyncInterval = DEFAULT_SERVER_UPDATE_INTERVAL;
    public static long sWifiSyncInterval = DEFAULT_WIFI_HEARTBEAT_INTERVAL;
    public static long sHeartbeatInterval = DEFAULT_SERVER_UPDATE_INTERVAL;

    /**
     * Set by the battery low/okay broadcasts, but also recomputed from the real charge on every
     * heartbeat; when true the heartbeat forces battery mode 2.
     */
    public static boolean sBatteryLow = false;

    /**
     * Start times of the last wifi and server sync run by HeartbeatService; null means none since
     * the process started, so the next eligible heartbeat syncs at once.
     */
    static Long sLastServerSyncTime = null;
    static Long sLastWifiSyncTime = null;

    /**
     * Set when a heartbeat alarm arrives; restartHeartbeatIfNeeded uses it to decide whether the
     * alarm chain has stalled.
     */
    private static Long sLastHeartbeatTime = null;

    /**
     * Lets sendInitiateSyncBroadcast register its LocalBroadcastManager receiver only once per
     * process.
     */
    private static boolean sReceiverRegistered = false;

    /**
     * Only stores the value; it takes effect at the next heartbeat, when battery mode 0 or 1
     * copies it into sServerSyncInterval.
     */
    public static void setServerUpdateInterval(Long interval, Context context) {
        DebugLog.log(LOGTAG, "modify server update freq to " + interval);

        sServerUpdateInterval = interval;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        // Looked up for every action; the connectivity and boot branches act only when a primary
        // user exists.
        UserDAO primaryUser = UserDAO.getPrimaryUser(context);

        DebugLog.log(LOGTAG, "onReceive, action: " + intent.getAction());

        Bundle bundle = intent.getExtras();

        switch (action) {
            case "msays_action_heartbeat":
                DebugLog.log(LOGTAG, "action heartbeat");
                // Records when the heartbeat arrived so restartHeartbeatIfNeeded can tell the
                // chain is alive; the work then runs in HeartbeatService on its worker thread, not
                // in the receiver.
                sLastHeartbeatTime = System.currentTimeMillis();
                startHeartbeatService(context);
                break;
            case "msays_action_initiate_sync":
                DebugLog.log(LOGTAG, "action initiate sync");
                // Since sync is starting, restart heartbeat if needed
                restartHeartbeatIfNeeded(context);
                // Network server discovery starts only while the stored wifi state says wifi is
                // up.
                if (NetworkUtils.isWifiUp(context, null)) {
                    context.startService(new Intent(context, NetworkServersService.class));
                }
                break;
            // Only wifi changes matter here: a connection with a primary user records the access
            // point, while a disconnection (or no primary user) marks wifi down and stops both
            // sync services.
            case ConnectivityManager.CONNECTIVITY_ACTION:
                DebugLog.log(LOGTAG, "got connectivity action");
                if (bundle != null) {
                    final NetworkInfo ni = (NetworkInfo) bundle.get(ConnectivityManager.EXTRA_NETWORK_INFO);
                    if (ni != null) {
                        if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
                            if (ni.isConnected() && primaryUser != null) {
                                WifiApDao wifiAp = null;
                                String currentSsid = null;
                                if (primaryUser != null) {
                                    // get current SSID anyway
                                    currentSsid = NetworkUtils.getCurrentSsid(context);
                                    if (currentSsid != null) {
                                        // If this is an AP we've never seen...
                                        if (WifiApTable.insertIfNeeded(currentSsid, context)) {
                                            NotifyTools.showWifiApPrompt(currentSsid, context);
                                        } else {
                                            UtilityTable.setActiveAp(currentSsid, context);
                                        }
                                        // Read after the insert or activation, so the lookup
                                        // covers a newly added access point as well as a known
                                        // one.
                                        wifiAp = WifiApTable.getWifiApBySsid(currentSsid, context);
                                    }
                                }
                                // Wifi is stored as up even when no access point row was found,
                                // with the unknown label in place of the SSID.
                                if (wifiAp != null) {
                                    NetworkUtils.setWifiUp(true, context, wifiAp.ssid);
                                } else {
                                    NetworkUtils.setWifiUp(true, context, context.getString(R.string.unknown));
                                }
                                // start services only for accepted AP's
                                if (wifiAp != null && wifiAp.getAcceptYn()) {
                                    DebugLog.log(LOGTAG, "call initiateSync");
                                    sendInitiateSyncBroadcast(context);
                                    context.startService(new Intent(context, SyncService.class));
                                }
                            } else {
                                DebugLog.log(LOGTAG, "call stopSync");
                                NetworkUtils.setWifiUp(false, context, null);
                                stopSync(context);
                            }
                        } else {
                            DebugLog.log(LOGTAG, "type is not wifi, do nothing");
                        }
                    }
                }
                break;
            case Intent.ACTION_BOOT_COMPLETED:
                DebugLog.log(LOGTAG, "action boot completed");
                // After a reboot no server is assumed reachable until discovery runs again.
                UtilityTable.setServersUp(false, context);
                // The notify flag is cleared first, so that the restart below sets the alarm again.
                UtilityTable.setNotifyActive(false, context);
                if (primaryUser != null) {
                    // Sync and the notification alarm come back after reboot only when the
                    // restart-on-reboot preference is on; it defaults to off.
                    boolean restart = PreferenceManager.getDefaultSharedPreferences(context)
                            .getBoolean(context.getString(R.string.pref_restart_on_reboot_key), false);
                    if (restart) {
                        sendInitiateSyncBroadcast(context);

                        // Schedules from the notification frequency preference; with no frequency
                        // stored nothing is scheduled.
                        updateNotificationAlarm(context);
                    }
                }
                // AlarmManager alarms do not survive a reboot, so the stored wifi and heartbeat
                // flags are cleared here (the notify flag above).
                NetworkUtils.setWifiUp(null, context, null);
                UtilityTable.setHeartbeatActive(false, context);
                break;
            case Intent.ACTION_BATTERY_LOW:
                // Only a flag; the next heartbeat recomputes it from the real charge level and may
                // overwrite it.
                sBatteryLow = true;
                break;
            case Intent.ACTION_BATTERY_OKAY:
                sBatteryLow = false;
                break;
            case "msays_action_new_wifi":
                // Looks up the access point named by the SSID extra and writes Y into its
                // accept_yn column.
                WifiApDao wifiApDao = WifiApTable.getWifiApBySsid(intent.getStringExtra("extra_ssid_key"), context);
                ContentValues cv = new ContentValues();
                cv.put("accept_yn", Boolean.TRUE ? "Y" : "N");
                wifiApDao.update(context, cv);
                break;
            case "msays_action_notify":
                // Delivered by the repeating alarm built from getNotifyPendingIntent.
                DebugLog.log(LOGTAG, "action notify");
                NotifyTools.checkTasksDue(context);
                break;
            default:
                // do nothing
                break;
        }
    }

    private void startHeartbeatService(Context context) {
        DebugLog.log(LOGTAG, "call startService on heartbeat service");
        context.startService(new Intent(context, HeartbeatService.class));
    }

    /**
     * Handles each heartbeat on the IntentService worker thread: adjusts intervals to the battery
     * mode, schedules the next heartbeat, starts or stops server discovery, starts registration if
     * needed, and runs the configured syncs.
     */
    public static class HeartbeatService extends IntentService {

        public HeartbeatService() {
            super(HeartbeatService.class.getSimpleName());
        }

        @SuppressWarnings("ResourceType")
        @Override
        protected void onHandleIntent(Intent intent) {
            String TAG = "HeartbeatService";
            DebugLog.log(TAG, "onHandleIntent");
            DebugLog.log(TAG, "heartbeat interval minutes: " + sHeartbeatInterval / DateUtils.MINUTE_IN_MILLIS);
            DebugLog.log(TAG, "wifi sync interval minutes: " + sWifiSyncInterval / DateUtils.MINUTE_IN_MILLIS);
            DebugLog.log(TAG, "server sync interval minutes: " + sServerSyncInterval / DateUtils.MINUTE_IN_MILLIS);

            boolean intervalsChanged = false;
            boolean stopServices = false;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String prefId = getString(R.string.pref_battery_saver_key);
            String batteryUsage = prefs.getString(prefId, null);
            // A missing battery preference falls back to the normal-use value.
            if (batteryUsage == null) {
                batteryUsage = getString(R.string.normal_battery_use_value);
            }
            // The mode is chosen by matching the preference against entries 0, 1 and 2 of this
            // array, so it must hold at least three; a value matching none leaves every interval
            // unchanged.
            String[] batterySaverValues = getResources().getStringArray(R.array.pref_battery_saver_values);

            // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED only returns the
            // last battery broadcast, without subscribing to later ones.
            Intent batteryStatusIntent = super.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (batteryStatusIntent != null) {
                // Charge fraction is level divided by scale: level 12 of scale 100 gives 0.12,
                // which is below 0.15, so sBatteryLow becomes true.
                float batteryPercent = (float) batteryStatusIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) /
                        (float) batteryStatusIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                sBatteryLow = batteryPercent < 0.15f;
                DebugLog.log(TAG, "batteryPercent: " + batteryPercent);
            } else {
                DebugLog.log(TAG, "batteryStatusIntent is null");
            }

            DebugLog.log(TAG, "sBatteryLow: " + sBatteryLow);

            if (sBatteryLow) {
                // If the battery is super low, overwrite preference setting
                batteryUsage = batterySaverValues[2];
            }

            // Mode 0: heartbeat every 2 minutes, wifi sync every 20 minutes, server sync at
            // sServerUpdateInterval. Only a change of the heartbeat interval sets
            // intervalsChanged, since only that one needs the alarm reset.
            if (batteryUsage.equals(batterySaverValues[0])) {
                if (sServerSyncInterval != sServerUpdateInterval) {
                    sServerSyncInterval = sServerUpdateInterval;
                }
                if (sWifiSyncInterval != DEFAULT_WIFI_HEARTBEAT_INTERVAL) {
                    sWifiSyncInterval = DEFAULT_WIFI_HEARTBEAT_INTERVAL;
                }
                if (sHeartbeatInterval != DEFAULT_SERVER_UPDATE_INTERVAL) {
                    sHeartbeatInterval = DEFAULT_SERVER_UPDATE_INTERVAL;
                    intervalsChanged = true;
                }
            } else if (batteryUsage.equals(batterySaverValues[1])) {
                //for the medium value, make this a 10 minute heartbeat
                long atLeastTenMinutes = Math.max(sServerUpdateInterval, 10 * DateUtils.MINUTE_IN_MILLIS);
                if (sServerSyncInterval != atLeastTenMinutes) {
                    sServerSyncInterval = atLeastTenMinutes;
                }
                if (sWifiSyncInterval != BATTERY_SAVER_WIFI_HEARTBEAT_INTERVAL) {
                    sWifiSyncInterval = BATTERY_SAVER_WIFI_HEARTBEAT_INTERVAL;
                }
                if (sHeartbeatInterval != (DEFAULT_SERVER_UPDATE_INTERVAL * 5)) {
                    sHeartbeatInterval = DEFAULT_SERVER_UPDATE_INTERVAL * 5;
                    intervalsChanged = true;
                }
            } else if (batteryUsage.equals(batterySaverValues[2])) {
                // Mode 2, also forced by low battery: heartbeat every 30 minutes, discovery
                // stopped and wifi sync skipped; the sync intervals keep their earlier values, and
                // in server-only sync mode server sync still runs.
                stopServices = true;
                if (sHeartbeatInterval != (DEFAULT_SERVER_UPDATE_INTERVAL * 15)) {
                    sHeartbeatInterval = DEFAULT_SERVER_UPDATE_INTERVAL * 15;
                    intervalsChanged = true;
                }
            }
            DebugLog.log(TAG, "after pref check");
            DebugLog.log(TAG, "heartbeat interval minutes: " + sHeartbeatInterval / DateUtils.MINUTE_IN_MILLIS);
            DebugLog.log(TAG, "wifi sync interval minutes: " + sWifiSyncInterval / DateUtils.MINUTE_IN_MILLIS);
            DebugLog.log(TAG, "server sync interval minutes: " + sServerSyncInterval / DateUtils.MINUTE_IN_MILLIS);


            // Restart the heartbeat before the processing below
            if (intervalsChanged) {
                // set heartbeat if SDK requires it
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    setRepeatingHeartbeatAlarm(this);
                }
            }
            // From KitKat the heartbeat is a one-shot exact alarm, so it is rescheduled on every
            // run with the interval just chosen; without this the chain would stop after one
            // firing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                setExactHeartbeatAlarm(this);
            }

            // Discovery runs only with wifi up and outside mode 2; otherwise it is stopped.
            if (NetworkUtils.isWifiUp(this, null) && !stopServices) {
                startService(new Intent(this, NetworkServersService.class));
            } else {
                DebugLog.log(TAG, "stop services for single user setting, (or wifi not up)");
                NetworkServersService.stop(this);
            }

            UserDAO primUser = UserDAO.getPrimaryUser(this);
            boolean registered = primUser.isRegistered();
            // An unregistered user triggers registration; server sync below then waits for a later
            // heartbeat in which the user is registered.
            if (!registered) {
                DebugLog.log(TAG, "user not registered");
                ServerUtils.startServerRegistration(this);
            }
            int syncSwitch = -1;
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Maps the sync preference to a mode: server 0, wifi 1, both 2. A missing value
            // becomes never and, like any other unmatched value, leaves syncSwitch at -1, so no
            // sync runs.
            String multipleUsersMode = prefs.getString(getString(R.string.sync_switch_id), null);
            if (multipleUsersMode == null) {
                multipleUsersMode = "never";
            }
            DebugLog.log(TAG, "syncSwitch: " + multipleUsersMode);
            switch (multipleUsersMode) {
                case "server":
                    syncSwitch = 0;
                    break;
                case "wifi":
                    syncSwitch = 1;
                    break;
                case "both":
                    syncSwitch = 2;
                    break;
            }

            switch (syncSwitch) {
                case 1: // WIFI
                    if (!stopServices) {
                        if (NetworkUtils.isWifiUp(this, null)) {
                            doWifiSync(this);
                        }
                    }
                    break;
                case 2: // BOTH
                    if (!stopServices) {
                        if (NetworkUtils.isWifiUp(this, null)) {
                            doWifiSync(this);
                        }
                        // Server sync also needs InAppUtils.isEnabled and a registered user.
                        if (InAppUtils.isEnabled(this)) {
                            if (registered) {
                                doServerSync(this);
                            }
                        }
                    }
                    break;
                case 0: // SERVER
                    if (InAppUtils.isEnabled(this)) {
                        if (registered) {
                            doServerSync(this);
                        }
                    }
                    break;
            }
        }

        /**
         * First call since process start syncs at once; later calls sync only when more than
         * sServerSyncInterval has passed. Example: last sync at t, 10-minute interval, a heartbeat
         * at t+8 min logs 120 seconds left and skips.
         */
        private void doServerSync(Context context) {
            DebugLog.log("HeartbeatService", "doServerSync");
            long now = System.currentTimeMillis();
            if (sLastServerSyncTime == null) {
                sLastServerSyncTime = now;
                ServerUtils.syncWithServer(context);
            } else if (sLastServerSyncTime + sServerSyncInterval < now) {
                sLastServerSyncTime = now;
                ServerUtils.syncWithServer(context);
            } else {
                DebugLog.log("HeartbeatService", "next server sync in (seconds): " + ((sLastServerSyncTime + sServerSyncInterval) - now) / 1000);
            }
        }

        /**
         * Same timing rule for wifi sync, starting SyncService and NetworkServersService when due.
         * With heartbeats exactly 2 minutes apart and a 20-minute interval, the check at 20
         * minutes fails the strict comparison, so the sync runs at 22 minutes.
         */
        private void doWifiSync(Context context) {
            DebugLog.log("HeartbeatService", "doWifiSync");
            long now = System.currentTimeMillis();
            if (sLastWifiSyncTime == null) {
                DebugLog.log("HeartbeatService", "wifi sync on null");
                sLastWifiSyncTime = now;
                context.startService(new Intent(context, SyncService.class));
                context.startService(new Intent(context, NetworkServersService.class));
            } else if (sLastWifiSyncTime + sWifiSyncInterval < now) {
                DebugLog.log("HeartbeatService", "wifi sync on timer");
                sLastWifiSyncTime = now;
                context.startService(new Intent(context, SyncService.class));
                context.startService(new Intent(context, NetworkServersService.class));
            } else {
                DebugLog.log("HeartbeatService", "skip wifi sync for timer");
            }
        }

    }

    /**
     * Decides from the notify flag in UtilityTable, not from AlarmManager. If the flag says an
     * alarm exists, it is kept unless the frequency is -1, which cancels it; if none is recorded
     * and a frequency is set, an inexact repeating alarm starts one interval from now. A changed
     * frequency is not applied here, which is why resetNotificationAlarm cancels first.
     */
    public static void updateNotificationAlarm(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = context.getString(R.string.pref_notification_freq_key);
        String frequency = prefs.getString(key, null);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // No stored preference counts as -1, meaning notifications are off.
        if (frequency == null) {
            frequency = "-1";
        }

        if (isNotifyAlarmSet(context)) {
            DebugLog.log(LOGTAG, "notifyPI exists, not starting notifications");
            if (frequency.equals("-1")) {
                DebugLog.log(LOGTAG, "interval is -1, canceling alarms");
                am.cancel(getNotifyPendingIntent(context));
                UtilityTable.setNotifyActive(false, context);
            }
        } else {
            DebugLog.log(LOGTAG, "no notify PI exists yet");
            if (!frequency.equals("-1")) {
                // The preference holds hours: "3" becomes 3 × 3600 × 1000 = 10,800,000 ms. A
                // non-numeric value makes parseLong throw NumberFormatException.
                long freq = Long.parseLong(frequency);
                freq *= 60 * 60; // hours to seconds
                freq *= 1000; // seconds to milliseconds
                DebugLog.log(LOGTAG, "setting inexact alarm for " + freq + " millis from now");
                am.setInexactRepeating(AlarmManager.RTC_WAKEUP, (System.currentTimeMillis()) + freq, freq, getNotifyPendingIntent(context));
                UtilityTable.setNotifyActive(true, context);
            }
        }
    }

    public static void resetNotificationAlarm(Context context) {
        // Cancel an existing alarm, then add it with the current frequency
        cancelNotifyAlarm(context);
        updateNotificationAlarm(context);
    }

    /**
     * Registers this receiver with the local broadcast manager once,
     * then broadcasts the initiate sync action.
     */
    public static void sendInitiateSyncBroadcast(Context context) {
        DebugLog.log(LOGTAG, "initiate sync");

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
        if (!sReceiverRegistered) {
            DebugLog.log(LOGTAG, "calling registerReceiver");
            // A receiver instance is registered for the initiate-sync action so local broadcasts
            // of it reach onReceive; the flag is static, so that instance stays registered for the
            // life of the process.
            lbm.registerReceiver(new SyncAlarmReceiver(), new IntentFilter(context.getString(R.string.msays_action_initiate_sync)));
            sReceiverRegistered = true;
        } else {
            DebugLog.log(LOGTAG, "reciever already registered");
        }
        Intent i = new Intent(context.getString(R.string.msays_action_initiate_sync));
        // LocalBroadcastManager delivers only inside this process; sendBroadcast queues the intent
        // and the receiver runs later on the main thread.
        lbm.sendBroadcast(i);
        DebugLog.log(LOGTAG, "sent broadcast with intent action " + context.getString(R.string.msays_action_initiate_sync));
    }

    private void restartHeartbeatIfNeeded(Context context) {
        // If more than 2 x the heartbeat interval has elapsed, reschedule the
        // heartbeat. Otherwise don't restart it.
        if (sLastHeartbeatTime != null) {
            // With a 2-minute heartbeat, a last heartbeat 5 minutes ago is past the 4-minute
            // limit, so the alarm is set again; one 3 minutes ago leaves it alone.
            if (sLastHeartbeatTime + (sHeartbeatInterval * 2) < System.currentTimeMillis()) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    setRepeatingHeartbeatAlarm(context);
                } else {
                    setExactHeartbeatAlarm(context);
                }
                return;
            } else {
                DebugLog.log(LOGTAG, "not restarting heartbeat");
                return;
            }
        }
        // sLastHeartbeatTime is null, set the alarm
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            setRepeatingHeartbeatAlarm(context);
        } else {
            setExactHeartbeatAlarm(context);
        }
    }

    static void setRepeatingHeartbeatAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancelling first keeps a single heartbeat alarm; both setters build the same
        // PendingIntent (request code 2), so either one replaces the alarm set by the other. The
        // first firing is one interval from now.
        alarmManager.cancel(getHeartbeatPendingIntent(context));
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + sHeartbeatInterval, sHeartbeatInterval, getHeartbeatPendingIntent(context));
        DebugLog.log(LOGTAG, "set repeating heartbeat alarm for " +
                new Date(System.currentTimeMillis() + sHeartbeatInterval) +
                " with interval minutes " + sHeartbeatInterval / DateUtils.MINUTE_IN_MILLIS);
        UtilityTable.setHeartbeatActive(true, context);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    static void setExactHeartbeatAlarm(Context context) {
        // No extra delay, so the alarm fires exactly one heartbeat interval from now.
        final int ALARM_DELAY = 0;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getHeartbeatPendingIntent(context));
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + sHeartbeatInterval + ALARM_DELAY, getHeartbeatPendingIntent(context));
        DebugLog.log(LOGTAG, "set exact heartbeat alarm for " + (new Date(System.currentTimeMillis() + sHeartbeatInterval + ALARM_DELAY)));
        UtilityTable.setHeartbeatActive(true, context);
    }

    private static PendingIntent getNotifyPendingIntent(Context context) {
        // Request code 1 with the notify action, against code 2 and the heartbeat action, keeps
        // the two alarms' PendingIntents apart, so cancelling one leaves the other.
        final int REQUEST_CODE = 1;
        Intent alarmIntent = new Intent(context, SyncAlarmReceiver.class);
        alarmIntent.setAction("msays_action_notify");
        return PendingIntent.getBroadcast(context, REQUEST_CODE, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static boolean isNotifyAlarmSet(Context context) {
        // Uses the stored flag, so it is only right while every schedule and cancel path updates
        // UtilityTable, as the methods here do; the boot branch clears it because alarms are lost
        // on reboot.
        return UtilityTable.isNotifyActive(context);
    }

    private static PendingIntent getHeartbeatPendingIntent(Context context) {
        final int REQUEST_CODE = 2;
        Intent alarmIntent = new Intent(context, SyncAlarmReceiver.class);
        alarmIntent.setAction("msays_action_heartbeat");
        return PendingIntent.getBroadcast(context, REQUEST_CODE, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void cancelNotifyAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        DebugLog.log(LOGTAG, "Cancel notify pending intent");
        am.cancel(getNotifyPendingIntent(context));
        UtilityTable.setNotifyActive(false, context);
    }

    public static void stopSync(Context context) {
        // Called when wifi drops; stops both services but leaves the heartbeat alarm firing.
        DebugLog.log(LOGTAG, "stopSync");
        NetworkServersService.stop(context);
        SyncService.stop(context);
    }

}

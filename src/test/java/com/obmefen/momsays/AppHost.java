package com.obmefen.momsays;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import com.android.vending.billing.InAppBillingStandIn;
import com.obmefen.momsays.services.MDNSCacheService;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The host's part under Robolectric, for the start and the tests: it plays the Android system for
 * the app, so its services, alarms, bindings and threads run, and hands in the billing service
 * stand-in. Settings are system properties: server (ServerUtils.serverAddress, default
 * 127.0.0.1), wifi (on/off, default off: mDNS multicast runs only where the run made its own
 * network namespace) and ssid.
 */
public final class AppHost {
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    private AppHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Points the app at its server, sets the device's Wi-Fi state and binds the bindable services. */
    public static void configure() {
        newProcess();
        services.clear();
        ServerUtils.serverAddress = System.getProperty("server", "127.0.0.1");
        setWifi("on".equals(System.getProperty("wifi", "off")), System.getProperty("ssid", "HomeNet"));
        ShadowAlarmManager.setAutoSchedule(true);
        bindable(MDNSCacheService.class);
        setBilling(new InAppBillingStandIn());
    }

    /** Hands in the Play billing service's binder, as the host binds it for the app. */
    public static void setBilling(IBinder binder) {
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", InAppBillingStandIn.class.getName()), binder);
    }

    /** Connects or disconnects the device's Wi-Fi, as the system would. */
    public static void setWifi(boolean up, String ssid) {
        Context context = app();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null;
        shadowOf(cm).setActiveNetworkInfo(info);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID(up ? ssid : "<unknown ssid>");
        shadowOf((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .setConnectionInfo(wifiInfo);
    }

    /** The same, and tells the app with the system's connectivity broadcast. */
    public static void connectWifi(boolean up, String ssid) {
        setWifi(up, ssid);
        NetworkInfo info = up ? ((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo()
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
    }

    /** Creates a service of the app and hands its binder to whoever binds it. */
    public static void bindable(Class<? extends Service> cls) {
        Intent intent = new Intent(app(), cls);
        ServiceController<? extends Service> controller = controller(intent);
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), cls),
                controller.get().onBind(intent));
    }

    private static ServiceController<? extends Service> controller(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, controller);
        }
        return controller;
    }

    /** The instance of an app service that the host created. */
    public static <T extends Service> T service(Class<T> cls) {
        return cls.cast(services.get(cls.getName()).get());
    }

    /** Starts and stops the services the app asked for and runs what is due on the main looper. */
    public static void step() {
        Application app = app();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null) {
                controller(intent).withIntent(intent).startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> controller =
                    intent.getComponent() == null ? null : services.remove(intent.getComponent().getClassName());
            if (controller != null) {
                controller.destroy();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the app for the given real time, the device clock keeping pace with it. */
    public static void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            step();
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        } while (System.currentTimeMillis() < end);
        step();
    }

    /** Runs the app until the condition holds or the given real time has passed; tells which. */
    public static boolean runUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            run(200);
        }
        return true;
    }

    /** Gives the device owner's profile ("Me" in Contacts) a name, as the app reads it on its first start. */
    public static void setOwner(final String name) {
        ContentProvider contacts = new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                MatrixCursor cursor = new MatrixCursor(projection);
                cursor.newRow().add(ContactsContract.Profile.DISPLAY_NAME, name);
                return cursor;
            }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        };
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, contacts);
    }

    /**
     * Starts the server stand-in (stubs/server) on 127.0.0.1:8000, the port the app dials, with a new
     * store and the given java options (such as -Dmomsays.refuse=true), and returns once it listens;
     * the caller destroys the process.
     */
    public static Process startServer(String... options) throws Exception {
        File store = new File(System.getProperty("java.io.tmpdir"), "momsays-" + System.nanoTime() + ".store");
        store.deleteOnExit();
        java.util.List<String> args = new java.util.ArrayList<>(java.util.Arrays.asList(options));
        args.addAll(java.util.Arrays.asList("stubs/server/MomSaysServer.java", "8000", store.getPath()));
        File log = File.createTempFile("momsays-server", ".log");
        log.deleteOnExit();
        Process server = startJava(log, args.toArray(new String[0]));
        await(server, log, "MomSaysServer listening");
        return server;
    }

    /** Starts a JVM with the given arguments, its output going to the log. */
    public static Process startJava(File log, String... args) throws Exception {
        java.util.List<String> command = new java.util.ArrayList<>(java.util.Arrays.asList(args));
        command.add(0, System.getProperty("java.home") + "/bin/java");
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
    }

    /** Waits for a line of a process's output that starts with the prefix; returns the rest. */
    public static String await(Process process, File log, String prefix) throws Exception {
        for (int n = 0; n < 3000 && process.isAlive(); n++) {
            Thread.sleep(100);
            for (String line : java.nio.file.Files.readAllLines(log.toPath())) {
                if (line.startsWith(prefix)) {
                    return line.substring(prefix.length()).trim();
                }
            }
        }
        throw new AssertionError(new String(java.nio.file.Files.readAllBytes(log.toPath())));
    }

    /**
     * A new process for the app, as each run on a device gets: Robolectric keeps static fields from
     * test to test, so the process-wide state below would still belong to an earlier test's
     * application (its database, its local broadcasts, the sync receiver's registration, timers,
     * intervals and battery hint, the pending notice flags). configure() calls it.
     */
    public static void newProcess() {
        org.robolectric.util.ReflectionHelpers.setStaticField(com.obmefen.momsays.db.DatabaseHelper.class, "instance", null);
        org.robolectric.util.ReflectionHelpers.setStaticField(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
        org.robolectric.util.ReflectionHelpers.setStaticField(SyncAlarmReceiver.class, "sReceiverRegistered", false);
        org.robolectric.util.ReflectionHelpers.setStaticField(SyncAlarmReceiver.class, "sLastHeartbeatTime", null);
        SyncAlarmReceiver.sLastServerSyncTime = SyncAlarmReceiver.sLastWifiSyncTime = null;
        SyncAlarmReceiver.sServerUpdateInterval = SyncAlarmReceiver.sServerSyncInterval = SyncAlarmReceiver.sHeartbeatInterval = 2 * 60000L;
        SyncAlarmReceiver.sWifiSyncInterval = SyncAlarmReceiver.DEFAULT_WIFI_HEARTBEAT_INTERVAL;
        SyncAlarmReceiver.sBatteryLow = false;
        org.robolectric.util.ReflectionHelpers.setStaticField(NotifyTools.class, "changesAvailable", false);
        org.robolectric.util.ReflectionHelpers.setStaticField(NotifyTools.class, "completionsAvailable", false);
    }

    /**
     * Lets the given wall-clock time pass for the alarms: fires the RTC alarms due within it, as
     * AlarmManager would (Robolectric's auto-schedule takes their trigger times for elapsed time).
     */
    public static void passTime(long millis) {
        android.app.AlarmManager am = (android.app.AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            if (alarm.type <= android.app.AlarmManager.RTC && alarm.triggerAtTime <= System.currentTimeMillis() + millis) {
                shadowOf(am).fireAlarm(alarm);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs only the next service start the app asked for, an IntentService to the end of its work;
     * the starts it makes in turn stay queued (shadowOf(app()).getNextStartedService()).
     */
    public static void startNext() {
        Intent intent = shadowOf(app()).getNextStartedService();
        Service service = controller(intent).withIntent(intent).startCommand(0, 1).get();
        if (service instanceof android.app.IntentService) {
            Looper worker = org.robolectric.util.ReflectionHelpers.getField(service, "mServiceLooper");
            shadowOf(worker).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The task of the app's database with that title, or null. */
    public static com.obmefen.momsays.db.dao.TaskDAO task(String title) {
        android.database.Cursor cursor = com.obmefen.momsays.db.DatabaseHelper.getInstance(app()).getReadableDatabase()
                .query("task", null, "title = ?", new String[] { title }, null, null, null);
        com.obmefen.momsays.db.dao.TaskDAO task = null;
        if (cursor.moveToFirst()) {
            task = new com.obmefen.momsays.db.dao.TaskDAO();
            com.obmefen.momsays.db.dao.TaskDAO.fillTaskFromCursor(task, cursor);
        }
        cursor.close();
        return task;
    }

    /** Taps the view with a finger, as the touch screen would. */
    public static void tap(View view) {
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /** Writes a PNG of the view's window. */
    public static void screenshot(View view, String path) throws Exception {
        View decor = view.getRootView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

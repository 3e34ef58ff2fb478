package com.obmefen.momsays;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import com.android.vending.billing.InAppBillingStandIn;
import com.obmefen.momsays.services.MDNSCacheService;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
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
        services.clear();
        ServerUtils.serverAddress = System.getProperty("server", "127.0.0.1");
        setWifi("on".equals(System.getProperty("wifi", "off")), System.getProperty("ssid", "HomeNet"));
        ShadowAlarmManager.setAutoSchedule(true);
        bindable(MDNSCacheService.class);
        // The Play billing service, as the host hands it in.
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(billing,
                new ComponentName("com.android.vending", InAppBillingStandIn.class.getName()),
                new InAppBillingStandIn().onBind(billing));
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

package com.obmefen.momsays;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app in its host, Robolectric. Launches the manifest's launcher activity, keeps
 * the app running for -Dseconds (default 5) and writes a screenshot to -Dshot (default
 * target/launch.png). Settings of AppHost: -Dserver, -Dwifi, -Dssid.
 * Not matched by surefire's includes, so it runs only when asked for: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        AppHost.configure();
        Context context = AppHost.app();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        AppHost.run(Long.parseLong(System.getProperty("seconds", "5")) * 1000);
        String path = System.getProperty("shot", "target/launch.png");
        AppHost.screenshot(activity.getWindow().getDecorView(), path);
        System.out.println("Launched " + cls.getName() + ", screenshot " + path);
    }
}

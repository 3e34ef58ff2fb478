// Stand-in for the help-tour (showcase) library the app calls under the obfuscated package b.a.a.a,
// written from the app's calls: shows its steps one after another, each after the configured delay.
package b.a.a.a;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class i {
    private final Activity activity;
    private final List<l> steps = new ArrayList<l>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long delay;

    public i(Activity activity) {
        this.activity = activity;
    }

    /** Sets the config. */
    public void a(v config) {
        delay = config.delay;
    }

    /** Adds a step at the end. */
    public void a(l step) {
        steps.add(step);
    }

    /** Starts the sequence. */
    public void b() {
        showNext();
    }

    /**
     * Shows the next step after the delay; its dismissal calls this again.
     */
    private void showNext() {
        if (steps.isEmpty()) return;
        final l step = steps.remove(0);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                step.show(activity, new Runnable() {
                    @Override
                    public void run() {
                        showNext();
                    }
                });
            }
        }, delay);
    }
}

// Stand-in for the help-tour library MaterialShowcaseView (uk.co.deanwild.materialshowcaseview),
// written from the app's calls: shows its steps one after another, each after the configured delay.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class MaterialShowcaseSequence {
    private final Activity activity;
    private final List<MaterialShowcaseView> steps = new ArrayList<MaterialShowcaseView>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long delay;

    public MaterialShowcaseSequence(Activity activity) {
        this.activity = activity;
    }

    /** Sets the config. */
    public void setConfig(ShowcaseConfig config) {
        delay = config.delay;
    }

    /** Adds a step at the end. */
    public void addSequenceItem(MaterialShowcaseView step) {
        steps.add(step);
    }

    /** Starts the sequence. */
    public void start() {
        showNext();
    }

    /**
     * Shows the next step after the delay; its dismissal calls this again.
     */
    private void showNext() {
        if (steps.isEmpty()) return;
        final MaterialShowcaseView step = steps.remove(0);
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

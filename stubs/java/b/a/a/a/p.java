// Stand-in for the help-tour (showcase) library the app calls under the obfuscated package b.a.a.a,
// written from the app's calls: builds one showcase step without showing it.
package b.a.a.a;

import android.app.Activity;
import android.view.View;

public class p {
    private final Activity activity;
    private View target;
    private int dismissTextRes;
    private CharSequence content;
    private h listener;

    public p(Activity activity) {
        this.activity = activity;
    }

    /** Sets the view the step highlights. */
    public p a(View target) {
        this.target = target;
        return this;
    }

    /** Sets the label of the dismiss button, a string resource. */
    public p a(int dismissTextRes) {
        this.dismissTextRes = dismissTextRes;
        return this;
    }

    /** Sets the text the step shows. */
    public p b(CharSequence content) {
        this.content = content;
        return this;
    }

    /** Sets the listener told when the step is shown and dismissed. */
    public p c(h listener) {
        this.listener = listener;
        return this;
    }

    /** Builds the step; a sequence shows it. */
    public l a() {
        return new l(activity, target, dismissTextRes, content, listener);
    }
}

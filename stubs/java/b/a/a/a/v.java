// Stand-in for the help-tour (showcase) library the app calls under the obfuscated package b.a.a.a,
// written from the app's calls: the settings of a sequence.
package b.a.a.a;

public class v {
    long delay;

    /** Sets the delay in ms before each step is shown. */
    public void a(long delayMs) {
        delay = delayMs;
    }
}

// Stand-in for the help-tour (showcase) library the app calls under the obfuscated package b.a.a.a,
// written from the app's calls: the listener of one showcase step.
package b.a.a.a;

public interface h {
    /** Called when the step is shown. */
    void a(l showcase);

    /** Called when the step is dismissed. */
    void b(l showcase);
}

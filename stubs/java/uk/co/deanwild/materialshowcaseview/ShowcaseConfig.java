// Stand-in for the help-tour library MaterialShowcaseView (uk.co.deanwild.materialshowcaseview),
// written from the app's calls: the settings of a sequence.
package uk.co.deanwild.materialshowcaseview;

public class ShowcaseConfig {
    long delay;

    /** Sets the delay in ms before each step is shown. */
    public void setDelay(long delayMs) {
        delay = delayMs;
    }
}

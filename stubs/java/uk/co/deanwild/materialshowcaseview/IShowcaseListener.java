// Stand-in for the help-tour library MaterialShowcaseView (uk.co.deanwild.materialshowcaseview),
// written from the app's calls: the listener of one showcase step.
package uk.co.deanwild.materialshowcaseview;

public interface IShowcaseListener {
    /** Called when the step is shown. */
    void onShowcaseDisplayed(MaterialShowcaseView showcase);

    /** Called when the step is dismissed. */
    void onShowcaseDismissed(MaterialShowcaseView showcase);
}

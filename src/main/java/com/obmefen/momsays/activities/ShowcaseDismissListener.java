/*
 * Listener for the task filter showcase; it marks the filter help seen in NetworkUtils only when
 * the user dismisses the showcase.
 */
package com.obmefen.momsays.activities;

import com.obmefen.momsays.NetworkUtils;

import uk.co.deanwild.materialshowcaseview.IShowcaseListener;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

class ShowcaseDismissListener implements IShowcaseListener {
    final TaskListActivity activity;

    ShowcaseDismissListener(TaskListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onShowcaseDisplayed(MaterialShowcaseView showcaseView) {

    }

    /**
     * Only this callback marks it seen. onShowcaseDisplayed does nothing.
     */
    @Override
    public void onShowcaseDismissed(MaterialShowcaseView showcaseView) {
        // If the showcase is displayed but never dismissed, this never runs, and the filter help
        // still counts as unseen next time.
        NetworkUtils.markShowcaseSeen("SHOWCASE_TODO_FILTER", activity.getActivity());
    }
}

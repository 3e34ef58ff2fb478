/*
 * Shows a two-step help tour on the contact list: first the search contacts menu item, then the
 * share button, each with its own help text and a dismiss label.
 */
package com.obmefen.momsays.activities;

import android.support.design.widget.FloatingActionButton;
import android.view.View;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

import com.obmefen.momsays.DebugLog;
import com.obmefen.momsays.R;

class ShowHelpTourRunnable implements Runnable {
    final ContactListActivity activity;
    final FloatingActionButton fab;

    ShowHelpTourRunnable(final ContactListActivity activity1, final FloatingActionButton fab) {
        activity = activity1;
        this.fab = fab;
    }

    @Override
    public void run() {
        // The menu item's view may not exist when this runs; if it is not found, no tour is shown
        // at all, not even the button step.
        final View dest = activity.findViewById(R.id.action_search_contacts);
        if (dest != null) {
            DebugLog.log("ContactListActivity", "found menu item view after delay");
            final ShowcaseConfig config = new ShowcaseConfig();
            // Each step waits 350 ms before it appears.
            config.setDelay(350L);
            final MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(activity.asActivity());
            sequence.setConfig(config);

            final MaterialShowcaseView.Builder step1builder = new MaterialShowcaseView.Builder(activity.asActivity());
            sequence.addSequenceItem(step1builder.setTarget(dest).setDismissText(R.string.help_dismiss_text).setContentText(activity.getString(R.string.search_menu_item_help_text)).build());

            final MaterialShowcaseView.Builder step2builder = new MaterialShowcaseView.Builder(activity.asActivity());
            sequence.addSequenceItem(step2builder.setTarget(fab).setDismissText(R.string.help_dismiss_text).setContentText(activity.getString(R.string.share_fab_help_text)).build());

            // The sequence shows the steps in the order they were added, each after the previous
            // one is dismissed.
            sequence.start();

        } else {
            DebugLog.log("ContactListActivity", "did not find item view after delay");
        }
    }

}

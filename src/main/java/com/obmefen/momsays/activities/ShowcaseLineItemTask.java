/*
 * Queues first-run help bubbles for parts of one row in the task list's recycler. When run, it
 * looks up the row at the given child index. For each of four help keys that is not yet seen and
 * whose target view exists in that row, it builds a MaterialShowcaseView and marks the key seen.
 * The collected views go together to showShowcaseViews, in the order user picture, arrow, points,
 * checkbox.
 */
package com.obmefen.momsays.activities;

import android.view.View;

import com.obmefen.momsays.DebugLog;
import com.obmefen.momsays.NetworkUtils;
import com.obmefen.momsays.R;

import java.util.ArrayList;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

class ShowcaseLineItemTask implements Runnable {
    final TaskListActivity activity;
    final int position;
    ShowcaseLineItemTask(TaskListActivity mActivity, int pos) {
        activity = mActivity; position = pos;
    }

    @Override
    public void run() {
        DebugLog.log("TaskListActivity", "checkLineItemShowcaseViews run");
        ArrayList focusViews = new ArrayList<>();
        // getChildAt indexes the recycler's currently attached child views, so position must point
        // at a row that is laid out when this runs.
        View firstLineView = activity.taskRecycler.getChildAt(position);
        if (!NetworkUtils.hasSeenShowcase("SHOWCASE_TODO_LINEITEM_USER_PIC", activity.getActivity())) {
            DebugLog.log("TaskListActivity", "showing lineitem user pic");
            View subview = firstLineView.findViewById(R.id.imageButtonDailyCardUser);
            // A missing target leaves its key unseen, so that help is offered again on a later
            // run.
            if (subview != null) {
                focusViews.add(new MaterialShowcaseView.Builder(activity.getActivity()).setTarget(subview)
                        .setDismissText(R.string.help_dismiss_text).setContentText(activity.getString(R.string.user_pic_showcase_text)).build());
                // Keys are marked seen when the view is queued, not when the user dismisses it,
                // unlike the filter showcase in ShowcaseDismissListener.
                NetworkUtils.markShowcaseSeen("SHOWCASE_TODO_LINEITEM_USER_PIC", activity.getActivity());
            }
        }
        if (!NetworkUtils.hasSeenShowcase("SHOWCASE_TODO_LINEITEM_ARROW", activity.getActivity())) {
            DebugLog.log("TaskListActivity", "showing lineitem arrow");
            View subview = firstLineView.findViewById(R.id.textViewDailyCardItemSign);
            if (subview != null) {
                NetworkUtils.markShowcaseSeen("SHOWCASE_TODO_LINEITEM_ARROW", activity.getActivity());
                focusViews.add(new MaterialShowcaseView.Builder(activity.getActivity()).setTarget(subview)
                        .setDismissText(R.string.help_dismiss_text).setContentText(activity.getString(R.string.todo_arrow_showcase_text)).build());
            }
        }
        if (!NetworkUtils.hasSeenShowcase("SHOWCASE_TODO_LINEITEM_POINTS", activity.getActivity())) {
            DebugLog.log("TaskListActivity", "showing lineitem points");
            View subview = firstLineView.findViewById(R.id.imageButtonDailyCardItemPoints);
            if (subview != null) {
                NetworkUtils.markShowcaseSeen("SHOWCASE_TODO_LINEITEM_POINTS", activity.getActivity());
                focusViews.add(new MaterialShowcaseView.Builder(activity.getActivity()).setTarget(subview)
                        .setDismissText(R.string.help_dismiss_text).setContentText(activity.getString(R.string.todo_points_showcase_text)).build());
            }
        }
        if (!NetworkUtils.hasSeenShowcase("SHOWCASE_TODO_LINEITEM_CHECKBOX", activity.getActivity())) {
            DebugLog.log("TaskListActivity", "showing lineitem checkbox");
            View subview = firstLineView.findViewById(R.id.imageButtonDailyCardItemCheck);
            if (subview != null) {
                NetworkUtils.markShowcaseSeen("SHOWCASE_TODO_LINEITEM_CHECKBOX", activity.getActivity());
                focusViews.add(new MaterialShowcaseView.Builder(activity.getActivity()).setTarget(subview)
                        .setDismissText(R.string.help_dismiss_text).setContentText(activity.getString(R.string.todo_checkbox_showcase_text)).build());
            }
        }
        // If every key was already seen or every target was missing, nothing is shown.
        if (focusViews.size() > 0)
            activity.showShowcaseViews(focusViews);
    }
}

/*
 * Tells how many points a user earns for a task, depending on whether it is done before the due
 * date. showTaskPoints skips cases with nothing to show, packs the values into arguments and shows
 * the fragment. onCreateDialog compares the due date with the current time and fills two text
 * views. Before the due time, it shows a due line and an overdue line, each only for a positive
 * value. After it, only the overdue line is used.
 */
package com.obmefen.momsays.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obmefen.momsays.R;

import java.text.DateFormat;
import java.util.Date;

/**
 * Shows the amount of points a task will get.
 */
public class TaskPointsDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Both formats follow the device locale and its 12/24-hour setting.
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());

        Bundle args = getArguments();
        int dueP = 0;
        int overdueP = 0;
        // A missing key leaves 0; showTaskPoints leaves a key out when given null.
        if (args.containsKey("due_points_key")) {
            dueP = args.getInt("due_points_key");
        }
        if (args.containsKey("overdue_points_key")) {
            overdueP = args.getInt("overdue_points_key");
        }
        String userName = args.getString("user_name_key");
        Date dueDate = (Date)args.getSerializable("due_date_key");
        if (dueDate == null) {
            throw new IllegalStateException("no due date");
        }

        // Read once. The test below is strictly later, so a due time equal to now counts as
        // overdue.
        long now = System.currentTimeMillis();

        View layout = getActivity().getLayoutInflater().inflate(R.layout.dialog_task_points, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(layout);

        TextView dueTextView = (TextView)layout.findViewById(R.id.textViewDueDescription);
        TextView overdueTextView = (TextView)layout.findViewById(R.id.textViewOverdueDescription);


        // Task is not overdue yet, so show due and overdue points where set.
        if (dueDate.getTime() > now) {

            // Zero or negative due points hide the line. For example, 5 due points with a future
            // due date give "<name> will receive 5 points if this task is completed before <time>
            // on <date>."
            if (dueP > 0) {
                StringBuilder builder1 = new StringBuilder();
                builder1.append(userName).append(" will receive ").append(Integer.toString(dueP)).
                        append(" points if this task is completed before ").
                        append(timeFormat.format(dueDate)).
                        append(" on ").append(dateFormat.format(dueDate)).append(".");
                dueTextView.setText(builder1);
                dueTextView.setVisibility(View.VISIBLE);
            } else {
                dueTextView.setVisibility(View.GONE);
            }
            // The overdue line has no time in it; "after" refers to the due time in the line
            // above.
            if (overdueP > 0) {
                StringBuilder builder1 = new StringBuilder();
                builder1.append(userName).append(" will receive ").append(Integer.toString(overdueP)).
                        append(" points if it is completed after.");
                overdueTextView.setText(builder1);
                overdueTextView.setVisibility(View.VISIBLE);
            } else {
                overdueTextView.setVisibility(View.GONE);
            }

        // Task is overdue so only overdue points.
        } else {
            dueTextView.setVisibility(View.GONE);
            StringBuilder builder1 = new StringBuilder();
            builder1.append(userName).append(" will receive ").append(Integer.toString(overdueP)).
                    append(" points when this task is completed.");
            overdueTextView.setText(builder1);
        }


        builder.setPositiveButton(R.string.ok, new TaskPointsOkListener(this));
        return builder.create();
    }


    /**
     * Entry point for callers. It returns without showing anything when the user name or due date
     * is null, or when both point values are null or 0. For example, dueP 0 and overdueP null show
     * nothing. dueP null and overdueP 3 show the dialog, with due points read back as 0.
     */
    public static void showTaskPoints(Integer dueP, Integer overdueP, String userName, Date dueDate, FragmentManager fragmentManager) {
        // don't show if no points or no user or no date.
        if (userName == null || dueDate == null ) {
            return;
        }
        if ( (dueP == null || dueP.equals(0) ) && (overdueP == null || overdueP.equals(0)) ) {
            return;
        }



        Bundle bundle = new Bundle();
        // Null values are left out, and onCreateDialog reads missing keys as 0.
        if (dueP != null) {
            bundle.putInt("due_points_key", dueP);
        }
        if (overdueP != null) {
            bundle.putInt("overdue_points_key", overdueP);
        }
        bundle.putString("user_name_key", userName);
        bundle.putSerializable("due_date_key", dueDate);

        DialogFragment dialogFragment = new TaskPointsDialogFragment();
        dialogFragment.setArguments(bundle);
        dialogFragment.show(fragmentManager, "DialogTaskPoints");
    }





}

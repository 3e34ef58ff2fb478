package com.obmefen.momsays.activities;

import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Holds the views and values of the task edit form for TaskListActivity.
 */
class TaskEditFields {
    ArrayAdapter adapter;
    TextView dueDateView;
    RadioButton confirmRadio;
    EditText titleEdit;
    TextView timeText;
    CheckBox acruCheckBox;
    EditText detailsEdit;
    TextView pointsView;
    TextView timeView;
    Spinner userSpinner;
    TextView repeatView;

    /**
     * Due date kept as text and parsed into the task when it is saved.
     */
    String dueDate;
    final TaskListActivity activity;

    TaskEditFields(TaskListActivity act) {
        activity = act;

    }
}

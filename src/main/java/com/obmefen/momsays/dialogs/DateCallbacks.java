package com.obmefen.momsays.dialogs;

import java.util.Date;

/**
 * Callback interface for object selected on date.
 *
 */
public interface DateCallbacks {

    void onTaskDateChosen(Date date, String taskUid);

    /**
     * The date is midnight local time at the start of the chosen day.
     */
    void onPurgeDateChosen(Date date);
}

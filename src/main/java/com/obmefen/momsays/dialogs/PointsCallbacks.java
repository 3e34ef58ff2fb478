/*
 * Receives the due and overdue point values picked in PointsEntryDialogFragment.
 */
package com.obmefen.momsays.dialogs;

public interface PointsCallbacks {

    void onPointsChosen(Integer duePoints, Integer overduePoints);
}

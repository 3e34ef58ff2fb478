package com.obmefen.momsays.dialogs;

/**
 * Implemented by a class to receive the string representation of a point level as selected by
 * a dialog.
 */
public interface PointValueCallback {

    /**
     * Called when a point level is selected.
     *
     * @param pointValue the string representation of the selected point level
     */
    void onPointValueSelected(String pointValue);
}

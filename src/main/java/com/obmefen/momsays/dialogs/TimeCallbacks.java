package com.obmefen.momsays.dialogs;

/**
 * Implemented by the activity hosting TimePickerFragment. Attaching without it throws.
 */
public interface TimeCallbacks {
    /**
     * Callback when a time has been chosen.
     * @param hourOfDay the hour chosen in a 24-hour format.
     * @param minuteOfHour the minute of the hour chosen.
     */
    void onTimeChosen(int hourOfDay, int minuteOfHour);
}

package com.obmefen.momsays.dialogs;

/**
 * Default time handler with no-op implementation.
 */
final class NoOpTimeCallbacks implements TimeCallbacks {
    /**
     * On any time chosen.
     * @param hourOfDay the hour chosen (24-hour).
     * @param minuteOfHour the minute chosen.
     */
    @Override
    public void onTimeChosen(int hourOfDay, int minuteOfHour) {

    }
}

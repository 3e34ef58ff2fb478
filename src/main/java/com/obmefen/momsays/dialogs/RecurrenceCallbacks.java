package com.obmefen.momsays.dialogs;

/**
 * Callbacks from recurrence dialog.
 */
public interface RecurrenceCallbacks {
    /**
     * Called when a selection is made.
     * @param selection the selection index.
     */
    void onRecurrenceSelected(int selection);
}

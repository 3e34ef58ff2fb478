/*
 * Ignores the selected index. It is RecurrenceDialogFragment's default until an activity attaches.
 */
package com.obmefen.momsays.dialogs;

final class NoOpRecurrenceCallbacks implements RecurrenceCallbacks {

    @Override
    public void onRecurrenceSelected(int selection) {

    }
}

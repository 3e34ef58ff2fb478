package com.obmefen.momsays.dialogs;

import java.util.Date;

/**
 * No-op date callbacks.
 *
 */
final class NoOpDateCallbacks implements DateCallbacks {
    /**
     * Ignored until an activity implementing DateCallbacks is attached.
     */
    @Override
    public void onTaskDateChosen(Date date, String taskUid) {
        // Nothing to do
    }

    @Override
    public void onPurgeDateChosen(Date date) {
        // Nothing to do
    }
}

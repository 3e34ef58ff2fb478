/*
 * Placeholder PrefCallbacks for CheckedPrefDialog before attach. Both choices are ignored, and
 * getAppContext returns null.
 */
package com.obmefen.momsays.dialogs;

import android.content.Context;

final class NoOpPrefCallbacks implements
        PrefCallbacks {

    @Override
    public void onPositive(String key) {

    }

    @Override
    public void onNegative(String key) {
        // Nothing to do
    }

    @Override
    public Context getAppContext() {
        return null;
    }
}

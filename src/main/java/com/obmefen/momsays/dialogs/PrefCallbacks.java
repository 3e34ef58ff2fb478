/*
 * Host contract for CheckedPrefDialog's two buttons and its preference context.
 */
package com.obmefen.momsays.dialogs;

import android.content.Context;

public interface PrefCallbacks {

    void onPositive(String lastConfirmKey);

    Context getAppContext();

    void onNegative(String lastConfirmKey);
}

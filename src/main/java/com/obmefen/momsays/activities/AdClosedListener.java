/*
 * When an interstitial ad closes, loads the next ad and then opens the contact list with request
 * code 99, the same code the drawer uses for contacts.
 */
package com.obmefen.momsays.activities;

import android.content.Intent;

import com.google.android.gms.ads.AdListener;

class AdClosedListener extends AdListener {
    final TaskListActivity activity;

    AdClosedListener(TaskListActivity act) { activity = act; }

    @Override
    public void onAdClosed() {
        activity.loadInterstitialAd();
        activity.startActivityForResult(new Intent(activity.getAppContext(), ContactListActivity.class), 99);
    }
}

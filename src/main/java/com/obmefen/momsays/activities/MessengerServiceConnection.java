/*
 * Keeps the contact list activity's messenger in step with its bound service: it is set when the
 * connection is made and cleared when it drops.
 */
package com.obmefen.momsays.activities;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

class MessengerServiceConnection implements ServiceConnection {

    final ContactListActivity activity;

    MessengerServiceConnection(final ContactListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(final ComponentName className,
                                   final IBinder service) {
        activity.messenger = new Messenger(service);
    }

    @Override
    public void onServiceDisconnected(final ComponentName className) {
        // Code using activity.messenger must allow for null after a disconnect.
        activity.messenger = null;
    }
}

/*
 * When run, cancels this app's notification with id 0 and no tag through the system
 * NotificationManager, using the context given at construction.
 */
package com.obmefen.momsays;

import android.app.NotificationManager;
import android.content.Context;

final class CancelChangesAvailableTask implements Runnable {

    final Context context;

    CancelChangesAvailableTask(Context context) {

        this.context = context;
    }

    @Override
    public void run() {

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotificationManager.cancel(0);
    }
}

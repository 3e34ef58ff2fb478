/*
 * When run, cancels this app's notification with id 1 and no tag through the system
 * NotificationManager, using the context given at construction.
 */
package com.obmefen.momsays;

import android.app.NotificationManager;
import android.content.Context;

final class CancelTaskDueTask implements Runnable {

    final Context context;

    CancelTaskDueTask(Context context) {

        this.context = context;
    }

    @Override
    public void run() {

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotificationManager.cancel(1);
    }
}

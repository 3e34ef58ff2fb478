package com.obmefen.momsays.db;

import android.content.Context;

/**
 * Records keyed by a user's row id.
 */
public class UserIdRecords {

    // Deletes the user's rows in user_task_transmit; a null id does nothing.
    public static void deleteForUserId(Context context, Long userId) {
        UserTaskTransmit.removeAllRowsForUser(context, userId);
    }
}

package com.obmefen.momsays.db;

import android.content.Context;

import com.obmefen.momsays.db.dao.UserDAO;

/**
 * Point records of a user, kept in the task table and keyed by the user's name.
 */
public class PointRecords {

    // Deletes the tasks the user is assignee or owner of.
    public static void deleteForUser(Context context, String userName) {
        TaskManager.deleteTasksForUser(context, userName);
    }

    // Points the primary user received from this user (TaskManager.getPointsReceivedFrom).
    public static int getPositivePoints(UserDAO user, Context context) {
        return TaskManager.getPointsReceivedFrom(user, context);
    }

    // Points the primary user gave to this user (TaskManager.getPointsGivenTo).
    public static int getNegativePoints(UserDAO user, Context context) {
        return TaskManager.getPointsGivenTo(user, context);
    }
}

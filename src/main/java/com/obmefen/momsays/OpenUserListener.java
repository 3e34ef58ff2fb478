/*
 * Opens the points dialog for the user whose avatar was tapped on a task row; that user is fixed
 * when the row is bound.
 */
package com.obmefen.momsays;

import android.view.View;

import com.obmefen.momsays.db.dao.UserDAO;

 class OpenUserListener implements View.OnClickListener {

    final TaskListAdapter adapter;
    final UserDAO user;

    OpenUserListener(TaskListAdapter adapter, UserDAO user) {
        this.adapter = adapter;
        this.user = user;
    }

    @Override
    public void onClick(View v) {
        this.adapter.activity.showPointsDialog(this.user);
    }


}

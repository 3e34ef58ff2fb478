/*
 * Dialog click listener that passes its stored UserDAO to the fragment's activity through
 * returnUser, which puts it in a result intent and finishes that activity.
 */
package com.obmefen.momsays.dialogs;

import android.content.DialogInterface;

import com.obmefen.momsays.db.dao.UserDAO;

class CreateTaskClickListener implements DialogInterface.OnClickListener {

    final PairWithUserDialogFragment fragment;
    final UserDAO dao;

    CreateTaskClickListener(final PairWithUserDialogFragment fragment, final UserDAO dao) {
        this.fragment = fragment;
        this.dao = dao;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.activity.returnUser(this.dao);
    }
}

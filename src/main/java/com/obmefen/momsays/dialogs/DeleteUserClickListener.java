/*
 * Dialog click listener that removes a paired contact. It deletes the contact's own row, then its
 * tasks, which are matched by the mUser name, then its transmit rows, which are matched by mId.
 * Finally it restarts the contacts loader so the list drops the entry. The host activity must be a
 * ContactListActivity, or the final cast throws.
 */
package com.obmefen.momsays.dialogs;

import android.content.DialogInterface;

import com.obmefen.momsays.activities.ContactListActivity;
import com.obmefen.momsays.db.TaskManager;
import com.obmefen.momsays.db.UserTaskTransmit;
import com.obmefen.momsays.db.dao.UserDAO;

class DeleteUserClickListener implements DialogInterface.OnClickListener {

    final PairWithUserDialogFragment fragment;
    final UserDAO dao;

    DeleteUserClickListener(final PairWithUserDialogFragment fragment, final UserDAO dao) {
        this.fragment = fragment;
        this.dao = dao;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.dao.delete(fragment.getActivity());
        TaskManager.deleteTasksForUser(fragment.getActivity(), this.dao.mUser);
        UserTaskTransmit.removeAllRowsForUser(fragment.getActivity(), this.dao.mId);
        ((ContactListActivity) fragment.getActivity()).reloadContacts();
    }
}

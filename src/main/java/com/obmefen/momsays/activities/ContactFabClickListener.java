/*
 * Handles the contact list's share button: a registered primary user gets the share dialog, and
 * anyone else gets a dialog saying registration is needed.
 */
package com.obmefen.momsays.activities;

import android.view.View;

import com.obmefen.momsays.DebugLog;
import com.obmefen.momsays.db.dao.UserDAO;

class ContactFabClickListener implements View.OnClickListener {
    final ContactListActivity activity;

    ContactFabClickListener(final ContactListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        DebugLog.log("ContactListActivity", "share fab clicked");

        // Registration is checked on every click, so the dialog follows the user's current state.
        if (UserDAO.getPrimaryUser(activity.asContext()).isRegistered()) {
            final ShareDialogFragment frag = new ShareDialogFragment();
            frag.show(activity.getFragmentManager(), "share_dialog");
        } else {
            final RegistrationNeededDialogFragment fr = new RegistrationNeededDialogFragment();
            fr.show(activity.getFragmentManager(), "no_server_id_dialog");
        }
    }
}

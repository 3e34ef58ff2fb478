package com.obmefen.momsays.activities;

import android.content.DialogInterface;

class ContactListDialogClickListener implements DialogInterface.OnClickListener {
    final ContactListFragment owner;

    ContactListDialogClickListener(ContactListFragment contactListFragment) {
        owner = contactListFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}

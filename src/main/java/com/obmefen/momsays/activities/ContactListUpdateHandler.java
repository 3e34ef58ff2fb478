/*
 * Delivers background results to the contact list on the looper it is built with. Each handled
 * message carries a UserDAO in obj. A found contact is added to the list. A completed pair request
 * is saved locally as a pending contact, after which the list is reloaded and a pair-request event
 * is sent. The activity is held weakly, so a message that arrives after the activity is gone is
 * dropped.
 */
package com.obmefen.momsays.activities;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.obmefen.momsays.DebugLog;
import com.obmefen.momsays.db.dao.UserDAO;

import java.lang.ref.WeakReference;

/**
 * This class handles updating the UI via Messages.  It knows how to deal with contacts that have
 * been found and with completed pairing requests.
 */
class ContactListUpdateHandler extends Handler {
    /**
     * Weak so that a queued message cannot keep a finished activity in memory.
     */
    private final WeakReference activityRef;

    public ContactListUpdateHandler(Looper looper, ContactListActivity activity) {
        super(looper);
        activityRef = new WeakReference(activity);
    }

    @Override
    public void handleMessage(Message msg) {
        DebugLog.log("UIUpdateHandler", "handleMessage");
        if (msg.what == 3) {
            DebugLog.log("UIUpdateHandler", "MSG_FOUND_CONTACT");
            // A wrong obj type is a programming error, and it fails loudly on the handler thread.
            if (!(msg.obj instanceof UserDAO)) {
                throw new IllegalStateException("bad msg obj");
            }
            UserDAO contact = (UserDAO) msg.obj;
            ContactListActivity activity = (ContactListActivity) activityRef.get();
            if (activity != null) {
                // got a found contact, so update the contact list with this contact
                activity.addFoundContact(contact);
            }
        } else if (msg.what == 5) {
            DebugLog.log("UIUpdateHandler", "MSG_PAIR_REQUEST_COMPLETE");
            if (!(msg.obj instanceof UserDAO)) {
                throw new IllegalStateException("bad msg obj");
            }
            UserDAO contact = (UserDAO) msg.obj;
            // The contact is marked pending and its mId is cleared before the activity check, so
            // the message object is changed even when nothing gets inserted.
            contact.setPending(true);
            contact.mId = null;
            ContactListActivity activity = (ContactListActivity) activityRef.get();
            if (activity != null) {
                contact.insert(activity);
                Toast.makeText(activity, "Connection request sent", Toast.LENGTH_LONG).show();
                activity.reloadContacts();
                activity.sendPairRequestEvent();
            }
        } else {
            // Any other what value goes to the base Handler.
            super.handleMessage(msg);
        }
    }
}

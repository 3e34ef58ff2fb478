/*
 * Progress dialog for SearchingDialogFragment. Whenever it stops, it asks the owner's
 * ContactListActivity to stop the contact search, before the base class finishes stopping.
 */
package com.obmefen.momsays.dialogs;

import android.app.ProgressDialog;
import android.content.Context;

import com.obmefen.momsays.DebugLog;

class SearchProgressDialog extends ProgressDialog {

    final SearchingDialogFragment owner;

    public SearchProgressDialog(SearchingDialogFragment owner, Context context) {
        super(context);
        this.owner = owner;
    }

    @Override
    protected void onStop() {
        DebugLog.log("MyProgressDialog", "onStop");
        owner.activity.stopContactSearch();
        super.onStop();
    }
}

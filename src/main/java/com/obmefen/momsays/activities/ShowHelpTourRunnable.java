package com.obmefen.momsays.activities;

import android.support.design.widget.FloatingActionButton;
import android.view.View;

import b.a.a.a.i;
import b.a.a.a.p;
import b.a.a.a.v;

import com.obmefen.momsays.DebugLog;
import com.obmefen.momsays.R;

class ShowHelpTourRunnable implements Runnable {
    final ContactListActivity activity;
    final FloatingActionButton fab;

    ShowHelpTourRunnable(final ContactListActivity activity1, final FloatingActionButton fab) {
        activity = activity1;
        this.fab = fab;
    }

    @Override
    public void run() {
        final View dest = activity.findViewById(R.id.action_search_contacts);
        if (dest != null) {
            DebugLog.log("ContactListActivity", "found menu item view after delay");
            final v config = new v();
            config.a(350L);
            final i sequence = new i(activity.asActivity());
            sequence.a(config);

            final p step1builder = new p(activity.asActivity());
            sequence.a(step1builder.a(dest).a(R.string.help_dismiss_text).b(activity.getString(R.string.search_menu_item_help_text)).a());

            final p step2builder = new p(activity.asActivity());
            sequence.a(step2builder.a(fab).a(R.string.help_dismiss_text).b(activity.getString(R.string.share_fab_help_text)).a());

            sequence.b();

        } else {
            DebugLog.log("ContactListActivity", "did not find item view after delay");
        }
    }

}

/*
 * Click handler bound to one contact. A click asks the adapter's activity to show points detail
 * for the user captured at construction.
 */
package com.obmefen.momsays;

import android.view.View;

import com.obmefen.momsays.db.dao.UserDAO;

class ContactClickListener implements View.OnClickListener
{
    final ContactListAdapter adapter;
    final UserDAO user;

    ContactClickListener(ContactListAdapter adapter, UserDAO user)
    {
        this.adapter = adapter;
        this.user = user;
    }

    public void onClick(View view)
    {
        adapter.activity.showPointsDetail(user);
    }
}

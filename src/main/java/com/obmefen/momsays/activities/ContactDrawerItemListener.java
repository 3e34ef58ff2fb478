package com.obmefen.momsays.activities;

import android.support.design.widget.NavigationView;
import android.view.MenuItem;

import com.obmefen.momsays.DebugLog;
import com.obmefen.momsays.R;

/**
 * Handles navigation drawer picks on the contact list. Returning true keeps the picked item shown
 * as checked.
 */
class ContactDrawerItemListener implements NavigationView.OnNavigationItemSelectedListener {
    final ContactListActivity activity;
    ContactDrawerItemListener(ContactListActivity act) { activity = act; }
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        DebugLog.log("ContactListActivity", "item clicked: " + menuItem.getTitle());
        menuItem.setChecked(true);
        activity.drawerLayout.closeDrawers();

        if (menuItem.getItemId() == R.id.task_list_drawer_tasks) {
            // The task list started this screen, so finishing returns to it.
            activity.finish();

        } else if (menuItem.getItemId() == R.id.task_list_drawer_contacts) {
            DebugLog.log("ContactListActivity", "Contacts selected");

        } else {
            DrawerItemSelectedListener.openOtherScreen(activity, menuItem.getItemId());
        }
        return true;
    }
}

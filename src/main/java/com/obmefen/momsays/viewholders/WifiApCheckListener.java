/*
 * Passes a Wi-Fi access point row's new checkbox state and its displayed name to the list
 * activity.
 */
package com.obmefen.momsays.viewholders;

import android.view.View;
import android.widget.CheckBox;

import com.obmefen.momsays.activities.WifiAPListActivity;

class WifiApCheckListener implements View.OnClickListener {

	final WifiApViewHolder holder;
	final WifiAPListActivity activity;

	WifiApCheckListener(WifiApViewHolder holder, WifiAPListActivity activity) {
		this.holder = holder;
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		// A CheckBox toggles before its click listener runs, so this is the state after the click.
		boolean checked = ((CheckBox) view).isChecked();
		String name = holder.nameView.getText().toString();
		activity.setApAccepted(checked, name);
	}
}

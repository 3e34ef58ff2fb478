/*
 * Wi-Fi access point row with a name view and an accept checkbox whose clicks reach the activity
 * through WifiApCheckListener.
 */
package com.obmefen.momsays.viewholders;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obmefen.momsays.R;
import com.obmefen.momsays.activities.WifiAPListActivity;

public class WifiApViewHolder extends GestureViewHolder {

	public TextView nameView;
	public CheckBox checkBox;

	public WifiApViewHolder(View view, WifiAPListActivity activity) {
		super(view);
		nameView = (TextView) view.findViewById(R.id.textViewAPName);
		checkBox = (CheckBox) view.findViewById(R.id.checkBoxAcceptAP);
		// The listener keeps this holder and reads nameView at click time, so after the holder is
		// recycled it reports the name currently bound.
		checkBox.setOnClickListener(new WifiApCheckListener(this, activity));
	}


	@Override
	public void onSwipe(String direction) {

	}

	@Override
	public void onTap() {

	}

	@Override
	public void onLongPress() {
	}

}

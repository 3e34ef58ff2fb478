/*
 * Section header row that holds only its title view, found once at construction; it handles no
 * gestures.
 */
package com.obmefen.momsays.viewholders;

import android.view.View;
import android.widget.TextView;

import com.obmefen.momsays.R;

public class HeaderViewHolder extends RowViewHolder {

	public TextView titleView;

	public HeaderViewHolder(View view) {
		super(view);
		titleView = (TextView) view.findViewById(R.id.textViewHeaderTitle);
	}


}

/*
 * Daily card row holder that looks up the user, sign, title, due, points and check views once at
 * construction; it extends RowViewHolder, so unlike the gesture holders it installs no touch
 * listener, and any click handling is attached by whoever binds it.
 */
package com.obmefen.momsays.viewholders;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obmefen.momsays.R;

/**
 * Daily Card view holder.
 * Daily card shows a single item in the daily card recycler view
 */
public class DailyCardViewHolder extends RowViewHolder {

	public ImageButton userButton;
	public TextView signView;
	public TextView titleView;
	public TextView dueView;
	public ImageButton pointsButton;
	public ImageButton checkButton;

	public DailyCardViewHolder(View view) {
		super(view);
		userButton = (ImageButton) view.findViewById(R.id.imageButtonDailyCardUser);
		signView = (TextView) view.findViewById(R.id.textViewDailyCardItemSign);
		titleView = (TextView) view.findViewById(R.id.textViewDailyCardItemTitle);
		dueView = (TextView) view.findViewById(R.id.textViewDailyCardItemDue);
		pointsButton = (ImageButton) view.findViewById(R.id.imageButtonDailyCardItemPoints);
		checkButton = (ImageButton) view.findViewById(R.id.imageButtonDailyCardItemCheck);
	}


}

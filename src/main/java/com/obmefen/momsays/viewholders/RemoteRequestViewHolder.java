/*
 * Remote request row that finds its user, request time, status and inbound views once; because it
 * extends GestureViewHolder, its root already routes touches to the gesture callbacks, but here
 * all three leave the row unchanged and notify no one.
 */
package com.obmefen.momsays.viewholders;

import android.view.View;
import android.widget.TextView;

import com.obmefen.momsays.R;

public class RemoteRequestViewHolder extends GestureViewHolder {

	public TextView userView;
	public TextView requestTimeView;
	public TextView requestStatusView;
	public TextView inboundView;

	public RemoteRequestViewHolder(View view) {
		super(view);
		userView = (TextView) view.findViewById(R.id.textViewRemoteUser);
		requestTimeView = (TextView) view.findViewById(R.id.textViewRequestTime);
		requestStatusView = (TextView) view.findViewById(R.id.textViewRemoteRequestStatus);
		inboundView = (TextView) view.findViewById(R.id.textViewInbound);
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

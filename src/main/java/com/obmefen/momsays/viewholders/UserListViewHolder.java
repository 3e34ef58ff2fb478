/*
 * User list row that finds its name, nearby and picture views and, on a confirmed single tap,
 * passes the UserListInfo currently held in user to the adapter's click listener.
 */
package com.obmefen.momsays.viewholders;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obmefen.momsays.R;
import com.obmefen.momsays.UserListAdapter;

public class UserListViewHolder extends GestureViewHolder {

	public TextView nameView;
	public TextView nearbyView;
	public ImageButton picButton;
	UserListAdapter.OnUserListClickListener clickListener;
	public UserListAdapter.UserListInfo user;

	public UserListViewHolder(View view, UserListAdapter.OnUserListClickListener listener) {
		super(view);
		// The GestureViewHolder constructor sets root, so it is already the row view when these
		// lookups run.
		this.nameView = (TextView) root.findViewById(R.id.textViewCardName);
		this.nearbyView = (TextView) root.findViewById(R.id.textViewNearby);
		this.picButton = (ImageButton) root.findViewById(R.id.imageViewUserPic);
		this.clickListener = listener;
	}

	@Override
	public void onSwipe(String direction) {

	}

	@Override
	public void onTap() {
		clickListener.onUserListClick(user);
	}

	@Override
	public void onLongPress() {

	}


}

/*
 * Contact row whose image, name, status and points views are found once in the constructor;
 * gestures arrive through GestureViewHolder, and a confirmed single tap reports the holder's
 * stored position to the PositionClickListener given at construction.
 */
package com.obmefen.momsays.viewholders;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obmefen.momsays.R;

public class ContactViewHolder extends GestureViewHolder {

    PositionClickListener listener;
    /**
     * The binding code must assign this; onTap reports the value as it stands, which is 0 until
     * set, rather than the adapter's current position.
     */
    public int position;

    public ImageButton imageView;
    public TextView statusView;
    public TextView contactNameView;

    public ImageButton pointsButton;

    public ContactViewHolder(View view, final PositionClickListener listener) {
        super(view);
        this.listener = listener;
        imageView = (ImageButton) view.findViewById(R.id.imageViewContactList);
        contactNameView = (TextView) view.findViewById(R.id.textViewContactList);
        statusView = (TextView) view.findViewById(R.id.textViewContactListStatus);
        pointsButton = (ImageButton) view.findViewById(R.id.imageButtonContactListPoints);
    }

    @Override
    public void onSwipe(String direction) {

    }

    @Override
    public void onTap() {
        listener.onPositionClick(position);
    }

    @Override
    public void onLongPress() {

    }

}

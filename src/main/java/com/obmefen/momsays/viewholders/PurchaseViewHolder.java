/*
 * Finds a purchasable row's description, price, title and ad-free image views, and forwards
 * confirmed single taps through the gesture chain in GestureViewHolder to the in-app purchase
 * activity.
 */
package com.obmefen.momsays.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmefen.momsays.R;
import com.obmefen.momsays.activities.InAppPurchaseActivity;

/**
 * Row for a purchasable item; a confirmed single tap hands getAdapterPosition() to the activity, and
 * other gestures are ignored.
 */
public class PurchaseViewHolder extends GestureViewHolder {

    public TextView descriptionView;
    public TextView priceView;
    public TextView titleView;
    public ImageView adFreeImage;

    InAppPurchaseActivity activity;

    public PurchaseViewHolder(View view, InAppPurchaseActivity activity) {
        super(view);
        descriptionView = (TextView) view.findViewById(R.id.textViewPurchaseDescription);
        priceView = (TextView) view.findViewById(R.id.textViewPurhcasePrice);
        titleView = (TextView) view.findViewById(R.id.textViewPurchaseTitle);
        adFreeImage = (ImageView) view.findViewById(R.id.imageViewAdFree);
        this.activity = activity;
    }


    @Override
    public void onSwipe(String direction) {

    }

    @Override
    public void onTap() {
        // getAdapterPosition is read at tap time, so the index matches the adapter's current data;
        // it is RecyclerView.NO_POSITION (-1) when the item has been removed or an update is
        // pending, and onLineItemClicked receives that value unchanged.
        activity.onLineItemClicked(getAdapterPosition());
    }

    @Override
    public void onLongPress() {

    }

}

/*
 * Base for rows that react to gestures: touches on the root view go through GestureTouchListener
 * to a GestureDetector, whose SwipeGestureListener turns them into calls to the subclass's
 * onSwipe, onTap and onLongPress.
 */
package com.obmefen.momsays.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.View;

/** view holder for the recyclerviews that detects various movements like taps and swipes */
public abstract class GestureViewHolder extends RecyclerView.ViewHolder {
    public View root;

    public GestureViewHolder(View view) {
        super(view);
        root = view;
        GestureDetector detector = new GestureDetector(root.getContext(), new SwipeGestureListener(this));
        // A view holds one touch listener, so a listener set later on the root would replace this
        // one and stop the gesture callbacks.
        root.setOnTouchListener(new GestureTouchListener(this, detector));
    }

    public abstract void onSwipe(String direction);
    public abstract void onTap();
    public abstract void onLongPress();

}

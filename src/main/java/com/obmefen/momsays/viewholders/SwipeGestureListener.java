package com.obmefen.momsays.viewholders;

import android.view.GestureDetector;
import android.view.MotionEvent;

/** gesture listener that passes taps, long presses and horizontal swipes to a view holder */
public class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

    public static final String TAG = SwipeGestureListener.class.getName();

    private GestureViewHolder holder;

    // Sets the holder to pass event handling to.
    public SwipeGestureListener(GestureViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        holder.onLongPress();
    }

    /**
     * Only defers to the base class, which returns false.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return super.onScroll(e1, e2, distanceX, distanceY);
    }

    /**
     * Returning true from onDown is important so that other events are registered and subsequent
     * onSingleTapConfirmed / onDoubleTap / etc... onDown is the initial event.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        holder.onTap();
        return true;
    }

    // onFling velocity is in pixels per second.
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A positive value means the finger moved left. For example, a start x of 500 and an end x
        // of 300 give 200, which is a left swipe.
        final float distanceX = e1.getX() - e2.getX();
        final float distanceY = e1.getY() - e2.getY();

        // Vertical flings are ignored; only mostly horizontal flings count as swipes.
        if (!(Math.abs(distanceY) > 250.0F)) {
            // A swipe needs more than 120 px of horizontal travel and more than 200 px/s of
            // horizontal speed, in either direction.
            if (distanceX > 120.0F && Math.abs(velocityX) > 200.0F) {
                holder.onSwipe("left_swipe");
            } else if (-distanceX > 120.0F && Math.abs(velocityX) > 200.0F) {
                holder.onSwipe("right_swipe");
            }
        }
        return false; // Does not consume the event.
    }

}

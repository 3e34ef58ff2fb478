/*
 * Touch listener that passes every event of a row to its GestureDetector and reports the event as
 * handled only when the detector does, so unclaimed events stay with the view's normal handling.
 */
package com.obmefen.momsays.viewholders;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

class GestureTouchListener implements View.OnTouchListener {

    final GestureViewHolder holder;
    final GestureDetector detector;

    GestureTouchListener(GestureViewHolder holder, GestureDetector detector) {
        this.holder = holder;
        this.detector = detector;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {

        if (detector.onTouchEvent(event)) {
            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
        }

        // In all other cases return false.
        return false;

    }
}

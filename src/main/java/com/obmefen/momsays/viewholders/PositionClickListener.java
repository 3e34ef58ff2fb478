/*
 * Callback a row uses to report a tap by its list position.
 */
package com.obmefen.momsays.viewholders;

public interface PositionClickListener {
    void onPositionClick(int position);
}

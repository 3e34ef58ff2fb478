/*
 * Draws the theme's list divider after each item of a linearly laid out RecyclerView:
 * getItemOffsets reserves the divider's intrinsic height below each item, or its width to the
 * right, and onDraw paints the drawable into that gap for each attached child. Both passes read
 * the same orientation field, set through setOrientation, so the offset and the drawing always
 * match. The drawable is read once from the context's theme and reused for every child.
 */
package com.obmefen.momsays.viewholders;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/** item decoration that draws the theme's list divider between the items of a recyclerview */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Index 0 of this array is what getDrawable(0) reads below.
     */
    private static final int[] ATTRS = new int[]{
            android.R.attr.listDivider
    };

    private Drawable divider;
    private int orientation;

    public DividerItemDecoration(Context context, int orientation) {
        final TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);
        divider = styledAttributes.getDrawable(0);
        // The drawable is taken before recycle, because a TypedArray must not be read after it has
        // been recycled.
        styledAttributes.recycle();
        setOrientation(orientation);
    }

    // 0: horizontal list, 1: vertical list
    public void setOrientation(int orientation) {
        // Any value other than LinearLayoutManager.HORIZONTAL (0) or VERTICAL (1) throws, so the
        // else branches below only ever see HORIZONTAL.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
    }

    // draws the dividers
    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }
    }

    public void drawVertical(Canvas canvas, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)
                    child.getLayoutParams();
            // The divider starts just past the child's bottom margin; for example, a child with
            // bottom 200, bottom margin 8 and a 2-pixel divider gets bounds from 208 to 210.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(canvas);
        }
    }

    public void drawHorizontal(Canvas canvas, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)
                    child.getLayoutParams();
            // This is the vertical pass turned sideways: a child with right 300, right margin 0
            // and a 2-pixel-wide divider gets left 300 and right 302.
            final int left = child.getRight() + params.rightMargin;
            final int right = left + divider.getIntrinsicWidth();
            divider.setBounds(left, top, right, bottom);
            divider.draw(canvas);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State
            state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        }
    }
}

/*
 * Draws a horizontal divider under each row of a RecyclerView: getItemOffsets reserves the
 * divider's height below every item, and onDraw paints the drawable into that gap, from the left
 * padding plus inset to the right padding.
 */
package com.dralavo.kumar.varun.songapp.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the divider drawable under each row, starting inset pixels from the left.
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;
    private final int inset;

    /**
     * Same as an inset of 0, so the divider spans the whole padded width.
     */
    public DividerDecoration(Context context, int drawable) {
        this(context, drawable, 0);
    }

    public DividerDecoration(Context context, int drawable, int inset) {
        this.divider = ContextCompat.getDrawable(context, drawable);
        this.inset = inset;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, divider.getIntrinsicHeight());
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft() + inset;
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // Adding the bottom margin puts the divider just below the row's margin, inside the
            // gap that getItemOffsets reserved.
            int top = child.getBottom() + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin;
            divider.setBounds(left, top, right, top + divider.getIntrinsicHeight());
            divider.draw(c);
        }
    }
}

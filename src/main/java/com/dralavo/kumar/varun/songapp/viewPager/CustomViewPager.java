/*
 * ViewPager whose swiping can be turned off. While paging is disabled, both touch handlers return
 * false without calling the ViewPager code, so the pager neither intercepts nor handles touches
 * and child views still receive them. Paging is enabled in both constructors.
 */
package com.dralavo.kumar.varun.songapp.viewPager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {

    private boolean pagingEnabled;

    public CustomViewPager(Context context) {
        super(context);
        this.pagingEnabled = true;
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context,attrs);
        this.pagingEnabled = true;
    }



    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The && short-circuits, so the ViewPager handler is skipped entirely when paging is
        // disabled.
        return this.pagingEnabled && super.onTouchEvent(event);

    }



    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return this.pagingEnabled && super.onInterceptTouchEvent(event);
    }

    /**
     * Takes effect from the next touch event and does not change the current page.
     */
    public void setPagingEnabled(boolean enabled) {
    this.pagingEnabled = enabled;
}
}

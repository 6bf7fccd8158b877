/*
 * Turns touch events into left or right swipe callbacks. onTouch feeds a GestureDetector whose
 * fling handler picks the direction and calls onSwipeLeft or onSwipeRight, both empty here for
 * subclasses to override.
 */
package com.dralavo.kumar.varun.songapp.theme;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeListener implements View.OnTouchListener {
    private final GestureDetector detector;

    public SwipeListener(Context context) {
        detector = new GestureDetector(context, new FlingDetector());
    }

    public void onSwipeLeft() {
    }

    public void onSwipeRight() {
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return detector.onTouchEvent(event);
    }

    private final class FlingDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float speedX, float speedY) {
            float distanceX = e2.getX() - e1.getX();
            float distanceY = e2.getY() - e1.getY();
            boolean result = false;
            // A fling counts only when it is mostly horizontal, longer than 100 px and faster than
            // 100 px/s. Example: dx -150, dy 40 and speed -800 call onSwipeLeft.
            if (Math.abs(distanceX) > Math.abs(distanceY) && Math.abs(distanceX) > 100 && Math.abs(speedX) > 100) {
                if (distanceX > 0f) {
                    onSwipeRight();
                } else {
                    onSwipeLeft();
                }
                result = true;
            }
            return result;
        }

    }

}

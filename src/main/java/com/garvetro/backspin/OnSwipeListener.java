/*
 * Lets subclasses handle swipes through onFling alone: every touch event is passed to a gesture
 * detector that calls back into this object.
 */
package com.garvetro.backspin;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public abstract class OnSwipeListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {

    GestureDetector mDetector;
    boolean mStopPassThrough;

    public OnSwipeListener(Context context, boolean stopPassThrough) {
        mDetector = new GestureDetector(context, this);
        mStopPassThrough = stopPassThrough;
    }

    abstract public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);

    public final boolean onTouch(View view, MotionEvent motionEvent) {
        mDetector.onTouchEvent(motionEvent);
        // The constructor flag decides whether the touch is consumed here (true) or left for the
        // view's own handling (false).
        return mStopPassThrough;
    }

}

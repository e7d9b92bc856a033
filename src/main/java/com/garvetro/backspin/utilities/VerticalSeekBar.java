/*
 * A vertical slider made by giving a horizontal SeekBar swapped dimensions and drawing it rotated.
 * Measuring, size changes and drawing each swap or rotate before calling SeekBar. Touch handling
 * is done here instead: the finger's height becomes the progress, and the stored listener's start
 * and stop callbacks are called directly. setProgressAndThumb repositions the thumb after each
 * change.
 */
package com.garvetro.backspin.utilities;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar drawn and dragged vertically: the bottom is 0 and the top is max. It is a horizontal
 * SeekBar turned a quarter turn, so width and height are swapped for measuring and layout.
 */
public class VerticalSeekBar extends SeekBar {

    /**
     * Kept here because onTouchEvent calls the start and stop tracking callbacks itself.
     */
    private OnSeekBarChangeListener onChangeListener;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The specs go to SeekBar swapped and the result is swapped back, so the parent sees a
        // tall view while SeekBar measures a wide one.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Rotating by -90 and then shifting by the height maps SeekBar's left-to-right track onto
        // bottom-to-top.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        onChangeListener = listener;
        super.setOnSeekBarChangeListener(listener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking the drag; this is released on up or cancel.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (onChangeListener != null) {
                    onChangeListener.onStartTrackingTouch(this);
                }
                // fall through: the press itself moves the thumb
            case MotionEvent.ACTION_MOVE:
                int height = getHeight() - getPaddingTop() - getPaddingBottom();
                // Example: height 200 with 10 px of padding at top and bottom gives a 180 px
                // track. A touch at y 100 is 200 - 10 - 100 = 90 from the bottom, so with max 100
                // the progress is 50. Touches beyond either end are clamped to 0 or max.
                float fromBottom = getHeight() - getPaddingBottom() - event.getY();
                int progress = height <= 0 ? 0 : Math.round(getMax() * fromBottom / height);
                setProgressAndThumb(Math.max(0, Math.min(getMax(), progress)));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                if (onChangeListener != null) {
                    onChangeListener.onStopTrackingTouch(this);
                }
                break;
        }
        return true;
    }

    /**
     * Sets the progress and moves the thumb to it at once. SeekBar places the thumb from its
     * horizontal size, which for this bar is the height, so the thumb is placed again here.
     */
    public void setProgressAndThumb(int progress) {
        setProgress(progress);
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }
}

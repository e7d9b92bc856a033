/*
 * Pinch-to-resize for a grid of album items, enabled only when the local purchase check passes.
 * Touches go to a scale detector, and onScale adds up changes in finger span. Each 100 px of
 * spreading moves one size step larger, and each 100 px of pinching moves one step smaller, within
 * limits read from integer resources. The current step maps to a size type from 0 to 4, which
 * selects a column-width dimension. The grid then gets that width, is redrawn, and its adapter is
 * notified.
 */
package com.garvetro.backspin;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.garvetro.backspin.utilities.Purchases;

public class PinchListener implements ScaleGestureDetector.OnScaleGestureListener, View.OnTouchListener {

    /**
     * Span change, in pixels, needed for one size step.
     */
    private static final float pinch_resize_distance = 100;
    private boolean isPinching = false;
    /**
     * Running span change since the last step or limit; positive while the fingers spread apart.
     */
    private float distancePinched;
    /**
     * deltaNumColumns is the current size step relative to medium: positive is larger, negative is
     * smaller.
     */
    private int deltaSize = 0, deltaNumColumns = 0;
    private ScaleGestureDetector detector;
    private MainActivity activity;
    private GridView gridView;
    /**
     * Together these bound deltaNumColumns to the range -numSmallSizes to numLargeSizes, because
     * onScale only steps while inside it.
     */
    private int numLargeSizes, numSmallSizes;

    public PinchListener(Context context, GridView gridView) {
        super();
        // The context must be a MainActivity; any other context fails this cast.
        this.activity = (MainActivity) context;
        this.gridView = gridView;
        this.detector = new ScaleGestureDetector(context, this);
        numSmallSizes = activity.getResources().getInteger(R.integer.num_smaller_sizes);
        numLargeSizes = activity.getResources().getInteger(R.integer.num_larger_sizes);
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // Without the local purchase, no events reach the detector and touches are never consumed,
        // so pinching does nothing.
        if (Purchases.hasPurchasedLocal(activity)) {
            detector.onTouchEvent(motionEvent);
            // Events are consumed from onScaleBegin until the final finger lifts; that lift is
            // also consumed and clears the flag, so the next gesture starts unconsumed.
            if (isPinching && motionEvent.getAction() == MotionEvent.ACTION_UP) {
                isPinching = false;
                return true;
            }
            return isPinching;
        }
        return false;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public boolean onScale(ScaleGestureDetector detector) {
        // Example: spans moving 200 to 260 and then 260 to 310 add up to 110, which passes 100 and
        // takes one step larger.
        distancePinched += (detector.getCurrentSpan() - detector.getPreviousSpan());
        if (distancePinched > pinch_resize_distance) {
            // At a size limit the distance is reset too, so the extra distance is dropped.
            if (deltaNumColumns < numLargeSizes) {
                deltaNumColumns++;
                // getColumnWidth reads the new step through getScaleType, so it must run after the
                // increment.
                gridView.setColumnWidth((int) (getColumnWidth()));
                gridView.invalidate();
                ((ArrayAdapter) gridView.getAdapter()).notifyDataSetChanged();
            }
            distancePinched = 0;
        } else if (distancePinched < -pinch_resize_distance) {
            if (deltaNumColumns > -numSmallSizes) {
                deltaNumColumns--;
                gridView.invalidate();
                gridView.setColumnWidth((int) (getColumnWidth()));
                ((ArrayAdapter) gridView.getAdapter()).notifyDataSetChanged();
            }
            distancePinched = 0;
        }
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        isPinching = true;
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    public float getScale() {
        int numColumns = gridView.getNumColumns();
        // Example: 4 columns at step 1 give (4 - 1) / 4 = 0.75; at step -2 they give 1.5.
        return (float) (numColumns - deltaNumColumns) / (float) numColumns;
    }

    /**
     * Converts density-independent pixels to pixels using the grid's display metrics.
     */
    private float dpToPixels(float dp) {
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                gridView.getContext().getResources()
                        .getDisplayMetrics()
        );
    }

    // 0 = extra small, 1 = small, 2 = medium, 3 = large, 4 = extra large
    public int getScaleType() {
        // Only steps -2 to 2 have their own type; step 0 and any other step give medium (2).
        switch (deltaNumColumns) {
            case -2:
                return 0;
            case -1:
                return 1;
            case 1:
                return 3;
            case 2:
                return 4;
            default:
                return 2;
        }
    }

    public float getColumnWidth() {
        // getDimension returns pixels already scaled for the display, so the caller's int cast
        // only drops the fraction.
        switch (getScaleType()) {
            case 2:
                return activity.getResources().getDimension(R.dimen.album_grid_column_width_medium);
            case 3:
                return activity.getResources().getDimension(R.dimen.album_grid_column_width_large);
            case 1:
                return activity.getResources().getDimension(R.dimen.album_grid_column_width_small);
            case 4:
                return activity.getResources().getDimension(R.dimen.album_grid_column_width_xlarge);
            case 0:
                return activity.getResources().getDimension(R.dimen.album_grid_column_width_xsmall);
            default:
                return 120;
        }
    }
}

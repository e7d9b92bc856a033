/*
 * Turns raw touches on a song view into click and swipe callbacks. onTouch passes every event to a
 * GestureDetector built on this same object, which calls back onFling, onSingleTapConfirmed or
 * onDoubleTap. Whether the click runnable fires on a single or a double tap is read from the
 * "doubleTap" and "subDoubleTap" options, together with the isView flag. The fling runnables are
 * optional and are set after construction.
 */
package com.garvetro.backspin;

import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

public class SongGestureListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {

	GestureDetector mDetector;
	Runnable onClick;
	Runnable onFlingLeftRunnable;
	Runnable onFlingRightRunnable;
	boolean isView;
	boolean animate;
	Context context;

	/**
	 * Counts confirmed single taps only while a double tap is the click gesture; every second one
	 * shows a hint toast and resets the count to 0.
	 */
	int singleTapCount;
	
	public SongGestureListener(Context context, boolean isView, Runnable onClick, boolean animate) {
		this.onClick = onClick;
		mDetector = new GestureDetector(context, this);
		this.isView = isView;
		this.context = context;
		this.animate = animate;
	}

	@Override
	public final boolean onTouch(View view, MotionEvent motionEvent) {
		// Returning true consumes each event, so the view's own click handling never sees it.
		mDetector.onTouchEvent(motionEvent);
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		Log.i("onFlingVelocity", ""+velocityX);
		// velocityX is in pixels per second and is positive to the right, so 450 runs the right
		// runnable while -200 runs neither.
		if (velocityX > 300 && onFlingRightRunnable != null) {
			onFlingRightRunnable.run();
		} else if (velocityX < -300 && onFlingLeftRunnable != null) {
			onFlingLeftRunnable.run();
		}
		return true;
	}

	public void setOnFlingRightRunnable(Runnable r) {
		onFlingRightRunnable = r;
	}

	public void setOnFlingLeftRunnable(Runnable r) {
		onFlingLeftRunnable = r;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent event) {
		if (onClick == null)
			return false;

		// With doubleTap 0 a single tap clicks; with doubleTap 1 a single tap clicks only on a
		// non-view whose subDoubleTap is 0.
		if (MainActivity.options.getOption("doubleTap") == 0) {
			onClick.run();
		} else if (!isView && MainActivity.options.getOption("subDoubleTap") == 0) {
			onClick.run();
		}

		if (MainActivity.options.getOption("doubleTap") == 1 && isView) {
			singleTapCount++;
			if (singleTapCount == 2) {
				Toast toast = Toast.makeText(context, R.string.double_tap_failed_toast, Toast.LENGTH_SHORT);
				toast.show();
				singleTapCount = 0;
			}
		} else if (MainActivity.options.getOption("doubleTap") == 1 && !isView && MainActivity.options.getOption("subDoubleTap") == 1) {
			singleTapCount++;
			if (singleTapCount == 2) {
				Toast toast = Toast.makeText(context, R.string.double_tap_failed_toast, Toast.LENGTH_SHORT);
				toast.show();
				singleTapCount = 0;
			}
		}

		return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent event) {
		if (onClick == null)
			return false;

		if (MainActivity.options.getOption("doubleTap") > 0 && (isView || MainActivity.options.getOption("subDoubleTap") > 0)) {
			onClick.run();
		}

		return true;
	}
}

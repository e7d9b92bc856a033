/*
 * Lets a drag handle resize two side-by-side lists by rewriting their LinearLayout weights. The
 * touch's x position within the parent is split between the two lists, and the change is applied
 * only while the resulting ratio stays between 0.33 and 3.
 */
package com.garvetro.backspin;

import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class TwoListTouchListener implements View.OnTouchListener {

	private View leftList;
	private View rightList;
	private View parentView;
	private float currentRatio;

	public TwoListTouchListener(View _leftList, View _rightList, View _parentView) {
		leftList = _leftList;
		rightList = _rightList;
		parentView = _parentView;
		// Starts as left weight divided by right weight; both lists need LinearLayout params.
		currentRatio = ((LinearLayout.LayoutParams) leftList.getLayoutParams()).weight
				/ ((LinearLayout.LayoutParams) rightList.getLayoutParams()).weight;
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		int action = motionEvent.getAction();
		MainActivity activity = (MainActivity) leftList.getContext();

		switch (action) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				view.setBackgroundColor(activity.getThemeColor(R.attr.primary_highlight));
				view.invalidate();
				float xPos = motionEvent.getX() + view.getX();
				// With parent width 1000 and xPos 400 the ratio is 1.5, so left gets weight 600
				// and right 400; at xPos 250 the ratio is 3, so nothing changes, but currentRatio
				// still keeps 3.
				currentRatio = (parentView.getWidth() - xPos) / xPos;
				if (currentRatio < 3 && currentRatio > .33f) {
					LinearLayout.LayoutParams leftparams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.MATCH_PARENT,
							parentView.getWidth() - xPos);
					leftList.setLayoutParams(leftparams);
					LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.MATCH_PARENT,
							xPos);
					rightList.setLayoutParams(rightParams);
					parentView.invalidate();
				}
				break;
			case MotionEvent.ACTION_UP:
				view.setBackgroundColor(activity.getThemeColor(R.attr.primary_foreground));
				view.invalidate();
				break;
		}

		return true;
	}

	public float getCurrentRatio() {
		return currentRatio;
	}
}

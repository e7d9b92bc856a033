/*
 * Shows a list's fast-scroll thumb while it scrolls and hides it 1.5 seconds after the last scroll
 * event. HideScrollBarForScroll suppresses this until the list next goes idle.
 */
package com.garvetro.backspin;

import android.app.Activity;
import android.os.Handler;
import android.widget.AbsListView;

public class ListScrollListener implements AbsListView.OnScrollListener
{
	private Handler handler = new Handler();
	private Runnable runnable;
	private boolean hideBar = false;
	private int scrollState;

	public ListScrollListener(Activity activity)
	{
		super();
	}
	
	@Override
	public void onScrollStateChanged(final AbsListView absListView,
			int scrollState)
	{
		this.scrollState = scrollState;
		// Entering a scrolling state schedules the hide Runnable; onScroll shows the thumb only
		// after that Runnable exists.
		if (scrollState != SCROLL_STATE_IDLE)
		{
			if(!hideBar)
			{
				runnable = new Runnable()
				{
					@Override
					public void run()
					{
						absListView.setFastScrollAlwaysVisible(false);
						absListView.setFastScrollEnabled(false);
					}
				};
				handler.postDelayed(
						runnable, 1500);
			}
		}
		else
		{
			hideBar = false;
		}
	}

	@Override
	public void onScroll(final AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount)
	{
		// Only lists longer than their visible rows get the thumb, and each scroll event restarts
		// the 1500 ms hide delay.
		if (runnable != null && !hideBar && scrollState != SCROLL_STATE_IDLE && visibleItemCount < totalItemCount)
		{
			view.setFastScrollEnabled(true);
			view.setFastScrollAlwaysVisible(true);
			// Clears every pending post on this handler, so only one hide is queued.
			handler.removeCallbacksAndMessages(null);
			handler.postDelayed(runnable, 1500);
		}
	}
	
	public void HideScrollBarForScroll()
	{
		hideBar = true;
	}

}

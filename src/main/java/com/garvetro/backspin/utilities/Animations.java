/*
 * Static helpers that run short view animations and then call an optional Runnable when each one
 * ends. The slide and scale helpers animate the given view itself for 400 ms. The two image-slide
 * helpers take a bitmap snapshot of a view and put it into an ImageView overlay inside the
 * RelativeLayout with id nonLargeCoverViewRL. They slide that overlay sideways, then remove it
 * before the callback runs. flashBackground instead swaps a background colour for a time set by a
 * resource value.
 */
package com.garvetro.backspin.utilities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garvetro.backspin.R;

public class Animations {


	/**
	 * Moves the view one full width to the right, from an X offset of 0 to getWidth(); with a null
	 * view nothing runs, not even the callback.
	 */
	public static void slideViewRight(View view, final Runnable onAnimationEnd) {
		if (view != null) {
			// The width is read when this is called, so a view that has not been laid out yet has
			// width 0 and the slide covers no distance.
			float xDist = view.getWidth();
			TranslateAnimation anim = new TranslateAnimation(
					0,
					xDist,
					0,
					0
			);
			anim.setDuration(400);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (onAnimationEnd != null) {
						onAnimationEnd.run();
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});
			view.startAnimation(anim);
		}
	}

	/**
	 * Slides the view in from one width to the right back to its laid-out place; unlike
	 * slideViewRight, a null view still runs the callback right away.
	 */
	public static void slideViewFromRight(View view, final Runnable onAnimationEnd) {
		if (view == null) {
			if (onAnimationEnd != null) {
				onAnimationEnd.run();
			}
		} else {
			float xDist = view.getWidth();
			TranslateAnimation anim = new TranslateAnimation(
					xDist,
					0,
					0,
					0
			);
			anim.setDuration(400);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (onAnimationEnd != null) {
						onAnimationEnd.run();
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});
			view.startAnimation(anim);
		}
	}

	/**
	 * The Handler is built on the calling thread, so this must be called from a thread with a
	 * Looper, normally the UI thread.
	 */
	public static void flashBackground(final View view, int color, final int originalColor, final Runnable onAnimationEnd) {
		view.setBackgroundColor(color);
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The callback runs before the original colour is put back, so anything it does
				// with the background is then overwritten by originalColor.
				if (onAnimationEnd != null) {
					onAnimationEnd.run();
				}
				view.setBackgroundColor(originalColor);
				view.invalidate();
			}
		}, view.getResources().getInteger(R.integer.anim_button_ms));
	}

	/**
	 * Height goes from full to zero around a pivot on the bottom edge (relative Y = 1), or from
	 * zero back to full when scaleDown is false.
	 */
	public static void scaleViewVertical(View view, final Runnable onAnimationEnd, boolean scaleDown) {
		ScaleAnimation anim;
		if (scaleDown) {
			// X scale stays at 1, so the absolute X pivot of 0 has no effect; only the Y scale
			// changes.
			anim = new ScaleAnimation(
					1,
					1,
					1,
					0,
					Animation.ABSOLUTE,
					0,
					Animation.RELATIVE_TO_SELF,
					1
			);
		} else {
			anim = new ScaleAnimation(
					1,
					1,
					0,
					1,
					Animation.ABSOLUTE,
					0,
					Animation.RELATIVE_TO_SELF,
					1
			);
		}
		anim.setDuration(400);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (onAnimationEnd != null) {
					onAnimationEnd.run();
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		view.startAnimation(anim);
	}

	public static void slideViewImageRight(Activity activity, View view, final Runnable onAnimationEnd) {
		// Returns without running the callback when the view or activity is null or no drawing
		// cache can be built.
		if (view == null || activity == null) {
			return;
		}
		final RelativeLayout mainRL = (RelativeLayout) activity.findViewById(R.id.nonLargeCoverViewRL);
		view.setDrawingCacheEnabled(true);
		if (view.getDrawingCache() == null) {
			return;
		}
		final ImageView animView = new ImageView(activity);
		// The bitmap is built from the drawing cache while caching is still on, and caching is
		// only switched off after that.
		final Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
		animView.setImageBitmap(bitmap);
		view.setDrawingCacheEnabled(false);
		int originPos[] = new int[2];
		view.getLocationOnScreen(originPos);
		// Example: a view at screen position (100, 600) with a 200 by 300 snapshot moves from X
		// 100 to X 300, while Y is held at 600 - 300/6 = 550.
		TranslateAnimation anim = new TranslateAnimation(
				originPos[0],
				originPos[0] + bitmap.getWidth(),
				originPos[1] - bitmap.getHeight() / 6,
				originPos[1] - bitmap.getHeight() / 6
		);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
		params.leftMargin = 0;
		params.rightMargin = 0;
		// The overlay has zero margins and is brought to the front, so it draws above the other
		// children while the snapshot moves.
		mainRL.addView(animView, params);
		animView.bringToFront();
		mainRL.requestLayout();
		mainRL.invalidate();
		anim.setDuration(400);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The overlay is removed before the callback runs, so the callback sees the layout
				// without it.
				mainRL.removeView(animView);
				if (onAnimationEnd != null) {
					onAnimationEnd.run();
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		animView.startAnimation(anim);
	}

	public static void slideViewImageLeft(Activity activity, View view, final Runnable onAnimationEnd) {
		// There is no null check here: the activity, the view and the nonLargeCoverViewRL layout
		// must all exist. A missing drawing cache still returns early without running the
		// callback.
		final RelativeLayout mainRL = (RelativeLayout) activity.findViewById(R.id.nonLargeCoverViewRL);
		view.setDrawingCacheEnabled(true);
		final ImageView animView = new ImageView(activity);
		if (view.getDrawingCache() == null) {
			return;
		}
		final Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
		animView.setImageBitmap(bitmap);
		view.setDrawingCacheEnabled(false);
		int originPos[] = new int[2];
		view.getLocationOnScreen(originPos);
		// This mirrors slideViewImageRight, but X ends one bitmap width to the left of the start.
		TranslateAnimation anim = new TranslateAnimation(
				originPos[0],
				originPos[0] - bitmap.getWidth(),
				originPos[1] - bitmap.getHeight() / 6,
				originPos[1] - bitmap.getHeight() / 6
		);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
		params.leftMargin = 0;
		params.rightMargin = 0;
		mainRL.addView(animView, params);
		animView.bringToFront();
		mainRL.requestLayout();
		mainRL.invalidate();
		anim.setDuration(400);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mainRL.removeView(animView);
				if (onAnimationEnd != null) {
					onAnimationEnd.run();
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		animView.startAnimation(anim);
	}
}

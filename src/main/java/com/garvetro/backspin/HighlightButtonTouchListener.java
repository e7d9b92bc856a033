package com.garvetro.backspin;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

/**
 * Paints the view in the theme's highlight colour while it is pressed and puts its own background
 * back on release or cancel. It never consumes the touch, so click and long-click listeners on the
 * same view still fire.
 */
public class HighlightButtonTouchListener implements View.OnTouchListener {

    private MainActivity activity;
    private View view;
    private Drawable background;
    private boolean highlighted = false;

    public HighlightButtonTouchListener(MainActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!highlighted) {
                    background = view.getBackground();
                    highlighted = true;
                }
                // A new drawable, since setBackgroundColor would recolour a ColorDrawable background
                // in place and lose the colour to restore.
                view.setBackground(new ColorDrawable(activity.getThemeColor(R.attr.primary_highlight)));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (highlighted) {
                    view.setBackground(background);
                    highlighted = false;
                }
                break;
        }
        return false;
    }
}

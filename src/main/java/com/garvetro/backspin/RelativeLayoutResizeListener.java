/*
 * Drag handle that resizes an anchor view inside a RelativeLayout. On press or move, the anchor's
 * new width, or its height when leftRight is false, is its current size minus the touch offset.
 * That size must stay between half and twice the first layout size seen. The anchor gets new
 * layout params that keep its old rules, then the parent is redrawn and the optional callback
 * runs. The handle is highlighted while held and gets its normal color back on release or cancel.
 */
package com.garvetro.backspin;

import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class RelativeLayoutResizeListener implements View.OnTouchListener {

    /**
     * Limits are multiples of initialSize: 2 and 0.5.
     */
    private static final float maxSize = 2f;
    private static final float minSize = 0.5f;
    /**
     * Captured from the anchor's layout params on the first press; 0 means not yet captured.
     */
    private int initialSize;
    private View anchorView, parentView;
    private boolean leftRight;
    private Runnable resizeRunnable;

    public RelativeLayoutResizeListener(View anchorView, View parentView, Runnable resizeRunnable, boolean leftRight) {
        super();
        this.anchorView = anchorView;
        this.parentView = parentView;
        this.leftRight = leftRight;
        this.resizeRunnable = resizeRunnable;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        final int action = motionEvent.getAction();
        // The handle's context must be a MainActivity, which supplies the theme colors.
        MainActivity activity = (MainActivity) view.getContext();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                view.setBackgroundColor(activity.getThemeColor(R.attr.primary_highlight));
                view.invalidate();
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) anchorView.getLayoutParams();
                RelativeLayout.LayoutParams newParams;
                //resize the width
                if (leftRight) {
                    if (initialSize == 0)
                        initialSize = params.width;
                    // Touch x is relative to the handle, so dragging left (negative x) grows the
                    // anchor. Example: width 300, initial 200, x = -50 gives 350, within 100 to
                    // 400; x = -250 gives 550, so the move is ignored but still consumed.
                    if (anchorView.getWidth() - motionEvent.getX() > initialSize * maxSize || anchorView.getWidth() - motionEvent.getX() < initialSize * minSize)
                        return true;
                    newParams = new RelativeLayout.LayoutParams((int) (anchorView.getWidth() - motionEvent.getX()), params.height);
                }
                //resize the height
                else {
                    if (initialSize == 0)
                        initialSize = params.height;
                    if (anchorView.getHeight() - motionEvent.getY() > initialSize * maxSize || anchorView.getHeight() - motionEvent.getY() < initialSize * minSize)
                        return true;
                    newParams = new RelativeLayout.LayoutParams(params.width, (int) (anchorView.getHeight() - motionEvent.getY()));
                }
                // The new params start with no rules, so each nonzero rule of the old params is
                // copied by its verb index; otherwise the anchor would lose its position in the
                // layout.
                int[] rules = params.getRules();
                for (int i = 0; i < rules.length; i++)
                    if (rules[i] != 0)
                        newParams.addRule(i, rules[i]);
                anchorView.setLayoutParams(newParams);
                parentView.invalidate();
                if (resizeRunnable != null)
                    resizeRunnable.run();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                view.setBackgroundColor(activity.getThemeColor(R.attr.primary_foreground));
                view.invalidate();
                break;
        }
        // Every event is consumed, so the handle keeps getting the move stream for the whole drag.
        return true;
    }
}

/*
 * Checks, under the landscape qualifier, that the divider between two panes moves the split. After
 * the "Alpha Band" row is clicked and the screen settles, the divider is dragged to 40% and then
 * 60% of its parent's width. After each drag the widths of the two panes are compared. drag
 * asserts the highlight colour mid-gesture, and the end of the test checks the colour once
 * released.
 */
package com.garvetro.backspin;

import static com.garvetro.backspin.ScreenActions.row;
import static com.garvetro.backspin.ScreenActions.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class TwoPanesTest {

    private MainActivity activity;

    @Test
    public void draggingTheDividerSharesTheWidthBetweenTheLists() throws Exception {
        activity = ScreenActions.start().get();
        View divider = activity.findViewById(R.id.middleDivider);
        View main = activity.findViewById(R.id.mainRL);
        View details = activity.findViewById(R.id.detailsLL);
        row((ListView) activity.findViewById(R.id.mainLV), "Alpha Band").performClick();
        settle();

        drag(divider, 0.4f);
        // The message carries both widths, so a failure shows how the space was split.
        assertTrue(main.getWidth() + " " + details.getWidth(), main.getWidth() < details.getWidth());
        drag(divider, 0.6f);
        assertTrue(main.getWidth() + " " + details.getWidth(), main.getWidth() > details.getWidth());
        // After the last UP event the divider is back on the primary_foreground colour, not the
        // highlight.
        assertEquals(activity.getThemeColor(R.attr.primary_foreground), ((ColorDrawable) divider.getBackground()).getColor());
    }

    /**
     * Drags the divider to the share of its parent's width; the handle is highlighted while held.
     */
    private void drag(View divider, float share) throws Exception {
        // Touch coordinates reach the divider in its own frame, so the target is taken relative to
        // its left edge. With a 1000 px parent, share 0.4 and the divider at x 500, x is 400 - 500
        // = -100, which is a move 100 px left.
        float x = ((View) divider.getParent()).getWidth() * share - divider.getX();
        long time = SystemClock.uptimeMillis();
        // All three events share downTime time, so they form one gesture. The DOWN lands at x 0,
        // inside the divider, to grab it before the MOVE.
        divider.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 0, 10, 0));
        divider.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, x, 10, 0));
        assertEquals(activity.getThemeColor(R.attr.primary_highlight), ((ColorDrawable) divider.getBackground()).getColor());
        divider.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, x, 10, 0));
        // TestHost.idle comes after the UP, so whatever it runs happens before the caller reads
        // the widths.
        TestHost.idle();
    }
}

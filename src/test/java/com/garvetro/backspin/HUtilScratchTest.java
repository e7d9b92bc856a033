package com.garvetro.backspin;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.garvetro.backspin.utilities.Tutorial;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HUtilScratchTest {
    @Test
    public void scratch() throws Exception {
        MainActivity activity = TestHost.start(null).get();
        View v = new View(activity);
        v.setBackground(new ColorDrawable(0xFF000000));
        final boolean[] clicked = {false};
        v.setOnTouchListener(new HighlightButtonTouchListener(activity, v));
        v.setOnClickListener(new View.OnClickListener() { public void onClick(View x) { clicked[0] = true; } });
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        System.out.println("pressed bg " + Integer.toHexString(((ColorDrawable) v.getBackground()).getColor()) + " theme " + Integer.toHexString(activity.getThemeColor(R.attr.primary_highlight)));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 1, 1, 0));
        System.out.println("after bg " + Integer.toHexString(((ColorDrawable) v.getBackground()).getColor()) + " clicked " + clicked[0]);

        MainActivity.options.setOption("disableTutorial", 0);
        Tutorial.showPlaylistEditMessage(activity);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("dialog " + (d != null && d.isShowing()));
        d.dismiss();
        Tutorial.showPlaylistEditMessage(activity);
        System.out.println("again " + (ShadowAlertDialog.getLatestAlertDialog() != d));
        MainActivity.options.setOption("disableTutorial", 1);
        Tutorial.showPlaylistImportMessage(activity);
        System.out.println("disabled shows " + (ShadowAlertDialog.getLatestAlertDialog() != d));
    }
}

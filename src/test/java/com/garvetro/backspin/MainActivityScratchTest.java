package com.garvetro.backspin;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityScratchTest {
    @Test
    public void starts() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        System.out.println("current " + activity.getCurrentFragment());
        ViewGroup nav = (ViewGroup) activity.findViewById(R.id.topNavLL);
        for (int i = 0; i < nav.getChildCount(); i++) {
            nav.getChildAt(i).performClick();
            ShadowLooper.idleMainLooper();
            System.out.println(i + " current " + activity.getCurrentFragment() + " sort visible " + (activity.getSortByItem() == null ? null : activity.getSortByItem().isVisible()));
        }
    }
}

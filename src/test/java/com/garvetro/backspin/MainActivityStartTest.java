/*
 * Starts the activity on the default music folder and checks that both of that folder's artists
 * appear on the opening screen.
 */
package com.garvetro.backspin;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void startedOnAFolderOfTwoArtistsListsBoth() throws Exception {
        MainActivity activity = TestHost.start(null).get();

        // Gathers every text under middleContainer, so either name in any row counts.
        List<String> shown = TestHost.texts(activity.findViewById(R.id.middleContainer));
        assertTrue(shown.toString(), shown.contains("Alpha Band") && shown.contains("The Beta Group"));
    }
}

/*
 * Exercises the artists screen under Robolectric through the ScreenActions helpers. Each test
 * starts MainActivity with a song library and taps rows or row menus in the artist list (mainLV)
 * and its details list (detailsLV). It calls settle after every click so the screen catches up,
 * then checks the visible text and the now-playing queue. The assertions expect the default
 * library from start() to give Alpha Band two songs on First Light and The Beta Group the single
 * song Open Road; the other tests pass their own song lines.
 */
package com.garvetro.backspin;

import static com.garvetro.backspin.ScreenActions.buyFromPrompt;
import static com.garvetro.backspin.ScreenActions.open;
import static com.garvetro.backspin.ScreenActions.pick;
import static com.garvetro.backspin.ScreenActions.queue;
import static com.garvetro.backspin.ScreenActions.row;
import static com.garvetro.backspin.ScreenActions.settle;
import static com.garvetro.backspin.ScreenActions.shown;
import static com.garvetro.backspin.ScreenActions.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garvetro.backspin.models.Fragments;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ArtistsTest {

    @Test
    public void anArtistOpensToItsAlbumsWhichCollapseAndTheMenusQueueTheirSongs() throws Exception {
        MainActivity activity = ScreenActions.start().get();
        ListView artists = (ListView) activity.findViewById(R.id.mainLV);
        // Alpha Band's row should show its count of two songs.
        assertTrue(shown(row(artists, "Alpha Band")).contains("2|songs"));

        // The row's overflow menu queues an artist without opening it, so only The Beta Group's
        // one song is queued.
        pick(row(artists, "The Beta Group").findViewById(R.id.itemOpenMenuIV), R.id.action_add_to_now_playing);
        assertEquals(Arrays.asList("Open Road"), queue(activity));

        row(artists, "Alpha Band").performClick();
        // settle must run before detailsLV is looked up, or the artist's details are not on screen
        // yet.
        settle();
        ListView details = (ListView) activity.findViewById(R.id.detailsLV);
        // The album header must come before both of its songs, in track order; passing the shown
        // text as the message prints it on failure.
        assertTrue(shown(details), shown(details).matches(".*First Light.*Morning Song.*Evening Song.*"));

        // Tapping an album header hides its songs, and a second tap brings them back.
        row(details, "First Light").performClick();
        settle();
        assertFalse(shown(details).contains("Morning Song"));
        row(details, "First Light").performClick();
        settle();
        assertTrue(shown(details).contains("Morning Song"));

        // Queuing from the album menu appends to the queue, so Open Road stays first, followed by
        // the album's songs in order.
        pick(row(details, "First Light").findViewById(R.id.albumOpenMenuIV), R.id.action_add_to_now_playing);
        assertEquals(Arrays.asList("Open Road", "Morning Song", "Evening Song"), queue(activity));
    }

    @Test
    public void anAlbumSharedWithAnotherArtistQueuesOnlyTheOpenedArtistsSongs() throws Exception {
        // Two artists share one album title here; the rows looked up later show that each line
        // gives the file, the title, the artist and the album first.
        MainActivity activity = ScreenActions.start(
                "a.mp3|Iris One|Iris Vale|Shared Hits||Pop|1",
                "b.mp3|Iris Two|Iris Vale|Shared Hits||Pop|2",
                "c.mp3|Otto One|Otto Brand|Shared Hits||Pop|3",
                "d.mp3|Otto Two|Otto Brand|Shared Hits||Pop|4").get();
        row((ListView) activity.findViewById(R.id.mainLV), "Iris Vale").performClick();
        settle();
        ListView details = (ListView) activity.findViewById(R.id.detailsLV);
        pick(row(details, "Shared Hits").findViewById(R.id.albumOpenMenuIV), R.id.action_add_to_now_playing);
        // The shared album's menu, opened under Iris Vale, must leave out Otto Brand's tracks 3
        // and 4.
        assertEquals(Arrays.asList("Iris One", "Iris Two"), queue(activity));
    }

    @Test
    public void aSearchThatLeavesOutTheOpenArtistClosesItAndShowsTheList() throws Exception {
        MainActivity activity = ScreenActions.start().get();
        ListView artists = (ListView) activity.findViewById(R.id.mainLV);
        row(artists, "Alpha Band").performClick();
        settle();
        ((EditText) activity.findViewById(R.id.searchET)).setText("beta");
        settle();
        // Typing a search that excludes the open artist must bring back the visible artist list
        // with the match in it.
        assertTrue(shown(artists), artists.isShown() && shown(artists).contains("The Beta Group"));
        assertTrue(activity.findViewById(R.id.topNav).isShown());
    }

    @Test
    public void theConsolidatedEntryHoldsSingleSongArtistsForItsMenuAndJumpToSong() throws Exception {
        MainActivity activity = ScreenActions.start().get();
        // The option is set after start, so the artists screen is opened again to rebuild the list
        // with it.
        MainActivity.options.setOption("consolidateArtists", 1);
        open(activity, Fragments.ARTISTS);
        ListView artists = (ListView) activity.findViewById(R.id.mainLV);
        String consolidated = activity.getString(R.string.consolidated_artists_name);
        // An artist with only one song loses its own row and goes under the consolidated entry.
        assertFalse(shown(artists).contains("The Beta Group"));

        pick(row(artists, consolidated).findViewById(R.id.itemOpenMenuIV), R.id.action_add_to_now_playing);
        assertEquals(Arrays.asList("Open Road"), queue(activity));

        // Opening the consolidated entry lists its songs, and tapping Open Road plays it.
        row(artists, consolidated).performClick();
        settle();
        tap(row((ListView) activity.findViewById(R.id.detailsLV), "Open Road"));
        open(activity, Fragments.SONGS);
        // The first jump brings up the purchase prompt that buyFromPrompt answers, and only the
        // second jump is expected to move the screen.
        shadowOf(activity).clickMenuItem(R.id.action_jump_to_song);
        buyFromPrompt(activity);
        shadowOf(activity).clickMenuItem(R.id.action_jump_to_song);
        settle();

        // The jump lands on the consolidated entry, not on a row of the song's own artist.
        assertEquals(consolidated, ((TextView) activity.findViewById(R.id.topLabelTV)).getText().toString());
        assertTrue(shown(activity.findViewById(R.id.detailsLV)).contains("Open Road"));
    }
}

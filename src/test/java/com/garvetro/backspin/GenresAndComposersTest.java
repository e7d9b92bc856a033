/*
 * Drives the genre and composer screens in Robolectric through the shared ScreenActions helpers.
 * Each test starts the activity on a song library, opens a tab whose list sits in mainLV, and
 * queues or opens a row. It then reads either the now playing queue or the detail rows in
 * detailsLV. The activity field is shared state that each test must set first, because details()
 * reads it. The jump tests click the jump item twice, because the first click only raises a
 * purchase prompt.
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

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.garvetro.backspin.models.Fragments;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GenresAndComposersTest {

    /**
     * Set at the start of every test; details() finds its list through this instance.
     */
    private MainActivity activity;

    @Test
    public void aGenreOpensToItsSongsAndItsMenuQueuesThem() throws Exception {
        activity = ScreenActions.start().get();
        open(activity, Fragments.GENRES);
        ListView genres = (ListView) activity.findViewById(R.id.mainLV);
        // The two counted here are the Evening Song and Morning Song rows that the Rock details
        // list shows further down.
        assertTrue(shown(row(genres, "Rock")).contains("2|songs"));

        // Queueing from the Jazz row's own menu must add that genre's one song and nothing from
        // Rock.
        pick(row(genres, "Jazz").findViewById(R.id.itemOpenMenuIV), R.id.action_add_to_now_playing);
        assertEquals(Arrays.asList("Open Road"), queue(activity));

        // Opening the row and then settling lets the details list fill before it is read.
        row(genres, "Rock").performClick();
        settle();
        // The pattern needs both titles, with Evening Song before Morning Song.
        assertTrue(shown(details()).matches(".*Evening Song.*Morning Song.*"));
        assertFalse(shown(details()).contains("Open Road"));
    }

    @Test
    public void theOnlyComposerOpensToItsSongsWhichShowWhenPlaying() throws Exception {
        activity = ScreenActions.start().get();
        open(activity, Fragments.COMPOSERS);
        ListView composers = (ListView) activity.findViewById(R.id.mainLV);

        pick(row(composers, "Ada Writer").findViewById(R.id.itemOpenMenuIV), R.id.action_add_to_now_playing);
        assertEquals(Arrays.asList("Morning Song"), queue(activity));

        row(composers, "Ada Writer").performClick();
        settle();
        // Tapping the detail row starts playback, after which that same row's play icon must be
        // visible.
        tap(row(details(), "Morning Song"));
        assertEquals("Morning Song", activity.musicService.getNowPlayingSong().song.getName());
        assertEquals(View.VISIBLE, row(details(), "Morning Song").findViewById(R.id.listPlayBtnIV).getVisibility());
    }

    @Test
    public void aSearchThatLeavesOutTheOpenGenreOrComposerClosesItAndShowsTheList() throws Exception {
        activity = ScreenActions.start().get();
        EditText search = (EditText) activity.findViewById(R.id.searchET);
        for (Fragments tab : new Fragments[] {Fragments.GENRES, Fragments.COMPOSERS}) {
            // Cleared before each pass, so the second tab opens on its full list after the first
            // pass left the search text typed in.
            search.setText("");
            open(activity, tab);
            ListView list = (ListView) activity.findViewById(R.id.mainLV);
            row(list, tab == Fragments.GENRES ? "Rock" : "Ada Writer").performClick();
            settle();
            search.setText("jazz");
            settle();
            // The tab name and the list's text go into the failure message to show which pass kept
            // the detail view open.
            assertTrue(tab + " " + shown(list), list.isShown() && activity.findViewById(R.id.topNav).isShown());
        }
    }

    private ListView details() {
        return (ListView) activity.findViewById(R.id.detailsLV);
    }

    @Test
    public void jumpingToAPlayingSongWhoseComposerIsGoneShowsTheComposers() throws Exception {
        activity = ScreenActions.start().get();
        open(activity, Fragments.COMPOSERS);
        row((ListView) activity.findViewById(R.id.mainLV), "Ada Writer").performClick();
        settle();
        tap(row(details(), "Morning Song"));
        // After this rewrite and the rescan, the playing song no longer has the composer row it
        // was opened from, which the jump below must cope with.
        ScreenActions.writeSongs("01 Morning Song.mp3|Morning Song|Alpha Band|First Light||Rock|1");
        ScreenActions.rescan(activity);
        // The first jump only opens a purchase prompt, which buyFromPrompt accepts; only the
        // second jump does the work.
        shadowOf(activity).clickMenuItem(R.id.action_jump_to_song);
        buyFromPrompt(activity);
        shadowOf(activity).clickMenuItem(R.id.action_jump_to_song);
        settle();
        assertTrue(activity.findViewById(R.id.mainLV).isShown());
    }

    @Test
    public void jumpingToAPlayingSongTheGenreHidesAsADuplicateStopsLookingForIt() throws Exception {
        // Two files with the same tags, so once duplicates are hidden the Rock list keeps only one
        // of them.
        activity = ScreenActions.start("a.mp3|Morning Song|Alpha Band|First Light||Rock|1",
                "b.mp3|Morning Song|Alpha Band|First Light||Rock|1").get();
        open(activity, Fragments.GENRES);
        row((ListView) activity.findViewById(R.id.mainLV), "Rock").performClick();
        settle();
        // The row is taken by position because both copies show the same title.
        tap(details().getChildAt(2));
        // Switched on after playback starts, so the playing copy may be the one the genre list
        // hides.
        MainActivity.options.setOption("hideDuplicateSongs", 1);
        shadowOf(activity).clickMenuItem(R.id.action_jump_to_song);
        buyFromPrompt(activity);
        shadowOf(activity).clickMenuItem(R.id.action_jump_to_song);
        activity.pause();
        settle();
        // Nothing is left posted, such as a look for the song every 100 ms.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void aGenreSongAddedAfterTheImportIsLeftOutOfTheGenreUntilARescan() throws Exception {
        activity = ScreenActions.start().get();
        // Written after start has run its import, so the Rock genre still knows only its first two
        // songs.
        ScreenActions.writeSongs("03 Late Song.mp3|Late Song|Alpha Band|First Light||Rock|3");
        open(activity, Fragments.GENRES);
        ListView genres = (ListView) activity.findViewById(R.id.mainLV);

        pick(row(genres, "Rock").findViewById(R.id.itemOpenMenuIV), R.id.action_add_to_now_playing);
        // Queueing the genre gives only the two imported songs, in this order.
        assertEquals(Arrays.asList("Evening Song", "Morning Song"), queue(activity));

        row(genres, "Rock").performClick();
        settle();
        assertTrue(shown(details()).matches(".*Evening Song.*Morning Song.*"));
    }
}

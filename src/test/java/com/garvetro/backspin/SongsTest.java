/*
 * Checks the songs screen: header sorting, a search that keeps the shuffle row and shuffles only
 * the songs it leaves, a long press on a row's add button, and the first-letter overlay shown
 * while scrolling. titles() asserts that the shuffle row heads the list and reads only the rows
 * laid out below it, which is why the screen is set 800dp tall. sortBy clicks a header and waits,
 * and the tests compare title lists after each click.
 */
package com.garvetro.backspin;

import static com.garvetro.backspin.ScreenActions.open;
import static com.garvetro.backspin.ScreenActions.row;
import static com.garvetro.backspin.ScreenActions.settle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvetro.backspin.models.Fragments;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class SongsTest {

    private MainActivity activity;

    @Test
    public void eachHeaderSortsBothWaysUnderTheShuffleRow() throws Exception {
        activity = ScreenActions.start().get();
        open(activity, Fragments.SONGS);

        // Each header click flips that column's order: the second artist click reverses the first,
        // and the first title click sorts ascending.
        sortBy(R.id.artistHeaderLL);
        assertEquals(Arrays.asList("Morning Song", "Evening Song", "Open Road"), titles());
        sortBy(R.id.artistHeaderLL);
        assertEquals(Arrays.asList("Open Road", "Evening Song", "Morning Song"), titles());
        sortBy(R.id.titleHeaderLL);
        assertEquals(Arrays.asList("Evening Song", "Morning Song", "Open Road"), titles());
        sortBy(R.id.titleHeaderLL);
        assertEquals(Arrays.asList("Open Road", "Morning Song", "Evening Song"), titles());
    }

    @Test
    public void aSearchKeepsTheShuffleRowWhichShufflesTheSongsShown() throws Exception {
        activity = ScreenActions.start().get();
        open(activity, Fragments.SONGS);

        ((EditText) activity.findViewById(R.id.searchET)).setText("song");
        settle();
        // "song" keeps Evening Song and Morning Song although their titles hold a capital S, so
        // matching ignores case; Open Road drops out.
        assertEquals(Arrays.asList("Evening Song", "Morning Song"), titles());

        songs().getChildAt(0).findViewById(R.id.shuffleLL).performClick();
        settle();
        // The shuffle queues only the two songs the search left, with the SONG context.
        assertEquals(2, activity.musicService.getNowPlayingSongs().size());
        assertEquals(MainActivity.NowPlayingContext.SONG, activity.musicService.getNowPlayingSong().nowPlayingContext);
    }

    @Test
    public void holdingARowsAddButtonOnlyOffersThePlaylists() throws Exception {
        activity = ScreenActions.start().get();
        open(activity, Fragments.PLAYLISTS);
        ListView playlists = (ListView) activity.findViewById(R.id.mainLV);
        // The first playlists row's add-all control opens a name dialog, and confirming it creates
        // Road trip.
        playlists.getAdapter().getView(0, null, playlists).findViewById(R.id.addAllLL).performClick();
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(name).getView()).setText("Road trip");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        open(activity, Fragments.SONGS);

        View add = row(songs(), "Open Road").findViewById(R.id.addToPlaylistBtn);
        long time = SystemClock.uptimeMillis();
        // A long press: ACTION_DOWN at 10,10 inside the button, one second of main-looper time so
        // the press outlasts the long-press timeout, then ACTION_UP at time + 1000.
        add.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        add.dispatchTouchEvent(MotionEvent.obtain(time, time + 1000, MotionEvent.ACTION_UP, 10, 10, 0));
        settle();

        assertEquals(activity.getString(R.string.add_to_playlist), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The dialog must be titled add_to_playlist, and playlistLV must hold no rows.
        assertEquals(0, ((ListView) activity.findViewById(R.id.playlistLV)).getCount());
    }

    @Test
    public void scrollingShowsTheFirstLetterUntilItFades() throws Exception {
        List<String> letters = new ArrayList<String>();
        for (char letter = 'B'; letter <= 'Z'; letter++) {
            // 25 songs, B through Z, one per letter.
            letters.add(letter + ".mp3|" + letter + " Song|Alpha Band|First Light||Rock|1");
        }
        activity = ScreenActions.start(letters.toArray(new String[0])).get();
        open(activity, Fragments.SONGS);

        // Position 0 is the shuffle row, so position 10 is the tenth song: B is 1 and K is 10.
        songs().setSelection(10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RelativeLayout songRL = (RelativeLayout) activity.findViewById(R.id.songRL);
        // The overlay is taken as songRL's last child.
        TextView letter = (TextView) songRL.getChildAt(songRL.getChildCount() - 1);
        assertEquals(View.VISIBLE, letter.getVisibility());
        assertEquals("K", letter.getText().toString());

        settle();
        // After the fade it is INVISIBLE, not GONE, so it keeps its place.
        assertEquals(View.INVISIBLE, letter.getVisibility());
    }

    private ListView songs() {
        return (ListView) activity.findViewById(R.id.songLV);
    }

    private void sortBy(int header) throws InterruptedException {
        activity.findViewById(header).performClick();
        settle();
    }

    /**
     * The titles under the shuffle row, which must come first.
     */
    private List<String> titles() {
        assertEquals(View.VISIBLE, songs().getChildAt(0).findViewById(R.id.shuffleLL).getVisibility());
        List<String> titles = new ArrayList<String>();
        // Starts at 1 to skip the shuffle row and reads laid-out children only, so a long list
        // yields just the rows on screen.
        for (int i = 1; i < songs().getChildCount(); i++) {
            titles.add(((TextView) songs().getChildAt(i).findViewById(R.id.titleTV)).getText().toString());
        }
        return titles;
    }
}

package com.garvetro.backspin;

import static com.garvetro.backspin.ScreenActions.open;
import static com.garvetro.backspin.ScreenActions.settle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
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

        sortBy(R.id.artistHeaderLL);
        assertEquals(Arrays.asList("Morning Song", "Evening Song", "Open Road"), titles());
        sortBy(R.id.artistHeaderLL);
        assertEquals(Arrays.asList("Open Road", "Evening Song", "Morning Song"), titles());
        sortBy(R.id.titleHeaderLL);
        assertEquals(Arrays.asList("Evening Song", "Morning Song", "Open Road"), titles());
        sortBy(R.id.titleHeaderLL);
        assertEquals(Arrays.asList("Open Road", "Morning Song", "Evening Song"), titles());
        sortBy(R.id.titleHeaderLL);
    }

    @Test
    public void aSearchKeepsTheShuffleRowWhichShufflesTheSongsShown() throws Exception {
        activity = ScreenActions.start().get();
        open(activity, Fragments.SONGS);

        ((EditText) activity.findViewById(R.id.searchET)).setText("song");
        settle();
        assertEquals(Arrays.asList("Evening Song", "Morning Song"), titles());

        songs().getChildAt(0).findViewById(R.id.shuffleLL).performClick();
        settle();
        assertEquals(2, activity.musicService.getNowPlayingSongs().size());
        assertEquals(MainActivity.NowPlayingContext.SONG, activity.musicService.getNowPlayingSong().nowPlayingContext);
        ((EditText) activity.findViewById(R.id.searchET)).setText("");
    }

    @Test
    public void scrollingShowsTheFirstLetterUntilItFades() throws Exception {
        List<String> letters = new ArrayList<String>();
        for (char letter = 'B'; letter <= 'Z'; letter++) {
            letters.add(letter + ".mp3|" + letter + " Song|Alpha Band|First Light||Rock|1");
        }
        activity = ScreenActions.start(letters.toArray(new String[0])).get();
        open(activity, Fragments.SONGS);
        settle();

        songs().setSelection(10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RelativeLayout songRL = (RelativeLayout) activity.findViewById(R.id.songRL);
        TextView letter = (TextView) songRL.getChildAt(songRL.getChildCount() - 1);
        assertEquals(View.VISIBLE, letter.getVisibility());
        assertEquals("K", letter.getText().toString());

        settle();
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
        for (int i = 1; i < songs().getChildCount(); i++) {
            titles.add(((TextView) songs().getChildAt(i).findViewById(R.id.titleTV)).getText().toString());
        }
        return titles;
    }
}

/*
 * Tests the Folders screen and the Exclude Folders screen under Robolectric through the
 * ScreenActions helpers. Each test writes a song library, opens the paid Folders tab by buying it
 * from its prompt, walks down from the external storage root into Music, and checks the rows, the
 * queue or the Songs tab. The private helpers share the activity field, which each test sets
 * before it calls them.
 */
package com.garvetro.backspin;

import static com.garvetro.backspin.ScreenActions.buyFromPrompt;
import static com.garvetro.backspin.ScreenActions.open;
import static com.garvetro.backspin.ScreenActions.queue;
import static com.garvetro.backspin.ScreenActions.rescan;
import static com.garvetro.backspin.ScreenActions.row;
import static com.garvetro.backspin.ScreenActions.settingsRow;
import static com.garvetro.backspin.ScreenActions.settle;
import static com.garvetro.backspin.ScreenActions.settleUntil;
import static com.garvetro.backspin.ScreenActions.shown;
import static com.garvetro.backspin.ScreenActions.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.garvetro.backspin.models.Fragments;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class FoldersTest {

    private MainActivity activity;

    @Test
    public void aFolderPlaysAFileWithTheRestQueuedShufflesAndJumpsToTheSong() throws Exception {
        List<String> songs = new ArrayList<String>();
        // Forty tracks with zero-padded numbers put files 01.mp3 to 40.mp3 and titles Track 01 to
        // Track 40 in Alpha, with one more song in Beta.
        for (int i = 1; i <= 40; i++) {
            songs.add(String.format("Alpha/%02d.mp3|Track %02d|Alpha Band|First Light||Rock|%d", i, i, i));
        }
        songs.add("Beta/c.mp3|Open Road|The Beta Group|Second Wind||Jazz|1");
        activity = ScreenActions.start(songs.toArray(new String[0])).get();
        open(activity, Fragments.FOLDERS);
        // The first open only shows the purchase prompt; after buying, the tab is opened again.
        buyFromPrompt(activity);
        open(activity, Fragments.FOLDERS);

        openFolder(Environment.getExternalStorageDirectory().getAbsolutePath());
        openFolder("Music");
        // Each folder row shows its song count, with "song" in the singular for Beta's one file.
        assertTrue(shown(folders()), shown(folders()).matches(".*Alpha\\|40\\|songs\\|Beta\\|1\\|song.*"));
        openFolder("Alpha");
        // The list is scrolled near position 25 so that the 25.mp3 row is among the rows laid out.
        folders().setSelection(25);
        settle();
        tap(row(folders(), "25.mp3"));
        // The rest of the folder is queued in the background, so the test waits until the loader
        // thread ends and no queued title is null.
        settleUntil("the folder's songs", () -> activity.getNowPlayingLoaderThread() == null && !queue(activity).contains(null));
        assertEquals("Track 25", activity.musicService.getNowPlayingSong().song.getName());
        assertEquals(40, queue(activity).size());
        // The tapped file plays, but the queue holds the whole folder in file order, starting at
        // Track 01.
        assertEquals("Track 01", queue(activity).get(0));

        // Back leaves Alpha, so the file disappears. Jump to song must open Alpha again.
        activity.onBackPressed();
        settle();
        assertFalse(shown(folders()).contains("25.mp3"));
        shadowOf(activity).clickMenuItem(R.id.action_jump_to_song);
        settle();
        assertTrue(shown(folders()), shown(folders()).contains("25.mp3"));

        // The list returns to the top so that child 0 is the row with the shuffle control.
        folders().setSelection(0);
        settle();
        folders().getChildAt(0).findViewById(R.id.shuffleLL).performClick();
        settle();
        assertEquals(40, queue(activity).size());
        assertEquals(MainActivity.NowPlayingContext.FOLDER, activity.musicService.getNowPlayingSong().nowPlayingContext);
    }

    @Test
    public void anExcludedFolderLeavesTheLibraryEvenAfterARescanUntilIncluded() throws Exception {
        activity = ScreenActions.start(
                "Alpha/a.mp3|Morning Song|Alpha Band|First Light||Rock|1",
                "Beta/c.mp3|Open Road|The Beta Group|Second Wind||Jazz|1").get();
        excludeFolders();
        openFolder(Environment.getExternalStorageDirectory().getAbsolutePath());
        openFolder("Music");

        exclude("Beta");
        // Once excluded, the folder's button offers Include instead.
        assertEquals("Include", ((TextView) row(folders(), "Beta").findViewById(R.id.excludeBtn)).getText().toString());
        assertEquals("Morning Song", songTitles());
        // Beta stays out of the library even after a full rescan.
        rescan(activity);
        assertEquals("Morning Song", songTitles());

        excludeFolders();
        // Pressing the same button again brings Open Road back.
        exclude("Beta");
        assertEquals("Morning Song|Open Road", songTitles());
    }

    private void excludeFolders() throws InterruptedException {
        open(activity, Fragments.SETTINGS);
        // The Exclude Folders screen is reached through its row in Settings.
        settingsRow(activity, R.string.select_folders).findViewById(R.id.button_BTN).performClick();
        settle();
    }

    private ListView folders() {
        return (ListView) activity.findViewById(R.id.mainLV);
    }

    private void openFolder(String folder) throws InterruptedException {
        row(folders(), folder).performClick();
        settle();
    }

    private void exclude(String folder) throws InterruptedException {
        row(folders(), folder).findViewById(R.id.excludeBtn).performClick();
        settle();
    }

    /**
     * The titles the Songs tab shows, sorted by title.
     */
    private String songTitles() throws InterruptedException {
        open(activity, Fragments.SONGS);
        ListView songs = (ListView) activity.findViewById(R.id.songLV);
        List<String> titles = new ArrayList<String>();
        // Child 0 is skipped, so only the rows after it count as song titles.
        for (int i = 1; i < songs.getChildCount(); i++) {
            titles.add(((TextView) songs.getChildAt(i).findViewById(R.id.titleTV)).getText().toString());
        }
        Collections.sort(titles);
        return String.join("|", titles);
    }

    @Test
    public void aFolderGoneFromTheCardListsEmptyOnBothFolderScreens() throws Exception {
        activity = ScreenActions.start("Alpha/Sub/a.mp3|Morning Song|Alpha Band|First Light||Rock|1").get();
        open(activity, Fragments.FOLDERS);
        buyFromPrompt(activity);
        open(activity, Fragments.FOLDERS);
        // Down to Sub on the Folders screen, then on the Exclude Folders screen.
        for (int screen = 0; screen < 2; screen++) {
            openFolder(Environment.getExternalStorageDirectory().getAbsolutePath());
            openFolder("Music");
            openFolder("Alpha");
            openFolder("Sub");
            excludeFolders();
        }
        // Renaming Alpha removes the folder that both screens have open.
        assertTrue(new File(ScreenActions.music(), "Alpha").renameTo(new File(ScreenActions.music(), "Gone")));
        activity.findViewById(R.id.pathBarLL).performClick();
        settle();
        open(activity, Fragments.FOLDERS);
        activity.findViewById(R.id.pathBarLL).performClick();
        settle();
        // Afterwards the Folders screen shows one row, while the Exclude Folders screen shows
        // none.
        assertEquals(1, folders().getCount());
        excludeFolders();
        assertEquals(0, folders().getCount());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void jumpingToASongAtAStorageRootOpensTheRoot() throws Exception {
        ScreenActions.writeSongs("Beta/c.mp3|Open Road|The Beta Group|Second Wind||Jazz|1",
                "../a.mp3|Morning Song|Alpha Band|First Light||Rock|1");
        // Unlike the other tests, this one starts the host directly with the storage root path.
        activity = TestHost.start(Environment.getExternalStorageDirectory().getPath()).get();
        open(activity, Fragments.FOLDERS);
        buyFromPrompt(activity);
        open(activity, Fragments.FOLDERS);
        openFolder(Environment.getExternalStorageDirectory().getAbsolutePath());
        // a.mp3 is played from the root, and the screen then moves into Music so that the root is
        // no longer shown.
        tap(row((ListView) activity.findViewById(R.id.detailsLV), "a.mp3"));
        row((ListView) activity.findViewById(R.id.detailsLV), "Music").performClick();
        settle();

        shadowOf(activity).clickMenuItem(R.id.action_jump_to_song);
        settle();
        // Jump to song must open the root again so that a.mp3 is visible.
        assertTrue(shown(activity.findViewById(R.id.detailsLV)).contains("a.mp3"));
    }
}

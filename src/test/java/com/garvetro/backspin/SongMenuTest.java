/*
 * Exercises the menu on song and folder rows: queueing and deleting a song, buying and then using
 * the tag editor, and the editor on a file the library never imported. Each action goes through
 * ScreenActions.pick on a row's menu icon. Results are checked in the queue, in the lists of
 * several tabs and in the files under ScreenActions.music(). Saved tags are read back from the MP3
 * with mp3agic.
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import com.garvetro.backspin.models.Fragments;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

/**
 * A screen 800dp tall, so more rows of each list are laid out as children.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class SongMenuTest {

    private MainActivity activity;

    @Test
    public void theSongMenuQueuesSongsAndDeletesOneFromTheDeviceAfterConfirming() throws Exception {
        activity = ScreenActions.start().get();
        // Opening Alpha Band and tapping Morning Song in its details list builds the queue the
        // menu actions then change.
        row((ListView) activity.findViewById(R.id.mainLV), "Alpha Band").performClick();
        settle();
        tap(row((ListView) activity.findViewById(R.id.detailsLV), "Morning Song"));
        open(activity, Fragments.SONGS);

        pick(row(songs(), "Open Road").findViewById(R.id.songOpenMenuIV), R.id.action_play_next);
        pick(row(songs(), "Morning Song").findViewById(R.id.songOpenMenuIV), R.id.action_add_to_now_playing);
        // Play next puts Open Road right after the current song and Add to now playing appends a
        // second Morning Song, giving Morning, Open Road, Evening, Morning.
        assertEquals(Arrays.asList("Morning Song", "Open Road", "Evening Song", "Morning Song"), queue(activity));

        pick(row(songs(), "Open Road").findViewById(R.id.songOpenMenuIV), R.id.action_delete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete song \"Open Road\" from device?", shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        // Confirming must remove the file itself from disk, not only its row.
        assertFalse(new File(ScreenActions.music(), "01 Open Road.mp3").exists());
        assertFalse(shown(songs()).contains("Open Road"));
        // Open Road also leaves the queue; the other entries keep their order, both Morning Song
        // entries included.
        assertEquals(Arrays.asList("Morning Song", "Evening Song", "Morning Song"), queue(activity));
        // Leaving the tab and coming back loads the song screen again, and Open Road must still be
        // absent.
        open(activity, Fragments.ARTISTS);
        open(activity, Fragments.SONGS);
        assertFalse(shown(songs()).contains("Open Road"));
    }

    @Test
    public void theTagEditorOnceBoughtWritesTheTagsWhichShowAfterTheRescan() throws Exception {
        ActivityController<MainActivity> controller = ScreenActions.start(
                "a.mp3|Song A|Artist A|Album A||Rock|1", "b.mp3|Song B|Artist B|Album B||Rock|1",
                "c.mp3|Song C|Artist C|Album C||Rock|1", "d.mp3|Song D|Artist D|Album D||Rock|1",
                "e.mp3|Song E|Artist E|Album E||Rock|1");
        activity = controller.get();
        open(activity, Fragments.SONGS);
        // The first pick only raises the upgrade prompt, which is bought; the second pick opens
        // the editor.
        pick(row(songs(), "Song B").findViewById(R.id.songOpenMenuIV), R.id.action_tag_editor);
        buyFromPrompt(activity);

        pick(row(songs(), "Song B").findViewById(R.id.songOpenMenuIV), R.id.action_tag_editor);
        AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) editor.findViewById(R.id.nameField)).setText("Dawn Song");
        ((EditText) editor.findViewById(R.id.artistField)).setText("Gamma");
        ((EditText) editor.findViewById(R.id.albumField)).setText("New Album");
        ((EditText) editor.findViewById(R.id.composerField)).setText("Bo Writer");
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Later lookups go through the controller's current activity after the save.
        activity = controller.get();

        // Tags are read from b.mp3 on disk, so the save must have written the file, not only the
        // library.
        ID3v2 tag = new Mp3File(new File(ScreenActions.music(), "b.mp3")).getId3v2Tag();
        assertEquals(Arrays.asList("Dawn Song", "Gamma", "New Album", "Bo Writer"),
                Arrays.asList(tag.getTitle(), tag.getArtist(), tag.getAlbum(), tag.getComposer()));
        open(activity, Fragments.SONGS);
        assertTrue(shown(row(songs(), "Dawn Song")).contains("Gamma|New Album"));
        open(activity, Fragments.ARTISTS);
        // Checks order: Gamma, the edited song's new artist, must come after Artist E.
        assertTrue(shown(activity.findViewById(R.id.mainLV)).matches(".*Artist A\\|.*Artist C\\|.*Artist D\\|.*Artist E\\|.*Gamma\\|.*"));
        open(activity, Fragments.ALBUMS);
        // Likewise New Album must come after Album E in the album grid.
        assertTrue(shown(activity.findViewById(R.id.albumsGV)).matches(".*Album A\\|.*Album C\\|.*Album D\\|.*Album E\\|.*New Album\\|.*"));
    }

    @Test
    public void theTagEditorOfAFolderFileNotInTheLibraryOpensNothing() throws Exception {
        activity = ScreenActions.start().get();
        // Later.mp3 is written after the first-run import, so it sits in the folder without being
        // in the library.
        ScreenActions.writeSongs("Later.mp3|Later Song|Alpha Band|First Light||Rock|3");
        open(activity, Fragments.FOLDERS);
        // The first open raises the upgrade prompt, which is bought; the second open shows the
        // folders.
        buyFromPrompt(activity);
        open(activity, Fragments.FOLDERS);
        ListView folders = (ListView) activity.findViewById(R.id.mainLV);
        // Walks from the primary external storage root down into its Music folder.
        row(folders, Environment.getExternalStorageDirectory().getAbsolutePath()).performClick();
        settle();
        row(folders, "Music").performClick();
        settle();

        pick(row(folders, "Later.mp3").findViewById(R.id.itemOpenMenuIV), R.id.action_tag_editor);
        // Whatever dialog is latest must not be the editor, since the editor has a name field.
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.nameField));
    }

    private ListView songs() {
        return (ListView) activity.findViewById(R.id.songLV);
    }
}

/*
 * Drives the playlist features of MainActivity under Robolectric the way a user would. Each test
 * taps buttons, rows and popup menus, fills in the dialogs that follow, and lets the main looper
 * settle. It then checks both what the screen shows and what the data-access classes read back
 * from the database. The helpers build on each other: newPlaylist creates a playlist and leaves it
 * open in the panel, and playlistOfSongs then fills it through the one-tap add buttons of the
 * Songs tab, which add to the playlist the panel has open. Undo, export and jump-to-song are paid,
 * so their helpers first answer the upgrade prompt with ScreenActions.buyFromPrompt and then ask
 * again.
 */
package com.garvetro.backspin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garvetro.backspin.dataAccess.PlaylistSongDataAccess;
import com.garvetro.backspin.dataAccess.PlaylistsDataAccess;
import com.garvetro.backspin.dataAccess.SongDataAccess;
import com.garvetro.backspin.models.Fragments;
import com.garvetro.backspin.models.Playlist;
import com.garvetro.backspin.models.PlaylistSong;
import com.garvetro.backspin.models.Song;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {

    /**
     * Set anew before every test; every helper reads views and data through this activity.
     */
    private MainActivity activity;

    /**
     * Runs before every test, so each test begins on a newly started MainActivity rather than one
     * left behind by an earlier test.
     */
    @Before
    public void start() throws Exception {
        activity = TestHost.start(null).get();
    }

    @Test
    public void newPlaylistIsCreatedEmptyAndOpenedInThePanel() throws Exception {
        Playlist playlist = newPlaylist("Road trip");

        assertEquals(0, playlist.getSongCount());
        assertTrue(activity.isPlaylistOpen(playlist));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.maximizedPlaylistRL).getVisibility());
        assertEquals("Road trip", ((TextView) activity.findViewById(R.id.playlistNameTV)).getText().toString());
        // Tapping the name in the panel header hides the panel; the test expects GONE, not
        // INVISIBLE.
        activity.findViewById(R.id.playlistNameTV).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.maximizedPlaylistRL).getVisibility());
    }

    @Test
    public void createNewInTheAddToPlaylistDialogMakesAPlaylistOfTheSong() throws Exception {
        open(Fragments.SONGS);
        // Only the count of songs added matters here, not which song row 1 holds.
        ScreenActions.pick(row(R.id.songLV, 1).findViewById(R.id.songOpenMenuIV), R.id.action_add_to_playlist);
        // Choice 0 of the add-to-playlist dialog creates a new playlist, which leads to the name
        // prompt that confirmName fills.
        clickChoice(0);
        confirmName("Favourites");

        Playlist playlist = playlist("Favourites");
        assertEquals(1, songs(playlist).size());
        assertTrue(activity.isPlaylistOpen(playlist));
        // The panel shows the new playlist's single entry, so the song was added to the playlist
        // that was opened, not just stored.
        assertEquals(1, panel().getAdapter().getCount());
    }

    @Test
    public void theAddToPlaylistDialogAddsTheSongToTheChosenPlaylist() throws Exception {
        Playlist playlist = newPlaylist("Road trip");
        open(Fragments.SONGS);
        // A long press on the add button opens the choice dialog instead of adding at once.
        row(R.id.songLV, 1).findViewById(R.id.addToPlaylistBtn).performLongClick();
        // Choice 0 is the create-new entry, so position 1 is the first existing playlist, here the
        // only one.
        clickChoice(1);

        assertEquals(1, songs(playlist).size());
        // The playlist is read again, so the stored song count is checked separately from the
        // entry rows counted just above.
        assertEquals(1, playlist("Road trip").getSongCount());
    }

    @Test
    public void aLongPressOnTheAddButtonOfAPlaylistsSongOnlyOpensTheDialog() throws Exception {
        Playlist playlist = playlistOfSongs("Road trip", 1);
        openDetails(1);
        // Row 0 of the details list is a header, so row 1 is the playlist's first entry.
        View add = ((ListView) activity.findViewById(R.id.detailsLV)).getChildAt(1).findViewById(R.id.addToPlaylistBtn);
        long time = SystemClock.uptimeMillis();
        add.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The looper idles the full second while the finger is still down, so the long-press
        // timeout fires before the ACTION_UP arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        add.dispatchTouchEvent(MotionEvent.obtain(time, time + 1000, MotionEvent.ACTION_UP, 10, 10, 0));
        ScreenActions.settle();

        assertEquals(activity.getString(R.string.add_to_playlist), shadowOf(latestDialog()).getTitle().toString());
        // The count is unchanged, so the long press did not also act as a tap on the add button.
        assertEquals(1, songs(playlist).size());
    }

    @Test
    public void oneTapAddsToThePlaylistOpenInThePanelAndUndoTakesItOut() throws Exception {
        Playlist playlist = playlistOfSongs("Road trip", 1, 2);
        assertEquals(2, songs(playlist).size());
        // playlistOfSongs leaves the playlist open in the panel, so the database and the panel
        // both show the two entries.
        assertEquals(2, panel().getAdapter().getCount());

        // The Songs tab is still open from playlistOfSongs; row 3 is not in the playlist yet, and
        // one tap adds it to the playlist open in the panel.
        row(R.id.songLV, 3).findViewById(R.id.addToPlaylistBtn).performClick();
        ScreenActions.settle();
        assertEquals(3, songs(playlist).size());
        undo();
        assertEquals(2, songs(playlist).size());
        assertEquals(2, panel().getAdapter().getCount());
        // After undo, the entry rows, the panel and the stored count must all agree.
        assertEquals(2, playlist("Road trip").getSongCount());
    }

    @Test
    public void aSongRemovedInThePanelComesBackWithUndo() throws Exception {
        Playlist playlist = playlistOfSongs("Road trip", 1, 2);
        // Remembered before removal, so the test can check that undo puts this same song back in
        // first place.
        Song removed = songs(playlist).get(0).getSong();

        // In the panel, the same add button takes the entry out of the playlist.
        panel().getAdapter().getView(0, null, panel()).findViewById(R.id.addToPlaylistBtn).performClick();
        ScreenActions.settle();
        assertEquals(1, songs(playlist).size());
        assertEquals(1, panel().getAdapter().getCount());
        assertEquals(1, playlist("Road trip").getSongCount());
        undo();
        assertEquals(2, songs(playlist).size());
        // The restored song is back at position 0, its place before removal, and not appended at
        // the end.
        assertEquals(removed.getName(), ((TextView) panel().getAdapter().getView(0, null, panel()).findViewById(R.id.trackNameTV)).getText().toString());
        assertEquals(2, playlist("Road trip").getSongCount());

        // A second removal after undo must work too, so the restored row is a live entry.
        panel().getAdapter().getView(0, null, panel()).findViewById(R.id.addToPlaylistBtn).performClick();
        ScreenActions.settle();
        assertEquals(1, songs(playlist).size());
        assertEquals(1, panel().getAdapter().getCount());
    }

    @Test
    public void everyAddPlacesItsSongsAfterThoseAlreadyThereInTheOrderAdded() throws Exception {
        open(Fragments.SONGS);
        ScreenActions.pick(row(R.id.songLV, 1).findViewById(R.id.songOpenMenuIV), R.id.action_add_to_playlist);
        clickChoice(0);
        confirmName("Mix");
        // The panel now has Mix open, so this one tap goes into Mix.
        row(R.id.songLV, 3).findViewById(R.id.addToPlaylistBtn).performClick();
        ScreenActions.settle();
        open(Fragments.ARTISTS);
        ScreenActions.pick(ScreenActions.row((ListView) activity.findViewById(R.id.mainLV), "Alpha Band").findViewById(R.id.itemOpenMenuIV), R.id.action_add_to_playlist);
        // Mix is the only playlist, so choice 1 is Mix.
        clickChoice(1);

        List<Integer> sorts = new ArrayList<Integer>();
        for (PlaylistSong song : songs(playlist("Mix"))) {
            sorts.add(song.getSort());
        }
        // The created song takes sort 1 and the one-tap song takes 2, and the artist's songs
        // follow at 3 and 4, so every add appends after the existing entries.
        assertEquals(List.of(1, 2, 3, 4), sorts);

        // Removes the panel's second entry, leaving three entries, so the jump below runs on a
        // playlist with a gap in it.
        panel().getAdapter().getView(1, null, panel()).findViewById(R.id.addToPlaylistBtn).performClick();
        ScreenActions.settle();
        // Opens Mix's details and plays its third remaining entry (row 3, since row 0 is the
        // header).
        openDetails(1);
        ScreenActions.tap(row(R.id.detailsLV, 3));
        open(Fragments.ARTISTS);
        // The first menu request only shows the upgrade prompt; it is asked again after buying.
        shadowOf(activity).clickMenuItem(R.id.action_jump_to_song);
        ScreenActions.buyFromPrompt(activity);
        shadowOf(activity).clickMenuItem(R.id.action_jump_to_song);
        ScreenActions.settle();
        ListView details = (ListView) activity.findViewById(R.id.detailsLV);
        long playing = activity.musicService.getNowPlayingSong().PlaylistSongId;
        // Details row n holds the entry at index n-1 of the sorted entry ids. For example, if the
        // playing entry is third among the three left, indexOf gives 2 and the selected row must
        // be 3.
        assertEquals(entryIds(songs(playlist("Mix"))).indexOf(playing) + 1, details.getSelectedItemPosition());
    }

    @Test
    public void renameChangesTheNameInTheListAndThePanel() throws Exception {
        newPlaylist("Road trip");
        // Row 0 of the Playlists list holds the New playlist and Shuffle all buttons, so row 1 is
        // the first playlist.
        playlistMenu(1, R.id.action_rename);
        confirmName("Long drive");

        // The old name is gone entirely, so the rename changed the playlist rather than adding a
        // copy.
        assertNull(playlist("Road trip"));
        assertTrue(activity.isPlaylistOpen(playlist("Long drive")));
        assertEquals("Long drive", ((TextView) activity.findViewById(R.id.playlistNameTV)).getText().toString());
        assertTrue(TestHost.texts(activity.findViewById(R.id.mainLV)).contains("Long drive"));
    }

    @Test
    public void deleteRemovesThePlaylistAndClosesThePanel() throws Exception {
        Playlist playlist = playlistOfSongs("Road trip", 1);
        open(Fragments.PLAYLISTS);
        // Deleting asks for confirmation, which the positive button gives.
        playlistMenu(1, R.id.action_delete);
        press(DialogInterface.BUTTON_POSITIVE);

        assertNull(playlist("Road trip"));
        // The entries are read with the deleted playlist's old id, so they must be removed along
        // with it.
        assertEquals(0, songs(playlist).size());
        // The deleted playlist was open in the panel, so the panel closes.
        assertEquals(View.GONE, activity.findViewById(R.id.maximizedPlaylistRL).getVisibility());
    }

    @Test
    public void tappingASongOfAPlaylistPlaysThePlaylistFromIt() throws Exception {
        Playlist playlist = playlistOfSongs("Road trip", 1, 2, 3);
        openDetails(1);
        // Details row 2 is the playlist's second entry, because row 0 is the header.
        View row = row(R.id.detailsLV, 2);
        long time = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // the tap is confirmed after the double-tap wait, and plays after the row's flash
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        List<PlaylistSong> songs = songs(playlist);
        // The tapped entry plays, and the whole playlist is queued with it.
        assertEquals(songs.get(1).getSongId(), activity.musicService.getNowPlayingSong().song.getId());
        assertEquals(songs.size(), activity.musicService.getNowPlayingSongs().size());
    }

    @Test
    public void shuffleInAPlaylistPlaysAllItsSongs() throws Exception {
        Playlist playlist = playlistOfSongs("Road trip", 1, 2);
        openDetails(1);
        // Row 0 of the details list is the header that holds the playlist's Shuffle button.
        row(R.id.detailsLV, 0).findViewById(R.id.shuffleLL).performClick();
        ScreenActions.settle();

        // Both sides are sorted ids, so the shuffled order does not matter; each entry must be
        // queued exactly once.
        assertEquals(entryIds(songs(playlist)), queuedEntryIds());
        assertTrue(activity.musicService.isPlaying());
    }

    @Test
    public void shuffleAllPlaylistsPlaysTheSongsOfPlaylistsNeverOpened() throws Exception {
        List<PlaylistSong> songs = songs(playlistOfSongs("Road trip", 1, 2));
        // songs() returns a list that can be added to, so the entries of both playlists collect in
        // one list.
        songs.addAll(songs(playlistOfSongs("Workout", 3)));
        open(Fragments.PLAYLISTS);
        // Row 0 of the Playlists list holds Shuffle all, which must queue the entries of every
        // playlist.
        row(R.id.mainLV, 0).findViewById(R.id.shuffleLL).performClick();
        ScreenActions.settle();

        assertEquals(entryIds(songs), queuedEntryIds());
        assertTrue(activity.musicService.isPlaying());
    }

    @Test
    public void addToNowPlayingQueuesThePlaylistsSongs() throws Exception {
        List<PlaylistSong> songs = songs(playlistOfSongs("Road trip", 1, 2));
        open(Fragments.PLAYLISTS);
        playlistMenu(1, R.id.action_add_to_now_playing);

        List<Integer> queued = new ArrayList<Integer>();
        for (MainActivity.NowPlayingSong song : activity.musicService.getNowPlayingSongs()) {
            queued.add(song.song.getId());
        }
        // Song ids are compared in playlist order, not sorted, so the queue must keep the
        // playlist's order.
        assertEquals(List.of(songs.get(0).getSongId(), songs.get(1).getSongId()), queued);
    }

    @Test
    public void paidExportToADeviceFolderWritesAFileThatTheAppOpensAsAPlaylist() throws Exception {
        List<PlaylistSong> songs = songs(playlistOfSongs("Road trip", 1, 2));
        // export() has already bought the upgrade, so this is the real export dialog.
        AlertDialog export = export();
        ((EditText) shadowOf(export).getView().findViewById(R.id.export_playlist_name)).setText("Shared");
        // The export dialog is confirmed and then the dialog that follows it, after which the file
        // exists.
        press(DialogInterface.BUTTON_POSITIVE);
        press(DialogInterface.BUTTON_POSITIVE);
        // The file is named after the name typed in the dialog, with ".xspf" added, in the root of
        // external storage.
        File file = new File(Environment.getExternalStorageDirectory(), "Shared.xspf");
        assertTrue(file.exists());

        // Opening the file imports it as a playlist with the same songs in the same order.
        openFile(file);
        assertEquals(songIds(songs), songIds(songs(playlist("Shared"))));
        // The import leaves the file in place.
        assertTrue(file.exists());

        // as other players write it, with line breaks and indentation between the elements
        File indented = new File(file.getParent(), "Indented.xspf");
        // Each "><" becomes a line break and two spaces, so the import must skip whitespace
        // between elements. The playlist it makes is found as "Indented", so its name follows the
        // file's name.
        Files.write(indented.toPath(), new String(Files.readAllBytes(file.toPath()), "UTF-8").replace("><", ">\n  <").getBytes("UTF-8"));
        openFile(indented);
        assertEquals(songIds(songs), songIds(songs(playlist("Indented"))));
    }

    /**
     * Starts a second MainActivity, as another app would open the file.
     */
    private void openFile(File file) throws Exception {
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get();
        // The deadline is wall-clock time; each settle also moves looper time forward. Reaching
        // the deadline does not fail here, so the caller's assertions catch a missing import.
        long end = System.currentTimeMillis() + 10000;
        while (!(opened.getCurrentFragment() instanceof PlaylistsFragment) && System.currentTimeMillis() < end) {
            ScreenActions.settle();
        }
    }

    @Test
    public void paidExportByEmailSendsThePlaylistFile() throws Exception {
        Song song = songs(playlistOfSongs("Road trip", 1)).get(0).getSong();
        AlertDialog export = export();
        ((RadioButton) shadowOf(export).getView().findViewById(R.id.button_email)).setChecked(true);
        // The email choice is checked before confirming, so the export is sent instead of written
        // to a folder.
        press(DialogInterface.BUTTON_POSITIVE);

        // The started activity is a chooser whose EXTRA_INTENT holds the actual send intent.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The stream extra is a file URI, so its path leads straight to the attached file.
        File file = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals("Road trip.xspf", file.getName());
        // Each track's location element holds the song's URI as stored by the app.
        assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("<location>" + song.getUri() + "</location>"));
    }

    @Test
    public void androidPlaylistsAreImportedAndAPlaylistIsExportedBack() throws Exception {
        // The first song the app knows, used by its on-device id to build a MediaStore playlist.
        Song song = new SongDataAccess(activity).getAll(false, false).get(0);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, "Gym");
        // A MediaStore playlist named "Gym" is created with this song as its only member, at play
        // order 1.
        Uri gym = activity.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
        ContentValues member = new ContentValues();
        member.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, song.getOnDeviceId());
        member.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, 1);
        activity.getContentResolver().insert(Uri.withAppendedPath(gym, "members"), member);

        // Settings row 10 is found by position; its button starts the import of device playlists.
        settingsButton(10);
        press(DialogInterface.BUTTON_NEUTRAL);
        press(DialogInterface.BUTTON_POSITIVE);
        // The imported "Gym" holds the app's own song for the member's on-device id.
        assertEquals(song.getId(), songs(playlist("Gym")).get(0).getSongId());

        List<PlaylistSong> songs = songs(playlistOfSongs("Road trip", 1, 2));
        settingsButton(11);
        // Settings row 11 opens a dialog listing files, where row 1 is chosen before both
        // confirmations.
        ListView rows = (ListView) shadowOf(latestDialog()).getView().findViewById(R.id.fileLV);
        rows.getAdapter().getView(1, null, rows).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        press(DialogInterface.BUTTON_POSITIVE);
        List<Long> exported = new ArrayList<Long>();
        // The exported MediaStore playlist is found by its name, and its members are read through
        // its _id.
        Cursor cursor = activity.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null, "name = ?", new String[] {"Road trip"}, null);
        cursor.moveToFirst();
        Cursor members = activity.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", cursor.getLong(cursor.getColumnIndex("_id"))), null, null, null, null);
        while (members.moveToNext()) {
            exported.add(members.getLong(members.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID)));
        }
        // The members hold the on-device ids of the playlist's songs, in playlist order.
        assertEquals(List.of(songs.get(0).getSong().getOnDeviceId(), songs.get(1).getSong().getOnDeviceId()), exported);
    }

    /**
     * Creates a playlist with the Playlists tab's "New playlist" button, which opens it in the panel.
     */
    private Playlist newPlaylist(String name) throws Exception {
        open(Fragments.PLAYLISTS);
        // Row 0 of the Playlists list holds the New playlist button, here addAllLL.
        row(R.id.mainLV, 0).findViewById(R.id.addAllLL).performClick();
        confirmName(name);
        // Read back from the database, so the returned playlist carries its stored id.
        return playlist(name);
    }

    /**
     * A new playlist, filled with the one-tap add buttons of the Songs tab's rows at these positions.
     */
    private Playlist playlistOfSongs(String name, int... rows) throws Exception {
        // This object is read before any song is added, so its song count stays at 0; tests read
        // the count again through playlist(name).
        Playlist playlist = newPlaylist(name);
        open(Fragments.SONGS);
        for (int position : rows) {
            row(R.id.songLV, position).findViewById(R.id.addToPlaylistBtn).performClick();
            // Each add settles before the next, so the entries are stored in the order the rows
            // are given.
            ScreenActions.settle();
        }
        return playlist;
    }

    private void open(Fragments tab) throws Exception {
        TestHost.openTab(activity, tab);
        ScreenActions.settle();
    }

    /**
     * Positions count the header row 0, so position 1 opens the first playlist.
     */
    private void openDetails(int position) throws Exception {
        open(Fragments.PLAYLISTS);
        row(R.id.mainLV, position).performClick();
        ScreenActions.settle();
    }

    /**
     * The menu icon of a Playlists row; position 0 is the header, which has no menu.
     */
    private void playlistMenu(int position, int item) throws Exception {
        ScreenActions.pick(row(R.id.mainLV, position).findViewById(R.id.itemOpenMenuIV), item);
    }

    /**
     * Asks for the export of the first playlist, buys the upgrade from the prompt that answers, and
     * asks again.
     */
    private AlertDialog export() throws Exception {
        open(Fragments.PLAYLISTS);
        playlistMenu(1, R.id.action_export);
        ScreenActions.buyFromPrompt(activity);
        playlistMenu(1, R.id.action_export);
        // The last dialog shown after the second request is the export dialog.
        return latestDialog();
    }

    /**
     * Undo from the options menu, bought first from the prompt it shows while unpaid.
     */
    private void undo() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_undo);
        ScreenActions.buyFromPrompt(activity);
        shadowOf(activity).clickMenuItem(R.id.action_undo);
        ScreenActions.settle();
    }

    /**
     * Settings rows are reached by position here, not by label as in ScreenActions.settingsRow;
     * the caller then answers whatever dialog the button opens.
     */
    private void settingsButton(int position) throws Exception {
        open(Fragments.SETTINGS);
        row(R.id.settingsLV, position).findViewById(R.id.button_BTN).performClick();
    }

    /**
     * The name prompt's whole view is the EditText, so the cast holds only for that dialog.
     */
    private void confirmName(String name) throws Exception {
        AlertDialog dialog = latestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    private void clickChoice(int position) throws Exception {
        // The choice dialog's view is the ListView of its choices.
        ListView choices = (ListView) shadowOf(latestDialog()).getView();
        // A new row built by the adapter is clicked, so the click must be handled by the listener
        // the adapter binds to the row.
        choices.getAdapter().getView(position, null, choices).performClick();
        ScreenActions.settle();
    }

    private void press(int button) throws Exception {
        latestDialog().getButton(button).performClick();
        ScreenActions.settle();
    }

    /**
     * Always the most recently shown AlertDialog, so each helper acts on whatever dialog the last
     * action opened.
     */
    private AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * A fresh row of the list, bound as the list binds it.
     */
    private View row(int listId, int position) {
        ListView list = (ListView) activity.findViewById(listId);
        // Passing null as the reused view makes the adapter build and bind a new row, even for
        // positions that are not on screen.
        return list.getAdapter().getView(position, null, list);
    }

    private ListView panel() {
        return (ListView) activity.findViewById(R.id.playlistLV);
    }

    private Playlist playlist(String name) {
        // The first playlist whose name matches exactly, or null when there is none; rename and
        // delete tests rely on that null.
        for (Playlist playlist : new PlaylistsDataAccess(activity).getAll(true, false, activity)) {
            if (playlist.getName().equals(name)) {
                return playlist;
            }
        }
        return null;
    }

    private List<PlaylistSong> songs(Playlist playlist) {
        // Reads at most 1000 entries of the playlist from the database, never from the panel.
        return new PlaylistSongDataAccess(activity).getByPlaylistId(playlist.getId(), null, 1000, activity, false);
    }

    private List<Integer> songIds(List<PlaylistSong> songs) {
        List<Integer> ids = new ArrayList<Integer>();
        // Keeps the entries' order, so the result can be compared for order.
        for (PlaylistSong song : songs) {
            ids.add(song.getSongId());
        }
        return ids;
    }

    private List<Long> entryIds(List<PlaylistSong> songs) {
        List<Long> ids = new ArrayList<Long>();
        for (PlaylistSong song : songs) {
            // Widened to long so the list equals the queue's long PlaylistSongId values; a list of
            // Integer would never equal a list of Long.
            ids.add((long) song.getId());
        }
        // Sorted ascending, so comparisons with the queue ignore order.
        ids.sort(null);
        return ids;
    }

    private List<Long> queuedEntryIds() {
        List<Long> ids = new ArrayList<Long>();
        for (MainActivity.NowPlayingSong song : activity.musicService.getNowPlayingSongs()) {
            // Queue entries are matched by playlist entry id, so the same song in two playlists
            // counts twice.
            ids.add(song.PlaylistSongId);
        }
        ids.sort(null);
        return ids;
    }
}

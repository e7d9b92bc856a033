/*
 * Tests the Cloud tab for Dropbox and Google Drive under Robolectric. Before each test, a
 * temporary folder is built for each service from the bundled /music resources and its path is
 * stored in a system property. A Google account is registered, MainActivity is started through
 * TestHost, and the paid tab is bought through its upgrade dialog. The helpers open a service by
 * finishing its sign-in step, read row titles from mainLV and tap rows with raw touch events.
 * After each test the billing flag is cleared, so that later tests start unbought.
 */
package com.garvetro.backspin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.garvetro.backspin.dataAccess.PlaylistsDataAccess;
import com.garvetro.backspin.dataAccess.SongDataAccess;
import com.garvetro.backspin.models.Fragments;
import com.garvetro.backspin.models.Playlist;
import com.garvetro.backspin.models.PlaylistSong;
import com.garvetro.backspin.models.StreamedSong;
import com.garvetro.backspin.utilities.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {

    /**
     * Kept so that openDropbox can pause and resume the activity as if returning from the Dropbox
     * sign-in.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        // Each cloud folder holds a folder of two songs, a song and a text file.
        Path music = Paths.get(getClass().getResource("/music").toURI());
        // Both services get the same contents, so most tests can use either one and expect the
        // same names.
        for (String service : new String[]{"dropbox", "drive"}) {
            Path folder = Files.createTempDirectory(service);
            Path album = Files.createDirectory(folder.resolve("Album"));
            Files.copy(music.resolve("01 Morning Song.mp3"), album.resolve("01 Morning Song.mp3"));
            Files.copy(music.resolve("02 Evening Song.mp3"), album.resolve("02 Evening Song.mp3"));
            Files.copy(music.resolve("01 Open Road.mp3"), folder.resolve("Open Road.mp3"));
            // The text file checks that listings show folders and music only: the first test
            // expects just Album and Open Road.mp3.
            Files.write(folder.resolve("notes.txt"), "notes".getBytes());
            // The tests read these properties back to find the folders, for example to compare
            // streamed bytes or to add a file.
            System.setProperty("backspin." + service + "Dir", folder.toString());
        }
        // The account is added before the activity starts, and openDrive answers the account
        // picker with this same name.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("listener@example.com", "com.google"));
        controller = TestHost.start(null);
        activity = controller.get();
        // The Cloud tab is paid: it is bought from the prompt it shows.
        IInAppBillingService.setBought(true);
        // The first openTab shows the upgrade prompt instead of the tab. The result for the
        // purchase activity is sent back as RESULT_OK and the looper is idled, so that the second
        // openTab shows the unlocked tab.
        TestHost.openTab(activity, Fragments.CLOUD);
        ShadowDialog.getLatestDialog().findViewById(R.id.upgrade_btn).performClick();
        ShadowActivity.IntentForResult purchase = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(purchase.intent, Activity.RESULT_OK, new Intent());
        TestHost.idle();
        TestHost.openTab(activity, Fragments.CLOUD);
    }

    @After
    public void forget() {
        // The billing flag is set through a static call, so it would otherwise carry into later
        // tests.
        IInAppBillingService.setBought(false);
    }

    @Test
    public void theCloudTabListsBothServicesEachWithFoldersAndMusicOnly() throws Exception {
        // The top level of the tab lists the two services in this order.
        assertEquals(Arrays.asList("Dropbox", "Google Drive"), names());

        openDropbox();
        assertEquals(Arrays.asList("Album", "Open Road.mp3"), names());
        // After a successful sign-in, an access key is expected in the Dropbox preferences.
        assertNotNull(activity.getSharedPreferences(Constants.DROPBOX_PREFERENCES_KEY, 0).getString(Constants.DROPBOX_ACCESS_KEY, null));

        // The path bar leads back to the service list; idleFor runs posted work that is due within
        // one second.
        activity.findViewById(R.id.pathBarLL).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        openDrive();
        assertEquals(Arrays.asList("Album", "Open Road.mp3"), names());
    }

    @Test
    public void tappingACloudSongPlaysItFromItsLink() throws Exception {
        openDropbox();
        tap(row("Open Road.mp3"));

        // The song now playing is a StreamedSong whose remote path is relative to the Dropbox
        // folder's root, so the result here is "/Open Road.mp3".
        StreamedSong song = (StreamedSong) activity.musicService.getNowPlayingSong().song;
        MediaPlayer player = ReflectionHelpers.getField(activity.musicService, "mediaPlayer");
        assertEquals("/Open Road.mp3", song.getRemotePath());
        // The media player must be given the song's URI and must be started, not only prepared.
        assertEquals(DataSource.toDataSource(song.getUri()), shadowOf(player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        // Opening the link must yield exactly the bytes of the file copied into the Dropbox
        // folder.
        try (InputStream link = new URL(song.getUri()).openStream()) {
            assertArrayEquals(Files.readAllBytes(Paths.get(System.getProperty("backspin.dropboxDir"), "Open Road.mp3")), link.readAllBytes());
        }
    }

    @Test
    public void shufflingACloudFolderPlaysItsSongs() throws Exception {
        openDrive();
        row("Album").performClick();
        TestHost.idle();
        // Drive paths sit under "My Drive", so the title reads Drive/My Drive/Album.
        assertEquals("Drive/My Drive/Album", ((TextView) activity.findViewById(R.id.pathTitleTV)).getText().toString());
        ((ListView) activity.findViewById(R.id.mainLV)).getChildAt(0).findViewById(R.id.shuffleLL).performClick();
        TestHost.idle();

        List<String> queue = new ArrayList<String>();
        for (MainActivity.NowPlayingSong nowPlayingSong : activity.musicService.getNowPlayingSongs()) {
            queue.add(((StreamedSong) nowPlayingSong.song).getRemotePath());
        }
        // Shuffle order varies, so the remote paths are sorted by their natural order before they
        // are compared.
        queue.sort(null);
        assertEquals(Arrays.asList("/My Drive/Album/01 Morning Song.mp3", "/My Drive/Album/02 Evening Song.mp3"), queue);
        assertTrue(activity.musicService.isPlaying());
        // Playback alone is not enough: the current song's metadata must also have been loaded.
        assertTrue(((StreamedSong) activity.musicService.getNowPlayingSong().song).isMetadataLoaded());
    }

    @Test
    public void aCloudSongAndAWholeFolderAreAddedToTheOpenPlaylist() throws Exception {
        Playlist playlist = new Playlist();
        playlist.setName("Cloud");
        // The playlist is saved first and then opened, so that the add buttons below put songs
        // into it.
        activity.openPlaylist(new PlaylistsDataAccess(activity).insert(playlist));
        TestHost.idle();

        openDrive();
        row("Open Road.mp3").findViewById(R.id.addToPlaylistBtn).performClick();
        TestHost.idle();
        row("Album").performClick();
        TestHost.idle();
        ((ListView) activity.findViewById(R.id.mainLV)).getChildAt(0).findViewById(R.id.addAllLL).performClick();
        TestHost.idle();
        // The extra second lets delayed posts from the two add tasks finish before the database is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        SongDataAccess songs = new SongDataAccess(activity);
        List<String> added = new ArrayList<String>();
        for (PlaylistSong playlistSong : playlist.getPlaylistSongs()) {
            // Each playlist entry holds only a song id, which is looked up again to get its remote
            // path.
            added.add(songs.getStreamedById(playlistSong.getSongId()).getRemotePath());
        }
        // The two adds run as separate tasks, so their songs may come in either order.
        added.sort(null);
        assertEquals(Arrays.asList("/My Drive/Album/01 Morning Song.mp3", "/My Drive/Album/02 Evening Song.mp3",
                "/My Drive/Open Road.mp3"), added);
    }

    /**
     * Taps Dropbox and comes back from its sign-in to the app.
     */
    private void openDropbox() throws Exception {
        // Clicking Dropbox starts the sign-in. Once the connection listener field is set, pause
        // and resume act as coming back to the app, and idle lets the listing load.
        row("Dropbox").performClick();
        waitFor(() -> ReflectionHelpers.getField(activity, "dropboxConnectedListener") != null);
        controller.pause().resume();
        TestHost.idle();
    }

    /**
     * Taps Google Drive and picks the device's Google account.
     */
    private void openDrive() throws Exception {
        row("Google Drive").performClick();
        // The account picker starts asynchronously, so the test polls until it is waiting for a
        // result. It then answers with the registered account.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "listener@example.com"));
        TestHost.idle();
    }

    /**
     * Rows without itemTitleTV, such as the controls row, are skipped, so only item names are
     * returned.
     */
    private List<String> names() {
        List<String> names = new ArrayList<String>();
        ListView list = (ListView) activity.findViewById(R.id.mainLV);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.itemTitleTV);
            if (title != null) {
                names.add(title.getText().toString());
            }
        }
        return names;
    }

    /**
     * Only the rows that are laid out are searched; the failure message lists the titles that were
     * found.
     */
    private View row(String name) {
        ListView list = (ListView) activity.findViewById(R.id.mainLV);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.itemTitleTV);
            if (title != null && title.getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name + " in " + names());
    }

    /**
     * A down event and an up event at (10,10), 50 ms apart, make a real tap rather than
     * performClick. The main looper is then advanced by half a second before TestHost.idle.
     */
    private void tap(View view) throws Exception {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        TestHost.idle();
    }

    /**
     * Polls for up to 10 s of wall-clock time and idles the main looper each round. On timeout it
     * returns without failing, so the caller's next step is the one that fails.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    @Config(qualifiers = "w960dp-h600dp-land")
    public void aFileRowTakingTheOpenedFolderRowsPlaceIsNotMarkedOpen() throws Exception {
        Path drive = Paths.get(System.getProperty("backspin.driveDir"));
        // An extra file is added so that, once Album opens, mainLV holds a file row whose
        // highlight can be checked.
        Files.copy(drive.resolve("Open Road.mp3"), drive.resolve("A.mp3"));
        openDrive();
        ScreenActions.row((ListView) activity.findViewById(R.id.detailsLV), "Album").performClick();
        TestHost.idle();

        // An unmarked row keeps the theme's primary background color.
        assertEquals(activity.getThemeColor(R.attr.primary_background), ((ColorDrawable) row("A.mp3").getBackground()).getColor());
    }

    @Test
    public void aShuffledFolderPlaysAfterLeavingTheScreenWhileItsSongsAreGathered() throws Exception {
        openDrive();
        row("Album").performClick();
        TestHost.idle();
        ((ListView) activity.findViewById(R.id.mainLV)).getChildAt(0).findViewById(R.id.shuffleLL).performClick();
        // The test waits for TestHost's unfinished task count to reach zero (up to about 10 s)
        // without idling the main looper, so the results those tasks post are still pending when
        // the screen is left.
        AtomicInteger tasks = ReflectionHelpers.getStaticField(TestHost.class, "unfinishedTasks");
        for (int i = 0; tasks.get() > 0 && i < 1000; i++) {
            Thread.sleep(10);
        }
        ((ViewGroup) activity.findViewById(R.id.topNavLL)).getChildAt(Fragments.SONGS.ordinal()).performClick();
        activity.getFragmentManager().executePendingTransactions();
        TestHost.idle();

        // Both of Album's songs must be queued even though the screen changed while they were
        // gathered.
        assertEquals(2, activity.musicService.getNowPlayingSongs().size());
    }

    @Test
    public void dropboxOpensEmptyEachTimeItIsTappedAfterItsListingFailed() throws Exception {
        // Adding "-gone" points Dropbox at a folder that does not exist, so its listing fails.
        System.setProperty("backspin.dropboxDir", System.getProperty("backspin.dropboxDir") + "-gone");
        openDropbox();
        activity.findViewById(R.id.pathBarLL).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        row("Dropbox").performClick();
        TestHost.idle();

        // On a second tap after the failed listing, Dropbox still opens to its empty root.
        assertEquals("Dropbox/", ((TextView) activity.findViewById(R.id.pathTitleTV)).getText().toString());
    }
}

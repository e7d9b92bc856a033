/*
 * Plays the device's part for Robolectric tests and brings MainActivity up on it. start resets the
 * static fields that screens keep and puts music in place. It routes the app's AsyncTasks onto a
 * counted thread pool and registers the media provider, the loopback servers, a media-info source
 * and a bound MusicService. Then it builds the activity and waits out the first-run import. idle
 * is the shared wait: it runs the main looper until the looper and the counted pool are both
 * quiet.
 */
package com.garvetro.backspin;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvetro.backspin.cloud.DriveServer;
import com.garvetro.backspin.dataAccess.SQLAccessManager;
import com.garvetro.backspin.host.MediaProvider;
import com.garvetro.backspin.models.Fragments;
import com.garvetro.backspin.services.LoopbackServices;
import com.garvetro.backspin.utilities.Constants;
import com.garvetro.backspin.utilities.ExcludedPaths;
import com.garvetro.backspin.utilities.Utilities;
import com.mpatric.mp3agic.Mp3File;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The host's part of a run, as a device would give it: the media provider on a music folder, the
 * servers on loopback, media info for the MediaPlayer, and MusicService bound; then MainActivity
 * started and its first-run library import waited for.
 */
public class TestHost {

    /**
     * A cached pool takes or makes a thread for every task at once, so no task waits in a queue.
     */
    private static final ExecutorService TASK_POOL = Executors.newCachedThreadPool();
    /**
     * Tasks handed to the pool and not yet finished; idle() waits for 0.
     */
    private static final AtomicInteger unfinishedTasks = new AtomicInteger();

    /**
     * Starts MainActivity (create through resume) on the music folder at the given path, or on a
     * fresh copy of the shipped test music when it is null, and returns once the first-run import
     * has finished.
     */
    public static ActivityController<MainActivity> start(String musicDir) throws Exception {
        // Reset comes first, so this run starts from class defaults even after an earlier test in
        // the same JVM.
        resetStatics();
        if (musicDir == null) {
            // The shipped music, copied where a device keeps it: the primary external storage.
            Path copy = Files.createDirectories(new File(Environment.getExternalStorageDirectory(), "Music").toPath());
            // Subfolders are walked too, but each copy lands directly in Music by file name;
            // REPLACE_EXISTING overwrites what an earlier test left.
            for (Path file : files(Paths.get(TestHost.class.getResource("/music").toURI()))) {
                Files.copy(file, copy.resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
            }
            musicDir = copy.toString();
        }
        // The folder used is published here, and Start prints it once start returns.
        System.setProperty("backspin.musicDir", musicDir);
        // The app's background tasks run on a pool whose unfinished tasks are counted, so that
        // idle() can tell when they are all done.
        ShadowPausedAsyncTask.overrideExecutor(command -> {
            // The count rises before the task is handed over, so idle() cannot see 0 between
            // hand-off and start.
            unfinishedTasks.incrementAndGet();
            TASK_POOL.execute(() -> {
                try {
                    command.run();
                } finally {
                    // Lowered in finally, so a task that throws still counts as done and idle()
                    // does not wait out its timeout.
                    unfinishedTasks.decrementAndGet();
                }
            });
        });
        // MediaProvider is registered under the authority "media".
        Robolectric.setupContentProvider(MediaProvider.class, "media");

        // The servers the app reaches (trial, cover art) answer from this machine's loopback.
        LoopbackServices.start();
        DriveServer.start();

        // The player knows a file as the device would: its duration from the file itself.
        final Path folder = Paths.get(musicDir);
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                try {
                    // A cloud link: the player knows it from the file that the link serves.
                    String uri = ReflectionHelpers.getField(source, "dataSource");
                    if (uri.startsWith("http")) {
                        // An http source is fetched into a temp file because Mp3File reads from a
                        // path; its length in milliseconds becomes the duration.
                        Path download = Files.createTempFile("stream", ".mp3");
                        try (InputStream in = new URL(uri).openStream()) {
                            Files.copy(in, download, StandardCopyOption.REPLACE_EXISTING);
                        }
                        return new ShadowMediaPlayer.MediaInfo((int) new Mp3File(download.toString()).getLengthInMilliseconds(), 0);
                    }
                    for (Path file : files(folder)) {
                        String path = file.toFile().getAbsolutePath();
                        // A local source matches when a DataSource built from a file's absolute
                        // path equals it, so the player must have been given that same absolute
                        // path.
                        if (DataSource.toDataSource(path).equals(source)) {
                            return new ShadowMediaPlayer.MediaInfo((int) new Mp3File(path).getLengthInMilliseconds(), 0);
                        }
                    }
                } catch (Exception e) {
                    // The interface method cannot throw checked exceptions, so failures surface as
                    // RuntimeException.
                    throw new RuntimeException(e);
                }
                // Reached for a local source no file in the folder matches.
                return null;
            }
        });

        Application application = RuntimeEnvironment.getApplication();
        // Built outside the activity, so the activity's bindService gets this instance's binder;
        // the binding must be registered before setup below.
        MusicService service = Robolectric.buildService(MusicService.class).create().get();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, MusicService.class), service.onBind(new Intent(application, MusicService.class)));

        // As on a device, the activity gets a context of its own, whose outer context (the one its
        // layout inflater inflates with) is the activity.
        System.setProperty("robolectric.createActivityContexts", "true");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Allows the import 60 s: each pass runs idle() until no fragment tagged importDialog
        // remains, after which the test fails.
        long end = System.currentTimeMillis() + 60000;
        while (controller.get().getFragmentManager().findFragmentByTag("importDialog") != null) {
            if (System.currentTimeMillis() > end) {
                fail("the first-run library import did not finish");
            }
            idle();
        }
        // One more idle() runs what the import's end posted after the dialog left.
        idle();
        return controller;
    }

    /**
     * As a new process would begin: what the screens remember in static fields (the open artist,
     * album, genre, composer and folders, scroll positions, sort orders, the search text, the
     * excluded-path and cover caches) is set back to what the classes start with, and the database handle of an
     * earlier test in this JVM is closed.
     */
    private static void resetStatics() {
        // Closes only when an earlier test opened the database, read through the private helper
        // field.
        if (ReflectionHelpers.getStaticField(SQLAccessManager.class, "helper") != null) {
            SQLAccessManager.close();
        }
        // Both remembered list positions of each of these screens go back to 0.
        for (Class<?> screen : new Class<?>[] {ArtistsFragment.class, GenresFragment.class, ComposersFragment.class,
                FoldersFragment.class, ExcludeFoldersFragment.class, PlaylistsFragment.class, CloudFragment.class}) {
            ReflectionHelpers.setStaticField(screen, "leftListPosition", 0);
            ReflectionHelpers.setStaticField(screen, "rightListPosition", 0);
        }
        ReflectionHelpers.setStaticField(ArtistsFragment.class, "openedArtist", null);
        ReflectionHelpers.setStaticField(PlaylistsFragment.class, "openedPlaylist", null);
        ReflectionHelpers.setStaticField(PlaylistsFragment.class, "lastOpenedPlaylistRow", null);
        // A new empty map rather than null.
        ReflectionHelpers.setStaticField(ArtistsFragment.class, "albumKeyIsOpenMap", new HashMap<Long, Boolean>());
        ReflectionHelpers.setStaticField(AlbumsFragment.class, "selectedAlbum", null);
        // Cached covers are evicted in place.
        AlbumsFragment.albumCovers.evictAll();
        ReflectionHelpers.setStaticField(AlbumsFragment.class, "gridPosition", 0);
        ReflectionHelpers.setStaticField(AlbumsFragment.class, "detailsListPosition", 0);
        ReflectionHelpers.setStaticField(AlbumsFragment.class, "sortBy", Constants.SongSortBy.ARTIST);
        ReflectionHelpers.setStaticField(GenresFragment.class, "selectedGenre", null);
        ReflectionHelpers.setStaticField(ComposersFragment.class, "selectedComposer", null);
        ReflectionHelpers.setStaticField(CloudFragment.class, "serviceRoots", null);
        ReflectionHelpers.setStaticField(DriveApi.class, "email", null);
        ReflectionHelpers.setStaticField(DriveApi.class, "mConnected", false);
        ReflectionHelpers.setStaticField(DriveApi.class, "mDrive", null);
        ReflectionHelpers.setStaticField(DriveApi.class, "credentials", null);
        // The three folder-browsing screens also forget their current file and open folder.
        for (Class<?> screen : new Class<?>[] {FoldersFragment.class, ExcludeFoldersFragment.class, CloudFragment.class}) {
            ReflectionHelpers.setStaticField(screen, "currentFile", null);
            ReflectionHelpers.setStaticField(screen, "openedFolder", null);
        }
        ReflectionHelpers.setStaticField(SongsFragment.class, "listPosition", 0);
        ReflectionHelpers.setStaticField(SongsFragment.class, "currentSortAsc", false);
        ReflectionHelpers.setStaticField(SongsFragment.class, "currentSortBy", Constants.SongSortBy.TITLE);
        ReflectionHelpers.setStaticField(Utilities.class, "searchString", null);
        ReflectionHelpers.setStaticField(ExcludedPaths.class, "pathSet", null);
    }

    /**
     * Runs what the main looper has due, and what background tasks post to it, until both are quiet.
     */
    public static void idle() throws InterruptedException {
        // Up to 10 s; unlike start(), running out returns quietly and leaves the caller's
        // assertions to fail.
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives pool threads time to finish and post; the loop repeats while any
            // task is counted or the looper has work.
            Thread.sleep(10);
        } while ((unfinishedTasks.get() > 0 || !shadowOf(Looper.getMainLooper()).isIdle())
                && System.currentTimeMillis() < end);
    }

    /**
     * Taps the tab's button in the tab bar and lets the new screen load.
     */
    public static void openTab(MainActivity activity, Fragments tab) throws InterruptedException {
        ((ViewGroup) activity.findViewById(R.id.topNavLL)).getChildAt(tab.ordinal()).performClick();
        // The button is found by the Fragments ordinal, so the tab bar's children must follow that
        // order.
        idle();
    }

    /**
     * The texts of the TextViews shown under the view, in layout order.
     */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        // isShown checks ancestors too, so text under a hidden parent is left out even though the
        // walk enters that parent.
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static List<Path> files(Path folder) throws Exception {
        try (Stream<Path> paths = Files.walk(folder)) {
            // Sorting by path keeps the copy and lookup order the same on every run, and the try
            // closes the walk's open directories.
            return paths.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
    }
}

/*
 * Static helpers shared by the list screens. The search text lives in a static field: each list
 * screen registers a refilter runnable, setSearchString stores the text and runs that runnable,
 * and the screen's predicate calls containsSearchString, usually through filterList. Every sort
 * helper wraps one comparator in sort, which keeps null placeholder rows first and applies
 * reverse. The folder helpers combine the file system with the song table: MusicFileFilter asks
 * getSongCount whether a folder holds songs, and getSongsInDirectory walks the filtered listing
 * and looks each file up by uri.
 */
package com.garvetro.backspin.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Environment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;

import com.android.internal.util.Predicate;
import com.garvetro.backspin.R;
import com.garvetro.backspin.dataAccess.PlaylistsDataAccess;
import com.garvetro.backspin.dataAccess.SQLAccessManager;
import com.garvetro.backspin.dataAccess.SQLiteHelper;
import com.garvetro.backspin.dataAccess.SongDataAccess;
import com.garvetro.backspin.models.Album;
import com.garvetro.backspin.models.Artist;
import com.garvetro.backspin.models.Playlist;
import com.garvetro.backspin.models.Song;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Shared helpers: the search text and its listener, list filtering and sorting, fonts and screen
 * checks, music files and folders, new playlists and menu greying.
 */
public class Utilities {

    /**
     * Each constant carries the asset path of its font file, which getTypeface reads.
     */
    public enum FontWeight {
        LIGHT(Constants.FONT_LIGHT),
        REGULAR(Constants.FONT_REGULAR),
        EXTRABOLD(Constants.FONT_EXTRABOLD);

        private final String asset;

        FontWeight(String asset) {
            this.asset = asset;
        }
    }

    /**
     * Cache of loaded fonts, filled lazily by getTypeface and shared by every caller; nothing here
     * removes entries.
     */
    private static final Map<FontWeight, Typeface> typefaces = new EnumMap<>(FontWeight.class);

    /**
     * Leading words left out when names are sorted or give the scroll letter.
     */
    private static final String[] stopWords = { "the ", "a ", "an " };

    /**
     * The search box's text, null before any search, and the open list's refilter runnable.
     */
    private static String searchString = null;
    private static Runnable onSearchListener = null;

    /**
     * Registers the runnable that refilters the open list. Each list screen registers its own
     * when its view is created, replacing the previous one.
     */
    public static void setOnSearchListener(Runnable listener) {
        onSearchListener = listener;
    }

    /**
     * Called by the main screen's search box whenever its text changes: keeps the text and runs
     * the registered listener.
     */
    public static void setSearchString(String text) {
        searchString = text;
        // The text is stored even when no listener is registered, so a screen created later still
        // filters by it through getSearchString.
        if (onSearchListener != null) {
            onSearchListener.run();
        }
    }

    public static String getSearchString() {
        return searchString;
    }

    /**
     * True when there is no search text, or when any of the given strings contains it, ignoring
     * case. Null strings never match.
     */
    public static boolean containsSearchString(String... strings) {
        // Empty text matches everything, just like null, so clearing the box brings back the full
        // list.
        if (searchString == null || searchString.length() == 0) {
            return true;
        }
        // The search text is lowercased once, outside the loop. Example: "BAND" matches "Alpha
        // Band" because both sides are compared in lower case.
        String search = searchString.toLowerCase();
        for (String string : strings) {
            if (string != null && string.toLowerCase().contains(search)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a new list of the items the predicate accepts, in their order. Null items (the
     * placeholder rows) are always kept.
     */
    public static <T> List<T> filterList(List<T> list, Predicate<T> predicate) {
        List<T> filtered = new ArrayList<T>();
        // A null item is kept before the predicate is asked, so predicates never receive null.
        for (T item : list) {
            if (item == null || predicate.apply(item)) {
                filtered.add(item);
            }
        }
        return filtered;
    }

    /**
     * Drops one leading article ("the", "a", "an", any case) followed by a space. Null stays null.
     */
    public static String removeStopWords(String name) {
        if (name == null) {
            return null;
        }
        for (String word : stopWords) {
            // regionMatches with ignoreCase compares only the first word.length() characters, so
            // "The Beta Group" gives "Beta Group", while "Theory" is kept because its fourth
            // character is not a space. Only the first matching article is removed: "The A Team"
            // becomes "A Team".
            if (name.regionMatches(true, 0, word, 0, word.length())) {
                return name.substring(word.length());
            }
        }
        return name;
    }

    /**
     * Compares names without case and without a leading article; a null name sorts as empty.
     */
    private static int compareNames(String name1, String name2) {
        // A null name becomes the empty string, so it sorts before every non-empty name.
        String key1 = name1 == null ? "" : removeStopWords(name1);
        String key2 = name2 == null ? "" : removeStopWords(name2);
        return key1.compareToIgnoreCase(key2);
    }

    /**
     * Sorts in place with null items (the placeholder rows) first; reverse turns only the order
     * of the other items around.
     */
    private static <T> List<T> sort(List<T> list, final Comparator<T> comparator, final boolean reverse) {
        // Collections.sort is stable, so items the comparator ties keep their incoming order.
        Collections.sort(list, new Comparator<T>() {
            @Override
            public int compare(T item1, T item2) {
                // With a null, the result is (0 for null, 1 otherwise) of the first minus the same
                // for the second, and reverse does not apply. Example: (null, x) gives 0 - 1 = -1,
                // so null goes first; two nulls give 0.
                if (item1 == null || item2 == null) {
                    return (item1 == null ? 0 : 1) - (item2 == null ? 0 : 1);
                }
                int result = comparator.compare(item1, item2);
                return reverse ? -result : result;
            }
        });
        return list;
    }

    public static List<Artist> sortArtists(List<Artist> artists) {
        return sort(artists, new Comparator<Artist>() {
            @Override
            public int compare(Artist artist1, Artist artist2) {
                return compareNames(artist1.getName(), artist2.getName());
            }
        }, false);
    }

    /**
     * By album name, then artist.
     */
    public static List<Album> sortAlbums(List<Album> albums) {
        return sort(albums, new Comparator<Album>() {
            @Override
            public int compare(Album album1, Album album2) {
                int result = compareNames(album1.getName(), album2.getName());
                // Albums with the same name by different artists stay separate and are ordered by
                // artist.
                return result != 0 ? result : compareNames(album1.getArtist(), album2.getArtist());
            }
        }, false);
    }

    /**
     * By artist, then album name.
     */
    public static List<Album> sortAlbumsByArtist(List<Album> albums) {
        return sort(albums, new Comparator<Album>() {
            @Override
            public int compare(Album album1, Album album2) {
                int result = compareNames(album1.getArtist(), album2.getArtist());
                return result != 0 ? result : compareNames(album1.getName(), album2.getName());
            }
        }, false);
    }

    /**
     * By title, A to Z.
     */
    public static List<Song> sortSongList(List<Song> songs) {
        return sort(songs, new Comparator<Song>() {
            @Override
            public int compare(Song song1, Song song2) {
                return compareNames(song1.getName(), song2.getName());
            }
        }, false);
    }

    /**
     * By artist, then album, then track. As with SongsFragment's title sort, where ascending
     * reverses sortSongList, true gives Z to A.
     */
    public static void sortSongByArtistList(List<Song> songs, boolean reverse) {
        sort(songs, new Comparator<Song>() {
            @Override
            public int compare(Song song1, Song song2) {
                int result = compareNames(song1.getArtistName(), song2.getArtistName());
                if (result == 0) {
                    result = compareNames(song1.getAlbumName(), song2.getAlbumName());
                }
                // Tracks are compared by difference. Example: track 2 against track 5 gives -3, so
                // track 2 comes first.
                return result != 0 ? result : song1.getTrack() - song2.getTrack();
            }
        }, reverse);
    }

    /**
     * By album, then track; true gives Z to A, as in sortSongByArtistList.
     */
    public static void sortSongByAlbumList(List<Song> songs, boolean reverse) {
        sort(songs, new Comparator<Song>() {
            @Override
            public int compare(Song song1, Song song2) {
                int result = compareNames(song1.getAlbumName(), song2.getAlbumName());
                return result != 0 ? result : song1.getTrack() - song2.getTrack();
            }
        }, reverse);
    }

    /**
     * By artist, then title; true gives Z to A, as in sortSongByArtistList.
     */
    public static List<Song> sortSongByArtistAndName(ArrayList<Song> songs, boolean reverse) {
        return sort(songs, new Comparator<Song>() {
            @Override
            public int compare(Song song1, Song song2) {
                int result = compareNames(song1.getArtistName(), song2.getArtistName());
                return result != 0 ? result : compareNames(song1.getName(), song2.getName());
            }
        }, reverse);
    }

    /**
     * Removes, in place, every song whose title and artist (and album, when compareAlbums is set)
     * equal those of an earlier song, ignoring case, and returns the same list. Lists of a single
     * album pass false, since their album is the same anyway.
     */
    public static List<Song> filterDuplicates(List<Song> songs, boolean compareAlbums) {
        // Keys met so far. add returns false for a repeat, and that marks the song for removal.
        Set<String> seen = new HashSet<String>();
        Iterator<Song> iterator = songs.iterator();
        while (iterator.hasNext()) {
            Song song = iterator.next();
            // Null placeholder rows are kept and never enter the key set.
            if (song == null) {
                continue;
            }
            // String.valueOf turns a missing field into "null", so two songs missing the same
            // field still match. The newline separator keeps title "ab" with artist "c" apart from
            // title "a" with artist "bc".
            String key = String.valueOf(song.getName()).toLowerCase() + "\n"
                    + String.valueOf(song.getArtistName()).toLowerCase();
            if (compareAlbums) {
                key += "\n" + String.valueOf(song.getAlbumName()).toLowerCase();
            }
            if (!seen.add(key)) {
                // Removing through the iterator keeps the first occurrence, drops later ones and
                // skips no element; the list passed in must support removal.
                iterator.remove();
            }
        }
        return songs;
    }

    /**
     * The font for the weight, read once from the assets and then reused.
     */
    public static Typeface getTypeface(FontWeight weight, Context context) {
        // On a miss, the asset is read once and stored, so later calls return the same Typeface
        // whatever context they pass.
        Typeface typeface = typefaces.get(weight);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), weight.asset);
            typefaces.put(weight, typeface);
        }
        return typeface;
    }

    /**
     * True on a small screen (bool is_small_screen) held upright; the list screens then show one
     * list at a time.
     */
    public static boolean isPortraitPhone(Resources resources) {
        // Both conditions must hold: a phone in landscape and a large screen in portrait both give
        // false.
        return resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                && resources.getBoolean(R.bool.is_small_screen);
    }

    /**
     * The largest power of two that, dividing the decoded bounds in options, keeps both sides at
     * least the requested size.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // outWidth and outHeight must already be filled. Example: bounds 1000x600 with a request
        // of 200x200 tries 2 (500x300 fits), then 4 (250x150, height too small), and returns 2.
        int inSampleSize = 1;
        while (options.outWidth / (inSampleSize * 2) >= reqWidth
                && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /**
     * The primary external storage folder, then the readable folders listed in SECONDARY_STORAGE.
     */
    public static String[] getStorageDirectories() {
        List<String> directories = new ArrayList<String>();
        // The primary folder is always first in the result.
        directories.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        String secondary = System.getenv("SECONDARY_STORAGE");
        if (secondary != null) {
            // The variable may hold several paths joined by the path separator; empty pieces and
            // unreadable paths are skipped.
            for (String path : secondary.split(File.pathSeparator)) {
                if (path.length() > 0 && new File(path).canRead()) {
                    directories.add(path);
                }
            }
        }
        return directories.toArray(new String[directories.size()]);
    }

    /**
     * True for a song file outside the primary external storage folder, e.g. on an SD card, where
     * the tag editor may not write.
     */
    public static boolean songIsOnSecondaryStorage(Song song) {
        String uri = song.getUri();
        // A uri not starting with "/" never counts as secondary. The trailing "/" stops a sibling
        // folder whose name merely starts with the primary folder's name from matching.
        return uri != null && uri.startsWith("/")
                && !uri.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath() + "/");
    }

    public static boolean fileIsMusicFile(String path) {
        // Only the extension is checked, not the file's content. The path is lowercased first, so
        // an upper-case extension still matches a lower-case entry in Constants.fileExtensions.
        String lowerPath = path.toLowerCase();
        for (String extension : Constants.fileExtensions) {
            if (lowerPath.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    public static boolean fileIsMusicFile(File file) {
        // The isFile check means a folder named like a music file is not counted.
        return file.isFile() && fileIsMusicFile(file.getName());
    }

    public static int getSongCount(String path, Context context, boolean enabledOnly) {
        return getSongCount(new File(path), context, enabledOnly);
    }

    /**
     * For a music file, 1 (0 when enabledOnly and its path is excluded). For a folder, the number
     * of library songs, not deleted, under it at any depth; with enabledOnly, only songs not
     * disabled (songs in excluded folders are disabled).
     */
    public static int getSongCount(File file, Context context, boolean enabledOnly) {
        String path = file.getAbsolutePath();
        // A music file counts as 1 even when it is not in the library; only the folder branch
        // queries the database.
        if (fileIsMusicFile(file)) {
            return enabledOnly && ExcludedPaths.isPathExcluded(path, context) ? 0 : 1;
        }
        // substr(uri, 1, length(?)) = ? is a prefix test with both parameters bound to path + "/".
        // Example: for /music it matches /music/a.mp3 and /music/x/b.mp3 but not /musical/c.mp3.
        // Characters such as % and _ in folder names are taken literally.
        String where = SQLiteHelper.COLUMN_DELETED + "=0 AND substr(" + SQLiteHelper.COLUMN_URI
                + ", 1, length(?))=?";
        if (enabledOnly) {
            where += " AND " + SQLiteHelper.COLUMN_DISABLED + "=0";
        }
        SQLAccessManager.open(context.getApplicationContext());
        Cursor cursor = SQLAccessManager.query(SQLiteHelper.TABLE_SONG, new String[] { "count(*)" },
                where, new String[] { path + "/", path + "/" }, null, null, null);
        // count(*) always returns exactly one row, so moveToFirst succeeds and an empty folder
        // gives 0.
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /**
     * The library songs (not deleted; with enabledOnly, not disabled) for the music files in the
     * folder, in the folder's listing order, descending into subfolders when recursive. A null
     * folder stands for all storage directories. Folders and files are listed through
     * MusicFileFilter(activity, enabledOnly).
     */
    public static List<Song> getSongsInDirectory(SongDataAccess songDataAccess, File directory,
                                                 boolean recursive, Activity activity, boolean enabledOnly) {
        List<Song> songs = new ArrayList<Song>();
        List<String> paths = new ArrayList<String>();
        // A null folder stands for the top level: the storage roots are listed without
        // MusicFileFilter.
        if (directory == null) {
            paths.addAll(Arrays.asList(getStorageDirectories()));
        } else {
            // File.list returns null when the folder cannot be listed, which leaves paths empty.
            String[] names = directory.list(new MusicFileFilter(activity, enabledOnly));
            if (names != null) {
                for (String name : names) {
                    paths.add(directory.getAbsolutePath() + "/" + name);
                }
            }
        }
        // Paths are sorted ignoring case, so songs come out ordered by path.
        Collections.sort(paths, new FileComparator());

        for (String path : paths) {
            File file = new File(path);
            if (file.isDirectory()) {
                // Storage roots are always entered, even when recursive is false, so a null folder
                // yields the songs lying directly inside each root.
                if (recursive || directory == null) {
                    songs.addAll(getSongsInDirectory(songDataAccess, file, recursive, activity, enabledOnly));
                }
            } else {
                // A music file is skipped if it is not in the library, if its entry is deleted,
                // or, under enabledOnly, if it is disabled.
                Song song = songDataAccess.getByUri(path);
                if (song != null && !song.isDeleted() && !(enabledOnly && song.isDisabled())) {
                    songs.add(song);
                }
            }
        }
        return songs;
    }

    /**
     * Index of the n-th (from 1) occurrence of c in string, or -1 when there are fewer.
     */
    public static int nthInstanceOfChar(String string, int n, char c) {
        int index = -1;
        // Each search starts one character past the previous hit. Example: "a/b/c" with n 2 and
        // '/' finds 1, then 3. An n of 0 or less returns -1.
        for (int i = 0; i < n; i++) {
            index = string.indexOf(c, index + 1);
            if (index == -1) {
                break;
            }
        }
        return index;
    }

    /**
     * Orders paths or file names alphabetically, ignoring case; null first.
     */
    public static class FileComparator implements Comparator<String> {
        @Override
        public int compare(String path1, String path2) {
            if (path1 == null || path2 == null) {
                // Same null rule as sort: a null path comes before any path.
                return (path1 == null ? 0 : 1) - (path2 == null ? 0 : 1);
            }
            return path1.compareToIgnoreCase(path2);
        }
    }

    /**
     * Accepts music files and folders that hold library songs. With hideExcluded, also leaves out
     * excluded paths, the folders named in Constants.excludedDirectories, and folders whose songs
     * are all disabled.
     */
    public static class MusicFileFilter implements FilenameFilter {
        private Context context;
        private boolean hideExcluded;

        public MusicFileFilter(Context context, boolean hideExcluded) {
            this.context = context;
            this.hideExcluded = hideExcluded;
        }

        @Override
        public boolean accept(File dir, String name) {
            File file = new File(dir, name);
            // Only the bare entry name is compared with Constants.excludedDirectories, so a folder
            // of that name is hidden at any depth.
            if (hideExcluded && (Arrays.asList(Constants.excludedDirectories).contains(name)
                    || ExcludedPaths.isPathExcluded(file.getAbsolutePath(), context))) {
                return false;
            }
            if (file.isDirectory()) {
                // A folder is kept only when the song table holds a song under it, counting only
                // enabled songs when hideExcluded is set. Each folder checked costs one count
                // query.
                return getSongCount(file, context, hideExcluded) > 0;
            }
            // Files are judged by name only here; they are not looked up in the library.
            return fileIsMusicFile(name);
        }
    }

    /**
     * Inserts a new, empty playlist and returns it with its id. It counts as loaded, so its song
     * list is the in-memory one until setLoaded(false).
     */
    public static Playlist createNewPlaylist(String name, boolean temp, Context context) {
        Playlist playlist = new Playlist();
        playlist.setName(name);
        playlist.setTemp(temp);
        playlist.setLoaded(true);
        return new PlaylistsDataAccess(context.getApplicationContext()).insert(playlist);
    }

    /**
     * base when no playlist has that name, otherwise "base 2", "base 3", ... the first one free.
     */
    public static String getNextPlaylistName(String base, List<Playlist> playlists) {
        String name = base;
        // Counting starts at 2. Example: with "Mix" and "Mix 2" taken, it tries "Mix", then "Mix
        // 2", and returns "Mix 3". Names are compared exactly, so case matters.
        for (int i = 2; !isValidName(playlists, name); i++) {
            name = base + " " + i;
        }
        return name;
    }

    /**
     * True when no playlist in the list (null entries are skipped) has exactly this name.
     */
    public static boolean isValidName(List<Playlist> playlists, String name) {
        for (Playlist playlist : playlists) {
            if (playlist != null && name.equals(playlist.getName())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Until the upgrade is bought, greys the titles of the items named in
     * Constants.DISABLED_MENU_ITEMS. They stay enabled, so a tap still reaches the handler, which
     * offers the purchase.
     */
    public static void disablePopupMenuItems(Menu menu, Activity activity) {
        // Once hasPurchasedLocal is true, nothing is greyed.
        if (Purchases.hasPurchasedLocal(activity)) {
            return;
        }
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            for (int titleId : Constants.DISABLED_MENU_ITEMS) {
                // Items are matched by their displayed title text against each listed string
                // resource, so an item with a null or different title is left alone. The span
                // keeps the text and colours all of it grey.
                if (item.getTitle() != null && item.getTitle().toString().equals(activity.getString(titleId))) {
                    SpannableString title = new SpannableString(item.getTitle().toString());
                    title.setSpan(new ForegroundColorSpan(Color.GRAY), 0, title.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    item.setTitle(title);
                }
            }
        }
    }
}

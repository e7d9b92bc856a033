/*
 * Exercises Utilities' static helpers: the search string and its listener, list filtering, sorting
 * with a null placeholder, removing duplicates in place, playlist naming, and the music-folder
 * file filter. The search listener and search string are static, so they outlive each test.
 * clearSearch resets them after every test. The folder test stores songs through SongDataAccess
 * and excludes one path before listing the temporary folder.
 */
package com.garvetro.backspin.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.internal.util.Predicate;
import com.garvetro.backspin.dataAccess.SongDataAccess;
import com.garvetro.backspin.models.Artist;
import com.garvetro.backspin.models.Playlist;
import com.garvetro.backspin.models.Song;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @After
    public void clearSearch() {
        // The listener is cleared before the string, so resetting the string cannot run a listener
        // left over from the test.
        Utilities.setOnSearchListener(null);
        Utilities.setSearchString(null);
    }

    @Test
    public void searchMatchesAnyFieldIgnoringCaseAndKeepsPlaceholders() {
        // A one-element array lets the anonymous Runnable count runs, since a captured local must
        // be effectively final.
        final int[] runs = {0};
        Utilities.setOnSearchListener(new Runnable() {
            public void run() {
                runs[0]++;
            }
        });
        assertNull(Utilities.getSearchString());
        // With no search string set, any text matches.
        assertTrue(Utilities.containsSearchString("anything"));

        Utilities.setSearchString("BEAT");
        // Setting the string ran the listener exactly once.
        assertEquals(1, runs[0]);
        // A match needs only one field to contain the string, ignoring case: "The Beatles" holds
        // "Beat". A null field is passed over.
        assertTrue(Utilities.containsSearchString(null, "The Beatles"));
        // Neither field holds "beat", and the null one does not count as a match.
        assertFalse(Utilities.containsSearchString("Abbey Road", null));

        List<String> names = Arrays.asList(null, "Beat It", "Thriller", "Heartbeat");
        List<String> filtered = Utilities.filterList(names, new Predicate<String>() {
            public boolean apply(String name) {
                return Utilities.containsSearchString(name);
            }
        });
        // "Thriller" is dropped, "Heartbeat" matches in lower case, and the null placeholder stays
        // in first place.
        assertEquals(Arrays.asList(null, "Beat It", "Heartbeat"), filtered);
    }

    @Test
    public void sortingKeepsPlaceholderFirstAndIgnoresArticles() {
        List<Artist> artists = new ArrayList<Artist>();
        artists.add(null);
        // The names mix leading articles with a lower-case name, to test both rules of the sort.
        for (String name : new String[] { "The Zombies", "beck", "A Tribe", "Abba" }) {
            Artist artist = new Artist();
            artist.setName(name);
            artists.add(artist);
        }
        Utilities.sortArtists(artists);
        assertNull(artists.get(0));
        // The expected order sorts by "Abba", "beck", "Tribe" and "Zombies". Case is ignored and a
        // leading "A " or "The " is skipped. "Abba" keeps its A because no space follows it.
        assertEquals(Arrays.asList("Abba", "beck", "A Tribe", "The Zombies"), Arrays.asList(
                artists.get(1).getName(), artists.get(2).getName(), artists.get(3).getName(), artists.get(4).getName()));

        List<Song> songs = new ArrayList<Song>(Arrays.asList(null, song("x", "The Cure", "a"), song("y", "Blur", "a")));
        // With true, "The Cure" comes before "Blur". That is descending order whether or not "The"
        // is dropped, since both "Cure" and "The Cure" sort after "Blur". The null stays at index
        // 0.
        Utilities.sortSongByArtistList(songs, true);
        assertNull(songs.get(0));
        assertEquals("The Cure", songs.get(1).getArtistName());
        assertEquals("Blur", songs.get(2).getArtistName());
    }

    @Test
    public void duplicatesAreDroppedInPlace() {
        List<Song> songs = new ArrayList<Song>(Arrays.asList(
                song("Help", "Beatles", "Help!"), song("HELP", "beatles", "help!"),
                song("Help", "Beatles", "1"), song("Help", "Other", "Help!")));
        // The same list comes back, changed in place.
        assertSame(songs, Utilities.filterDuplicates(songs, true));
        // With true, the album counts and case is ignored. "HELP"/"beatles"/"help!" duplicates the
        // first song and goes. The song on album "1" and the one by "Other" stay, leaving 3.
        assertEquals(3, songs.size());
        assertEquals("1", songs.get(1).getAlbumName());

        // With false, the album is not compared, so the song on album "1" now duplicates the first
        // and is removed. Only the "Other" song remains beside it.
        Utilities.filterDuplicates(songs, false);
        assertEquals(2, songs.size());
        assertEquals("Other", songs.get(1).getArtistName());
    }

    @Test
    public void nextPlaylistNameIsTheFirstFreeOne() {
        // The list holds a null placeholder next to two taken names.
        List<Playlist> playlists = Arrays.asList(null, playlist("New Playlist"), playlist("New Playlist 2"));
        assertFalse(Utilities.isValidName(playlists, "New Playlist 2"));
        assertTrue(Utilities.isValidName(playlists, "New Playlist 3"));
        // "New Playlist" and "New Playlist 2" are taken, so the next free name is "New Playlist
        // 3".
        assertEquals("New Playlist 3", Utilities.getNextPlaylistName("New Playlist", playlists));
        // A base name nobody uses comes back unchanged.
        assertEquals("Road Trip", Utilities.getNextPlaylistName("Road Trip", playlists));
    }

    @Test
    public void folderListingLeavesOutExcludedPathsAndFoldersWithoutSongs() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File root = temp.getRoot();
        SongDataAccess songDataAccess = new SongDataAccess(context);
        // Each of the three folders gets an a.mp3 whose song is stored in the database.
        for (String folder : new String[] { "Rock", "Old", "Ringtones" }) {
            File file = new File(temp.newFolder(folder), "a.mp3");
            file.createNewFile();
            Song song = song("a", "b", "c");
            song.setUri(file.getAbsolutePath());
            songDataAccess.insert(song);
        }
        // Cases that should not be listed as music: "Empty" holds only a text file, and a loose
        // notes.txt sits at the root. A loose b.mp3 is never stored in the database.
        temp.newFolder("Empty");
        temp.newFile("Empty/notes.txt");
        temp.newFile("b.mp3");
        temp.newFile("notes.txt");
        ExcludedPaths.excludePaths(Collections.singleton(root.getAbsolutePath() + "/Old"), context);

        // With true, only "Rock" and b.mp3 are listed. "Old" is excluded, "Ringtones" is left out
        // although its song is stored, "Empty" holds no song, and notes.txt is not music. b.mp3 is
        // listed without being stored.
        assertEquals(new HashSet<String>(Arrays.asList("Rock", "b.mp3")),
                new HashSet<String>(Arrays.asList(root.list(new Utilities.MusicFileFilter(context, true)))));
        // With false, the excluded "Old" and "Ringtones" come back, while "Empty" and notes.txt
        // are still left out.
        assertEquals(new HashSet<String>(Arrays.asList("Rock", "Old", "Ringtones", "b.mp3")),
                new HashSet<String>(Arrays.asList(root.list(new Utilities.MusicFileFilter(context, false)))));
    }

    /**
     * Builds a song with only name, artist and album set; other fields keep their defaults.
     */
    private static Song song(String name, String artist, String album) {
        Song song = new Song();
        song.setName(name);
        song.setArtistName(artist);
        song.setAlbumName(album);
        return song;
    }

    private static Playlist playlist(String name) {
        Playlist playlist = new Playlist();
        playlist.setName(name);
        return playlist;
    }
}

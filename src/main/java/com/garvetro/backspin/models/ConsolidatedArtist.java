/*
 * Groups several Artist records under one entry and sums their track counts. getAlbumsAndSongs
 * walks each member artist's albums and emits an album row, followed by the songs that album has
 * for that artist when the album is marked open in the caller's map; albums with no such songs are
 * left out. getSongs loads the consolidated songs once, sorts them by artist name and keeps them
 * for later calls. cancel clears that cache only while loadingSongsTask is still running.
 */
package com.garvetro.backspin.models;

import android.app.Activity;
import android.os.AsyncTask;

import com.garvetro.backspin.ArtistsFragment;
import com.garvetro.backspin.dataAccess.SongDataAccess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class ConsolidatedArtist extends Artist {

    List<Artist> artists = new ArrayList<Artist>();

    int trackCount;

    public void addArtist(Artist artist, int trackCount) {
        this.artists.add(artist);
        // Running total that getSongCount reports in place of the inherited song count.
        this.trackCount += trackCount;
    }

    public int getTrackCount() {
        return trackCount;
    }

    @Override
    public List<Album> getAlbums(Activity activity) {
        // The grouped entry has no album list of its own; callers use getAlbumsAndSongs instead.
        List<Album> albums = new ArrayList<Album>();
        return albums;
    }

    public List<Listable> getAlbumsAndSongs(Activity activity, Map<Long,Boolean> albumKeyIsOpenMap) {

        List<Listable> albumsAndSongs = new ArrayList<Listable>();

        for (Artist artist : artists) {
            List<Album> albums = artist.getAlbums(activity);
            for (Album album : albums)  {

                SongDataAccess sda = new SongDataAccess(activity.getApplicationContext());
                List<Song> songs = sda.getByAlbumKeyAndArtistKey(album.getOnDeviceId(), artist.getOnDeviceId(), true, true);

                if(songs.size() > 0) {
                    albumsAndSongs.add(album);

                    // The map must hold an entry for every album shown; a missing key unboxes null
                    // and throws.
                    if (albumKeyIsOpenMap.get(album.getOnDeviceId())) {
                        albumsAndSongs.addAll(songs);
                    }
                }
            }
        }

        return albumsAndSongs;
    }

    List<Song> songs = null;
    AsyncTask<Void, Void, Void> loadingSongsTask;

    public List<Song> getSongs(Activity activity, ArtistsFragment.AlbumDetailsArrayAdaptor albumDetailsArrayAdaptor) {

        // Cached after the first load.
        if(songs != null) {
            return songs;
        } else {

            SongDataAccess sda = new SongDataAccess(activity.getApplicationContext());
            songs = sda.getConsolidatedArtistSongs();

            Collections.sort(songs, new Comparator<Song>() {
                @Override
                public int compare(Song lhs, Song rhs) {
                    // Sorting by artist name keeps each member artist's songs together.
                    return lhs.getArtistName().compareTo(rhs.getArtistName());
                }
            });

            return songs;
        }
    }

    public void cancel() {
        if (loadingSongsTask != null &&
                loadingSongsTask.getStatus() != AsyncTask.Status.FINISHED &&
                !loadingSongsTask.isCancelled()){
            loadingSongsTask.cancel(true);
            loadingSongsTask = null;
            songs = null;
        }
    }

    public int getSongCount() {
        return this.getTrackCount();
    }

    /**
     * Compares by on-device id, so a separately loaded Artist object is matched too.
     */
    public boolean containsArtist(Artist artist) {
        for (Artist listedArtist : artists) {
            if (listedArtist.getOnDeviceId() == artist.getOnDeviceId()) {
                return true;
            }
        }

        return false;
    }
}

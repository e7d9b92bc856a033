/*
 * Holds one artist's library data and builds the list of that artist's albums. getAlbums fetches
 * the artist's songs by on-device id and collects each song's album id into a set, so an album
 * shared by many songs is looked up only once. It then loads each album by that device id, skips
 * ids with no album record, and returns the albums in the shared sort order.
 */
package com.garvetro.backspin.models;

import android.app.Activity;

import com.garvetro.backspin.dataAccess.AlbumDataAccess;
import com.garvetro.backspin.dataAccess.SongDataAccess;
import com.garvetro.backspin.utilities.Utilities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Artist {

    private String name;
    private long onDeviceId;
    private int id;
    private int songCount;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getSongCount() {
        return songCount;
    }

    public void setSongCount(int songCount) {
        this.songCount = songCount;
    }

    public long getOnDeviceId() {
        return onDeviceId;
    }

    public void setOnDeviceId(long onDeviceId) {
        this.onDeviceId = onDeviceId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Album> getAlbums(Activity activity) {
        Set<Long> albumIds = new HashSet<Long>();

        SongDataAccess songDataAccess = new SongDataAccess(activity.getApplicationContext());

        List<Song> songs = songDataAccess.getByArtistId(this.onDeviceId, true, true);

        for(Song song : songs) {
            albumIds.add(song.getAlbumId());
        }

        List<Album> albums  = new ArrayList<Album>();

        AlbumDataAccess albumDataAccess = new AlbumDataAccess(activity.getApplicationContext());

        for (long albumId : albumIds) {
            Album album = albumDataAccess.getByDeviceId(albumId);
            // An album id taken from a song may have no album record; such ids are dropped rather
            // than added as null.
            if (album != null) {
                albums.add(album);
            }
        }

        Utilities.sortAlbums(albums);

        return albums;
    }
}

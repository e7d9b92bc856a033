/*
 * Holds one playlist entry: its own id, the ids of its playlist and song, its sort position, and
 * the Song object it links to.
 */
package com.garvetro.backspin.models;

/**
 * One row of a playlist: the playlistSong table's columns plus the song it points to.
 */
public class PlaylistSong {

    private int id;
    private int playlistId;
    private int songId;
    private int sort;
    /**
     * Set apart from songId; nothing here keeps the two in step.
     */
    private Song song;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPlaylistId() {
        return playlistId;
    }

    public void setPlaylistId(int playlistId) {
        this.playlistId = playlistId;
    }

    public int getSongId() {
        return songId;
    }

    public void setSongId(int songId) {
        this.songId = songId;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public Song getSong() {
        return song;
    }

    public void setSong(Song song) {
        this.song = song;
    }
}

/*
 * Background loader that copies a playlist's songs, in list order, into MainActivity's now-playing
 * queue. It starts at index firstLoadingSong - 1 and rechecks the list every 100 ms. It runs only
 * while it is still the activity's registered loader thread, the playlist is still the one
 * playing, and songs remain. When it stops it unregisters itself, unless another loader has
 * already replaced it.
 */
package com.garvetro.backspin;

import com.garvetro.backspin.models.Playlist;
import com.garvetro.backspin.models.PlaylistSong;

public class NowPlayingPlaylistThread extends Thread {
    Playlist playlist;
    MainActivity mainActivity;
    int nextIndex;

    public NowPlayingPlaylistThread(MainActivity mainActivity, Playlist playlist, int firstLoadingSong) {
        this.playlist = playlist;
        this.mainActivity = mainActivity;
        // Converts the constructor argument to a list index one lower, so passing 5 makes loading
        // begin at list index 4.
        nextIndex = firstLoadingSong - 1;
    }

    public synchronized void run() {
        while (mainActivity.getNowPlayingLoaderThread() == this && mainActivity.isNowPlaying(playlist) && nextIndex < playlist.getPlaylistSongs().size()) {
            // A null entry ends this pass without advancing, so that slot is tried again after the
            // wait and no later song is added before it.
            while (nextIndex < playlist.getPlaylistSongs().size() && playlist.getPlaylistSongs().get(nextIndex) != null) {
                PlaylistSong playlistSong = playlist.getPlaylistSongs().get(nextIndex);
                mainActivity.addLoadedSongToNowPlaying(new MainActivity.NowPlayingSong(playlistSong.getSong(), MainActivity.NowPlayingContext.PLAYLIST, playlistSong.getId()), playlist);
                nextIndex++;
            }

            try {
                // Waits on this thread's own monitor, which run already holds because it is
                // synchronized, so this is a 100 ms pause between passes; an interrupt only ends
                // the pause early and the loop conditions decide what happens next.
                this.wait(100);
            } catch (InterruptedException e) {

            }
        }

        // Clear the loader thread if it is still this one
        if (mainActivity.getNowPlayingLoaderThread() == this)
            mainActivity.setNowPlayingLoaderThread(null);
    }
}

/*
 * Models a playlist whose songs load in the background. While loading, the song list is padded
 * with null placeholders up to the stored song count, and LoadSongsTask merges the fetched songs
 * into the empty slots. Completion clears the task, drops the leftover nulls and saves the count
 * if it changed. The synchronized methods guard the list and flags that are shared between the
 * loader and the UI thread.
 */
package com.garvetro.backspin.models;

import android.os.AsyncTask;
import android.os.Handler;

import com.garvetro.backspin.MainActivity;
import com.garvetro.backspin.R;
import com.garvetro.backspin.dataAccess.PlaylistSongDataAccess;
import com.garvetro.backspin.dataAccess.PlaylistsDataAccess;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

public class Playlist {

    private int id;
    private String name;
    private List<PlaylistSong> playlistSongs = new ArrayList<PlaylistSong>();
    private boolean hasDropboxSongs;
    /**
     * This is the stored count column. It stands in for the real count until the songs are loaded.
     */
    private int songCount;
    private boolean isTemp;
    private boolean isLoaded = false;
    /**
     * A non-null task is what marks the playlist as loading.
     */
    private LoadSongsTask loadTask;

    public Playlist() {
        playlistSongs = new ArrayList<PlaylistSong>();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<PlaylistSong> getPlaylistSongs() {
        return playlistSongs;
    }

    /**
     * Only null slots from startIndex on are filled, and entries already present are kept. The
     * loaded list is indexed from the start of the playlist. For example, with [A, B, null, null],
     * a loaded list [A, B, C, D, E] and startIndex 2, C and D fill slots 2 and 3, and a null is
     * appended and then replaced by E. A startIndex past the current size would leave a gap, so it
     * throws.
     */
    public synchronized void updatePlaylistSongs(List<PlaylistSong> loadedSongs, int startIndex) {
        if (startIndex > playlistSongs.size()) {
            throw new RuntimeException("Skipped loading songs");
        }
        for (int i = startIndex; i < loadedSongs.size(); i++) {
            if (i == playlistSongs.size()) {
                playlistSongs.add(null);
            }
            if (playlistSongs.get(i) == null) {
                playlistSongs.set(i, loadedSongs.get(i));
            }
        }
    }

    public void setHasDropboxSongs(boolean hasDropboxSongs) {
        this.hasDropboxSongs = hasDropboxSongs;
    }

    public boolean hasDropboxSongs() {
        return hasDropboxSongs;
    }

    public boolean isTemp() {
        return isTemp;
    }

    public void setTemp(boolean isTemp) {
        this.isTemp = isTemp;
    }

    /**
     * This sets only the flag, leaving the task and any placeholders as they are.
     */
    public synchronized void setLoaded(boolean loaded) {
        this.isLoaded = loaded;
    }

    /**
     * List.remove(null) returns true while it removes a null, so the loop strips every
     * placeholder.
     */
    public synchronized void setLoaded() {
        this.isLoaded = true;
        loadTask = null;
        while (playlistSongs.remove(null)) {

        }
    }

    public synchronized boolean isLoading() {
        return loadTask != null;
    }

    public synchronized boolean isLoaded() {
        return isLoaded;
    }

    /**
     * After loading, this is the real list size. Before that, it is the stored column.
     */
    public int getSongCount() {
        if (isLoaded) {
            return playlistSongs.size();
        } else {
            return songCount;
        }
    }

    //gets the value of the song count column, not based off which songs are loaded
    public int getSongCountCol() {
        return songCount;
    }

    /**
     * While a load is running, the list is padded with nulls up to the new count so that positions
     * exist before their songs arrive. It is never shrunk here.
     */
    public void setSongCount(int songCount) {
        this.songCount = songCount;
        if (isLoading()) {
            for (int i = playlistSongs.size(); i < songCount; i++) {
                playlistSongs.add(null);
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        // Two playlists are equal when their ids match, whatever their names or songs.
        return o != null && this.id == ((Playlist) o).id;
    }

    public static class LoadSongsTask extends AsyncTask<Void, Void, List<PlaylistSong>> {

        Playlist playlist;
        int updateRate;
        MainActivity activity;

        public LoadSongsTask(Playlist playlist, int updateRate, MainActivity activity) {
            this.playlist = playlist;
            this.updateRate = updateRate;
            this.activity = activity;
        }

        @Override
        protected List<PlaylistSong> doInBackground(Void... params) {
            PlaylistSongDataAccess playlistSongDataAccess = new PlaylistSongDataAccess(activity.getApplicationContext());
            // The true flag here differs from the false that loadOnMainThread passes for the same
            // query.
            return playlistSongDataAccess.getByPlaylistId(playlist.getId(), playlist, updateRate, activity, true);
        }

        @Override
        protected void onPostExecute(List<PlaylistSong> results) {
            try {
                // The start is the result size rounded down to a multiple of updateRate, so only
                // the last partial batch is merged. For example, 250 results at a rate of 100 give
                // a start of 200. If the list is shorter than that start, the call throws and the
                // merge is redone from 0, which fills every empty slot.
                playlist.updatePlaylistSongs(results, results.size() - results.size() % updateRate);
            } catch (RuntimeException e) {
                playlist.updatePlaylistSongs(results, 0);
            }
            playlist.setLoaded();

            // The stored count is rewritten only when the loaded count differs from it.
            if (playlist.getSongCount() != playlist.getSongCountCol()) {
                PlaylistsDataAccess pda = new PlaylistsDataAccess(activity.getApplicationContext());
                pda.update(playlist);
            }
        }
    }

    public void loadSongs(final MainActivity activity) {
        // The task is assigned before anything runs, so isLoading is true at once and repeated
        // calls are ignored until the load ends.
        if (!isLoading() && !isLoaded) {
            loadTask = new LoadSongsTask(this, activity.getResources().getInteger(R.integer.song_load_update_rate), activity);

            // The handler belongs to the calling thread, so retries run there.
            final Handler handler = new Handler();
            Runnable taskRunnable  = new Runnable() {
                public void run() {
                    try{
                        // A rejected submission is retried every 500 ms through the handler, with
                        // a new task, as a task can be executed only once.
                        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                    }catch(RejectedExecutionException e) {
                        // the executor rejected the task; wait a bit and try again
                        loadTask = new LoadSongsTask(Playlist.this, loadTask.updateRate, activity);
                        handler.postDelayed(this, 500);
                    }
                }
            };
            // The first attempt runs directly rather than being posted.
            taskRunnable.run();
        }
    }

    /**
     * This loads synchronously and replaces the list wholesale, with an update rate of 100000, and
     * it changes neither isLoaded nor loadTask.
     */
    public void loadOnMainThread(final MainActivity activity) {
        PlaylistSongDataAccess playlistSongDataAccess = new PlaylistSongDataAccess(activity.getApplicationContext());
        playlistSongs = playlistSongDataAccess.getByPlaylistId(this.getId(), this, 100000, activity, false);
    }

}

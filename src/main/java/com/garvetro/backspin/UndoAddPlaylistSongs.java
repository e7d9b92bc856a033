/*
 * Reverses the adding of songs to a playlist by deleting each added entry by id, then refreshing
 * the playlist adapter. Pending update posts on the handler are cancelled first.
 */
package com.garvetro.backspin;

import android.os.Handler;
import android.widget.ArrayAdapter;

import com.garvetro.backspin.models.PlaylistSong;

import java.util.List;

public class UndoAddPlaylistSongs implements UndoAction {
	MainActivity activity;
	List<PlaylistSong> playlistSongs;
	ArrayAdapter<PlaylistSong> playlistAdapter;

	Handler updateHandler;
	Runnable updateRunnable;

	public UndoAddPlaylistSongs(MainActivity activity, List<PlaylistSong> songs, ArrayAdapter<PlaylistSong> playlistAdapter, Handler updateHandler, Runnable updateRunnable) {
		this.activity = activity;
		playlistSongs = songs;
		this.playlistAdapter = playlistAdapter;
		this.updateHandler = updateHandler;
		this.updateRunnable = updateRunnable;
	}

	public void undo() {
		// Cancels pending posts of updateRunnable on this handler before the rows go away.
		updateHandler.removeCallbacks(updateRunnable);

		for (PlaylistSong song : playlistSongs) {
			// Null entries in the list are skipped.
			if (song != null) {
				activity.deleteSongFromPlaylist(song.getId());
			}
		}
		playlistAdapter.notifyDataSetChanged();

		// Afterwards the activity's undo action is set to null.
		activity.setUndoAction(null);
	}

	public String getName() {
		return activity.getString(R.string.undo_add_playlist_song);
	}

	public void setActivity(MainActivity activity) {
		this.activity = activity;
	}
}

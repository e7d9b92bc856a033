package com.garvetro.backspin;

import android.widget.ArrayAdapter;

import com.garvetro.backspin.dataAccess.PlaylistSongDataAccess;
import com.garvetro.backspin.models.Playlist;
import com.garvetro.backspin.models.PlaylistSong;

public class UndoDeletePlaylistSong implements UndoAction {
	MainActivity activity;
	PlaylistSong playlistSong;
	ArrayAdapter<PlaylistSong> playlistAdapter;
	Playlist playlist;
	int position;

	public UndoDeletePlaylistSong (MainActivity activity, PlaylistSong song, Playlist playlist, ArrayAdapter<PlaylistSong> playlistAdapter, int position) {
		this.activity = activity;
		this.playlistSong = song;
		this.playlistAdapter = playlistAdapter;
		this.playlist = playlist;
		this.position = position;
	}

	public void undo() {
		PlaylistSongDataAccess playlistSongDataAccess = new PlaylistSongDataAccess(activity.getApplicationContext());
		// The stored row is re-created with a new id, at its old sort value.
		playlistSong = playlistSongDataAccess.addSongToPlaylist(playlistSong.getSongId(), playlist.getId(), false, activity, playlistSong.getSort());

		// The re-created entry goes back into the list, so it can be removed again. List.add
		// throws IndexOutOfBoundsException unless position is between 0 and the list's current
		// size.
		playlist.getPlaylistSongs().add(position, playlistSong);

		playlistAdapter.notifyDataSetChanged();

		activity.setUndoAction(null);
	}

	public String getName() {
		return activity.getString(R.string.undo_delete_playlist_song);
	}

	public void setActivity(MainActivity activity) {
		this.activity = activity;
	}
}

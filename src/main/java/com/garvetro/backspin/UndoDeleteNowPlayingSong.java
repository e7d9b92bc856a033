/*
 * Puts a removed song back into the now-playing list at the index it held.
 */
package com.garvetro.backspin;

public class UndoDeleteNowPlayingSong implements UndoAction {
	MainActivity activity;
	MainActivity.NowPlayingSong song;
	int position;

	public UndoDeleteNowPlayingSong(MainActivity activity, MainActivity.NowPlayingSong song, int position) {
		this.activity = activity;
		this.song = song;
		this.position = position;
	}

	public void undo() {
		// position is the song's old index in the now-playing list.
		activity.addSongToNowPlaying(song, position);

		activity.setUndoAction(null);
	}

	public String getName() {
		return activity.getString(R.string.undo_delete_now_playing_song);
	}

	public void setActivity(MainActivity activity) {
		this.activity = activity;
	}
}

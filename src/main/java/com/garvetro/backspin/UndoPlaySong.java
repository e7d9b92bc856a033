/*
 * Restores playback to an earlier queue, index and progress, also restoring a paused state.
 */
package com.garvetro.backspin;

import java.util.List;

public class UndoPlaySong implements UndoAction {
	MainActivity activity;
	List<MainActivity.NowPlayingSong> previousSongs;
	int previousIndex;
	int previousSongProgress;
	boolean isPaused;

	public UndoPlaySong(MainActivity activity, List<MainActivity.NowPlayingSong> previousSongs, int previousIndex, int previousSongProgress, boolean isPaused) {
		this.activity = activity;
		this.previousSongs = previousSongs;
		this.previousIndex = previousIndex;
		this.previousSongProgress = previousSongProgress;
		this.isPaused = isPaused;
	}

	public void undo() {
		// pauseNextPlay is called before playSong and pause after the seek; playback is only
		// resumed if it was not paused.
		if (isPaused) {
			activity.pauseNextPlay();
		}
		activity.playSong(previousSongs, previousIndex, false);
		activity.seekToTime(previousSongProgress);
		if (isPaused) {
			activity.pause();
		}
		activity.setUndoAction(null);
	}

	public String getName() {
		return activity.getString(R.string.undo_play_song);
	}

	public void setActivity(MainActivity activity) {
		this.activity = activity;
	}
}

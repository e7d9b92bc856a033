/*
 * Callback interface for an MP3StreamPlayer's playback start, stop, error and buffering, each
 * passing the player.
 */
package com.garvetro.backspin.utilities;

public interface MP3StreamDelegate {
	public void onRadioPlayerPlaybackStarted(MP3StreamPlayer player);
	public void onRadioPlayerStopped(MP3StreamPlayer player);
	public void onRadioPlayerError(MP3StreamPlayer player);
	public void onRadioPlayerBuffering(MP3StreamPlayer player);
}

package com.garvetro.backspin;

import android.content.Context;
import android.media.AudioManager;

/**Convenience class to deal with audio focus.**/
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener
{
	AudioManager mAM;
	MusicFocusable mFocusable;
	
	public AudioFocusHelper(Context ctx, MusicFocusable focusable)
	{
		mAM = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		mFocusable = focusable;
	}

	/**
	 * Requests to gain audio focus.
	 * @return true if audio focus was gained, false otherwise.
	 */
	public boolean requestFocus()
	{
		// Asks for permanent focus on the music stream. Returns true only if the request is
		// granted at once.
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAM.requestAudioFocus(this,
				AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN);
	}

	/**
	 * Request to abandon audio focus.
	 * @return true if focus was abandoned, false otherwise.
	 */
	public boolean abandonFocus()
	{
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAM.abandonAudioFocus(this);
	}

	@Override
	public void onAudioFocusChange(int focusChange)
	{
		if (mFocusable != null)
		{
			switch (focusChange)
			{
				case AudioManager.AUDIOFOCUS_GAIN:
					mFocusable.onGainedAudioFocus();
					break;
				// Only a duckable loss passes true, so the caller can keep playing quietly.
				// Transient and permanent losses both pass false.
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
					mFocusable.onLostAudioFocus(true);
					break;
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				case AudioManager.AUDIOFOCUS_LOSS:
					mFocusable.onLostAudioFocus(false);
					break;
				// Any other change code is ignored.
				default:
					return;
			}
		}
	}
}

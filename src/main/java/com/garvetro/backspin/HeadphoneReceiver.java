/*
 * Pauses playback through the attached MainActivity when the system reports that audio is becoming
 * noisy, such as when headphones are unplugged; until setActivity is called, every broadcast is
 * ignored.
 */
package com.garvetro.backspin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;

public class HeadphoneReceiver extends BroadcastReceiver
{
	MainActivity activity;
	
	public void setActivity(MainActivity activity)
	{
		this.activity = activity;
	}

    @Override
    public void onReceive(Context context, Intent intent) {
        if(activity != null && intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)){
            	activity.pause();
            	Log.e("Pause", "headphone");
        }
    }

}

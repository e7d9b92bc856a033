package com.garvetro.backspin.utilities;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;
import java.util.Map;

/**
 * A MediaPlayer for a stream URL that reports its state to an MP3StreamDelegate. Playback started
 * is reported once the stream is prepared; the delegate then starts it.
 */
public class MP3StreamPlayer extends MediaPlayer implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private Context context;
    private MP3StreamDelegate delegate;

    public MP3StreamPlayer(Context context, MP3StreamDelegate delegate) {
        this.context = context;
        this.delegate = delegate;
        setOnPreparedListener(this);
        setOnCompletionListener(this);
        setOnErrorListener(this);
    }

    /**
     * Headers go with every request, such as the bearer token of a Drive link.
     */
    public void play(String url, Map<String, String> headers) {
        try {
            setDataSource(context, Uri.parse(url), headers);
            delegate.onRadioPlayerBuffering(this);
            prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            delegate.onRadioPlayerError(this);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        delegate.onRadioPlayerPlaybackStarted(this);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        delegate.onRadioPlayerStopped(this);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        delegate.onRadioPlayerError(this);
        return true;
    }
}

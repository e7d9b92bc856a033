/*
 * Keeps a now-playing queue with an index into it and drives one player at a time for the song at
 * that index. playIndex is the single loading path: it releases the old player and equalizer, then
 * prepares a local file at once or hands a streamed song to StreamTask, whose MP3StreamPlayer
 * reports back through the delegate callbacks here. Both paths end in prepared, which applies the
 * saved equalizer, starts playback unless a pause was asked for, and refreshes the widget and
 * bound activity. Widget intents, track completion and audio focus changes all go through play,
 * pause, next and previous.
 */
package com.garvetro.backspin;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import com.garvetro.backspin.dataAccess.AlbumDataAccess;
import com.garvetro.backspin.dataAccess.OptionDataAccess;
import com.garvetro.backspin.models.Album;
import com.garvetro.backspin.models.EqualizerModel;
import com.garvetro.backspin.models.Song;
import com.garvetro.backspin.models.StreamedSong;
import com.garvetro.backspin.utilities.MP3StreamDelegate;
import com.garvetro.backspin.utilities.MP3StreamPlayer;
import com.garvetro.backspin.utilities.Purchases;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Owns the player and the now-playing queue, so playback and the widget's buttons work without the
 * activity. Each song gets a new player, and so a new audio session, on which the saved equalizer
 * is applied again.
 */
public class MusicService extends Service implements MusicFocusable, MP3StreamDelegate, MediaPlayer.OnCompletionListener {

    public static final String ACTION_PLAY = "com.garvetro.android.musicplayer.action.PLAY";
    public static final String ACTION_PAUSE = "com.garvetro.android.musicplayer.action.PAUSE";
    public static final String ACTION_SKIP = "com.garvetro.android.musicplayer.action.SKIP";
    public static final String ACTION_REWIND = "com.garvetro.android.musicplayer.action.REWIND";

    private final IBinder binder = new LocalBinder();
    private MediaPlayer mediaPlayer;
    private Equalizer equalizer;
    private BassBoost bassBoost;
    private AudioFocusHelper audioFocusHelper;
    private MainActivity activity;
    private List<MainActivity.NowPlayingSong> nowPlayingSongs = new ArrayList<MainActivity.NowPlayingSong>();
    /**
     * -1 means no song is current; getNowPlayingSong returns null for it and for any index outside
     * the queue.
     */
    private int nowPlayingIndex = -1;
    private boolean playing = false;
    /**
     * Set to ask that the next prepared song loads without starting; prepared clears it, so it
     * covers one load only.
     */
    private boolean pauseNextPlay = false;
    /**
     * Set only when focus loss without ducking paused playback, so regaining focus resumes that
     * pause and not one the user made.
     */
    private boolean pausedByFocusLoss = false;

    public class LocalBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        audioFocusHelper = new AudioFocusHelper(this, this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action changes nothing.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            play();
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_SKIP.equals(action)) {
            next();
        } else if (ACTION_REWIND.equals(action)) {
            previous();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        audioFocusHelper.abandonFocus();
        super.onDestroy();
    }

    /**
     * The activity whose updateCurrentSongUI is called on every change of song or play state.
     */
    public void setActivity(MainActivity activity) {
        this.activity = activity;
    }

    public List<MainActivity.NowPlayingSong> getNowPlayingSongs() {
        return nowPlayingSongs;
    }

    public int getNowPlayingIndex() {
        return nowPlayingIndex;
    }

    public MainActivity.NowPlayingSong getNowPlayingSong() {
        return nowPlayingIndex >= 0 && nowPlayingIndex < nowPlayingSongs.size() ? nowPlayingSongs.get(nowPlayingIndex) : null;
    }

    public boolean isPlaying() {
        return playing;
    }

    public int getCurrentPosition() {
        return mediaPlayer == null ? 0 : mediaPlayer.getCurrentPosition();
    }

    /**
     * Replaces the queue with a copy of songs. An index of -1 plays nothing yet (shuffle follows):
     * no player stays loaded and no pause is held over.
     */
    public void setNowPlayingSongs(List<MainActivity.NowPlayingSong> songs, int index) {
        // The queue is copied, so later changes to the caller's list do not reach the service.
        nowPlayingSongs = new ArrayList<MainActivity.NowPlayingSong>(songs);
        nowPlayingIndex = index;
        if (index >= 0) {
            playIndex(index);
        } else {
            releasePlayer();
            pauseNextPlay = false;
            playing = false;
            updateViews();
        }
    }

    public void playIndex(int index) {
        // Releasing first also drops the old equalizer and bass boost, which are bound to the old
        // player's session.
        releasePlayer();
        nowPlayingIndex = index;
        Song song = nowPlayingSongs.get(index).song;
        if (song instanceof StreamedSong) {
            // The streamed path returns with mediaPlayer still null; StreamTask sets it later on
            // the main thread.
            new StreamTask().execute((StreamedSong) song);
            return;
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        try {
            mediaPlayer.setDataSource(song.getUri());
            mediaPlayer.prepare();
            prepared();
        } catch (IOException e) {
            e.printStackTrace();
            playing = false;
            updateViews();
        }
    }

    /**
     * Starts the prepared player, unless pauseNextPlay asked for this one to stay paused.
     */
    private void prepared() {
        // The pause request is consumed here whether or not it applied, so it never carries over
        // to a later song.
        playing = !pauseNextPlay;
        pauseNextPlay = false;
        // Runs before start and after the player exists, since the effects are created on this
        // player's session id.
        applySavedEqualizer();
        if (playing) {
            audioFocusHelper.requestFocus();
            mediaPlayer.start();
        }
        updateViews();
    }

    public void play() {
        // With no player loaded, play loads the current song, or the first one when the index is
        // -1 (Math.max turns -1 into 0); an empty queue does nothing.
        if (mediaPlayer == null) {
            if (nowPlayingSongs.size() > 0) {
                playIndex(Math.max(nowPlayingIndex, 0));
            }
            return;
        }
        audioFocusHelper.requestFocus();
        mediaPlayer.start();
        playing = true;
        updateViews();
    }

    public void pause() {
        // Pausing when already paused or with no player does nothing, so repeated widget presses
        // are harmless.
        if (mediaPlayer != null && playing) {
            mediaPlayer.pause();
            playing = false;
            updateViews();
        }
    }

    public void pauseNextPlay() {
        pauseNextPlay = true;
    }

    public void next() {
        // At the last song next does nothing.
        if (nowPlayingIndex + 1 < nowPlayingSongs.size()) {
            playIndex(nowPlayingIndex + 1);
        }
    }

    public void previous() {
        if (nowPlayingIndex > 0) {
            playIndex(nowPlayingIndex - 1);
        } else {
            // At the first song previous restarts it from 0 instead of moving.
            seekTo(0);
        }
    }

    public void seekTo(int milliseconds) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(milliseconds);
        }
    }

    /**
     * Shuffles the queue and plays it from the start. With the paid smartShuffle option each next
     * song is by the artist with the most songs left other than the one just placed, so one
     * artist's songs stay apart wherever the others allow.
     */
    public void shuffle() {
        List<MainActivity.NowPlayingSong> songs = new ArrayList<MainActivity.NowPlayingSong>(nowPlayingSongs);
        Collections.shuffle(songs);
        // Example with artists A, A, A, B: the first pick is an A (3 left), then B as the only
        // other artist, then only A remains so next stays -1 and Math.max takes index 0, giving A
        // B A A; ties keep the earliest song in the random order because the comparison is strict.
        if (Purchases.hasPurchasedLocal(this) && MainActivity.options.getOption("smartShuffle") == 1) {
            Map<String, Integer> songsLeft = new HashMap<String, Integer>();
            for (MainActivity.NowPlayingSong song : songs) {
                Integer count = songsLeft.get(song.song.getArtistName());
                songsLeft.put(song.song.getArtistName(), count == null ? 1 : count + 1);
            }
            List<MainActivity.NowPlayingSong> shuffled = new ArrayList<MainActivity.NowPlayingSong>();
            while (songs.size() > 0) {
                int next = -1;
                for (int i = 0; i < songs.size(); i++) {
                    String artist = songs.get(i).song.getArtistName();
                    if ((shuffled.isEmpty() || !TextUtils.equals(artist, shuffled.get(shuffled.size() - 1).song.getArtistName()))
                            && (next == -1 || songsLeft.get(artist) > songsLeft.get(songs.get(next).song.getArtistName()))) {
                        next = i;
                    }
                }
                MainActivity.NowPlayingSong song = songs.remove(Math.max(next, 0));
                // Decrementing keeps each count equal to that artist's songs still unplaced, which
                // the next pass compares.
                songsLeft.put(song.song.getArtistName(), songsLeft.get(song.song.getArtistName()) - 1);
                shuffled.add(song);
            }
            songs = shuffled;
        }
        nowPlayingSongs = songs;
        if (songs.size() > 0) {
            playIndex(0);
        }
    }

    public void addSong(MainActivity.NowPlayingSong song, int position) {
        nowPlayingSongs.add(position, song);
        // Keeps the same song current: with index 2, inserting at 2 pushes it to 3. With index -1
        // no position qualifies, so it stays -1.
        if (position <= nowPlayingIndex) {
            nowPlayingIndex++;
        }
    }

    /**
     * Removing the playing song moves on to the one after it, which plays only if that one was.
     */
    public void removeSong(int position) {
        nowPlayingSongs.remove(position);
        if (position < nowPlayingIndex) {
            nowPlayingIndex--;
        } else if (position == nowPlayingIndex) {
            // After the remove, position holds the song that followed, so it is loaded there;
            // pauseNextPlay copies the old play state so a paused queue stays paused.
            if (position < nowPlayingSongs.size()) {
                pauseNextPlay = !playing;
                playIndex(position);
            } else {
                releasePlayer();
                // The removed song was the last one, so nothing is current and the player is
                // released.
                nowPlayingIndex = -1;
                playing = false;
                updateViews();
            }
        }
    }

    public int getSessionId() {
        return mediaPlayer == null ? 0 : mediaPlayer.getAudioSessionId();
    }

    /**
     * Applies a model to the player's session; null turns the equalizer and bass boost off. A model
     * with a preset uses that preset, otherwise its band levels.
     */
    public void setEqualizerModel(EqualizerModel model) {
        // The effects are created once per player session; releasePlayer nulls them so the next
        // call binds to the new session.
        if (equalizer == null) {
            equalizer = new Equalizer(0, getSessionId());
            bassBoost = new BassBoost(0, getSessionId());
        }
        equalizer.setEnabled(model != null);
        bassBoost.setEnabled(model != null);
        if (model == null) {
            return;
        }
        if (model.getPreset() >= 0) {
            equalizer.usePreset(model.getPreset());
        } else {
            for (short i = 0; i < equalizer.getNumberOfBands(); i++) {
                // Band levels are read by band number, so the model needs at least as many bands
                // as the device equalizer reports.
                equalizer.setBandLevel(i, model.getBands().get(i).shortValue());
            }
        }
        // The popup's bass boost slider runs 0..10 and the strength 0..1000.
        bassBoost.setStrength((short) (model.getBassBoost() * 100));
    }

    private void applySavedEqualizer() {
        if (MainActivity.options.getOption("enableEqualizer") == 1) {
            // With the equalizer option off, nothing is applied and a new session keeps its
            // default sound.
            setEqualizerModel(new OptionDataAccess(this).getEqualizerById(MainActivity.options.getOption("currentEqualizerId")));
        }
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (equalizer != null) {
            equalizer.release();
            bassBoost.release();
            equalizer = null;
            bassBoost = null;
        }
    }

    /**
     * The playing song's cover: a streamed song's embedded art, else its album's.
     */
    public Bitmap getCover() {
        MainActivity.NowPlayingSong nowPlayingSong = getNowPlayingSong();
        if (nowPlayingSong == null) {
            return null;
        }
        if (nowPlayingSong.song instanceof StreamedSong) {
            return ((StreamedSong) nowPlayingSong.song).getArt();
        }
        Album album = new AlbumDataAccess(this).getByDeviceId(nowPlayingSong.song.getAlbumId());
        return album == null ? null : album.getCoverImage(this);
    }

    private void updateViews() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        MainActivity.NowPlayingSong nowPlayingSong = getNowPlayingSong();
        // The widget is updated on the calling thread; the activity update is posted to its UI
        // thread below.
        WidgetProvider.updateWidgetContent(this, appWidgetManager, nowPlayingSong == null ? null : nowPlayingSong.song, playing);
        WidgetProvider.setAlbumCover(this, appWidgetManager, getCover());
        // A final local copy lets the posted Runnable use the activity seen here even if
        // setActivity changes the field before it runs.
        final MainActivity mainActivity = activity;
        if (mainActivity != null) {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mainActivity.updateCurrentSongUI();
                }
            });
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // At the last song the player is kept and only the state changes, so the queue stays on
        // that song.
        if (nowPlayingIndex + 1 < nowPlayingSongs.size()) {
            next();
        } else {
            playing = false;
            updateViews();
        }
    }

    @Override
    public void onGainedAudioFocus() {
        if (mediaPlayer != null) {
            // Restores full volume after a ducked loss.
            mediaPlayer.setVolume(1f, 1f);
        }
        if (pausedByFocusLoss) {
            pausedByFocusLoss = false;
            play();
        }
    }

    @Override
    public void onLostAudioFocus(boolean canDuck) {
        // Ducking only lowers the volume to a tenth; playback and the playing flag do not change.
        if (canDuck) {
            if (mediaPlayer != null) {
                mediaPlayer.setVolume(0.1f, 0.1f);
            }
        } else if (playing) {
            // pause clears playing, so the flag is set after it to mark why playback stopped.
            pause();
            pausedByFocusLoss = true;
        }
    }

    @Override
    public void onRadioPlayerPlaybackStarted(MP3StreamPlayer player) {
        // The stream reaching prepared follows the same path as a local file after prepare.
        prepared();
    }

    @Override
    public void onRadioPlayerStopped(MP3StreamPlayer player) {
        // The end of a stream counts as the end of a song and advances the queue.
        onCompletion(player);
    }

    @Override
    public void onRadioPlayerError(MP3StreamPlayer player) {
        playing = false;
        updateViews();
    }

    @Override
    public void onRadioPlayerBuffering(MP3StreamPlayer player) {
    }

    /**
     * Off the main thread: fetches a new Dropbox link when there is none or it has expired, and the
     * song's metadata when not loaded yet. Then the stream plays if the song is still the one chosen.
     */
    private class StreamTask extends AsyncTask<StreamedSong, Void, StreamedSong> {
        @Override
        protected StreamedSong doInBackground(StreamedSong... songs) {
            StreamedSong song = songs[0];
            if (song.getService() == StreamedSong.DROPBOX_SERVICE && (song.getUri() == null
                    || song.getUrlExpirationDate() == null || song.getUrlExpirationDate().before(new Date()))) {
                song.setDbApi(null, true);
            }
            if (!song.isMetadataLoaded()) {
                song.downloadMetadata(null, MusicService.this);
            }
            return song;
        }

        @Override
        protected void onPostExecute(StreamedSong song) {
            // Drops the result when the user has moved to another song, or when a player already
            // exists because another task for the same song finished first.
            if (getNowPlayingSong() == null || getNowPlayingSong().song != song || mediaPlayer != null) {
                return;
            }
            if (song.getUri() == null) {
                onRadioPlayerError(null);
                return;
            }
            Map<String, String> headers = new HashMap<String, String>();
            if (song.getService() == StreamedSong.DRIVE_SERVICE) {
                // Drive links need the account's bearer token on each request; other services get
                // no extra headers.
                headers.put("Authorization", "Bearer " + song.getAccessToken());
            }
            MP3StreamPlayer player = new MP3StreamPlayer(MusicService.this, MusicService.this);
            // Stored before play so later calls such as pause and seekTo and the stale check above
            // see this player.
            mediaPlayer = player;
            player.play(song.getUri(), headers);
        }
    }
}

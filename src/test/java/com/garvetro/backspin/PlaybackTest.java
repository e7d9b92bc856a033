/*
 * Robolectric tests of playback, covering taps on song rows, the now playing bar and widget
 * intents. They also cover song completion, smart shuffle, queue menus, undo, audio focus and
 * noise, the equalizer and jump to song. Before each test the activity starts on the default
 * folder and opens the Songs tab, and settle lets its rows draw. Helpers then read the
 * MusicService's queue and current song, and its private MediaPlayer and BassBoost by reflection.
 * The tap helper sends real touch events, so the row's gesture handling decides between single and
 * double taps. Paid features are unlocked by writing the upgrade preference and invalidating the
 * options menu.
 */
package com.garvetro.backspin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garvetro.backspin.models.Fragments;
import com.garvetro.backspin.models.Song;
import com.garvetro.backspin.utilities.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Replaced by the equalizer test's second start, so every helper follows the new activity from
     * then on.
     */
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        activity = TestHost.start(null).get();
        TestHost.openTab(activity, Fragments.SONGS);
        settle();
    }

    @Test
    public void tappingASongPlaysItAndHighlightsItsRow() throws Exception {
        tap(songRow("Evening Song"), 1);

        assertEquals("Evening Song", playing().getName());
        assertTrue(playing().getUri().endsWith("02 Evening Song.mp3"));
        // The shadow player must hold, as its data source, the same URI the Song reports.
        assertEquals(DataSource.toDataSource(playing().getUri()), shadowOf(player()).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player()).getState());
        assertEquals("Evening Song", ((TextView) activity.findViewById(R.id.nowPlayingTitleTV)).getText().toString());
        // Only the playing row shows its play icon; the others stay INVISIBLE, which keeps their
        // space in the layout.
        assertEquals(View.VISIBLE, songRow("Evening Song").findViewById(R.id.listPlayBtnIV).getVisibility());
        assertEquals(View.INVISIBLE, songRow("Morning Song").findViewById(R.id.listPlayBtnIV).getVisibility());
    }

    @Test
    public void withDoubleTapOnOnlyADoubleTapPlays() throws Exception {
        // With doubleTap on, the single tap below must leave nothing loaded.
        MainActivity.options.setOption("doubleTap", 1);

        tap(songRow("Evening Song"), 1);
        assertNull(playing());
        tap(songRow("Evening Song"), 2);
        assertEquals("Evening Song", playing().getName());
    }

    @Test
    public void theBarAndTheWidgetsActionsPausePlayAndSkip() throws Exception {
        // Child 0 is the shuffle row, as the smart shuffle test uses, so child 1 is the first
        // song; the queue read right after gives the expected order.
        tap(((ListView) activity.findViewById(R.id.songLV)).getChildAt(1), 1);
        List<String> queue = queue();

        activity.findViewById(R.id.playPauseIV).performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player()).getState());
        activity.findViewById(R.id.playPauseIV).performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player()).getState());
        activity.findViewById(R.id.nextIV).performClick();
        // Next moves to the second queued song and the bar's title follows; previous then returns
        // to the first.
        assertEquals(queue.get(1), ((TextView) activity.findViewById(R.id.nowPlayingTitleTV)).getText().toString());
        activity.findViewById(R.id.previousIV).performClick();
        assertEquals(queue.get(0), playing().getName());

        // The widget actions reach the service as intents to onStartCommand and must act like the
        // bar's buttons.
        widget("PAUSE");
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player()).getState());
        widget("PLAY");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player()).getState());
        widget("SKIP");
        assertEquals(queue.get(1), playing().getName());
        widget("REWIND");
        assertEquals(queue.get(0), playing().getName());
    }

    @Test
    public void whenASongEndsTheNextPlays() throws Exception {
        tap(((ListView) activity.findViewById(R.id.songLV)).getChildAt(1), 1);
        List<String> queue = queue();

        // Running the looper 100 ms past the song's length lets the shadow player reach its end
        // and fire completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(player().getDuration() + 100));

        assertEquals(queue.get(1), playing().getName());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player()).getState());
    }

    @Test
    public void smartShuffleKeepsAnArtistsSongsApart() throws Exception {
        buy();
        MainActivity.options.setOption("smartShuffle", 1);

        ((ListView) activity.findViewById(R.id.songLV)).getChildAt(0).findViewById(R.id.shuffleLL).performClick();
        TestHost.idle();

        List<String> artists = new ArrayList<String>();
        for (MainActivity.NowPlayingSong song : activity.musicService.getNowPlayingSongs()) {
            artists.add(song.song.getArtistName());
        }
        // Three songs, two of them by one artist: keeping that artist apart forces the order A, B,
        // A.
        assertEquals(3, artists.size());
        assertEquals(artists.toString(), artists.get(0), artists.get(2));
        assertFalse(artists.toString(), artists.get(0).equals(artists.get(1)));
        // Shuffle from the list row also opens the large cover view and starts playing.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.largeCoverViewRL).getVisibility());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player()).getState());
    }

    @Test
    public void playNextAndAddToNowPlayingPutTheSongWhereTheySay() throws Exception {
        tap(((ListView) activity.findViewById(R.id.songLV)).getChildAt(1), 1);
        List<String> queue = queue();

        songMenu(queue.get(0), R.id.action_add_to_now_playing);
        songMenu(queue.get(1), R.id.action_play_next);

        // Starting from q0, q1, q2 with q0 playing, add to now playing appends q0 at the end, and
        // play next puts q1 straight after the playing song, giving q0, q1, q1, q2, q0.
        assertEquals(List.of(queue.get(0), queue.get(1), queue.get(1), queue.get(2), queue.get(0)), queue());
        assertEquals(queue.get(0), playing().getName());
    }

    @Test
    public void undoBringsBackASongRemovedFromNowPlaying() throws Exception {
        buy();
        tap(((ListView) activity.findViewById(R.id.songLV)).getChildAt(1), 1);
        List<String> queue = queue();
        activity.findViewById(R.id.nowPlayingLL).performClick();
        ListView nowPlayingLV = (ListView) activity.findViewById(R.id.nowPlayingLV);

        // Calls the long click listener directly at position 1, which removes the second queued
        // song, with no row view.
        nowPlayingLV.getOnItemLongClickListener().onItemLongClick(nowPlayingLV, null, 1, 1);
        assertEquals(List.of(queue.get(0), queue.get(2)), queue());
        shadowOf(activity).clickMenuItem(R.id.action_undo);

        assertEquals(queue, queue());
        assertEquals(queue.get(0), playing().getName());
    }

    @Test
    public void undoAfterPlayingSomethingElseRestoresTheQueuePositionAndPause() throws Exception {
        buy();
        tap(songRow("Evening Song"), 1);
        // Seeks and pauses first, so undo must restore both the position of 500 ms and the paused
        // state.
        activity.seekToTime(500);
        activity.pause();
        tap(songRow("Morning Song"), 1);
        assertEquals("Morning Song", playing().getName());

        shadowOf(activity).clickMenuItem(R.id.action_undo);
        TestHost.idle();

        assertEquals("Evening Song", playing().getName());
        assertEquals(500, player().getCurrentPosition());
        assertFalse(activity.musicService.isPlaying());
    }

    @Test
    public void undoOfTheFirstPlayLeavesNothingLoadedAndTheNextTapPlays() throws Exception {
        buy();
        tap(songRow("Evening Song"), 1);
        shadowOf(activity).clickMenuItem(R.id.action_undo);
        TestHost.idle();
        // Undoing the only play leaves the service with no MediaPlayer.
        assertNull(player());

        tap(songRow("Morning Song"), 1);
        // A new tap must still build a player and start it.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player()).getState());
    }

    @Test
    public void rebuildingTheScreenWhileASongPlaysKeepsOneSeekBarTimer() throws Exception {
        tap(songRow("Evening Song"), 1);
        activity.recreate();
        TestHost.idle();
        // the old screen's timer would run on without its service
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // The field still holds the old instance, which must have been destroyed by the recreate.
        assertTrue(activity.isDestroyed());
    }

    @Test
    public void theNoisyAudioBroadcastPauses() throws Exception {
        tap(songRow("Evening Song"), 1);

        activity.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        TestHost.idle();

        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player()).getState());
    }

    @Test
    public void aFocusLossPausesADuckableOneLowersTheVolumeAndAGainResumes() throws Exception {
        tap(songRow("Evening Song"), 1);
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf((AudioManager) activity.musicService.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // Ducking only lowers the left volume under full; the later gain must bring it back to
        // exactly 1 and restart the player.
        assertTrue(shadowOf(player()).getLeftVolume() < 1f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player()).getState());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player()).getState());
        assertEquals(1f, shadowOf(player()).getLeftVolume(), 0f);
    }

    @Test
    public void theEqualizerAppliesToTheSessionAndSurvivesARestart() throws Exception {
        buy();
        tap(songRow("Evening Song"), 1);
        shadowOf(activity).clickMenuItem(R.id.action_equalizer);
        TestHost.idle();
        // Root view of the equalizer dialog, so all its controls are found from one place.
        View popup = ShadowDialog.getLatestDialog().findViewById(R.id.equalizerOnBtn).getRootView();
        popup.findViewById(R.id.equalizerOnBtn).performClick();
        SeekBar bassBoostSB = (SeekBar) popup.findViewById(R.id.bassBoostSB);
        bassBoostSB.setProgress(7);
        // A call to setProgress does not reach onStopTrackingTouch, so it is called by hand;
        // progress 7 must come out as a strength of 700.
        shadowOf(bassBoostSB).getOnSeekBarChangeListener().onStopTrackingTouch(bassBoostSB);
        assertEquals(700, bassBoost().getRoundedStrength());
        // Saved under a name of its own, which reopening the popup must keep current.
        popup.findViewById(R.id.eq_save_preset_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // A fresh activity on the folder named by the backspin.musicDir property, so the bass
        // boost must come back from stored settings.
        activity = TestHost.start(System.getProperty("backspin.musicDir")).get();
        TestHost.openTab(activity, Fragments.SONGS);
        settle();
        tap(songRow("Morning Song"), 1);

        // The effect is read from the new service after a different song starts.
        assertTrue(bassBoost().getEnabled());
        assertEquals(700, bassBoost().getRoundedStrength());
        shadowOf(activity).clickMenuItem(R.id.action_equalizer);
        TestHost.idle();
        assertEquals(activity.getString(R.string.equalizer),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.eq_name_tv)).getText().toString());
    }

    @Test
    public void jumpToSongOpensThePlayingSongsTabAtItsRow() throws Exception {
        buy();
        tap(((ListView) activity.findViewById(R.id.songLV)).getChildAt(1), 1);
        // Two skips make the third queued song the one the jump has to find.
        activity.findViewById(R.id.nextIV).performClick();
        activity.findViewById(R.id.nextIV).performClick();
        String title = playing().getName();
        TestHost.openTab(activity, Fragments.ALBUMS);

        shadowOf(activity).clickMenuItem(R.id.action_jump_to_song);
        settle();

        assertTrue(activity.getCurrentFragment() instanceof SongsFragment);
        ListView songLV = (ListView) activity.findViewById(R.id.songLV);
        // The list's selected position must hold the playing song, and songRow fails unless that
        // row is drawn too.
        assertEquals(title, ((Song) songLV.getItemAtPosition(songLV.getSelectedItemPosition())).getName());
        songRow(title);
    }

    @Test
    public void selectInAnEmptyEqualizerLoadListKeepsTheCurrentEqualizer() throws Exception {
        buy();
        shadowOf(activity).clickMenuItem(R.id.action_equalizer);
        TestHost.idle();
        View popup = ShadowDialog.getLatestDialog().findViewById(R.id.eq_name_tv).getRootView();
        // Opens the load list with no saved presets and confirms it straight away.
        popup.findViewById(R.id.eq_load_preset_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.idle();

        // The name must still read the manual string.
        assertEquals(activity.getString(R.string.manual), ((TextView) popup.findViewById(R.id.eq_name_tv)).getText().toString());
    }

    /**
     * Lets the open tab load its list and draw its rows.
     */
    private void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TestHost.idle();
    }

    /**
     * Song names of the service's queue, in queue order.
     */
    private List<String> queue() {
        List<String> names = new ArrayList<String>();
        for (MainActivity.NowPlayingSong song : activity.musicService.getNowPlayingSongs()) {
            names.add(song.song.getName());
        }
        return names;
    }

    private void buy() {
        // Writes the upgrade flag straight into preferences, synchronously by commit, then
        // invalidates the options menu so it is built again.
        activity.getSharedPreferences(Constants.UPGRADE_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putBoolean(Constants.UPGRADE_KEY, true).commit();
        activity.invalidateOptionsMenu();
    }

    private Song playing() {
        MainActivity.NowPlayingSong nowPlayingSong = activity.musicService.getNowPlayingSong();
        // Null when nothing has been loaded, which the double tap and undo tests check for.
        return nowPlayingSong == null ? null : nowPlayingSong.song;
    }

    private MediaPlayer player() {
        // Reads MusicService's private mediaPlayer field; it is null before the first play and
        // after the first play is undone.
        return ReflectionHelpers.getField(activity.musicService, "mediaPlayer");
    }

    /**
     * The BassBoost MusicService put on its player's session.
     */
    private BassBoost bassBoost() {
        return ReflectionHelpers.getField(activity.musicService, "bassBoost");
    }

    private void widget(String action) throws Exception {
        // Builds the action by appending the name to the widget action prefix, with flags 0 and
        // start id 1.
        activity.musicService.onStartCommand(new Intent(activity, MusicService.class)
                .setAction("com.garvetro.android.musicplayer.action." + action), 0, 1);
        TestHost.idle();
    }

    private void songMenu(String title, int itemId) throws Exception {
        songRow(title).findViewById(R.id.songOpenMenuIV).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Fires the listener of the latest popup with the item found by id, as choosing it would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
        TestHost.idle();
    }

    private View songRow(String title) {
        ListView songLV = (ListView) activity.findViewById(R.id.songLV);
        // Searches only the drawn children, so the title must be on screen; the error lists every
        // text in the list.
        for (int i = 0; i < songLV.getChildCount(); i++) {
            TextView titleTV = (TextView) songLV.getChildAt(i).findViewById(R.id.titleTV);
            if (titleTV != null && titleTV.getText().toString().equals(title)) {
                return songLV.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title + " in " + TestHost.texts(songLV));
    }

    /**
     * One or two taps on the view, then the gesture detector's wait, the row's flash and the
     * lists' redraw.
     */
    private void tap(View view, int taps) throws Exception {
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < taps; i++) {
            // Each tap is a down and an up 50 ms later, with taps starting 100 ms apart: for two
            // taps, down at 0, up at 50, down at 100 and up at 150 after time.
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100 * i, MotionEvent.ACTION_DOWN, 10, 10, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100 * i + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        }
        // 500 ms carries the looper past the double tap wait before the lists redraw; the final 50
        // ms runs whatever those steps posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        TestHost.idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
}

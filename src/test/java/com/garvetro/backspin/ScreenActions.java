/*
 * Builds the music library the app scans and repeats the user actions that tests share. writeSongs
 * turns pipe-separated song lines into tagged MP3 files in the external Music folder before start
 * passes that folder's path to TestHost.start. The other helpers act on an activity that has
 * already started. Each action ends in settle, so posted and background work has finished before
 * the caller asserts. buyFromPrompt sets the billing flag only around a single purchase and clears
 * it again afterwards.
 */
package com.garvetro.backspin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.garvetro.backspin.models.Fragments;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the library tests do as a user would: wait for the screen, find a row by its text, tap,
 * pick from a row's menu, buy the upgrade from the prompt; and read the now-playing queue.
 */
class ScreenActions {

    /**
     * The library most tests start on: two artists, two albums, two genres, one composer.
     */
    static final String[] LIBRARY = {
            "01 Morning Song.mp3|Morning Song|Alpha Band|First Light|Ada Writer|Rock|1",
            "02 Evening Song.mp3|Evening Song|Alpha Band|First Light||Rock|2",
            "01 Open Road.mp3|Open Road|The Beta Group|Second Wind||Jazz|1"};

    /**
     * TestHost.start on a music folder of these songs, or of LIBRARY when none are given.
     */
    static ActivityController<MainActivity> start(String... songs) throws Exception {
        // A null or empty argument list falls back to LIBRARY; calling start() with no arguments
        // passes an empty array.
        writeSongs(songs == null || songs.length == 0 ? LIBRARY : songs);
        return TestHost.start(music().getPath());
    }

    /**
     * The music folder, on the primary external storage as on a device.
     */
    static File music() {
        return new File(Environment.getExternalStorageDirectory(), "Music");
    }

    /**
     * Writes each song, "path in the music folder|title|artist|album|composer|genre|track", as an
     * MP3 of about a minute (the audio of a shipped test file, repeated) carrying those tags; a
     * further "|PNG file" embeds that image as the album's cover.
     */
    static void writeSongs(String... songs) throws Exception {
        // The shipped test file is the template whose audio frames every written song reuses.
        Path template = Paths.get(ScreenActions.class.getResource("/music/01 Open Road.mp3").toURI());
        Mp3File templateMp3 = new Mp3File(template.toFile());
        byte[] bytes = Files.readAllBytes(template);
        Path audio = Files.createTempFile("audio", ".mp3");
        try (OutputStream out = Files.newOutputStream(audio)) {
            for (int i = 0; i < 60; i++) {
                // Only the audio between the start and end offsets is copied, with the end
                // inclusive, hence the end+1-start length; the template's own tags are never
                // repeated.
                out.write(bytes, templateMp3.getStartOffset(), templateMp3.getEndOffset() + 1 - templateMp3.getStartOffset());
            }
        }
        for (String song : songs) {
            // The limit of -1 keeps trailing empty fields, so every index up to track exists even
            // when the last fields are empty.
            String[] tags = song.split("\\|", -1);
            File file = new File(music(), tags[0]);
            // Creates any subfolders named in the song's path.
            file.getParentFile().mkdirs();
            ID3v24Tag tag = new ID3v24Tag();
            tag.setTitle(tags[1]);
            tag.setArtist(tags[2]);
            tag.setAlbum(tags[3]);
            // An empty composer field writes no composer frame at all.
            if (tags[4].length() > 0) {
                tag.setComposer(tags[4]);
            }
            tag.setGenreDescription(tags[5]);
            tag.setTrack(tags[6]);
            // The optional eighth field is the path to a PNG file.
            if (tags.length > 7) {
                tag.setAlbumImage(Files.readAllBytes(Paths.get(tags[7])), "image/png");
            }
            // A new Mp3File is read from the shared audio for each song, and save writes it to the
            // song's own path.
            Mp3File mp3 = new Mp3File(audio.toFile());
            mp3.setId3v2Tag(tag);
            mp3.save(file.getPath());
        }
    }

    /**
     * Taps the tab and lets its lists load.
     */
    static void open(MainActivity activity, Fragments tab) throws InterruptedException {
        TestHost.openTab(activity, tab);
        settle();
    }

    /**
     * Lets posted work, flashes and slides, and background loads finish.
     */
    static void settle() throws InterruptedException {
        // Two seconds of looper time cover flashes and slides; TestHost.idle then waits for
        // background work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TestHost.idle();
    }

    /**
     * Settles until the condition holds, failing after a minute.
     */
    static void settleUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time; each settle also moves looper time forward two seconds.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("still waiting for " + what);
            }
            settle();
        }
    }

    /**
     * The shown row of the list or grid whose texts include one containing the text.
     */
    static View row(ViewGroup list, String text) {
        // Only the children now laid out are searched, and the first row with any text containing
        // the given text wins; a failure lists every text shown in the list.
        for (int i = 0; i < list.getChildCount(); i++) {
            for (String shown : TestHost.texts(list.getChildAt(i))) {
                if (shown.contains(text)) {
                    return list.getChildAt(i);
                }
            }
        }
        throw new AssertionError("no row " + text + " in " + TestHost.texts(list));
    }

    static String shown(View view) {
        return String.join("|", TestHost.texts(view));
    }

    /**
     * One finger tap, down and up, as song rows expect it.
     */
    static void tap(View view) throws InterruptedException {
        // The 50 ms between down and up keeps the touch a tap; it lands at 10,10 inside the view.
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        settle();
    }

    /**
     * Opens the popup menu behind the icon and picks the item.
     */
    static void pick(View icon, int itemId) throws InterruptedException {
        icon.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The menu's click listener is called directly with the item.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
        settle();
    }

    /**
     * The Settings row with this label, drawn by the list's own adapter; Settings must be open.
     */
    static View settingsRow(MainActivity activity, int label) {
        ListView settings = (ListView) activity.findViewById(R.id.settingsLV);
        // Goes through every row of the adapter, not only those on screen, and matches the label
        // exactly.
        for (int i = 0; i < settings.getCount(); i++) {
            View row = settings.getAdapter().getView(i, null, settings);
            if (((TextView) row.findViewById(R.id.label_TV)).getText().toString().equals(activity.getString(label))) {
                return row;
            }
        }
        throw new AssertionError("no setting " + activity.getString(label));
    }

    /**
     * Settings' Rescan, confirmed, and waited for until its progress dialog has come and gone.
     */
    static void rescan(MainActivity activity) throws InterruptedException {
        open(activity, Fragments.SETTINGS);
        settingsRow(activity, R.string.rescan_library).findViewById(R.id.button_BTN).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait ends once a ProgressDialog has been shown and the importDialog fragment is gone
        // again.
        settleUntil("the rescan", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && activity.getFragmentManager().findFragmentByTag("importDialog") == null);
    }

    static List<String> queue(MainActivity activity) {
        List<String> names = new ArrayList<String>();
        for (MainActivity.NowPlayingSong song : activity.musicService.getNowPlayingSongs()) {
            // An entry without a song gives a null name.
            names.add(song.song == null ? null : song.song.getName());
        }
        return names;
    }

    /**
     * Taps Upgrade in the prompt now shown; the billing stand-in is told the purchase goes
     * through, and the store's answer comes back to the activity.
     */
    static void buyFromPrompt(MainActivity activity) throws InterruptedException {
        // Set only for this purchase and cleared right after, so the flag is never left set for
        // later requests.
        IInAppBillingService.setBought(true);
        ShadowDialog.getLatestDialog().findViewById(R.id.upgrade_btn).performClick();
        ShadowActivity.IntentForResult purchase = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(purchase.intent, Activity.RESULT_OK, new Intent());
        IInAppBillingService.setBought(false);
        settle();
    }
}

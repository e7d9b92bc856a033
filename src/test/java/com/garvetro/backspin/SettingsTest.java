/*
 * Drives the settings screen of a started MainActivity through its switches. It checks that paid
 * switches ask for the upgrade while unpaid, that options survive a rebuilt activity, and that
 * scrolling fires no switch, and it ties settings to the song list through a rescan and hiding
 * duplicates. Rows come fresh from the list's adapter. A new dialog is spotted by comparing
 * ShadowDialog's latest dialog before and after a click, and options are read from
 * MainActivity.options, where 0 is off and 1 on.
 */
package com.garvetro.backspin;

import static com.garvetro.backspin.ScreenActions.buyFromPrompt;
import static com.garvetro.backspin.ScreenActions.open;
import static com.garvetro.backspin.ScreenActions.rescan;
import static com.garvetro.backspin.ScreenActions.settingsRow;
import static com.garvetro.backspin.ScreenActions.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.garvetro.backspin.models.Fragments;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Keys expected behind the upgrade: each reads 0 after its switch is tapped unpaid, and 1 once
     * bought and switched on.
     */
    private static final String[] PAID = {"keepScreenBright", "doubleTap", "hideDuplicateSongs", "smartShuffle",
            "consolidateArtists", "albumMinSongs", "useLightTheme"};

    private ActivityController<MainActivity> controller;

    @Test
    public void whileUnpaidEachPaidSwitchShowsTheUpgradePromptAndStaysOff() throws Exception {
        controller = ScreenActions.start();
        open(controller.get(), Fragments.SETTINGS);

        // Only new dialogs carrying an upgrade button count, so a switch that opens nothing or
        // some other dialog adds nothing.
        int prompts = 0;
        for (int i = 0; i < settings().getCount(); i++) {
            View row = row(i);
            Switch toggle = (Switch) row.findViewById(R.id.toggle_BTN);
            if (toggle.getVisibility() == View.VISIBLE) {
                Dialog before = ShadowDialog.getLatestDialog();
                toggle.performClick();
                settle();
                Dialog prompt = ShadowDialog.getLatestDialog();
                // A click that opens nothing leaves the latest dialog the same object, hence the
                // identity test.
                if (prompt != before && prompt.findViewById(R.id.upgrade_btn) != null) {
                    prompts++;
                    assertFalse(label(row), toggle.isChecked());
                    prompt.dismiss();
                }
            }
        }
        // Exactly one prompt per paid key, seven in all.
        assertEquals(PAID.length, prompts);
        for (String option : PAID) {
            assertEquals(option, 0, MainActivity.options.getOption(option));
        }
    }

    @Test
    public void everySwitchKeepsItsOptionAcrossARestart() throws Exception {
        controller = ScreenActions.start();
        open(controller.get(), Fragments.SETTINGS);
        // Row 1 is expected to be paid: its prompt is used to buy, and its switch stays off, so
        // the loop below turns it on with the rest.
        row(1).findViewById(R.id.toggle_BTN).performClick();
        buyFromPrompt(controller.get());

        // Each visible switch is tapped once, so each must go from off to on; labels are kept for
        // failure messages.
        List<String> switched = new ArrayList<String>();
        for (int i = 0; i < settings().getCount(); i++) {
            Switch toggle = (Switch) row(i).findViewById(R.id.toggle_BTN);
            if (toggle.getVisibility() == View.VISIBLE) {
                switched.add(label(row(i)));
                toggle.performClick();
                settle();
            }
        }
        assertTrue(switched.toString(), switched.contains(controller.get().getString(R.string.use_light_theme)));

        // A new MainActivity is built directly on the same host, so the switches must come back on
        // from what the app itself kept.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestHost.idle();
        open(controller.get(), Fragments.SETTINGS);
        for (int i = 0; i < settings().getCount(); i++) {
            Switch toggle = (Switch) row(i).findViewById(R.id.toggle_BTN);
            if (toggle.getVisibility() == View.VISIBLE) {
                assertTrue(label(row(i)), toggle.isChecked());
            }
        }
        for (String option : PAID) {
            assertEquals(option, 1, MainActivity.options.getOption(option));
        }
    }

    @Test
    public void scrollingTheListSwitchesNothingAndPromptsNothing() throws Exception {
        controller = ScreenActions.start();
        open(controller.get(), Fragments.SETTINGS);
        Dialog before = ShadowDialog.getLatestDialog();
        // The top row's switch is expected to be free: it turns on disableTutorial with no prompt,
        // as the last assertion checks.
        settings().getChildAt(0).findViewById(R.id.toggle_BTN).performClick();
        // Down to the bottom and back up, twice.
        for (int i = 0; i < 52; i++) {
            // i % 26 < 13 gives 13 steps of 80 px down then 13 up, 1040 px each way, and 52 steps
            // do that twice, so rows leave and are rebound.
            settings().scrollListBy(i % 26 < 13 ? 80 : -80);
        }
        settle();
        // No dialog may appear: rebinding a row must not count as a tap on its switch.
        assertSame(before, ShadowDialog.getLatestDialog());
        assertTrue(((Switch) settings().getChildAt(0).findViewById(R.id.toggle_BTN)).isChecked());
        assertEquals(1, MainActivity.options.getOption("disableTutorial"));
    }

    @Test
    public void rescanReimportsTheLibraryBehindItsProgressDialog() throws Exception {
        controller = ScreenActions.start("a.mp3|Morning Song|Alpha Band|First Light||Rock|1");
        // b.mp3 is a byte copy of a.mp3 written after start, so only the rescan can bring it into
        // the library.
        Files.copy(new File(ScreenActions.music(), "a.mp3").toPath(), new File(ScreenActions.music(), "b.mp3").toPath());
        rescan(controller.get());
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The progress dialog must already be closed when rescan returns.
        assertFalse(dialog.isShowing());
        open(controller.get(), Fragments.SONGS);
        assertEquals(3, ((ListView) controller.get().findViewById(R.id.songLV)).getCount());
    }

    @Test
    public void hidingDuplicateSongsLeavesOneOfEach() throws Exception {
        controller = ScreenActions.start(
                "a.mp3|Morning Song|Alpha Band|First Light||Rock|1",
                "Copy/a.mp3|Morning Song|Alpha Band|First Light||Rock|1",
                "c.mp3|Open Road|The Beta Group|Second Wind||Jazz|1");
        open(controller.get(), Fragments.SONGS);
        assertEquals(4, ((ListView) controller.get().findViewById(R.id.songLV)).getCount());

        open(controller.get(), Fragments.SETTINGS);
        Switch toggle = (Switch) settingsRow(controller.get(), R.string.settings_remove_doubles).findViewById(R.id.toggle_BTN);
        // The first tap only raises the prompt; after buying, the second turns the option on.
        toggle.performClick();
        buyFromPrompt(controller.get());
        toggle.performClick();
        open(controller.get(), Fragments.SONGS);
        // The count includes the shuffle row, so 4 to 3 means one of the two songs that differ
        // only by path is hidden.
        assertEquals(3, ((ListView) controller.get().findViewById(R.id.songLV)).getCount());
    }

    private ListView settings() {
        return (ListView) controller.get().findViewById(R.id.settingsLV);
    }

    /**
     * The settings row at the position, drawn by the list's own adapter.
     */
    private View row(int position) {
        ListAdapter adapter = settings().getAdapter();
        // A null recycled view makes the adapter inflate a new row on every call, so off-screen
        // positions work and clicks reach that copy's listeners.
        return adapter.getView(position, null, settings());
    }

    private static String label(View row) {
        return ((TextView) row.findViewById(R.id.label_TV)).getText().toString();
    }
}

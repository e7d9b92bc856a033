/*
 * Checks how upgrade prompts lock and unlock paid features. A new activity shows the post-trial
 * prompt, and paid actions show an Upgrade prompt while unpaid. Tapping Upgrade starts a purchase
 * screen, whose RESULT_OK the tests deliver by hand. IInAppBillingService.setBought decides
 * whether that purchase counts, and unbuy resets it after every test because it is set through a
 * static call. Prompts are counted by title among every dialog Robolectric recorded as shown, so
 * counts only grow within a test.
 */
package com.garvetro.backspin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.garvetro.backspin.dataAccess.AlbumArtDataAccess;
import com.garvetro.backspin.dataAccess.AlbumDataAccess;
import com.garvetro.backspin.models.Fragments;
import com.garvetro.backspin.utilities.Constants;
import com.garvetro.backspin.utilities.Purchases;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {

    @After
    public void unbuy() {
        // Without this reset, a test that buys would leave later tests starting as bought.
        IInAppBillingService.setBought(false);
    }

    @Test
    public void refusedTrialShowsThePostTrialPromptOnceAndNotAtTheNextStart() throws Exception {
        ActivityController<MainActivity> controller = TestHost.start(null);
        assertEquals(1, prompts("Trial of paid features has ended"));
        assertFalse(Purchases.hasPurchasedLocal(controller.get()));

        // Ends the first activity fully before a second one starts, as after leaving the app.
        controller.pause().stop().destroy();
        Robolectric.buildActivity(MainActivity.class).setup();
        TestHost.idle();
        // The count stays at 1, so the second start showed no post-trial prompt.
        assertEquals(1, prompts("Trial of paid features has ended"));
    }

    @Test
    public void upgradeAnsweredUnpaidKeepsPaidFeaturesLocked() throws Exception {
        MainActivity activity = TestHost.start(null).get();
        // The equalizer is paid, so choosing it while unpaid shows an Upgrade prompt.
        shadowOf(activity).clickMenuItem(R.id.action_equalizer);
        assertEquals(1, prompts("Upgrade"));
        TestHost.openTab(activity, Fragments.SETTINGS);
        View keepBright = settingRow(activity, R.string.keep_screen_bright).findViewById(R.id.toggle_BTN);
        keepBright.performClick();
        assertEquals(2, prompts("Upgrade"));

        // The bought flag is still false, so a RESULT_OK from the purchase screen does not count
        // as a purchase.
        upgrade(activity);
        assertFalse(Purchases.hasPurchasedLocal(activity));
        keepBright.performClick();
        assertEquals(3, prompts("Upgrade"));
        // The toggle was refused, so both the stored option and the window's keep-screen-on flag
        // stay off.
        assertEquals(0, MainActivity.options.getOption("keepScreenBright"));
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void upgradeAnsweredBoughtUnlocksFindAlbumArtWhichShowsAndStoresTheFoundCover() throws Exception {
        coverFolder("Alpha Band", "First Light");
        // Set before the start, so the purchase made through the prompt below counts.
        IInAppBillingService.setBought(true);
        MainActivity activity = TestHost.start(null).get();
        TestHost.openTab(activity, Fragments.ALBUMS);
        // The first request, made before buying, only shows the Upgrade prompt.
        findAlbumArt(activity, "First Light");
        assertEquals(1, prompts("Upgrade"));

        upgrade(activity);
        assertTrue(Purchases.hasPurchasedLocal(activity));
        findAlbumArt(activity, "First Light");
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Use this image?", shadowOf(offer).getTitle().toString());
        // The bitmap the offer shows; the same object must later appear in the grid and the top
        // label.
        Bitmap found = ((BitmapDrawable) ((ImageView) shadowOf(offer).getView().findViewById(R.id.albumCoverIV)).getDrawable()).getBitmap();
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();

        int artId = new AlbumDataAccess(activity).getByName("First Light").getArtId();
        assertTrue(new AlbumArtDataAccess(activity).getById(artId).length > 0);
        // assertSame, not equality, so the grid and top label show the found bitmap itself.
        assertSame(found, ((BitmapDrawable) ((ImageView) albumItem(activity, "First Light").findViewById(R.id.albumCoverIV)).getDrawable()).getBitmap());
        assertSame(found, ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.topLabelAlbumIV)).getDrawable()).getBitmap());
    }

    @Test
    public void findAlbumArtWhenPaidOnAnAlbumWithoutACoverSaysSo() throws Exception {
        coverFolder("Alpha Band", "First Light");
        IInAppBillingService.setBought(true);
        MainActivity activity = TestHost.start(null).get();
        TestHost.openTab(activity, Fragments.ALBUMS);
        // Only First Light has a cover file in the folder, so Second Wind has none to find.
        findAlbumArt(activity, "Second Wind");
        upgrade(activity);

        findAlbumArt(activity, "Second Wind");
        assertEquals("Could not find album art.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    /**
     * Taps Upgrade in the prompt shown last; the billing service's purchase screen then closes
     * with RESULT_OK.
     */
    private static void upgrade(MainActivity activity) throws Exception {
        ShadowDialog.getLatestDialog().findViewById(R.id.upgrade_btn).performClick();
        ShadowActivity.IntentForResult purchase = shadowOf(activity).getNextStartedActivityForResult();
        // The request code must match Constants.UPGRADE_REQUEST_CODE.
        assertEquals(Constants.UPGRADE_REQUEST_CODE, purchase.requestCode);
        shadowOf(activity).receiveResult(purchase.intent, Activity.RESULT_OK, new Intent());
        TestHost.idle();
    }

    /**
     * How many upgrade prompts with this title have been shown.
     */
    private static int prompts(String titleStart) {
        int prompts = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView title = (TextView) dialog.findViewById(R.id.promptTitleTV);
            // Dialogs without a prompt title view are skipped, and titles are matched by their
            // start, so longer titles still count.
            if (title != null && title.getText().toString().startsWith(titleStart)) {
                prompts++;
            }
        }
        return prompts;
    }

    private static void coverFolder(String artist, String album) throws Exception {
        // Each call makes a new temporary folder and points the system property at it.
        File folder = Files.createTempDirectory("covers").toFile();
        new File(folder, artist).mkdir();
        // A blank 40 by 40 PNG is stored as Artist/Album.png.
        Bitmap cover = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(new File(folder, artist + "/" + album + ".png"))) {
            cover.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.setProperty("backspin.coverDir", folder.getPath());
    }

    // Opens the album from the grid, then its menu (in the top bar on a portrait phone) and Find album art.
    private static void findAlbumArt(MainActivity activity, String album) throws Exception {
        GridView grid = (GridView) activity.findViewById(R.id.albumsGV);
        int position = grid.getPositionForView(albumItem(activity, album));
        grid.performItemClick(albumItem(activity, album), position, grid.getItemIdAtPosition(position));
        // Two seconds of looper time let delayed posts from opening the album run before the menu
        // is used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TestHost.idle();
        activity.findViewById(R.id.topNavMenuIV).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The menu item's listener is called directly rather than through a drawn menu view.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_find_album_art));
        TestHost.idle();
    }

    private static View albumItem(MainActivity activity, String album) {
        // Also requiring the cover view picks the whole grid item, not the inner name TextView.
        return itemWith(activity.findViewById(R.id.albumsGV), R.id.albumNameTV, album, R.id.albumCoverIV);
    }

    private static View settingRow(MainActivity activity, int label) {
        // Settings rows are searched among the shown views of middleContainer; a row must also
        // hold a toggle button.
        return itemWith(activity.findViewById(R.id.middleContainer), R.id.label_TV, activity.getString(label), R.id.toggle_BTN);
    }

    // The innermost view under root holding both a text view with this text and the other view.
    private static View itemWith(View root, int textId, String text, int otherId) {
        // Depth first, with children tried before root, so the innermost holder wins. For example,
        // the grid holds both views too, but a matching grid item inside it is returned first. A
        // leaf view is never returned, because it cannot hold both views.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = itemWith(((ViewGroup) root).getChildAt(i), textId, text, otherId);
                if (found != null) {
                    return found;
                }
            }
            // findViewById takes the first match in the subtree, so a group holding several items
            // is checked against its first item's text only.
            TextView textView = (TextView) root.findViewById(textId);
            if (textView != null && textView.getText().toString().equals(text) && root.findViewById(otherId) != null) {
                return root;
            }
        }
        return null;
    }
}

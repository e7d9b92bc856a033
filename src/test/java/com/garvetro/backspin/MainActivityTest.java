/*
 * Robolectric tests of MainActivity's shell through TestHost: tab switching and the upgrade dialog
 * for paid tabs, search filtering, sort menu order, back navigation, and the light theme switch
 * after a simulated purchase. Helpers build tagged mp3 copies in a temp folder and invoke sort
 * submenu items. They also read list adapters' data by reflection and find settings rows through
 * their adapter. The bought flag on IInAppBillingService is static and outlives a test, so the
 * After method resets it.
 */
package com.garvetro.backspin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.garvetro.backspin.models.Album;
import com.garvetro.backspin.models.Fragments;
import com.garvetro.backspin.models.Song;
import com.garvetro.backspin.utilities.Constants;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Robolectric keeps statics between tests: the database handle of an earlier test's device would
     * otherwise stay open here. (Belongs in TestHost.start.)
     */
    @After
    public void unbuy() {
        // Clears the purchase that the light theme test switches on, so later tests start
        // unbought.
        IInAppBillingService.setBought(false);
    }

    @Test
    public void eachTabOpensItsScreenAndThePaidTabsAskForTheUpgrade() throws Exception {
        MainActivity activity = TestHost.start(null).get();
        // Indexed by each Fragments constant's ordinal, so its order must follow the enum's. A
        // null entry marks a tab that must show the upgrade dialog and leave the screen as it was,
        // for example ordinal 4.
        Class<?>[] screens = {ArtistsFragment.class, AlbumsFragment.class, PlaylistsFragment.class, SongsFragment.class,
                null, GenresFragment.class, ComposersFragment.class, null, SettingsFragment.class};
        for (Fragments tab : Fragments.values()) {
            // Stops here, so the array only has to cover the constants declared before
            // EXCLUDE_FOLDERS.
            if (tab == Fragments.EXCLUDE_FOLDERS) {
                break;
            }
            // Kept so a paid tab can be shown not to replace the screen.
            Object before = activity.getCurrentFragment();
            TestHost.openTab(activity, tab);
            if (screens[tab.ordinal()] == null) {
                assertSame(before, activity.getCurrentFragment());
                assertTrue(tab.toString(), ShadowDialog.getLatestDialog().findViewById(R.id.upgrade_btn).isShown());
                // Dismissed so that the next paid tab's dialog is the latest one checked.
                ShadowDialog.getLatestDialog().dismiss();
            } else {
                assertSame(screens[tab.ordinal()], activity.getCurrentFragment().getClass());
                // The current fragment must also be the one the fragment manager holds in
                // middleContainer.
                assertSame(activity.getCurrentFragment(), activity.getFragmentManager().findFragmentById(R.id.middleContainer));
                // The chosen tab's label must take the theme's text_highlight color.
                assertEquals(activity.getThemeColor(R.attr.text_highlight), tabLabel(activity, tab).getCurrentTextColor());
            }
        }
    }

    @Test
    public void searchFiltersTheOpenListAndClearingItRestoresTheList() throws Exception {
        MainActivity activity = TestHost.start(null).get();
        EditText search = (EditText) activity.findViewById(R.id.searchET);

        search.setText("beta");
        TestHost.idle();
        List<String> shown = TestHost.texts(activity.findViewById(R.id.middleContainer));
        // The lower-case term must still match The Beta Group while Alpha Band drops out.
        assertTrue(shown.toString(), shown.contains("The Beta Group") && !shown.contains("Alpha Band"));

        search.setText("");
        TestHost.idle();
        shown = TestHost.texts(activity.findViewById(R.id.middleContainer));
        assertTrue(shown.toString(), shown.contains("The Beta Group") && shown.contains("Alpha Band"));
    }

    @Test
    public void theSortItemSortsAlbumsAndSongs() throws Exception {
        // Title and album order is Apple before Zebra; artist order is the other way round.
        String folder = Files.createTempDirectory("music").toString();
        song(folder, "Apple", "Zed Group", "Apple Songs");
        song(folder, "Zebra", "Alpha Band", "Zebra Tunes");
        // The temp folder holds only these two copies, so each list has exactly two entries.
        MainActivity activity = TestHost.start(folder).get();

        TestHost.openTab(activity, Fragments.ALBUMS);
        sortBy(activity, R.string.sort_album);
        assertEquals("[Apple Songs, Zebra Tunes]", names(activity, R.id.albumsGV).toString());
        sortBy(activity, R.string.sort_artist);
        assertEquals("[Zebra Tunes, Apple Songs]", names(activity, R.id.albumsGV).toString());

        TestHost.openTab(activity, Fragments.SONGS);
        sortBy(activity, R.string.sort_artist);
        assertEquals("[Zebra, Apple]", names(activity, R.id.songLV).toString());
        sortBy(activity, R.string.sort_song);
        assertEquals("[Apple, Zebra]", names(activity, R.id.songLV).toString());
    }

    @Test
    public void backClosesTheOpenArtistBeforeItLeaves() throws Exception {
        MainActivity activity = TestHost.start(null).get();
        ListView artists = (ListView) activity.findViewById(R.id.mainLV);
        // Child 1 must be Alpha Band's row, as the label check below requires.
        artists.getChildAt(1).performClick();
        TestHost.idle();
        assertTrue(activity.findViewById(R.id.topLabelSV).isShown());
        assertEquals("Alpha Band", ((TextView) activity.findViewById(R.id.topLabelTV)).getText().toString());

        // The first back only closes the artist and brings the tab bar back; the second one
        // finishes the activity.
        activity.onBackPressed();
        TestHost.idle();
        assertTrue(activity.findViewById(R.id.topNav).isShown());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theLightThemeSwitchRecreatesTheActivityInTheLightTheme() throws Exception {
        // Set before start, so the purchase completed below counts as bought; unbuy clears it
        // after the test.
        IInAppBillingService.setBought(true);
        ActivityController<MainActivity> controller = TestHost.start(null);
        MainActivity activity = controller.get();
        TestHost.openTab(activity, Fragments.FOLDERS);
        // The Folders tab is paid, so opening it showed the upgrade dialog, whose button starts
        // the purchase for a result.
        ShadowDialog.getLatestDialog().findViewById(R.id.upgrade_btn).performClick();
        ShadowActivity.IntentForResult purchase = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Constants.UPGRADE_REQUEST_CODE, purchase.requestCode);
        // Delivers a successful result back to the activity for that request.
        shadowOf(activity).receiveResult(purchase.intent, Activity.RESULT_OK, new Intent());
        TestHost.idle();

        TestHost.openTab(activity, Fragments.SETTINGS);
        settingRow(activity, R.string.use_light_theme).findViewById(R.id.toggle_BTN).performClick();
        TestHost.idle();

        // After the toggle recreates the activity, the controller hands back the new instance.
        MainActivity recreated = controller.get();
        assertTrue(recreated != activity);
        assertEquals(R.style.LightTheme, (int) shadowOf(recreated).callGetThemeResId());
        assertSame(SettingsFragment.class, recreated.getCurrentFragment().getClass());
    }

    /**
     * A copy of a shipped song with these tags.
     */
    private static void song(String folder, String title, String artist, String album) throws Exception {
        // Reads the shipped song from the test classpath; saving under a new name leaves that
        // resource untouched.
        Mp3File mp3 = new Mp3File(Paths.get(MainActivityTest.class.getResource("/music/01 Morning Song.mp3").toURI()).toString());
        ID3v24Tag tag = new ID3v24Tag();
        tag.setTitle(title);
        tag.setArtist(artist);
        tag.setAlbum(album);
        // Without its ID3v1 tag, only the new ID3v2 title, artist and album can be read from the
        // copy.
        mp3.removeId3v1Tag();
        mp3.setId3v2Tag(tag);
        mp3.save(new File(folder, title + ".mp3").getPath());
    }

    private static void sortBy(MainActivity activity, int title) throws Exception {
        MenuItem sortItem = activity.getSortByItem();
        assertTrue(sortItem.isVisible());
        // Invokes every submenu entry whose title matches the string; if none matches, nothing
        // runs and the list checks fail.
        for (int i = 0; i < sortItem.getSubMenu().size(); i++) {
            MenuItem item = sortItem.getSubMenu().getItem(i);
            if (item.getTitle().toString().equals(activity.getString(title))) {
                // Calls the item's invoke method by reflection, as choosing it from the menu
                // would.
                ReflectionHelpers.callInstanceMethod(item, "invoke");
            }
        }
        TestHost.idle();
    }

    /**
     * The names of the albums or songs in the list, in its order, leaving out the shuffle row.
     */
    private static List<String> names(MainActivity activity, int listId) throws Exception {
        // Two seconds of main looper time let delayed list loads run before the adapter is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TestHost.idle();
        // Reads the adapter's private data list; null entries are skipped, and anything that is
        // not an Album is cast to Song.
        List<?> data = ReflectionHelpers.getField(((AdapterView<?>) activity.findViewById(listId)).getAdapter(), "data");
        List<String> names = new ArrayList<String>();
        for (Object item : data) {
            if (item instanceof Album) {
                names.add(((Album) item).getName());
            } else if (item != null) {
                names.add(((Song) item).getName());
            }
        }
        return names;
    }

    private static TextView tabLabel(MainActivity activity, Fragments tab) {
        // The label is the topNavLL child at the tab's ordinal, so label order must follow the
        // enum.
        return (TextView) ((android.view.ViewGroup) activity.findViewById(R.id.topNavLL)).getChildAt(tab.ordinal());
    }

    private static View settingRow(MainActivity activity, int label) {
        ListView settings = (ListView) activity.findViewById(R.id.settingsLV);
        for (int i = 0; i < settings.getAdapter().getCount(); i++) {
            // Builds each row from the adapter instead of reading drawn children, so rows off
            // screen are found too; an unknown label ends in an AssertionError.
            View row = settings.getAdapter().getView(i, null, settings);
            if (((TextView) row.findViewById(R.id.label_TV)).getText().toString().equals(activity.getString(label))) {
                return row;
            }
        }
        throw new AssertionError("no setting row " + activity.getString(label));
    }
}

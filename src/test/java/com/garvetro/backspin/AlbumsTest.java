/*
 * Robolectric tests of the albums grid, driven through ScreenActions helpers that start
 * MainActivity with songs, open screens, pick menu items and wait for pending work. They check
 * cover loading, sorting from the activity's sort-by submenu, opening an album to its songs and
 * menu, pinch resizing after the purchase, playlist panels and late cover loads. Private helpers
 * invoke sort items by reflection, read covers and album names from the grid's visible cells, and
 * build two-finger touch sequences.
 */
package com.garvetro.backspin;

import static com.garvetro.backspin.ScreenActions.buyFromPrompt;
import static com.garvetro.backspin.ScreenActions.open;
import static com.garvetro.backspin.ScreenActions.pick;
import static com.garvetro.backspin.ScreenActions.queue;
import static com.garvetro.backspin.ScreenActions.row;
import static com.garvetro.backspin.ScreenActions.settle;
import static com.garvetro.backspin.ScreenActions.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvetro.backspin.dataAccess.SongDataAccess;
import com.garvetro.backspin.models.Fragments;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The h800dp qualifier gives a screen tall enough for every album to be laid out as a grid child,
 * which albums and row rely on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class AlbumsTest {

    /**
     * Set by each test; sortBy reads it.
     */
    private MainActivity activity;

    @Test
    public void theGridShowsCoversSortsByAlbumOrArtistAndAnAlbumOpensToItsSongsAndMenu() throws Exception {
        // As on a device, a cover path that names no image decodes to no bitmap.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // A real 30x20 red PNG, so a loaded cover can be checked by its size and a pixel's colour.
        File png = File.createTempFile("cover", ".png");
        Bitmap picture = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Only Second Wind's song has a cover path appended, so First Light should fall back to
        // ic_album_missing.
        activity = ScreenActions.start(
                "a.mp3|Morning Song|Alpha Band|First Light||Rock|1",
                "b.mp3|Evening Song|Alpha Band|First Light||Rock|2",
                "c.mp3|Open Road|The Beta Group|Second Wind||Jazz|1|" + png,
                "d.mp3|Late Train|Zed|Another Day||Jazz|1").get();
        open(activity, Fragments.ALBUMS);
        GridView grid = (GridView) activity.findViewById(R.id.albumsGV);
        // The cell's joined text must show the artist and a song count of 2.
        assertTrue(shown(row(grid, "First Light")).contains("Alpha Band|2 songs"));
        Bitmap cover = ((BitmapDrawable) cover(grid, "Second Wind")).getBitmap();
        assertEquals(Arrays.asList(30, 20, Color.RED), Arrays.asList(cover.getWidth(), cover.getHeight(), cover.getPixel(15, 10)));
        // Drawables are compared by constant state, because getDrawable may return a new instance
        // for the same resource.
        assertEquals(activity.getDrawable(R.drawable.ic_album_missing).getConstantState(), cover(grid, "First Light").getConstantState());

        // Item 0 sorts by album name and item 1 by artist. Articles are ignored, so The Beta Group
        // sorts as Beta Group, between Alpha Band and Zed.
        sortBy(0);
        assertEquals(Arrays.asList("Another Day", "First Light", "Second Wind"), albums(grid));
        sortBy(1);
        assertEquals(Arrays.asList("First Light", "Second Wind", "Another Day"), albums(grid));

        // settle lets the screen change finish before the album's views are read.
        grid.performItemClick(row(grid, "First Light"), 0, 0);
        settle();
        assertEquals("First Light", ((TextView) activity.findViewById(R.id.topLabelTV)).getText().toString());
        // Songs follow track order: Morning Song is track 1 and Evening Song is track 2.
        assertTrue(shown(activity.findViewById(R.id.albumLV)).matches(".*Morning Song.*Evening Song.*"));

        // Adding the open album to now playing must queue its songs in that same order.
        pick(activity.findViewById(R.id.topNavMenuIV), R.id.action_add_to_now_playing);
        assertEquals(Arrays.asList("Morning Song", "Evening Song"), queue(activity));
    }

    @Test
    public void pinchingResizesTheGridOnlyOnceBought() throws Exception {
        activity = ScreenActions.start().get();
        open(activity, Fragments.ALBUMS);
        GridView grid = (GridView) activity.findViewById(R.id.albumsGV);
        // Width before any gesture; a spread before buying must leave it unchanged.
        int width = grid.getRequestedColumnWidth();

        spread(grid, 200, 360);
        assertEquals(width, grid.getRequestedColumnWidth());

        // Find album art brings up the purchase prompt, which buyFromPrompt accepts, unlocking
        // pinch resizing.
        grid.performItemClick(row(grid, "First Light"), 0, 0);
        settle();
        pick(activity.findViewById(R.id.topNavMenuIV), R.id.action_find_album_art);
        buyFromPrompt(activity);
        spread(grid, 200, 360);
        // After buying, a single spread moves to the large column width.
        assertEquals((int) activity.getResources().getDimension(R.dimen.album_grid_column_width_large), grid.getRequestedColumnWidth());

        // Two more spreads reach the largest size and go past it; the extra is dropped, so one
        // pinch back steps down.
        spread(grid, 200, 360);
        spread(grid, 200, 360);
        spread(grid, 360, 200);
        assertEquals((int) activity.getResources().getDimension(R.dimen.album_grid_column_width_large), grid.getRequestedColumnWidth());
    }

    @Test
    public void openingAPlaylistShowsTheOpenAlbumsSongsAsTheyAreNow() throws Exception {
        activity = ScreenActions.start().get();
        open(activity, Fragments.ALBUMS);
        GridView grid = (GridView) activity.findViewById(R.id.albumsGV);
        grid.performItemClick(row(grid, "First Light"), 0, 0);
        settle();
        SongDataAccess songs = new SongDataAccess(activity);
        // The song is deleted after the album screen is already open, so the screen still showed
        // it when loaded.
        songs.delete(songs.getByMetadata("Evening Song", "Alpha Band", "First Light"));

        // A new playlist made from the album's menu opens in the panel.
        pick(activity.findViewById(R.id.topNavMenuIV), R.id.action_add_to_playlist);
        ListView choices = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // Row 0 of the playlist picker is clicked, and the next dialog asks for the name.
        choices.getAdapter().getView(0, null, choices).performClick();
        AlertDialog name = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(name).getView()).setText("Mix");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        String shown = shown(activity.findViewById(R.id.albumLV));
        // The panel must reflect the deletion: Morning Song is there and Evening Song is not. The
        // shown text is the failure message.
        assertTrue(shown, shown.contains("Morning Song") && !shown.contains("Evening Song"));
    }

    @Test
    public void aCoverLoadThatEndsAfterItsCellShowsAnotherAlbumLeavesThatAlbumsCoverToLoad() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File png = File.createTempFile("cover", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        activity = ScreenActions.start(
                "a.mp3|Morning Song|Alpha Band|First Light||Rock|1",
                "c.mp3|Open Road|The Beta Group|Second Wind||Jazz|1",
                "d.mp3|Late Train|Zed|Another Day||Jazz|1|" + png).get();
        // The cover loads are held until the grid is sorted by album, so they end after Another Day
        // has taken the first cell, the one First Light's load (which finds no art) was started for.
        List<Runnable> loads = new ArrayList<Runnable>();
        // Every AsyncTask started from now on is queued in loads instead of running, so the cover
        // loads can be finished at a chosen moment.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        open(activity, Fragments.ALBUMS);
        // Same as sortBy(0) but without settle, so the held loads stay queued.
        ReflectionHelpers.callInstanceMethod(activity.getSortByItem().getSubMenu().getItem(0), "invoke");
        // The held loads end only now, after the cells were reassigned by the sort.
        loads.forEach(Runnable::run);
        settle();

        // Loads now run at once; the next redraw loads Another Day's cover.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        sortBy(1);
        // A BitmapDrawable shows the PNG was loaded, not the missing-art image.
        assertTrue(cover((GridView) activity.findViewById(R.id.albumsGV), "Another Day") instanceof BitmapDrawable);
    }

    private void sortBy(int item) throws InterruptedException {
        // Calls the submenu item's invoke method by reflection, as a tap would, then waits for the
        // grid to redraw.
        ReflectionHelpers.callInstanceMethod(activity.getSortByItem().getSubMenu().getItem(item), "invoke");
        settle();
    }

    private static Drawable cover(GridView grid, String album) {
        return ((ImageView) row(grid, album).findViewById(R.id.albumCoverIV)).getDrawable();
    }

    private static List<String> albums(GridView grid) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Only cells currently attached as children are read, in their on-screen order.
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.albumNameTV)).getText().toString());
        }
        return names;
    }

    /**
     * Two fingers move from one span apart to the other, in 20 px steps: a spread, or a pinch.
     */
    private static void spread(GridView grid, int from, int to) throws InterruptedException {
        long time = SystemClock.uptimeMillis();
        // Example: 200 to 360 sends moves at 220, 240 and so on up to 360; 360 to 200 sends 340
        // down to 200. from and to must differ by a multiple of 20 for the loop to stop.
        int step = from < to ? 20 : -20;
        grid.dispatchTouchEvent(fingers(time, MotionEvent.ACTION_DOWN, 1, from));
        // The second finger's pointer index, 1, is packed into the action above
        // ACTION_POINTER_INDEX_SHIFT.
        grid.dispatchTouchEvent(fingers(time, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, from));
        for (int span = from + step; span != to + step; span += step) {
            grid.dispatchTouchEvent(fingers(time, MotionEvent.ACTION_MOVE, 2, span));
        }
        grid.dispatchTouchEvent(fingers(time, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, to));
        grid.dispatchTouchEvent(fingers(time, MotionEvent.ACTION_UP, 1, to));
        settle();
    }

    /**
     * All events share one down time and event time. Pointer i sits at x = 20 + i * span with y
     * 100, so two fingers are exactly span apart.
     */
    private static MotionEvent fingers(long time, int action, int count, int span) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 20 + i * span;
            coords[i].y = 100;
        }
        return MotionEvent.obtain(time, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void aFoundCoverThatIsNoImageIsOfferedWithoutACrash() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // A temporary folder holding Alpha Band/First Light.png, whose bytes are text rather than
        // an image; the backspin.coverDir property is set to it before the activity starts.
        File covers = Files.createTempDirectory("covers").toFile();
        new File(covers, "Alpha Band").mkdir();
        Files.write(new File(covers, "Alpha Band/First Light.png").toPath(), "cut short".getBytes());
        System.setProperty("backspin.coverDir", covers.getPath());
        activity = ScreenActions.start().get();
        open(activity, Fragments.ALBUMS);
        GridView grid = (GridView) activity.findViewById(R.id.albumsGV);
        grid.performItemClick(row(grid, "First Light"), 0, 0);
        settle();
        // The first pick brings the purchase prompt; after buying, the second pick runs the
        // search.
        pick(activity.findViewById(R.id.topNavMenuIV), R.id.action_find_album_art);
        buyFromPrompt(activity);
        pick(activity.findViewById(R.id.topNavMenuIV), R.id.action_find_album_art);

        // The file is offered for confirmation even though it does not decode; reaching this
        // dialog without an exception is the check.
        assertEquals("Use this image?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}

/*
 * Shows short hint dialogs on the main screen, each guarded by a boolean flag in a private
 * preferences file. The public methods pass their own key, title and text to showOnce. It checks
 * the disableTutorial option first, then the flag, sets the flag, and only then builds the dialog.
 */
package com.garvetro.backspin.utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.garvetro.backspin.MainActivity;
import com.garvetro.backspin.R;

/**
 * One-time hint dialogs. Each is shown at most once (the preference is written when it is shown)
 * and never while the option disableTutorial is 1.
 */
public class Tutorial {

    /**
     * Name of the preferences file that holds one flag per hint key.
     */
    private static final String preferencesKey = "tutorial";
    private static final String playlistImportKey = "playlistImportMessage";
    private static final String playlistEditKey = "playlistEditMessage";

    public static void showPlaylistImportMessage(MainActivity activity) {
        showOnce(activity, playlistImportKey, "Import playlists",
                "Backspin keeps its own playlists. To bring in the playlists already on this device, " +
                "use Import in Settings.");
    }

    public static void showPlaylistEditMessage(MainActivity activity) {
        showOnce(activity, playlistEditKey, "Edit playlists",
                "Tap Edit on a playlist to open it, then tap + beside songs, albums or artists in any " +
                "tab to add them to it.");
    }

    private static void showOnce(MainActivity activity, String key, String title, String message) {
        if (MainActivity.options.getOption("disableTutorial") == 1) {
            return;
        }
        SharedPreferences preferences = activity.getSharedPreferences(preferencesKey, Context.MODE_PRIVATE);
        if (preferences.getBoolean(key, false)) {
            return;
        }
        // commit writes synchronously before the dialog appears, so the hint counts as seen even
        // if the app stops while it is open.
        preferences.edit().putBoolean(key, true).commit();
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}

package com.garvetro.backspin;

import com.garvetro.backspin.models.Fragments;
import com.garvetro.backspin.models.Playlist;

import java.io.File;

/**
 * Runs with the imported playlist, or with null. In both cases the file at path is deleted
 * afterwards.
 */
class PlaylistAddedCallback implements PlaylistsFragment.PlaylistRunnable {
    final MainActivity$13 outer;
    final String path;

    PlaylistAddedCallback(MainActivity$13 outer, String path) {
        this.outer = outer;
        this.path = path;
    }

    public void run(Playlist playlist) {
        // If there is no playlist or the playlists fragment is not showing, the playlists tab is
        // reopened on the UI thread instead of adding the playlist in place.
        if (playlist == null || !(outer.activity.currentFragment instanceof PlaylistsFragment)) {
            outer.activity.runOnUiThread(new Runnable() {
                public void run() {
                    outer.activity.changeTab(Fragments.PLAYLISTS, true);
                }
            });
        } else {
            ((PlaylistsFragment) outer.activity.currentFragment).addPlaylist(playlist);
        }
        File file = new File(this.path);
        file.delete();
    }
}

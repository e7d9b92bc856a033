/*
 * Callback that receives a newly created playlist. If the playlists screen is showing and the
 * playlist is not null, the playlist is added to that screen. Otherwise the activity switches to
 * the playlists tab on its UI thread. In every case the file at the given path is then deleted.
 */
package com.garvetro.backspin;

import com.garvetro.backspin.models.Fragments;
import com.garvetro.backspin.models.Playlist;

import java.io.File;

class PlaylistAddedCallback implements PlaylistsFragment.PlaylistRunnable {
    final MainActivity activity;
    final String path;

    PlaylistAddedCallback(MainActivity activity, String path) {
        this.activity = activity;
        this.path = path;
    }

    public void run(Playlist playlist) {
        if (playlist == null || !(activity.currentFragment instanceof PlaylistsFragment)) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    activity.changeTab(Fragments.PLAYLISTS, true);
                }
            });
        } else {
            ((PlaylistsFragment) activity.currentFragment).addPlaylist(playlist);
        }
        new File(this.path).delete();
    }
}

/*
 * Abstract base for the app's music screens: each subclass must implement goToSong, and by default
 * the sort item is hidden and back presses are reported as unhandled.
 */
package com.garvetro.backspin;

import android.app.Fragment;
import android.content.Context;
import android.view.MenuItem;

public abstract class MusicFragment extends Fragment {
    public abstract void goToSong(MainActivity.NowPlayingSong song, Context context);

    public void setSortByClickListener(MenuItem sortByMenuItem) {
        if (sortByMenuItem != null) {
            sortByMenuItem.setOnMenuItemClickListener(null);
            sortByMenuItem.setVisible(false);
        }
    }

    public boolean onBackPressed() {
        return false;
    }
}

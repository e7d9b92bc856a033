/*
 * Progress dialog for a playlist import. show must run before addSong or dismiss, because both use
 * the dialog it creates. addSong increments a counter and rewrites the message, for example to
 * "Added 3 songs" after three calls. The cancel button only sets a flag, which callers poll
 * through isCanceled to stop their own work.
 */
package com.garvetro.backspin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ProgressBar;

public class PlaylistImportPopup {

    private Activity activity;
    private AlertDialog dialog;
    private int numSongs;
    /**
     * Set once by the cancel button and never reset, so one cancel stays visible for the popup's
     * lifetime.
     */
    private boolean canceled = false;

    public PlaylistImportPopup(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        dialog = new AlertDialog.Builder(activity)
                .setTitle("Importing Playlist")
                .setView(new ProgressBar(activity))
                .setMessage("Added " + numSongs + " songs")
                .setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        canceled = true;
                    }
                })
                .show();
    }

    public void addSong() {
        numSongs++;
        dialog.setMessage("Added " + numSongs + " songs");
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public boolean isCanceled() {
        return canceled;
    }
}

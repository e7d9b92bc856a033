/*
 * Shows a popup of actions for one song: play next, add to a playlist, add to now playing, delete
 * from the device, and edit tags. The menu is built around either a Song or a Uri; a Uri is turned
 * into a Song by a database lookup on its path when an item is clicked. setOnDeleteListener and
 * setPlaylistSong take effect for clicks that come after them. show inflates the menu, removes
 * delete in playlist context, sets the click handler and shows the popup. Both play actions queue
 * the entry from setPlaylistSong if one was set, and otherwise the plain song with the menu's
 * context.
 */
package com.garvetro.backspin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.garvetro.backspin.dataAccess.SongDataAccess;
import com.garvetro.backspin.models.PlaylistSong;
import com.garvetro.backspin.models.Song;
import com.garvetro.backspin.utilities.FileAccess;
import com.garvetro.backspin.utilities.Purchases;
import com.garvetro.backspin.utilities.Utilities;

import java.util.ArrayList;

public class SongContextMenu extends PopupMenu {

    MainActivity activity;
    Song song;
    Uri songUri;
    Runnable onDeleteListener;
    MainActivity.NowPlayingContext nowPlayingContext;
    /**
     * Set only by setPlaylistSong; when present, both play actions queue this entry instead of the
     * bare song.
     */
    MainActivity.NowPlayingSong nowPlayingSong = null;

    public SongContextMenu(MainActivity activity, View view, Song song, MainActivity.NowPlayingContext context) {
        super(activity, view);
        this.song = song;
        this.nowPlayingContext = context;
        this.activity = activity;
    }

    /**
     * Leaves song null; it is looked up from the Uri's path in the click handler.
     */
    public SongContextMenu(MainActivity activity, View view, Uri uri, MainActivity.NowPlayingContext context) {
        super(activity, view);

        songUri = uri;
        this.nowPlayingContext = context;
        this.activity = activity;
    }

    public void show() {
        getMenuInflater().inflate(R.menu.menu_song, getMenu());

        // In playlist context the delete action is removed, so this menu cannot delete the file
        // from a playlist view.
        if (nowPlayingContext == MainActivity.NowPlayingContext.PLAYLIST)
            getMenu().removeItem(R.id.action_delete);

        setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                SongDataAccess sda;
                // Runs only while song is still null; a found song is stored in the field and not
                // looked up again on later clicks.
                if (song == null && songUri != null) {
                    sda = new SongDataAccess(activity.getApplicationContext());
                    song = sda.getByUri(songUri.getPath());
                }

                // The play branches nest an if/else without braces; each else pairs with the
                // nearest unmatched if, so the chain still reaches the later item ids. The second
                // argument is true for play next and false for add to now playing.
                if (menuItem.getItemId() == R.id.action_play_next)
                    if (nowPlayingSong != null)
                        activity.addSongToNowPlaying(nowPlayingSong, true);
                    else
                        activity.addSongToNowPlaying(song, true, nowPlayingContext);

                else if (menuItem.getItemId() == R.id.action_add_to_playlist)
                    new AddToPlaylistPopup(activity, song).show();

                else if (menuItem.getItemId() == R.id.action_add_to_now_playing)
                    if (nowPlayingSong != null)
                        activity.addSongToNowPlaying(nowPlayingSong, false);
                    else
                        activity.addSongToNowPlaying(song, false, nowPlayingContext);

                else if (menuItem.getItemId() == R.id.action_delete) {
                    //songs outside the primary external storage get the SD card warning instead of the confirmation
                    if (song == null || song.getUri().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                        // With a null song the title shows an empty name.
                        new AlertDialog.Builder(activity).setTitle("Delete song \"" + (song == null ? "" : song.getName()) + "\" from device?")
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        //delete locally if the song is known
                                        if (song != null) {
                                            SongDataAccess sda = new SongDataAccess(activity.getApplicationContext());
                                            sda.delete(song);
                                        }
                                        if (onDeleteListener != null)
                                            onDeleteListener.run();
                                        // Passing null clears any undo action the activity holds,
                                        // and only then is the song removed from now playing.
                                        activity.setUndoAction(null);
                                        activity.removeSongFromNowPlaying(song);
                                    }
                                })
                                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                })
                                .show();

                    } else {
                        // Reached only for a non-null song whose path lies outside primary
                        // external storage, so song cannot be null in this dialog's handler.
                        new AlertDialog.Builder(activity)
                                .setMessage(R.string.sd_card_delete_message)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        //delete locally
                                        SongDataAccess sda = new SongDataAccess(activity.getApplicationContext());
                                        sda.delete(song);
                                        if (onDeleteListener != null)
                                            onDeleteListener.run();
                                        activity.setUndoAction(null);
                                        activity.removeSongFromNowPlaying(song);
                                    }
                                })
                                .setNegativeButton(R.string.cancel, null)
                                .show();
                    }
                } else if (menuItem.getItemId() == R.id.action_tag_editor && song != null) {
                    // Files on secondary storage get only a notice, and users without the local
                    // purchase get the upgrade prompt tagged "tag_editor"; only purchased users
                    // reach the editor.
                    if (Utilities.songIsOnSecondaryStorage(song))
                        new AlertDialog.Builder(activity)
                                .setTitle(activity.getString(R.string.file_on_secondary_storage))
                                .setPositiveButton(activity.getString(R.string.ok), null)
                                .show();
                    else if (Purchases.hasPurchasedLocal(activity)) {
                        View popupView = activity.getLayoutInflater().inflate(R.layout.tag_editor, null);
                        final EditText nameText = (EditText) popupView.findViewById(R.id.nameField);
                        final EditText artistText = (EditText) popupView.findViewById(R.id.artistField);
                        final EditText albumText = (EditText) popupView.findViewById(R.id.albumField);
                        final EditText composerText = (EditText) popupView.findViewById(R.id.composerField);
                        nameText.setText(song.getName());
                        artistText.setText(song.getArtistName());
                        albumText.setText(song.getAlbumName());
                        composerText.setText(song.getComposer());
                        new AlertDialog.Builder(activity).setView(popupView)
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Gathers the tag keys whose field text differs from the
                                        // song, updating the song as it goes; for example, editing
                                        // only artist and album gives [artist, album]. A null
                                        // current value always counts as changed, because equals
                                        // never matches null.
                                        ArrayList<String> keys = new ArrayList<>();
                                        if (!nameText.getText().toString().equals(song.getName())) {
                                            keys.add("title");
                                            song.setName(nameText.getText().toString());
                                        }
                                        if (!artistText.getText().toString().equals(song.getArtistName())) {
                                            keys.add("artist");
                                            song.setArtistName(artistText.getText().toString());
                                        }
                                        if (!albumText.getText().toString().equals(song.getAlbumName())) {
                                            keys.add("album");
                                            song.setAlbumName(albumText.getText().toString());
                                        }
                                        if (!composerText.getText().toString().equals(song.getComposer())) {
                                            keys.add("composer");
                                            song.setComposer(composerText.getText().toString());
                                        }
                                        // The file is written only when at least one tag changed,
                                        // and only the changed keys are passed.
                                        if (keys.size() > 0)
                                            FileAccess.updateSong(activity, song, keys);
                                    }
                                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {}
                        }).show();
                    } else
                        new PurchaseAlertDialog(activity).show("tag_editor");
                }
                // Returning false reports the click as not handled by this listener.
                return false;
            }
        });
        // Runs after the delete item may have been removed, so it works on the final menu before
        // it is shown.
        Utilities.disablePopupMenuItems(getMenu(), activity);
        super.show();
    }

    public void setOnDeleteListener(Runnable run) {
        onDeleteListener = run;
    }

    public void setPlaylistSong(PlaylistSong playlistSong) {
        // Uses the same PLAYLIST context and entry id that NowPlayingPlaylistThread builds for the
        // songs it queues.
        nowPlayingSong = new MainActivity.NowPlayingSong(playlistSong.getSong(), MainActivity.NowPlayingContext.PLAYLIST, playlistSong.getId());
    }
}

/*
 * Asks the user for a playlist name and creates a playlist holding the given songs. show() reads
 * the existing playlists once and prefills the field with a suggested name. When
 * Utilities.isValidName rejects the typed name, a second dialog asks whether to replace the
 * playlist of that name, which is then closed and deleted. Both paths end in createPlaylist, which
 * adds every song, stores the count and opens the playlist.
 */
package com.garvetro.backspin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.garvetro.backspin.dataAccess.PlaylistSongDataAccess;
import com.garvetro.backspin.dataAccess.PlaylistsDataAccess;
import com.garvetro.backspin.models.Playlist;
import com.garvetro.backspin.models.Song;
import com.garvetro.backspin.utilities.Utilities;

import java.util.List;

public class CreatePlaylistPopup
{
    MainActivity activity;
    /**
     * Added in list order; an empty list gives an empty playlist whose count is left unchanged.
     */
    List<Song> songs;

    public CreatePlaylistPopup(MainActivity activity, List<Song> songs)
    {
        this.activity = activity;
        this.songs = songs;
    }

    public void show()
    {

        final EditText input = new EditText(activity);

        final PlaylistsDataAccess pda = new PlaylistsDataAccess(activity.getApplicationContext());
        // Read once when the dialog opens; this list serves both to validate the typed name and to
        // find the playlist to overwrite, so playlists created later are not seen.
        final List<Playlist> playlists = pda.getAll(false, false, activity);

        String newPlaylist = Utilities.getNextPlaylistName(activity.getString(R.string.new_playlist), playlists);

        input.setText(newPlaylist);
        input.setSelectAllOnFocus(true);
        input.setSingleLine(true);

        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.new_playlist))
                .setMessage(activity.getString(R.string.new_playlist_message))
                .setView(input)
                .setPositiveButton(activity.getString(R.string.create), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        final String value = input.getText().toString();
                        // A rejected name is handled as a clash, and nothing is deleted until the
                        // user answers Yes.
                        if(!Utilities.isValidName(playlists, value))
                        {
                            new AlertDialog.Builder(activity)
                                    .setTitle("Are you sure?")
                                    .setMessage("Playlist name already in use, save over existing?")
                                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            final PlaylistsDataAccess pda = new PlaylistsDataAccess(activity.getApplicationContext());
                                            for(Playlist p : playlists)
                                            {
                                                // Null entries are skipped and the match is
                                                // case-sensitive; the break below means only the
                                                // first playlist with that name is replaced.
                                                if(p != null && value.equals(p.getName()))
                                                {
                                                    activity.closePlaylist(p);
                                                    pda.deleteById(p.getId());
                                                    break;
                                                }
                                            }
                                            createPlaylist(value);
                                        }
                                    })
                                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    })
                                    .show();
                        }
                        else
                        {
                            createPlaylist(value);
                        }

                        // Runs as soon as Create is handled; the confirmation dialog does not
                        // block, so the undo action is cleared even if the user later answers No.
                        activity.setUndoAction(null);
                    }

                    private void createPlaylist(String value)
                    {
                        Playlist newPlaylist = Utilities.createNewPlaylist(value, false, activity);
                        PlaylistSongDataAccess playlistSongDataAccess = new PlaylistSongDataAccess(activity.getApplicationContext());

                        for(Song song : songs)
                        {
                            // Each song gets its own entry from addSongToPlaylist, and that entry
                            // is also appended to the playlist's in-memory list.
                            newPlaylist.getPlaylistSongs().add(playlistSongDataAccess.addSongToPlaylist(song.getId(), newPlaylist.getId(), true, activity));
                        }
                        PlaylistsDataAccess pda = new PlaylistsDataAccess(activity.getApplicationContext());

                        // Adds the song count to whatever the count column already holds: three
                        // songs on a column reading 0 give 3.
                        newPlaylist.setSongCount(newPlaylist.getSongCountCol() + songs.size());
                        pda.update(newPlaylist);
                        activity.openPlaylist(newPlaylist);
                    }
                })
                .setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Canceled.
                    }
                })
                .show();
    }
}

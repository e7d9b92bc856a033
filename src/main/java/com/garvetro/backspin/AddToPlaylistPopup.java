/*
 * Shows a dialog whose first row offers to create a new playlist and whose other rows are the
 * stored playlists; tapping a row adds the given songs to that playlist. show() loads the
 * playlists into a field and builds the dialog. The adapter's click handlers later search that
 * field by name and dismiss the dialog through the shared dialog field. Row 0 passes the songs to
 * CreatePlaylistPopup. Any other row is highlighted, and after 100 ms each song is inserted, the
 * playlist's stored count is raised, and the playlists fragment is told if it is on screen.
 */
package com.garvetro.backspin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garvetro.backspin.dataAccess.PlaylistSongDataAccess;
import com.garvetro.backspin.dataAccess.PlaylistsDataAccess;
import com.garvetro.backspin.models.Playlist;
import com.garvetro.backspin.models.PlaylistSong;
import com.garvetro.backspin.models.Song;

import java.util.ArrayList;
import java.util.List;

public class AddToPlaylistPopup {
    /**
     * Assigned in show() and dismissed from the adapter's click handlers; it is null until show()
     * has run.
     */
    private AlertDialog dialog;

    private Activity activity;
    /**
     * Songs to add; the single-song constructor wraps its one song in a new list so both paths
     * share the same loop.
     */
    private List<Song> songs;
    /**
     * Loaded by show(); the delayed click handler looks up the tapped name here, so it must be
     * filled before any row can be clicked.
     */
    private List<Playlist> playlists;

    public AddToPlaylistPopup(Activity activity, List<Song> songs)
    {
        this.activity = activity;
        this.songs = songs;
    }

    public AddToPlaylistPopup(Activity activity, Song song)
    {
        this.activity = activity;
        this.songs = new ArrayList<>();
        this.songs.add(song);
    }

    public void show()
    {
        PlaylistsDataAccess playlistDataAccess = new PlaylistsDataAccess(activity.getApplicationContext());
        // The activity is cast to MainActivity here and in several handlers, so this popup only
        // works when opened from that activity.
        playlists = playlistDataAccess.getAll(true, false, (MainActivity)activity);

        List<String> playlistNames = new ArrayList<>();
        // Index 0 is reserved for the create option, so the stored playlist at index i appears at
        // list position i+1; getView treats position 0 as this entry.
        playlistNames.add(0, activity.getString(R.string.create_new_playlist));

        for(Playlist playlist : playlists)
        {
            playlistNames.add(playlist.getName());
        }

        ListView list = new ListView(activity);

        ArrayAdapter<String> adapter = new PlaylistPopupArrayAdapter(android.R.layout.simple_list_item_1, playlistNames);

        list.setAdapter(adapter);

        dialog = new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.add_to_playlist))
                .setMessage(activity.getString(R.string.add_to_playlist_message))
                .setView(list)
                .setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener()
                {
                    // Empty handler: the Cancel button only closes the dialog.
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                    }
                })
                .show();
    }

    /**
     * Each row acts as a button: position 0 opens the create popup and the others add the songs.
     * The adapter reads the outer popup's dialog, songs, playlists and activity fields.
     */
    public class PlaylistPopupArrayAdapter extends ArrayAdapter<String>
    {
        int resource;
        List<String> data;

        public PlaylistPopupArrayAdapter(int resource, List<String> objects)
        {
            super(activity, resource, objects);
            this.resource = resource;
            data = objects;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A row is inflated only when none is recycled; simple_list_item_1's root is a
            // TextView, which the cast below relies on.
            if(convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater) activity.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(resource, null);
            }

            final TextView textView = (TextView) convertView;

            textView.setText(data.get(position));

            // The listener is replaced on every bind, so a recycled view never keeps the action
            // from its earlier position.
            if(position == 0)
                textView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // This dialog is closed before the create popup opens, so the two dialogs
                        // never stack.
                        dialog.dismiss();
                        new CreatePlaylistPopup((MainActivity)activity, songs).show();
                    }
                });

            else
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        // The row is highlighted first, and the work below is posted 100 ms later
                        // so the highlight is visible before the dialog closes.
                        textView.setBackgroundColor(((MainActivity)activity).getThemeColor(R.attr.primary_highlight));
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run()
                            {
                                Playlist selectedPlaylist = null;

                                // The playlist is matched by name, not by index; if two playlists
                                // share a name, the first match in load order is used.
                                for(Playlist playlist : playlists)
                                {
                                    if(playlist.getName().equals(data.get(position)))
                                    {
                                        selectedPlaylist = playlist;
                                        break;
                                    }
                                }

                                PlaylistSongDataAccess playlistSongDataAccess = new PlaylistSongDataAccess(activity.getApplicationContext());

                                List<PlaylistSong> playlistSongs = new ArrayList<>();
                                for(Song song : songs) {
                                    // Null entries in songs are skipped. Each add is placed
                                    // after the playlist's last entry.
                                    if (song != null)
                                        playlistSongs.add(playlistSongDataAccess.addSongToPlaylist(song.getId(), selectedPlaylist.getId(), true, ((MainActivity) activity)));
                                }

                                PlaylistsDataAccess playlistsDataAccess = new PlaylistsDataAccess(activity.getApplicationContext());
                                // The cached count is raised by the size of the list; for example,
                                // a playlist at 10 with 3 songs added becomes 13.
                                selectedPlaylist.setSongCount(selectedPlaylist.getSongCountCol() + songs.size());
                                PlaylistsDataAccess.update(selectedPlaylist);

                                dialog.dismiss();

                                // Only when the playlists fragment is current does it receive the
                                // new PlaylistSong rows for this playlist's id.
                                if(((MainActivity) activity).getCurrentFragment() instanceof PlaylistsFragment) {
                                    ((PlaylistsFragment) ((MainActivity) activity).getCurrentFragment()).addSong(selectedPlaylist.getId(), playlistSongs);
                                }
                            }
                        }, 100);
                    }
                });

            return convertView;
        }
    }
}

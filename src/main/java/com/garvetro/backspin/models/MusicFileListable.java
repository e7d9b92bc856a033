/*
 * Binds a single music-file row in two folder list screens, and resets every widget and listener
 * on each bind because the view holders are recycled from other rows. In the folder browser, the
 * row gets a song context menu, a touch gesture that starts playback of the folder's music files
 * from this one, now-playing highlighting, and add-to-playlist buttons while the playlist panel is
 * open. In the exclude screen, it shows an Include or Exclude toggle with strike-through text, and
 * a press updates the excluded paths and the songs' disabled flag before asking the activity to
 * redraw its lists.
 */
package com.garvetro.backspin.models;

import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.view.View;

import com.garvetro.backspin.AddToPlaylistPopup;
import com.garvetro.backspin.ExcludeFoldersFragment;
import com.garvetro.backspin.FoldersFragment;
import com.garvetro.backspin.HighlightButtonTouchListener;
import com.garvetro.backspin.MainActivity;
import com.garvetro.backspin.R;
import com.garvetro.backspin.SongContextMenu;
import com.garvetro.backspin.SongGestureListener;
import com.garvetro.backspin.dataAccess.SongDataAccess;
import com.garvetro.backspin.utilities.ExcludedPaths;
import com.garvetro.backspin.utilities.Utilities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MusicFileListable extends FileListable {
    public MusicFileListable(String path) {
        super(path);
    }

    @Override
    public void setView(int position, final FoldersFragment.ViewHolder viewHolder, final MainActivity activity, final FoldersFragment.FolderArrayAdapter adapter) {
        // A file row has no track count, so the count widgets a folder row may have left visible
        // on this recycled holder are hidden and emptied.
        viewHolder.fileCountTV.setVisibility(View.INVISIBLE);
        viewHolder.fileCountTV.setText("");
        viewHolder.trackCountLabelTV.setVisibility(View.INVISIBLE);
        viewHolder.trackCountLabelTV.setText("");
        viewHolder.fileCountLL.setVisibility(View.GONE);
        viewHolder.playBtnIV.setVisibility(View.GONE);
        viewHolder.itemOpenMenuIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URI carries only the file path, with no scheme or authority.
                Uri songUri = new Uri.Builder()
                        .path(MusicFileListable.this.path)
                        .build();

                SongContextMenu popupMenu = new SongContextMenu(
                        activity,
                        viewHolder.itemOpenMenuIV,
                        songUri,
                        MainActivity.NowPlayingContext.FOLDER
                );
                // When the menu deletes the song, this entry leaves the adapter's list, the list
                // is refreshed, and the whole activity is recreated.
                Runnable onDelete = new Runnable() {
                    @Override
                    public void run() {
                        adapter.getData().remove(MusicFileListable.this);
                        adapter.notifyDataSetChanged();
                        activity.recreate();
                    }
                };
                popupMenu.setOnDeleteListener(onDelete);
                popupMenu.show();
            }
        });

        // Any click listener left by a previous binding is removed, because taps on a song row are
        // handled by the gesture listener below.
        viewHolder.convertView.setOnClickListener(null);
        viewHolder.convertView.setOnTouchListener(new SongGestureListener(activity, true, new Runnable() {
            @Override
            public void run() {
                // The highlight is set at once, and the loading work is posted to this thread's
                // looper, so it runs in a later message and the highlight can be drawn first.
                viewHolder.wrapperRL.setBackgroundColor(activity.getThemeColor(R.attr.primary_highlight));

                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        SongDataAccess sda = new SongDataAccess(activity.getApplicationContext());
                        // The two lists stay parallel, one entry per music file in adapter order.
                        // Only the tapped song is read from the database, and the others stay null
                        // for the load thread that receives both lists. For example, with entries
                        // x.mp3 and the tapped y.mp3 passing fileIsMusicFile, songPaths is [x.mp3,
                        // y.mp3], songs is [null, song of y], and songIndex is 1.
                        List<String> songPaths = new ArrayList<String>();
                        List<Song> songs = new ArrayList<Song>();
                        int songIndex = 0;
                        for (FileListable listable : adapter.getData()) {
                            // The adapter data can hold null entries, and these are skipped.
                            if (listable == null) {
                                continue;
                            }
                            if (!Utilities.fileIsMusicFile(listable.getPath())) {
                                continue;
                            }
                            songPaths.add(listable.getPath());
                            // If no entry matches this path, songIndex stays 0.
                            if (listable.getPath().equals(path)) {
                                songs.add(sda.getByUri(listable.getPath()));
                                songIndex = songs.size() - 1;
                            } else {
                                songs.add(null);
                            }
                        }
                        //set now playing
                        viewHolder.convertView.invalidate();
                        // Playback starts with the sparse list straight away, so the tapped song
                        // plays without waiting for the rest of the folder to be read. The thread
                        // is handed to the activity before it is started.
                        Thread loadThread = new FoldersFragment.LoadSongsThread(activity, adapter.getParentFile(), songPaths, songs, songIndex);
                        activity.playSong(songs, songIndex, MainActivity.NowPlayingContext.FOLDER);
                        activity.setNowPlayingLoaderThread(loadThread);
                        loadThread.start();
                    }
                });
            }
        }, true));

        // This clears a highlight left by an earlier tap on a recycled row.
        viewHolder.wrapperRL.setBackgroundColor(activity.getThemeColor(R.attr.fully_transparent));
        // The now-playing check matches this path within the folder context only. Both branches
        // set the same background.
        if (activity.isNowPlaying(path, MainActivity.NowPlayingContext.FOLDER)) {
            viewHolder.fileNameTV.setTextColor(activity.getThemeColor(R.attr.text_highlight));
            viewHolder.convertView.setBackgroundColor(activity.getThemeColor(R.attr.primary_background));
            viewHolder.playBtnIV.setBackgroundResource(R.drawable.ic_action_play_highlight);
            viewHolder.playBtnIV.setVisibility(View.VISIBLE);
        } else {
            viewHolder.fileNameTV.setTextColor(activity.getThemeColor(R.attr.text_primary));
            viewHolder.playBtnIV.setVisibility(View.GONE);
            viewHolder.convertView.setBackgroundColor(activity.getThemeColor(R.attr.primary_background));
        }
        // The add-to-playlist button is shown and wired only while the playlist panel is open.
        // Otherwise it is hidden.
        if (activity.isPlaylistPanelOpen()) {
            viewHolder.addToPlaylistBtn.setVisibility(View.VISIBLE);
            viewHolder.addToPlaylistBtn.setOnTouchListener(new HighlightButtonTouchListener(activity, viewHolder.addToPlaylistBtn));

            viewHolder.addToPlaylistBtn.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The song is looked up by path at click time. If it has no database
                            // record, the click does nothing.
                            SongDataAccess sda = new SongDataAccess(activity.getApplicationContext());
                            Song song = sda.getByUri(path);
                            if (song != null) {
                                activity.addSongToActivePlaylist(
                                        song.getId(),
                                        viewHolder.convertView
                                );
                            }
                        }
                    });
            // A long press opens the playlist chooser instead, and returning true consumes the
            // press so that the plain click action does not run as well.
            viewHolder.addToPlaylistBtn.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    SongDataAccess sda = new SongDataAccess(activity.getApplicationContext());
                    Song song = sda.getByUri(path);
                    AddToPlaylistPopup popup = new AddToPlaylistPopup(
                            activity,
                            song
                    );
                    popup.show();
                    return true;
                }
            });
        } else {
            viewHolder.addToPlaylistBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void setView(int position, final ExcludeFoldersFragment.ViewHolder viewHolder, final MainActivity activity, final ExcludeFoldersFragment.FolderArrayAdapter adapter) {
        // These are the same resets as in the browser binding, because this holder is recycled
        // too.
        viewHolder.fileCountTV.setVisibility(View.INVISIBLE);
        viewHolder.fileCountTV.setText("");
        viewHolder.trackCountLabelTV.setVisibility(View.INVISIBLE);
        viewHolder.trackCountLabelTV.setText("");
        viewHolder.fileCountLL.setVisibility(View.GONE);
        viewHolder.playBtnIV.setVisibility(View.GONE);
        viewHolder.convertView.setOnClickListener(null);
        viewHolder.wrapperRL.setBackgroundColor(activity.getThemeColor(R.attr.fully_transparent));
        viewHolder.fileNameTV.setTextColor(activity.getThemeColor(R.attr.text_primary));
        viewHolder.playBtnIV.setVisibility(View.GONE);
        viewHolder.convertView.setBackgroundColor(activity.getThemeColor(R.attr.primary_background));
        viewHolder.excludeBtn.setBackgroundResource(R.drawable.button_rounded_corner_white);
        // The excluded state decides the button label, its colour, the strike-through and what a
        // press does. The strike-through flag is set or cleared with a bitmask, so the other paint
        // flags are kept.
        if (ExcludedPaths.isPathExcluded(path, activity)) {
            viewHolder.excludeBtn.setText("Include");
            viewHolder.excludeBtn.setTextColor(activity.getThemeColor(R.attr.text_include));
            viewHolder.fileNameTV.setPaintFlags(viewHolder.fileNameTV.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            viewHolder.excludeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // As in playback, the highlight is shown first and the work runs in a posted
                    // message, which then restores the button's normal background.
                    viewHolder.excludeBtn.setBackgroundColor(activity.getThemeColor(R.attr.primary_highlight));
                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            viewHolder.excludeBtn.setBackgroundResource(R.drawable.button_rounded_corner_white);
                            // Including a file also passes every path from getParentPaths to
                            // includePaths, along with the file itself. The set keeps duplicates
                            // out.
                            Set<String> pathsToInclude = new HashSet<String>();
                            pathsToInclude.add(path);
                            pathsToInclude.addAll(ExcludedPaths.getParentPaths(path));
                            ExcludedPaths.includePaths(pathsToInclude, activity);
                            List<String> songPaths = new ArrayList<String>();
                            songPaths.add(path);
                            SongDataAccess sda = new SongDataAccess(activity.getApplicationContext());
                            // The false flag reverses the true that the exclude branch passes for
                            // the same single path.
                            sda.disableSongsByUrl(songPaths, false);
                            // Redrawing the lists rebinds this row, which flips it between Include
                            // and Exclude.
                            activity.invalidateListViews();
                        }
                    });
                }
            });
        } else {
            viewHolder.excludeBtn.setText("Exclude");
            viewHolder.excludeBtn.setTextColor(activity.getThemeColor(R.attr.text_exclude));
            viewHolder.fileNameTV.setPaintFlags(viewHolder.fileNameTV.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            viewHolder.excludeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewHolder.excludeBtn.setBackgroundColor(activity.getThemeColor(R.attr.primary_highlight));
                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            viewHolder.excludeBtn.setBackgroundResource(R.drawable.button_rounded_corner_white);
                            // Excluding touches only the file itself, unlike including, which also
                            // passes the parent paths.
                            Set<String> paths = new HashSet<String>();
                            paths.add(path);
                            ExcludedPaths.excludePaths(paths, activity);
                            List<String> songPaths = new ArrayList<String>();
                            songPaths.add(path);
                            SongDataAccess sda = new SongDataAccess(activity.getApplicationContext());
                            sda.disableSongsByUrl(songPaths, true);
                            activity.invalidateListViews();
                        }
                    });
                }
            });
        }
    }
}

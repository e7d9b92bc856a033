/*
 * Represents one Google Drive file or folder in the cloud browser tree. The constructor builds the
 * node's path from its parent's path and the file title. That path is the key for finding the
 * file's saved streamed song and for marking the open folder and the playing row. A folder row
 * loads its children on a background task, then opens; the children are fetched once and cached. A
 * file row plays on a gesture, queuing every playable row of the adapter. While the playlist panel
 * is open, a file row can also add itself to the active playlist.
 */
package com.garvetro.backspin.models;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.google.api.services.drive.model.File;
import com.garvetro.backspin.CloudFragment;
import com.garvetro.backspin.DriveApi;
import com.garvetro.backspin.HighlightButtonTouchListener;
import com.garvetro.backspin.MainActivity;
import com.garvetro.backspin.R;
import com.garvetro.backspin.SongGestureListener;
import com.garvetro.backspin.dataAccess.SongDataAccess;

import java.util.ArrayList;
import java.util.List;

public class DriveListable implements CloudListable {

    public enum FileType {
        UNKNOWN, FILE, FOLDER
    }

    /**
     * FILE rows play and stream; any other type is handled as a folder.
     */
    private FileType fileType = FileType.UNKNOWN;
    File file;
    /**
     * Song for this file, filled in by the first getSong call and reused after that.
     */
    private StreamedSong streamedSong;
    DriveApi mDriveApi;
    CloudListable parent;

    /**
     * Cached child nodes; null until the first getContents call.
     */
    List<CloudListable> children = null;

    public DriveListable(File file, FileType fileType, CloudListable parent, DriveApi api) {
        mDriveApi = api;
        this.parent = parent;
        this.file = file;
        this.fileType = fileType;

        // A node with no parent, or whose parent has a null path like the service root, starts at
        // "/"; for example a.mp3 in Music under the root gets "/Music/a.mp3".
        if (parent == null || parent.getPath(false) == null) {
            path = "/" + file.getTitle();
        } else {
            path = parent.getPath(false) + "/" + file.getTitle();
        }
    }

    public void setView(final int position, final CloudFragment.ViewHolder viewHolder, final MainActivity activity, final CloudFragment.DropboxArrayAdapter adapter) {

        viewHolder.itemOpenMenuIV.setVisibility(View.INVISIBLE);

        if (fileType != FileType.FILE) {
            viewHolder.wrapperRL.setBackgroundColor(activity.getThemeColor(R.attr.fully_transparent));

            // Highlights the row of the folder the fragment currently has open, matched by path.
            if (viewHolder.fragment.getOpenedFolder() != null &&
                    path.equals(viewHolder.fragment.getOpenedFolder().getPath(false))) {
                viewHolder.convertView.setBackgroundColor(activity.getThemeColor(R.attr.primary_foreground));
                viewHolder.playBtnIV.setBackgroundResource(R.drawable.ic_action_folder_open);

            } else {
                viewHolder.convertView.setBackgroundColor(activity.getThemeColor(R.attr.primary_background));
                viewHolder.playBtnIV.setBackgroundResource(R.drawable.ic_action_folder);
            }

            // Set last, so this closed-folder icon replaces the icon chosen above in both
            // branches.
            viewHolder.playBtnIV.setBackgroundResource(R.drawable.ic_action_folder);
            viewHolder.playBtnIV.setVisibility(View.VISIBLE);

            // Folders get no add button in either case.
            if (activity.isPlaylistPanelOpen()) {
                viewHolder.addToPlaylistBtn.setVisibility(View.GONE);
            } else {
                viewHolder.addToPlaylistBtn.setVisibility(View.GONE);
            }

            final CloudListable folderListable = this;

            // Rows are recycled, so a touch listener left from a file row is removed before the
            // folder's click listener is set.
            viewHolder.convertView.setOnTouchListener(null);

            viewHolder.convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewHolder.wrapperRL.setBackgroundColor(activity.getThemeColor(R.attr.primary_highlight));

                    Handler handler = new Handler();
                    handler.post(new Runnable(){
                        public void run() {

                            viewHolder.wrapperRL.setBackgroundColor(activity.getThemeColor(R.attr.primary_highlight));

                            AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

                                @Override
                                protected Void doInBackground(Void... params) {

                                    folderListable.getContents();
                                    viewHolder.fragment.openFolder(adapter, folderListable);
                                    return null;
                                }

                            };

                            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    });
                }
            });
        } else {
            viewHolder.wrapperRL.setBackgroundColor(activity.getThemeColor(R.attr.fully_transparent));
            viewHolder.playBtnIV.setVisibility(View.GONE);

            // Likewise, a folder's click listener is removed from a recycled row.
            viewHolder.convertView.setOnClickListener(null);

            viewHolder.convertView.setOnTouchListener(new SongGestureListener(activity, true, new Runnable() {
                @Override
                public void run() {
                    viewHolder.wrapperRL.setBackgroundColor(activity.getThemeColor(R.attr.primary_highlight));

                    AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... params) {
                            List<Song> songs = new ArrayList<Song>();

                            // position counts all adapter rows, but the queue holds only songs, so
                            // newPos shifts down for each null row and each non-song row before
                            // the tapped one. For rows [folder, a.mp3, b.mp3] with b tapped at 2,
                            // the folder gives no song while songs is empty and 0 < 2, so newPos
                            // becomes 1, which is b's index in the queue.
                            int newPos = position;

                            for (CloudListable listable : adapter.getData()) {
                                if (listable == null) {
                                    newPos--;
                                    continue;
                                }

                                // Runs on the task thread because getSong may read and write the
                                // database; folders return null and are skipped.
                                StreamedSong song = listable.getSong(activity, false, true);

                                if (song != null) {
                                    songs.add(song);
                                } else if(songs.size() < newPos) {
                                    newPos--;
                                }
                            }

                            final int finalPosition = newPos;
                            // Playback starts on the UI thread with the queue built above.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    activity.playSong(songs, finalPosition, MainActivity.NowPlayingContext.DROPBOX);
                                }
                            });

                            return null;
                        }
                    };

                    asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }, true));


            // The row is marked playing if the player matches either the file name after the last
            // slash or this row's cached song.
            if (activity.isNowPlaying(path.substring(path.lastIndexOf('/') + 1), MainActivity.NowPlayingContext.DROPBOX) ||
                    (streamedSong != null && activity.isNowPlaying(streamedSong, MainActivity.NowPlayingContext.DROPBOX))) {

                viewHolder.fileNameTV.setTextColor(activity.getThemeColor(R.attr.text_highlight));
                viewHolder.playBtnIV.setBackgroundResource(R.drawable.ic_action_play_highlight);
                viewHolder.playBtnIV.setVisibility(View.VISIBLE);
            } else {
                viewHolder.fileNameTV.setTextColor(activity.getThemeColor(R.attr.text_primary));
                viewHolder.playBtnIV.setVisibility(View.GONE);
            }

            if(activity.isPlaylistPanelOpen()) {
                viewHolder.addToPlaylistBtn.setVisibility(View.VISIBLE);

                viewHolder.addToPlaylistBtn.setOnTouchListener(new HighlightButtonTouchListener(activity, viewHolder.addToPlaylistBtn));

                viewHolder.addToPlaylistBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

                            @Override
                            protected Void doInBackground(Void... params) {
                                SongDataAccess sda = new SongDataAccess(activity.getApplicationContext());
                                StreamedSong song = null;

                                // song starts null, so every tap takes this row's saved song.
                                if (song == null) {
                                    Log.e("link", file.getWebContentLink());
                                    song = getSong(activity, true, true);
                                } else {
                                    song.setAccessToken(mDriveApi.getAccessToken());
                                }

                                final StreamedSong finalSong = song;

                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Playlist changes happen on the UI thread, using the
                                        // saved song's id.
                                        activity.addSongToActivePlaylist(finalSong.getId(), viewHolder.convertView);
                                    }
                                });

                                return null;
                            }
                        };

                        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });

                viewHolder.addToPlaylistBtn.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Consumes long presses so they do nothing on the add button.
                        return true;
                    }
                });
            } else {
                viewHolder.addToPlaylistBtn.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public StreamedSong getSong(Context context, boolean returnNullIfNotInDB, boolean insertInDBIfNotPresent) {
        if (fileType == FileType.FILE) {
            SongDataAccess sda = null;

            // Only the first call looks up or builds the song; later calls return the cached
            // object as it is, with no token refresh.
            if (streamedSong == null) {

                sda = new SongDataAccess(context.getApplicationContext());
                // Saved songs are keyed by this node's path.
                streamedSong = sda.getStreamedByPath(path);

                if (streamedSong == null) {
                    Log.e("link", "" + file.getDownloadUrl());
                    // A new song streams from the file's web content link with the current Drive
                    // access token; when insertInDBIfNotPresent is false it exists only in memory.
                    streamedSong = new StreamedSong(path, file.getWebContentLink(), mDriveApi.getAccessToken());
                    if (insertInDBIfNotPresent)
                        sda.insert(streamedSong);
                } else {
                    // A saved song gets a fresh token, and its link is replaced and marked loaded
                    // when Drive now reports a different one.
                    streamedSong.setAccessToken(mDriveApi.getAccessToken());

                    if(!file.getWebContentLink().equals(streamedSong.getUri())) {
                        streamedSong.setUri(file.getWebContentLink());
                        streamedSong.setUriLoaded();
                    }
                }
            }

            return streamedSong;
        }
        // Folders have no song.
        return null;
    }

    @Override
    public String getPath(boolean includeService) {
        // path already starts with "/", so this gives, for example, "Drive/Music/a.mp3".
        if(includeService) {
            return "Drive" + path;
        }
        return path;
    }

    /**
     * Set once in the constructor and never changed.
     */
    String path;

    @Override
    public String getName() {
        // The Drive file title, which is also the last segment of path.
        return file.getTitle();
    }

    @Override
    public CloudListable getParent() {
        return parent;
    }

    @Override
    public List<CloudListable> getContents() {

        if(children == null) {
            // Fetched once by the file's Drive id, with this node passed along; later calls return
            // the same list. The callers in setView run this on a background task.
            children = mDriveApi.getChildren(this, this.file.getId());
        }

        return children;
    }
}

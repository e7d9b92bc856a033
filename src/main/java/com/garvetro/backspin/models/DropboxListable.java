/*
 * Wraps one Dropbox entry, either a folder or a music file, as a row in the cloud list and turns
 * files into playable songs. setView binds the row. Tapping a folder calls getContents on a pool
 * thread, which fetches child metadata through the shared API handle when needed and wraps each
 * subfolder or music file as a child that keeps this object as its parent. Tapping a file starts
 * playback of every song in the listing. getSong turns a file into a StreamedSong, caches it in
 * this object and, when asked, stores it in the song database.
 */
package com.garvetro.backspin.models;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.garvetro.backspin.CloudFragment;
import com.garvetro.backspin.HighlightButtonTouchListener;
import com.garvetro.backspin.MainActivity;
import com.garvetro.backspin.R;
import com.garvetro.backspin.SongGestureListener;
import com.garvetro.backspin.dataAccess.SongDataAccess;
import com.garvetro.backspin.utilities.Utilities;

import java.util.ArrayList;
import java.util.List;

public class DropboxListable implements CloudListable {

    /**
     * Dropbox metadata for this item. getContents replaces it with a fresh fetch when its child
     * list is missing.
     */
    DropboxAPI.Entry entry;
    /**
     * Shared API handle, passed unchanged to every child and to each StreamedSong created here.
     */
    DropboxAPI<AndroidAuthSession> mDBApi;
    DropboxListable parent;
    Context context;


    /**
     * Cached song for a file entry, filled by getSong. It stays null for directories and is read
     * by the now-playing check in setView.
     */
    StreamedSong streamedSong;

    public DropboxListable(DropboxAPI.Entry entry, DropboxListable parent, DropboxAPI<AndroidAuthSession> mDBApi, Context context) {
        this.entry = entry;
        this.parent = parent;
        this.mDBApi = mDBApi;
        this.context = context;
    }

    @Override
    public synchronized StreamedSong getSong(Context context, boolean forEditing, boolean saveToDB){
        // Directories have no song, so callers such as the play task and the song fetch in
        // getContents get null for them.
        if(!entry.isDir){

            if(saveToDB){
                // With saving on, the first call looks the path up in the database and reuses that
                // row. It creates and inserts a new one only when none exists.
                if(streamedSong==null) {
                    SongDataAccess sda = new SongDataAccess(context.getApplicationContext());
                    streamedSong = sda.getStreamedByPath(entry.path);

                    if (streamedSong == null) {
                        streamedSong = new StreamedSong(entry.path, mDBApi);
                        sda.insert(streamedSong);
                    } else {
                        // A stored row has its URI cleared and is marked as not having metadata
                        // loaded, and it gets the current API handle attached.
                        streamedSong.setUri(null);
                        streamedSong.setMetadataLoaded(false);
                        streamedSong.setDbApi(mDBApi);
                    }
                }else{
                    // A cached song with id -1 is treated as not yet stored, so it is inserted
                    // now. Later calls with saving on just return it.
                    if(streamedSong.getId()==-1){
                        SongDataAccess sda = new SongDataAccess(context.getApplicationContext());
                        sda.insert(streamedSong);
                    }
                }

            }else {
                // Without saving, every call builds a fresh song that replaces the cached one.
                streamedSong = new StreamedSong(entry.path, mDBApi);
            }
            return streamedSong;
        }else{
            return null;
        }
    }

    @Override
    public void setView(final int position, final CloudFragment.ViewHolder viewHolder, final MainActivity activity,
                        final CloudFragment.DropboxArrayAdapter adapter) {
        viewHolder.itemOpenMenuIV.setVisibility(View.INVISIBLE);

        if (entry.isDir) {
            viewHolder.wrapperRL.setBackgroundColor(activity.getThemeColor(R.attr.fully_transparent));
            viewHolder.fileNameTV.setTextColor(activity.getThemeColor(R.attr.text_primary));

            // The row of the folder currently open in the fragment gets the foreground color and
            // the open-folder icon. The two are matched by path without the service prefix.
            if(viewHolder.fragment.getOpenedFolder()!=null && entry.path.equals(viewHolder.fragment.getOpenedFolder().getPath(false))){
                viewHolder.convertView.setBackgroundColor(activity.getThemeColor(R.attr.primary_foreground));
                viewHolder.playBtnIV.setBackgroundResource(R.drawable.ic_action_folder_open);
            }else{
                viewHolder.convertView.setBackgroundColor(activity.getThemeColor(R.attr.primary_background));
                viewHolder.playBtnIV.setBackgroundResource(R.drawable.ic_action_folder);
            }

            viewHolder.playBtnIV.setVisibility(View.VISIBLE);

            if(activity.isPlaylistPanelOpen()) {
                viewHolder.addToPlaylistBtn.setVisibility(View.GONE);
            }else{
                viewHolder.addToPlaylistBtn.setVisibility(View.GONE);
            }

            // Clears any gesture listener a song row may have left on this reused view, so taps
            // reach the click listener below.
            viewHolder.convertView.setOnTouchListener(null);
            final DropboxListable dropboxListable = this;
            viewHolder.convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The highlight is set right away. The posted Runnable runs after this click
                    // handler returns.
                    viewHolder.wrapperRL.setBackgroundColor(activity.getThemeColor(R.attr.primary_highlight));
                    Handler h = new Handler();
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            viewHolder.convertView.setBackgroundColor(activity.getThemeColor(R.attr.primary_highlight));
                            // getContents may call the Dropbox API, so listing and opening the
                            // folder run on a pool thread instead of the main thread.
                            final AsyncTask<Void, Void, Void> folderTask = new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... voids) {

                                    dropboxListable.getContents();
                                    viewHolder.fragment.openFolder(adapter, dropboxListable);
                                    return null;
                                }
                            };
                            folderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    });
                }
            });
        } else {
            //If the file is a music file

            viewHolder.playBtnIV.setVisibility(View.GONE);

            // Song rows use the gesture listener instead of a click listener, and its Runnable
            // starts playback of the whole listing.
            viewHolder.convertView.setOnTouchListener(new SongGestureListener(activity, true, new Runnable() {
                @Override
                public void run() {
                    viewHolder.wrapperRL.setBackgroundColor(activity.getThemeColor(R.attr.primary_highlight));
                    final AsyncTask<Void, Void, Void> playTask = new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {

                            // Builds a playlist from every song in the adapter. It maps the tapped
                            // row position to that song's index in the playlist, since null rows
                            // and folders are left out.
                            List<Song> playlist = new ArrayList<>();
                            int cloudPosition = position;
                            for (CloudListable file : adapter.getData()) {
                                // A null row always shifts the index down by one.
                                if (file == null) {
                                    cloudPosition--;
                                    continue;
                                }
                                // Saving is on here, so each song gets a database row before
                                // playback.
                                StreamedSong newFile = file.getSong(activity, false, true);
                                if(newFile!=null){
                                    playlist.add(newFile);
                                }else{
                                    // A folder lowers the index only while fewer songs have been
                                    // collected than the current index, that is, while it sits
                                    // above the tapped row. Example: rows [dirA, dirB, song1,
                                    // song2] with song1 tapped at 2. dirA gives 0<2, so 1. dirB
                                    // gives 0<1, so 0. song1 ends up at index 0.
                                    if(playlist.size()<cloudPosition){
                                        cloudPosition--;
                                    }
                                }
                            }
                            final int finalCloudPosition = cloudPosition;
                            // Playback is started on the UI thread with the final list and index.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    activity.playSong(playlist, finalCloudPosition, MainActivity.NowPlayingContext.DROPBOX);
                                }
                            });
                            return null;
                        }
                    };
                    playTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                }
            }, true));
            // Clears the click listener a folder row may have left on this reused view.
            viewHolder.convertView.setOnClickListener(null);

            viewHolder.wrapperRL.setBackgroundColor(activity.getThemeColor(R.attr.fully_transparent));
            viewHolder.convertView.setBackgroundColor(activity.getThemeColor(R.attr.primary_background));
            // A row counts as now playing if its bare file name matches, for example
            // '/Music/a.mp3' gives 'a.mp3', or if its cached song matches.
            if (activity.isNowPlaying(entry.path.substring(entry.path.lastIndexOf('/')+1), MainActivity.NowPlayingContext.DROPBOX) ||(streamedSong!=null && activity.isNowPlaying(streamedSong, MainActivity.NowPlayingContext.DROPBOX))) {
                viewHolder.fileNameTV.setTextColor(activity.getThemeColor(R.attr.text_highlight));
                viewHolder.playBtnIV.setBackgroundResource(R.drawable.ic_action_play_highlight);
                viewHolder.playBtnIV.setVisibility(View.VISIBLE);
            }else{
                viewHolder.fileNameTV.setTextColor(activity.getThemeColor(R.attr.text_primary));
                viewHolder.playBtnIV.setVisibility(View.GONE);
                viewHolder.convertView.setBackgroundColor(activity.getThemeColor(R.attr.primary_background));
            }

            if(activity.isPlaylistPanelOpen()) {
                viewHolder.addToPlaylistBtn.setVisibility(View.VISIBLE);
                viewHolder.addToPlaylistBtn.setOnTouchListener(new HighlightButtonTouchListener(activity, viewHolder.addToPlaylistBtn));
                viewHolder.addToPlaylistBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AsyncTask<Void, Void, Void> songAdder = new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                // The first call does the database lookup or insert off the main
                                // thread. The UI-thread call then finds streamedSong set and
                                // returns it, inserting only if its id is still -1.
                                getSong(activity, true, true);
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        streamedSong = getSong(activity, true, true);
                                        activity.addSongToActivePlaylist(streamedSong.getId(), viewHolder.convertView);
                                    }
                                });

                                return null;
                            }
                        };
                        songAdder.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });
                viewHolder.addToPlaylistBtn.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Consumes long presses so that nothing else handles them.
                        return true;
                    }
                });

            }else{
                viewHolder.addToPlaylistBtn.setVisibility(View.GONE);
            }

        }
    }

    @Override
    public String getPath(boolean includeService) {
        // '/Music' becomes 'Dropbox/Music' with the service prefix and stays '/Music' without it.
        return includeService?"Dropbox"+entry.path:entry.path;
    }

    @Override
    public String getName() {
        return entry.fileName();
    }

    @Override
    public List<CloudListable> getContents() {
        // Children are fetched only when the cached entry has no child list. In that case the
        // metadata for the path, with listing requested, is fetched again and stored in entry.
        if(entry.contents==null){
            try {
                entry = mDBApi.metadata(entry.path, 0, null, true, null);
            }catch (DropboxException ex){
                // On failure entry keeps its old value, its contents stay null and an empty list
                // is returned.
                ex.printStackTrace();
            }
        }

        final List<CloudListable> contents = new ArrayList<>();
        if(entry.contents!=null) {
            for (DropboxAPI.Entry child : entry.contents) {
                // Only subfolders and music files become children. Other files are dropped.
                if(child.isDir || Utilities.fileIsMusicFile(child.path)) {
                    contents.add(new DropboxListable(child, this, mDBApi, context));
                }
            }
            // Registers each child's song in the database on a pool thread. The list is returned
            // at once without waiting, and folders give null from getSong.
            AsyncTask<Void, Void, Void> songFetcher = new AsyncTask<Void, Void, Void>(){
                @Override
                public Void doInBackground(Void... params) {
                    for (int i = 0; i < contents.size(); i++) {
                        if (contents.get(i) != null) {
                            contents.get(i).getSong(context.getApplicationContext(), true, true);
                        }
                    }
                    return null;
                }
            };
            songFetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }

        return contents;
    }

    @Override
    public DropboxListable getParent() {
        return parent;
    }
}

/*
 * Draws a local folder as a list row on either the folders screen or the exclude-folders screen.
 * Each constructor stores one fragment, and the matching setView overload reads it to show song
 * counts and the open-folder state and to route taps back to that fragment. On the folders screen
 * the row also offers shuffle-all and adding the folder's songs to playlists. On the exclude
 * screen a button toggles whether the folder and its subfolders are excluded, updates the matching
 * songs in the database and redraws all lists.
 */
package com.garvetro.backspin.models;

import android.graphics.Paint;
import android.os.Handler;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.garvetro.backspin.AddToPlaylistPopup;
import com.garvetro.backspin.ExcludeFoldersFragment;
import com.garvetro.backspin.FoldersFragment;
import com.garvetro.backspin.HighlightButtonTouchListener;
import com.garvetro.backspin.MainActivity;
import com.garvetro.backspin.R;
import com.garvetro.backspin.dataAccess.SongDataAccess;
import com.garvetro.backspin.utilities.ExcludedPaths;
import com.garvetro.backspin.utilities.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FolderListable extends FileListable{

    /**
     * Set only by the first constructor and read by the folders-screen setView, so objects built
     * with the other constructor must not be bound there.
     */
    FoldersFragment fragment;

    /**
     * Set only by the second constructor and read only by the exclude-screen setView.
     */
    ExcludeFoldersFragment excludeFragment;

    public FolderListable(String path, FoldersFragment fragment){
        super(path);
        this.fragment = fragment;
    }

    public FolderListable(String path, ExcludeFoldersFragment fragment){
        super(path);
        this.excludeFragment = fragment;
    }

    @Override
    public void setView(final int position, final FoldersFragment.ViewHolder viewHolder, final MainActivity activity, final FoldersFragment.FolderArrayAdapter adapter){
        // The count is taken with the flag true here and false on the exclude screen. For the
        // label, 3 gives 'songs' and 1 gives 'song'.
        int fileCount = Utilities.getSongCount(new File(path), activity, true);
            viewHolder.fileCountTV.setVisibility(View.VISIBLE);
            viewHolder.trackCountLabelTV.setVisibility(View.VISIBLE);
            viewHolder.itemOpenMenuIV.setVisibility(View.VISIBLE);
            viewHolder.fileCountLL.setVisibility(View.VISIBLE);
            viewHolder.fileCountTV.setText(String.valueOf(fileCount));
            viewHolder.trackCountLabelTV.setText(fileCount > 1 ? "songs" : "song");


            // The open folder is matched by full path. Its row gets the open icon and is recorded
            // as the fragment's last opened folder view.
            if (fragment.getOpenedFolder()!=null && fragment.getOpenedFolder().equals(path)) {
                viewHolder.playBtnIV.setBackgroundResource(R.drawable.ic_action_folder_open);
                viewHolder.convertView.setBackgroundColor(activity.getThemeColor(R.attr.primary_foreground));
                fragment.setLastOpenedFolder(viewHolder.convertView);
            }else{
                viewHolder.playBtnIV.setBackgroundResource(R.drawable.ic_action_folder);
                viewHolder.convertView.setBackgroundColor(activity.getThemeColor(R.attr.primary_background));
                viewHolder.fileNameTV.setTextColor(activity.getThemeColor(R.attr.text_primary));
                // Hides this row's bottom divider when the open folder's path ends with the next
                // row's path. size()-1 > position keeps position+1 in range, so with 5 rows,
                // position 4 skips the check.
                if(fragment.getOpenedFolder()!=null && adapter.getData().size()-1 > position && fragment.getOpenedFolder().endsWith(adapter.getData().get(position+1).getPath())){
                    viewHolder.bottomDivider.setVisibility(View.INVISIBLE);
                }else{
                    viewHolder.bottomDivider.setVisibility(View.VISIBLE);
                }
            }

            viewHolder.itemOpenMenuIV.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    PopupMenu popup = new PopupMenu(activity, viewHolder.itemOpenMenuIV);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.menu_folder, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Shuffle all queues every song under this folder with start index -1,
                            // opens the cover view, shuffles and clears the undo action. Every
                            // item returns false.
                            if(item.getItemId()==R.id.action_shuffle_all){
                                SongDataAccess sda = new SongDataAccess(activity.getApplicationContext());
                                List<Song> songsInFolder = Utilities.getSongsInDirectory(sda, new File(getPath()), true, activity, true);
                                activity.playSong(songsInFolder, -1, MainActivity.NowPlayingContext.FOLDER);
                                activity.openLargeCoverView();
                                activity.shuffleAll();
                                activity.setUndoAction(null);
                            }
                            return false;
                        }
                    });
                    popup.show();
                }
            });

            viewHolder.playBtnIV.setVisibility(View.VISIBLE);

            if(activity.isPlaylistPanelOpen()) {
                viewHolder.addToPlaylistBtn.setVisibility(View.VISIBLE);
                viewHolder.addToPlaylistBtn.setOnTouchListener(new HighlightButtonTouchListener(activity, viewHolder.addToPlaylistBtn));
                viewHolder.addToPlaylistBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Collects the database IDs of the folder's songs and adds them all to the
                        // active playlist. This runs on the main thread.
                        SongDataAccess sda = new SongDataAccess(activity.getApplicationContext());
                        List<Song> songs = Utilities.getSongsInDirectory(sda, new File(path), true, activity, true);

                        List<Integer> songIds = new ArrayList<>();
                        for (Song song : songs) {
                            songIds.add(song.getId());
                        }

                        activity.addSongsToActivePlaylist(songIds, viewHolder.convertView);
                    }
                });

                viewHolder.addToPlaylistBtn.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // A long press lets the user pick a playlist for the folder's songs
                        // through a popup.
                        SongDataAccess sda = new SongDataAccess(activity.getApplicationContext());
                        List<Song> songs = Utilities.getSongsInDirectory(sda, new File(path), true, activity, true);
                        AddToPlaylistPopup popup = new AddToPlaylistPopup(activity, songs);
                        popup.show();
                        return true;
                    }
                });

            }else{
                viewHolder.addToPlaylistBtn.setVisibility(View.GONE);
            }

            // Clears any touch listener left from an earlier binding of this reused row.
            viewHolder.convertView.setOnTouchListener(null);
            viewHolder.convertView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    viewHolder.wrapperRL.setBackgroundColor(activity.getThemeColor(R.attr.primary_highlight));
                    Handler h = new Handler();
                    // Posted to the main thread's queue, so the highlight is set before the folder
                    // opens. The Runnable then resets the highlight and asks the fragment to open
                    // this path.
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            viewHolder.wrapperRL.setBackgroundColor(activity.getThemeColor(R.attr.fully_transparent));
                            fragment.openFolder(adapter, path, viewHolder);
                        }
                    });
                }
            });
    }

    @Override
    public void setView(final int position, final ExcludeFoldersFragment.ViewHolder viewHolder, final MainActivity activity, final ExcludeFoldersFragment.FolderArrayAdapter adapter){
        final File file = new File(path);
        int fileCount = Utilities.getSongCount(file, activity, false);
        viewHolder.fileCountTV.setVisibility(View.VISIBLE);
        viewHolder.trackCountLabelTV.setVisibility(View.VISIBLE);
        viewHolder.fileCountLL.setVisibility(View.VISIBLE);
        viewHolder.fileCountTV.setText(String.valueOf(fileCount));
        viewHolder.trackCountLabelTV.setText(fileCount>1?"songs":"song");

        // The same open-folder styling as the folders screen, using the exclude fragment's state.
        if(excludeFragment.getOpenedFolder()!=null && excludeFragment.getOpenedFolder().equals(path)){
            viewHolder.playBtnIV.setBackgroundResource(R.drawable.ic_action_folder_open);
            viewHolder.convertView.setBackgroundColor(activity.getThemeColor(R.attr.primary_foreground));
            excludeFragment.setLastOpenedFolder(viewHolder.convertView);
        }else{
            viewHolder.playBtnIV.setBackgroundResource(R.drawable.ic_action_folder);
            viewHolder.convertView.setBackgroundColor(activity.getThemeColor(R.attr.primary_background));
            viewHolder.fileNameTV.setTextColor(activity.getThemeColor(R.attr.text_primary));
            if(excludeFragment.getOpenedFolder()!=null && adapter.getData().size()-1 > position && excludeFragment.getOpenedFolder().endsWith(adapter.getData().get(position+1).getPath())){
                viewHolder.bottomDivider.setVisibility(View.INVISIBLE);
            }else{
                viewHolder.bottomDivider.setVisibility(View.VISIBLE);
            }
        }

        viewHolder.playBtnIV.setVisibility(View.VISIBLE);

        viewHolder.convertView.setOnTouchListener(null);
        viewHolder.convertView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                viewHolder.wrapperRL.setBackgroundColor(activity.getThemeColor(R.attr.primary_highlight));
                Handler h = new Handler();
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        viewHolder.wrapperRL.setBackgroundColor(activity.getThemeColor(R.attr.fully_transparent));
                        excludeFragment.openFolder(adapter, path, viewHolder);
                    }
                });
            }
        });


        // The button background is reset on each bind because a click swaps it for a flat
        // highlight color.
        viewHolder.excludeBtn.setBackgroundResource(R.drawable.button_rounded_corner_white);
        // The button label, its color and the strike-through all follow the current exclusion
        // state, and the click handler set here flips that state.
        boolean excluded = ExcludedPaths.isPathExcluded(path, activity);
        if(excluded) {
            viewHolder.excludeBtn.setText("Include");
            viewHolder.excludeBtn.setTextColor(activity.getThemeColor(R.attr.text_include));
            // The strike-through is added with OR here and removed with AND NOT below, since a
            // reused view may still carry it.
            viewHolder.fileNameTV.setPaintFlags(viewHolder.fileNameTV.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            viewHolder.excludeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewHolder.excludeBtn.setBackgroundColor(activity.getThemeColor(R.attr.primary_highlight));
                    Handler h = new Handler();
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            viewHolder.excludeBtn.setBackgroundResource(R.drawable.button_rounded_corner_white);
                            // Including also re-includes each parent path of the folder, while
                            // excluding touches only the folder and its children. Afterwards the
                            // folder's songs are re-enabled in the database and every list view is
                            // redrawn.
                            Set<String> pathsToInclude = new HashSet<>();
                            pathsToInclude.add(path);
                            pathsToInclude.addAll(ExcludedPaths.getChildPaths(file, activity, false));
                            pathsToInclude.addAll(ExcludedPaths.getParentPaths(path));
                            ExcludedPaths.includePaths(pathsToInclude, activity);
                            List<String> songPaths = ExcludedPaths.getSongPaths(file, activity, false);
                            SongDataAccess sda = new SongDataAccess(activity.getApplicationContext());
                            sda.disableSongsByUrl(songPaths, false);
                            activity.invalidateListViews();

                        }
                    });

                }
            });
        }else {
            viewHolder.excludeBtn.setText("Exclude");
            viewHolder.excludeBtn.setTextColor(activity.getThemeColor(R.attr.text_exclude));
            viewHolder.fileNameTV.setPaintFlags(viewHolder.fileNameTV.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            viewHolder.excludeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewHolder.excludeBtn.setBackgroundColor(activity.getThemeColor(R.attr.primary_highlight));
                    Handler h = new Handler();
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            viewHolder.excludeBtn.setBackgroundResource(R.drawable.button_rounded_corner_white);

                            // Marks the folder and all its child paths as excluded, then disables
                            // their songs in the database.
                            Set<String> pathsToExclude = new HashSet<>();
                            pathsToExclude.add(path);
                            pathsToExclude.addAll(ExcludedPaths.getChildPaths(file, activity, false));
                            ExcludedPaths.excludePaths(pathsToExclude, activity);
                            List<String> songPaths = ExcludedPaths.getSongPaths(file, activity, false);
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

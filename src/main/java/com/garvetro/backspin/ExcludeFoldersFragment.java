/*
 * Lets the user browse storage folders, listing only entries that hold songs or are music files.
 * On wide layouts the left list shows the current folder and the right list shows a folder opened
 * from it. On portrait phones only the left list is shown, and opening a folder replaces it.
 * Navigation state lives in static fields, so a recreated view rebuilds the same folder, opened
 * folder and scroll offsets. openFolder routes a chosen folder by the adapter it came from: a
 * left-list folder goes to openInnerView and a right-list folder to openInnerFolder, while
 * openOuterFolder moves one level up. A nested thread loads a folder's songs into the now-playing
 * list in the background.
 */
package com.garvetro.backspin;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvetro.backspin.dataAccess.SongDataAccess;
import com.garvetro.backspin.models.FileListable;
import com.garvetro.backspin.models.FolderListable;
import com.garvetro.backspin.models.Fragments;
import com.garvetro.backspin.models.MusicFileListable;
import com.garvetro.backspin.models.Song;
import com.garvetro.backspin.utilities.Animations;
import com.garvetro.backspin.utilities.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ExcludeFoldersFragment extends Fragment
{
    /**
     * Folder shown in the left list; null means the top level, which lists the storage
     * directories. It is static, so it outlives this fragment's views.
     */
    private static File currentFile;
    /**
     * First visible rows of the left and right lists, saved in onPause and reapplied when the
     * lists are rebuilt.
     */
    private static int leftListPosition, rightListPosition;
    private static View lastOpenedFolder = null;
    /**
     * Path of the folder shown in the right list; null means none. On phones "" marks that nothing
     * should be reopened, while on wide layouts openInnerView treats "" as a request to go up a
     * level.
     */
    private static String openedFolder = null;
    private View rootView;
    /**
     * Storage directories recorded whenever the top level is listed; isRootDir uses them to decide
     * when going up should return to the top level.
     */
    private static List<String> rootPaths;
    /**
     * leftAdapter backs mainLV and rightAdapter backs detailsLV; each adapter's parentFile is the
     * folder it lists.
     */
    private FolderArrayAdapter leftAdapter;
    private FolderArrayAdapter rightAdapter;
    private View backBtnView;
    private RelativeLayout mainRL;
    /**
     * Run at the end of every onCreateView when not null.
     */
    private Runnable onPostCreateView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	((MainActivity)getActivity()).changeTab(Fragments.EXCLUDE_FOLDERS, false);
        rootView = inflater.inflate(R.layout.fragment_folders, container, false);
        backBtnView = rootView.findViewById(R.id.folderBackBtnRL);

        ListView folderLV = (ListView) rootView.findViewById(R.id.mainLV);
        ListView innerFolderLV = (ListView) rootView.findViewById(R.id.detailsLV);
        View detailsView = rootView.findViewById(R.id.detailsLL);
        mainRL = (RelativeLayout)rootView.findViewById(R.id.mainRL);

        View middleDivider = rootView.findViewById(R.id.middleDivider);

        // Toggle fast scroll on and then off again
        folderLV.setFastScrollEnabled(true);
        folderLV.setFastScrollEnabled(false);
        innerFolderLV.setFastScrollEnabled(true);
        innerFolderLV.setFastScrollEnabled(false);

        // Wide layouts show both lists; with the playlist panel open, both panes get weight 1 so
        // they share the width equally.
        if(!Utilities.isPortraitPhone(getResources()))
        {
        	if(((MainActivity)getActivity()).isPlaylistPanelOpen())
        	{
        		LinearLayout.LayoutParams leftparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            	mainRL.setLayoutParams(leftparams);
            	
            	LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            	detailsView.setLayoutParams(rightParams);
        	}
        	
        	// The divider's touch listener is given both panes and the root view.
        	TwoListTouchListener touchListener = new TwoListTouchListener(mainRL, detailsView, rootView);
        	middleDivider.setOnTouchListener(touchListener);
        }
        else
        {
        	middleDivider.setVisibility(View.GONE);
        }
        
        // On portrait phones the right pane is hidden, and a right fling on the left list goes up
        // one folder.
        if (Utilities.isPortraitPhone(getResources()))
        {
            rootView.findViewById(R.id.detailsLL).setVisibility(View.GONE);
            innerFolderLV.setVisibility(View.GONE);
            
            folderLV.setOnTouchListener(new OnSwipeListener(getActivity(), false)
            {
                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
                {

                    boolean shouldPerformSuper = true;

                    // A fling counts only when it moves right faster than 1000 and faster than it
                    // moves vertically, with vertical drift under swipe_y_max. For example,
                    // velocityX 1500 with velocityY 400 qualifies, but velocityX 1500 with
                    // velocityY -1600 does not.
                    if (velocityX > 1000 && velocityX > Math.abs(velocityY))
                    {
                        if(Math.abs(e1.getY()-e2.getY())<getResources().getInteger(R.integer.swipe_y_max))
                        {
                        	shouldPerformSuper = false;
                        	openOuterFolder();
                        }
                    }
                    // Returns false only when the fling went up a folder, and true otherwise.
                    if(shouldPerformSuper)
                    {
                        return true;
                    }
                    return false;
                }
            });
        }
        List<String> filePaths = new ArrayList<String>();
        // At the top level the storage directories are listed and remembered as rootPaths.
        if(currentFile == null)
        {
            filePaths.addAll(Arrays.asList(Utilities.getStorageDirectories()));
            rootPaths = new ArrayList<String>(filePaths);
        }
        else
        {
            // File.list returns null when the folder can't be read or isn't a directory, and that
            // case is treated as an empty folder.
            String[] names = currentFile.list(new Utilities.MusicFileFilter(this.getActivity(), false));
            if(names == null){names = new String[0];}
            for(String name:names)
            {
                filePaths.add(currentFile.getAbsolutePath()+"/"+name);
            }
        }

        Collections.sort(filePaths, new Utilities.FileComparator());
        List<FileListable> fileListables = new ArrayList<FileListable>();
        for(String path : filePaths)
        {
        	// Keeps null entries, folders with at least one song, and music files; the listings in
        	// openOuterFolder and openInnerView drop the music-file test.
        	if(path == null || Utilities.getSongCount(path, this.getActivity(), false) != 0 || Utilities.fileIsMusicFile(path))
        	{
	            fileListables.add(getFileListable(path));
        	}
        }
        FolderArrayAdapter folderArrayAdapter = new FolderArrayAdapter(getActivity(), R.layout.item_exclude, fileListables, currentFile);
        leftAdapter = folderArrayAdapter;
        folderLV.setAdapter(folderArrayAdapter);
        // Restores the scroll position saved in onPause.
        folderLV.setSelection(leftListPosition);
        folderLV.setOnScrollListener(new ListScrollListener(this.getActivity()));
        innerFolderLV.setOnScrollListener(new ListScrollListener(this.getActivity()));

        TextView filePathTextView = (TextView) rootView.findViewById(R.id.pathTitleTV);
        filePathTextView.setTypeface(Utilities.getTypeface(Utilities.FontWeight.REGULAR, this.getActivity()));
        filePathTextView.setText(currentFile==null?"/":currentFile.getAbsolutePath());
        
        // On wide layouts any saved opened folder is reopened, including "", which makes
        // openInnerView go up one level. On phones "" means nothing to reopen; any other path
        // replaces the left list, and rightListPosition is applied to that list because it is the
        // only one shown.
        if(openedFolder != null)
        {
            if(!Utilities.isPortraitPhone(getResources()))
            {
                openInnerView(openedFolder);
            }
            else if(!openedFolder.equals(""))
            {
                openInnerView(openedFolder);
                folderLV.setSelection(rightListPosition);
            }
        }

        // The back button is shown only below the top level, where the left adapter has a parent
        // folder.
        if(leftAdapter.parentFile != null)
        {
            backBtnView.setVisibility(View.VISIBLE);
        }

        final MainActivity activity = (MainActivity)getActivity();
        final View pathBarLL = rootView.findViewById(R.id.pathBarLL);
        rootView.findViewById(R.id.pathBarLL).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Going up needs the listed folder to have a parent; openOuterFolder is handed to
                // the flash animation as its Runnable.
                if(leftAdapter.parentFile != null && leftAdapter.parentFile.getParentFile()!=null)
                {
                	Animations.flashBackground(pathBarLL, activity.getThemeColor(R.attr.primary_highlight), activity.getThemeColor(R.attr.primary_foreground), new Runnable() {
						
						@Override
						public void run() {
							openOuterFolder();
						}
					});
                }
            }
        });

        if(onPostCreateView != null)
        	onPostCreateView.run();	
        
        // middleContainer belongs to the activity's layout, not to this fragment's view.
        View middleContainer = getActivity().findViewById(R.id.middleContainer);
        middleContainer.setVisibility(View.VISIBLE);
        
        return rootView;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Storing the positions in static fields lets onCreateView and the navigation methods
        // restore them later.
        ListView folderLV = (ListView) rootView.findViewById(R.id.mainLV);
        ListView detailsLV = (ListView) rootView.findViewById(R.id.detailsLV);

        leftListPosition = folderLV.getFirstVisiblePosition();
        rightListPosition = detailsLV.getFirstVisiblePosition();
        
    }

    /**
     * Replaces the left list with the parent of the folder it lists, and does nothing unless that
     * folder and its parent exist. For example, if the left list shows
     * /storage/sdcard0/Music/Rock, it then shows /storage/sdcard0/Music, and on wide layouts the
     * right list shows Rock. If the listed folder is one of rootPaths, the top level is listed
     * instead and the back button is hidden.
     */
    public void openOuterFolder()
    {

        if(leftAdapter.parentFile != null && leftAdapter.parentFile.getParentFile()!=null)
        {
        	
        	// On phones the list slides right, and the playlist panel, bottom tray and bottom bar
        	// are raised so they stay above the sliding list.
        	if(Utilities.isPortraitPhone(getResources()))
        	{
                Animations.slideViewImageRight(this.getActivity(), mainRL,null);                	
                if(((MainActivity)this.getActivity()).isPlaylistPanelOpen())
                	getActivity().findViewById(R.id.maximizedPlaylistRL).bringToFront();               	
           		getActivity().findViewById(R.id.bottomTrayLL).bringToFront();
           		getActivity().findViewById(R.id.bottomBar).bringToFront();
        	}
        	
            List<String> fileNames = new ArrayList<String>();

            ListView folderLV = (ListView) rootView.findViewById(R.id.mainLV);
            // Saved before the adapter changes, because it is reapplied to the right list, which
            // will show the folder the left list showed.
            leftListPosition = folderLV.getFirstVisiblePosition();

            if(isRootDir(leftAdapter.parentFile.getAbsolutePath()))
            {
            	currentFile = null;
                fileNames.addAll(Arrays.asList(Utilities.getStorageDirectories()));
                rootPaths = new ArrayList<String>(fileNames);
                backBtnView.setVisibility(View.GONE);
            }
            else
            {
                currentFile = leftAdapter.parentFile.getParentFile();
                String[] names = leftAdapter.parentFile.getParentFile().list(new Utilities.MusicFileFilter(this.getActivity(), false));
                if(names == null){names = new String[0];}
                for(String name:names)
                {
                    fileNames.add(leftAdapter.parentFile.getParentFile().getAbsolutePath()+"/"+name);
                }
            }

            // With nothing to list, the method stops here, leaving the adapter, title and
            // openedFolder as they were.
            if(fileNames == null || fileNames.size() == 0)
            {
                return;
            }

            Collections.sort(fileNames, new Utilities.FileComparator());
            List<FileListable> fileListables = new ArrayList<FileListable>();
            for(String path : fileNames)
            {
            	if(path == null || Utilities.getSongCount(path, this.getActivity(), false) != 0)
            	{
                    fileListables.add(getFileListable(path));
            	}
            }

            // These steps read the old leftAdapter.parentFile, so they must run before leftAdapter
            // is replaced below.
            openedFolder = leftAdapter.parentFile.getAbsolutePath();

            if(!Utilities.isPortraitPhone(getResources()))
            {
                openInnerView(leftAdapter.parentFile.getAbsolutePath());
            }

            ListView detailsLV = (ListView) rootView.findViewById(R.id.detailsLV);
            FolderArrayAdapter folderArrayAdapter = new FolderArrayAdapter(getActivity(), R.layout.item_exclude, fileListables, currentFile);
            leftAdapter = folderArrayAdapter;
            folderLV.setAdapter(folderArrayAdapter);
            TextView filePathTextView = (TextView) rootView.findViewById(R.id.pathTitleTV);
            filePathTextView.setText(currentFile==null?"/":currentFile.getAbsolutePath());

            // Scrolls so the folder just left sits about two rows below the top. getPosition
            // returns 0 when the path isn't found, and the result is clamped at 0: position 5
            // gives selection 3, and position 1 gives 0.
            int selectedPosition = leftAdapter.getPosition(openedFolder) -2;
            if (selectedPosition<0)
            	selectedPosition = 0;
            folderLV.setSelection(selectedPosition);
            // The right list now shows the folder the left list showed, so it takes the left
            // list's old offset.
            detailsLV.setSelection(leftListPosition);

            // on phones the opened folder is reset
            if(Utilities.isPortraitPhone(getResources())) openedFolder = "";
        }
    }

    /**
     * Moves the right list into the left pane and then opens path in the right pane; it does
     * nothing before a right list has been built. The left adapter takes the right adapter's list
     * and parent folder, and the left scroll offset copies the right list's so the rows stay in
     * place.
     */
    public void openInnerFolder(String path)
    {
    	if(rightAdapter != null)
    	{
	        currentFile = rightAdapter.parentFile;
	        openedFolder = path;
	        leftAdapter.data = rightAdapter.data;
	        leftAdapter.parentFile = rightAdapter.parentFile;
	        leftAdapter.notifyDataSetChanged();
	
	        final ListView folderLV = (ListView) rootView.findViewById(R.id.mainLV);
	        final ListView detailsLV = (ListView) rootView.findViewById(R.id.detailsLV);
	
	        leftListPosition = detailsLV.getFirstVisiblePosition();
	        // The right list will show a new folder, so it starts at the top.
	        rightListPosition = 0;
	
	        folderLV.clearFocus();
	        // The left list stays hidden until the posted Runnable has applied the selection, so
	        // its rows are not seen at the old offset first.
	        folderLV.setVisibility(View.INVISIBLE);
	        folderLV.post(new Runnable() {
	            @Override
	            public void run() {
	                folderLV.setSelection(leftListPosition);
	                folderLV.setVisibility(View.VISIBLE);
	            }
	        });
	        
	        TextView filePathTextView = (TextView) rootView.findViewById(R.id.pathTitleTV);
	        // currentFile is not null here because rightAdapter is only built in openInnerView,
	        // from a File.
	        filePathTextView.setText(currentFile.getAbsolutePath());
	        
	        openInnerView(path);
	        backBtnView.setVisibility(View.VISIBLE);
    	}
    }

    /**
     * Uses exact string comparison, so a path that differs only by a trailing slash is not treated
     * as a root.
     */
    private boolean isRootDir(String path){
        for(String rootPath:rootPaths)
        {
            if(path.equals(rootPath))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Lists the entries under path that contain songs. On phones that listing replaces the left
     * list and becomes currentFile; on wide layouts it fills the right list. A null path does
     * nothing.
     */
    private void openInnerView(String path)
    {
        if(path != null)
        {
            // For the "" marker on wide layouts, goes up one folder and puts the right list back
            // at the saved left offset; on phones the marker does nothing.
            if(path == "")
            {
                if(!Utilities.isPortraitPhone(getResources()))
                {
                    openOuterFolder();
                    ListView innerFolderLV = (ListView) rootView.findViewById(R.id.detailsLV);
                    innerFolderLV.setSelection(leftListPosition);
                }
            }
            else
            {
                View innerFolderLL = rootView.findViewById(R.id.detailsLL);
                ListView innerFolderLV = (ListView) rootView.findViewById(R.id.detailsLV);

                File innerFile = new File(path);
                List<String> paths = new ArrayList<String>();
                String[] fileNames = innerFile.list(new Utilities.MusicFileFilter(this.getActivity(), false));
                if(fileNames == null){fileNames = new String[0];}
                for(String fileName: fileNames)
                {
                    paths.add(path+"/"+fileName);
                }
                Collections.sort(paths, new Utilities.FileComparator());
                List<FileListable> fileListables = new ArrayList<FileListable>();
                for(String filePath : paths)
                {
                	if(filePath == null || Utilities.getSongCount(filePath, this.getActivity(), false) != 0)
                	{
	                    fileListables.add(getFileListable(filePath));
                	}
                }

                if(Utilities.isPortraitPhone(getResources()))
                {
                    Animations.slideViewImageLeft(this.getActivity(), mainRL, null);

                    if(((MainActivity)this.getActivity()).isPlaylistPanelOpen())
                    	getActivity().findViewById(R.id.maximizedPlaylistRL).bringToFront();
            		getActivity().findViewById(R.id.bottomTrayLL).bringToFront();
            		getActivity().findViewById(R.id.bottomBar).bringToFront();
                    
                    ListView outerFolderLV = (ListView) rootView.findViewById(R.id.mainLV);
                    leftAdapter = new FolderArrayAdapter(getActivity(), R.layout.item_exclude, fileListables, innerFile);
                    outerFolderLV.setAdapter(leftAdapter);
                    backBtnView.setVisibility(View.VISIBLE);
                    currentFile = innerFile;
                    TextView filePathTextView = (TextView) rootView.findViewById(R.id.pathTitleTV);
                    filePathTextView.setText(currentFile.getAbsolutePath());
                    // Setting "" keeps onCreateView from opening this folder a second time, since
                    // it is already currentFile.
                    openedFolder = "";
                }
                else
                {
                    FolderArrayAdapter folderArrayAdapter = new FolderArrayAdapter(getActivity(), R.layout.item_exclude, fileListables, innerFile);
                    rightAdapter = folderArrayAdapter;
                    innerFolderLV.setAdapter(folderArrayAdapter);
                    innerFolderLV.setVisibility(View.VISIBLE);
                    innerFolderLL.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Null paths stay null entries; music files and folders get different entry types, and folder
     * entries are given this fragment.
     */
    private FileListable getFileListable(String path)
    {
        return path == null ? null : Utilities.fileIsMusicFile(path) ? new MusicFileListable(path) : new FolderListable(path, this);
    }

    /**
     * Keeps its own list in data instead of ArrayAdapter's storage, so getCount, getView and
     * getPosition all read data, and openInnerFolder swaps that list in directly. parentFile is
     * the listed folder and is null at the top level.
     */
    public class FolderArrayAdapter extends ArrayAdapter<FileListable>
    {
        List<FileListable> data = null;
        int resource;
        File parentFile;

        public FolderArrayAdapter(Context context, int resource, List<FileListable> data, File parent) {
            super(context, resource);
            this.data = data;
            this.resource = resource;
            this.parentFile = parent;
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            LayoutInflater inflater = (LayoutInflater)getActivity().getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewHolder holder;

            // Reuses a recycled row through its ViewHolder tag; a row without a tag is inflated
            // anew, and its views are looked up once.
            if (convertView == null || convertView.getTag() == null)
            {
                holder = new ViewHolder();
                convertView = inflater.inflate(resource, null);
                holder.fileNameTV = (TextView) convertView.findViewById(R.id.itemTitleTV);
                holder.fileCountTV = (TextView) convertView.findViewById(R.id.trackCountTV);
                holder.trackCountLabelTV = (TextView) convertView.findViewById(R.id.trackCountLabelTV);
                holder.trackCountLabelTV.setTypeface(Utilities.getTypeface(Utilities.FontWeight.LIGHT, ExcludeFoldersFragment.this.getActivity()));
                holder.playBtnIV = (ImageView) convertView.findViewById(R.id.listPlayBtnIV);
                holder.fileCountLL = (LinearLayout) convertView.findViewById(R.id.trackCountLL);
                holder.bottomDivider = convertView.findViewById(R.id.listItemDivider);
                holder.convertView = convertView;
                
                holder.wrapperRL = convertView.findViewById(R.id.wrapperRL);
                holder.excludeBtn = (TextView)convertView.findViewById(R.id.excludeBtn);

                holder.fileNameTV.setTypeface(Utilities.getTypeface(Utilities.FontWeight.REGULAR, ExcludeFoldersFragment.this.getActivity()));
                holder.fileCountTV.setTypeface(Utilities.getTypeface(Utilities.FontWeight.LIGHT, ExcludeFoldersFragment.this.getActivity()));

                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder)convertView.getTag();
            }

            // The top level shows full storage paths, while deeper levels show only the name after
            // the last "/"; for example, "/storage/sdcard0/Music" shows "Music".
            if(this.parentFile == null)
            {
                holder.fileNameTV.setText( this.data.get(position).getPath());
            }
            else
            {
                holder.fileNameTV.setText(this.data.get(position).getPath().substring(this.data.get(position).getPath().lastIndexOf("/")+1));
            }

            MainActivity activity = (MainActivity)ExcludeFoldersFragment.this.getActivity();
            // Each entry fills its own row views, given the position, holder, activity and this
            // adapter.
            this.data.get(position).setView(position, holder, activity, this);
            return convertView;
        }

        /**
         * Matches by path; an unknown path returns 0, the same as the first row.
         */
        @Override
        public int getPosition(FileListable fi)
        {
            for(int i = 0; i < data.size(); i++)
                if(fi.getPath().equals(data.get(i).getPath()))
                    return i;

            return 0;
        }

        /**
         * Same lookup by path string, skipping null entries.
         */
        public int getPosition(String filePath){

            for(int i = 0; i < data.size(); i++)
                if(data.get(i) != null && data.get(i).getPath().equals(filePath))
                    return i;

            return 0;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        /**
         * Row 0 has its own view type, so ListView never recycles row 0's view for another row, or
         * another row's view for row 0.
         */
        @Override
        public int getViewTypeCount()
        {
            return 2;
        }

        @Override
        public int getItemViewType(int position)
        {
            if (position==0)
            {
                return 0;
            }
            else
            {
                return 1;
            }
        }

        public List<FileListable> getData()
        {
            return data;
        }
    }

    public String getOpenedFolder()
    {
        return openedFolder;
    }

    public void setLastOpenedFolder(View view)
    {
        lastOpenedFolder = view;
    }

    /**
     * A folder chosen in the left list opens beside it (or replaces it on phones), and the left
     * rows are redrawn. A folder chosen in the right list first moves that list to the left
     * through openInnerFolder. holder.convertView is kept as the last opened row.
     */
    public void openFolder(FolderArrayAdapter adapter, String absolutePath, ViewHolder holder)
    {
        if(adapter == leftAdapter)
        {
            lastOpenedFolder = holder.convertView;
            openedFolder = absolutePath;
            openInnerView(absolutePath);
            adapter.notifyDataSetChanged();
        }
        else
        {
            openInnerFolder(absolutePath);
        }
    }
    
    /**
     * Maps a URI under "/storage/emulated/" to "/storage/sdcard", plus the one character after
     * that prefix, a "/", and the URI from the index Utilities.nthInstanceOfChar returns for the
     * fourth "/". Any other URI is used as given.
     */
    private File getSongFile(Song song)
    {
        return song.getUri().startsWith("/storage/emulated/") ? new File("/storage/sdcard"+song.getUri().charAt("/storage/emulated/".length())+"/"+song.getUri().substring(Utilities.nthInstanceOfChar(song.getUri(),4, '/'))) : new File(song.getUri());
    }

    /**
     * Loads each song of childSongFiles by URI and appends it to the activity's now-playing list,
     * skipping nowPlayingIndex. The activity must already hold this thread as its now-playing
     * loader, or the loop returns at the first song it would load. Once another thread is set, it
     * stops before the next song. parentFile is accepted but not kept.
     */
    public static class LoadSongsThread extends Thread
    {
        MainActivity activity;
        List<String> childSongFiles;
        List<Song> songs;
        int nowPlayingIndex;

        public LoadSongsThread(Activity activity, File parentFile, List<String> childSongFiles, List<Song> songs, int nowPlayingIndex)
        {
            this.activity = (MainActivity)activity;
            this.childSongFiles = childSongFiles;
            this.songs = songs;
            this.nowPlayingIndex = nowPlayingIndex;
        }

        @Override
        public void run()
        {
            SongDataAccess sda = new SongDataAccess(activity.getApplicationContext());
            for(int i = 0; i < childSongFiles.size(); i++)
            {
                if(i != nowPlayingIndex)
                {
                    // stop once another loader thread has taken over
                    if(activity.getNowPlayingLoaderThread() != this)
                    {
                        return;
                    }
                    Song song = sda.getByUri(childSongFiles.get(i));
                    MainActivity.NowPlayingSong songNP = new MainActivity.NowPlayingSong(song, MainActivity.NowPlayingContext.FOLDER, 0L);
                    // Keeps the song's index in childSongFiles rather than the count of songs
                    // added so far.
                    songNP.nowPlayingIndex = i;
                    activity.addLoadedSongToNowPlaying(songNP, null);
                }
            }
            // A thread replaced before its last check has already returned, leaving the new loader
            // set.
            activity.setNowPlayingLoaderThread(null);
        }
    }
    
    /**
     * Caches a row's views in its tag; convertView lets openFolder record which row was opened.
     */
    public static class ViewHolder
    {
        public TextView fileNameTV;
        public TextView fileCountTV;
        public TextView trackCountLabelTV;
        public ImageView playBtnIV;
        public LinearLayout fileCountLL;
        public View bottomDivider;
        public View convertView;
        
        public TextView excludeBtn;
        public View wrapperRL;
    }
}

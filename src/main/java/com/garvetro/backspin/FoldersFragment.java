/*
 * Shows music storage as a folder tree. On a portrait phone it uses one list that slides between
 * levels; elsewhere it uses two lists, with the current folder on the left and the folder opened
 * from it on the right. onCreateView builds the left list from static state. openInnerView fills
 * the right list, or replaces the single list in portrait. openOuterFolder moves up one level, and
 * openInnerFolder shifts the right list into the left before opening a deeper folder. The current
 * folder, opened folder, scroll positions and storage roots are static, so a rebuilt fragment
 * returns to the same place.
 */
package com.garvetro.backspin;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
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

public class FoldersFragment extends MusicFragment
{
    /**
     * Stays null until onCreateView runs; goToSong checks this to decide whether to run now or
     * defer its work.
     */
    private View rootView;
    /**
     * Replaced or overwritten at every change of level; its parentFile is the folder the left list
     * shows, and null means the list shows the storage roots.
     */
    private FolderArrayAdapter leftAdapter;
    /**
     * Null until a folder is first opened in the right pane; openInnerFolder does nothing while it
     * is null.
     */
    private FolderArrayAdapter rightAdapter;
    private View  backBtnView;
    /**
     * The folder listed on the left, or null for the storage-root level; being static, it decides
     * which level a newly created view starts at.
     */
    private static File  currentFile;
    /**
     * Saved in onPause and during navigation, then applied with setSelection when a list is
     * rebuilt.
     */
    private static int leftListPosition;
    private static int rightListPosition;
    /**
     * The storage directories last listed at the top level; isRootDir compares against these to
     * know when going up reaches the roots.
     */
    private static List<String>  rootPaths;
    private static View lastOpenedFolder  = null;

    /**
     * Null means no folder is open. The literal "" marks that, in portrait, the opened folder
     * already fills the single list. Any other value is the path shown in the right pane.
     */
    private static String openedFolder   = null;

    /**
     * Work queued by goToSong before the view existed; it runs once at the end of onCreateView and
     * is then cleared so it cannot run twice.
     */
    private Runnable onPostCreateView;
    private RelativeLayout mainRL;

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {

        super.onCreate(savedInstanceState );

        ((MainActivity)getActivity()).changeTab(Fragments.FOLDERS, false);

        rootView = inflater.inflate(R.layout.fragment_folders, container, false);
        backBtnView = rootView.findViewById(R.id.folderBackBtnRL);
        final ListView folderLV   = (ListView)rootView.findViewById(R.id.mainLV);
        final ListView  innerFolderLV = (ListView)rootView.findViewById(R.id.detailsLV);
        final View  detailsView = rootView.findViewById(R.id.detailsLL);

        mainRL = (RelativeLayout)rootView.findViewById(R.id.mainRL);
        View middleDivider = rootView.findViewById(R.id.middleDivider);

        folderLV.setFastScrollEnabled(true);
        folderLV.setFastScrollEnabled(false);
        innerFolderLV.setFastScrollEnabled(true);
        innerFolderLV.setFastScrollEnabled(false);

        LinearLayout.LayoutParams leftparams;

        // Wide layouts: with the playlist panel open, both panes get weight 1.0, so they share the
        // spare width equally.
        if(!Utilities.isPortraitPhone(getResources())) {
            if(((MainActivity)getActivity()).isPlaylistPanelOpen()) {
                leftparams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        1.0f
                );
                mainRL.setLayoutParams(leftparams);
                LinearLayout.LayoutParams rightParams;

                rightParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        1.0f
                );
                detailsView.setLayoutParams(rightParams);
            }
            // The divider's listener is given both panes and the root view.
            TwoListTouchListener touchListener = new TwoListTouchListener(mainRL, detailsView, rootView);
            middleDivider.setOnTouchListener(touchListener);
        }
        else {
            //remove middle divider
            middleDivider.setVisibility(View.GONE);


        }

        // Portrait phones show only the left list, so the details pane is hidden and a sideways
        // fling is the way back up.
        if(Utilities.isPortraitPhone(getResources())) {

            rootView.findViewById(R.id.detailsLL).setVisibility(View.GONE);
            innerFolderLV.setVisibility(View.GONE);

            folderLV.setOnTouchListener(new OnSwipeListener(getActivity(), false){
                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    // A fling counts only when velocityX is above 1000 (left to right), is larger
                    // than the vertical speed, and vertical drift stays under swipe_y_max; for
                    // example 1500 across with 300 down passes.
                    if (   ( velocityX  > 1000.0f )
                            && (velocityX  > Math.abs(velocityY))
                            && (Math.abs(e1.getY() - e2.getY()) < getResources().getInteger(R.integer.swipe_y_max)) )
                    {
                        openOuterFolder();
                        // Returns false after handling the swipe and true otherwise.
                        return false;
                    }
                    return true;
                }
            });
        }

        //first entry is the shuffle row
        List<String> filePaths =  new ArrayList<String>();
        // The null entry stands for the shuffle row that the adapter draws at position 0.
        filePaths.add(null);

        if(currentFile == null)
        {
            filePaths.addAll(Arrays.asList(Utilities.getStorageDirectories()));
            // Copies the roots without the leading null placeholder.
            rootPaths = new ArrayList<String>(filePaths.subList(1, filePaths.size()));
        }
        else
        {
            String[] directories =  currentFile.list(new Utilities.MusicFileFilter(getActivity(), true));
            // File.list returns null when the path cannot be listed, which is treated here as an
            // empty folder.
            if(directories == null){directories = new String[0];}

            for(String tempFileName: directories)
            {
                filePaths.add(currentFile.getAbsolutePath() + "/" + tempFileName);
            }
        }

        Collections.sort(filePaths, new Utilities.FileComparator());

        List<FileListable>  fileListables = new ArrayList<FileListable>();

        for(String path :  filePaths)
        {
            // Keeps the shuffle placeholder, folders whose song count (with the true flag) is not
            // zero, and music files.
            if(path ==  null ||  Utilities.getSongCount(path, getActivity(), true) != 0 ||  Utilities.fileIsMusicFile(path))
            {
                fileListables.add(getFileListable(path));
            }
        }
        FolderArrayAdapter folderArrayAdapter = new FolderArrayAdapter(getActivity(), R.layout.item_first_list,
                fileListables, currentFile);

        leftAdapter = folderArrayAdapter;
        folderLV.setAdapter(folderArrayAdapter);
        // Restores the scroll position saved by onPause or by the last navigation.
        folderLV.setSelection(leftListPosition);

        folderLV.setOnScrollListener(new ListScrollListener(getActivity()));
        innerFolderLV.setOnScrollListener(new ListScrollListener(getActivity()));

        TextView filePathTextView  = (TextView)rootView.findViewById(R.id.pathTitleTV);
        filePathTextView.setTypeface(Utilities.getTypeface(Utilities.FontWeight.REGULAR, getActivity()));
        filePathTextView.setText(currentFile == null? "/" :  currentFile.getAbsolutePath());

        // Reopens the folder that was open before the view was rebuilt. Wide layouts always pass
        // it on, where "" makes openInnerView go up a level. In portrait, "" is skipped because
        // currentFile already points at that folder.
        if(openedFolder !=  null)
        {
            if(!Utilities.isPortraitPhone(getResources()))
            {
                openInnerView(openedFolder);
            }
            else if(!openedFolder.equals(""))
            {
                openInnerView(openedFolder);
                // In portrait the inner folder takes over the single list, so the right list's
                // saved position is applied to it.
                folderLV.setSelection(rightListPosition);
            }
        }

        // The back button appears only below the storage-root level.
        if(leftAdapter.parentFile != null)
        {
            backBtnView.setVisibility(View.VISIBLE);
        }

        final MainActivity activity = ((MainActivity)getActivity());

        final View pathBarLL=  rootView.findViewById(R.id.pathBarLL);


        rootView.findViewById(R.id.pathBarLL).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Going up needs a grandparent; openOuterFolder would otherwise do nothing, so the
                // flash is skipped too.
                if(leftAdapter.parentFile != null && leftAdapter.parentFile.getParentFile() != null)
                {
                    Animations.flashBackground(pathBarLL, activity.getThemeColor(R.attr.primary_highlight),
                            activity.getThemeColor(R.attr.primary_foreground), new Runnable() {

                                @Override
                                public void run() {
                                    openOuterFolder();
                                }
                            });
                }
            }
        });

        // Runs a deferred goToSong now that every view it touches exists.
        if(onPostCreateView != null)
        {
            onPostCreateView.run();
            onPostCreateView = null;
        }

        View middleContainer = getActivity().findViewById(R.id.middleContainer);
        middleContainer.setVisibility(View.VISIBLE);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        final ListView  folderLV   = (ListView)rootView.findViewById(R.id.mainLV);

        ListView detailsLV = (ListView)rootView.findViewById(R.id.detailsLV);
        // Saved into statics so the next onCreateView, or a later navigation, can scroll back to
        // the same rows.
        leftListPosition = folderLV.getFirstVisiblePosition();
        rightListPosition = detailsLV.getFirstVisiblePosition();
    }

    @Override
    public void goToSong(final MainActivity.NowPlayingSong songNP, Context context)
    {
        // Wrapped in a Runnable so it can run at once or, if the view is not built yet, be kept in
        // onPostCreateView.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                final ListView  detailsLV   = (ListView)rootView.findViewById(R.id.detailsLV);
                final ListView  mainLV   = (ListView)rootView.findViewById(R.id.mainLV);

                if(songNP.song !=  null)
                {
                    // Any storage/emulated path is rewritten to a storage/sdcard path so that it
                    // lines up with the folder listing.
                    File songFile = getSongFile(songNP.song);
                    // The song's folder becomes the left list's parent. openOuterFolder then lists
                    // that folder's siblings on the left and, outside portrait, opens the folder
                    // itself on the right. In portrait the folder replaces the single list.
                    leftAdapter.parentFile =  songFile.getParentFile();


                    if(!Utilities.isPortraitPhone(getResources()))
                    {
                        openOuterFolder();
                        if(rightAdapter != null)
                        {
                            // Outside portrait the song appears in the right list, which
                            // openOuterFolder has just filled. getPosition falls back to 0 (the
                            // shuffle row) when the path is missing.
                            int position = rightAdapter.getPosition(songFile.getPath());
                            detailsLV.setSelection(position);
                        }
                    }
                    else {
                        // In portrait the song's folder replaces the single list, so the song is
                        // looked up in the new leftAdapter.
                        openInnerView(songFile.getParent());
                        int position = leftAdapter.getPosition(songFile.getPath());
                        mainLV.setSelection(position);
                    }

                    // Matches the "/storage" check in onBackPressed.
                    if(leftAdapter.parentFile != null && !leftAdapter.parentFile.getAbsolutePath().equals("/storage"))
                    {
                        backBtnView.setVisibility(View.VISIBLE);
                    }
                }
            }
        };

        if(rootView == null)
        {
            onPostCreateView = runnable;
        }
        else {
            runnable.run();
        }
    }

    @Override
    public boolean onBackPressed() {
        try {
            // Going up is refused only at "/storage". A null leftAdapter or parentFile throws
            // here, is caught, and falls through to false, so the caller handles back itself.
            if(!leftAdapter.parentFile.getAbsolutePath().equals("/storage"))
            {
                openOuterFolder();
                return true;
            }
        }
        catch (NullPointerException ex)
        {
            ex.printStackTrace();
        }


        return false;
    }

    public void openOuterFolder()
    {
        // Needs a grandparent folder, so at the storage-root level nothing changes.
        if(leftAdapter.parentFile != null && leftAdapter.parentFile.getParentFile() != null)
        {
            if(Utilities.isPortraitPhone(getResources()))
            {
                // The slide animation runs over the main layout, and bringToFront then restacks
                // the playlist panel, bottom tray and divider above it.
                Animations.slideViewImageRight(getActivity(), mainRL, null);

                if(((MainActivity)getActivity()).isPlaylistPanelOpen()) {
                    final View playlistTab = getActivity().findViewById(R.id.maximizedPlaylistRL);
                    playlistTab.bringToFront();
                }

                final View bottomBar = getActivity().findViewById(R.id.bottomTrayLL);
                bottomBar.bringToFront();
                final View bottomDivider = getActivity().findViewById(R.id.bottomBar);
                bottomDivider.bringToFront();
            }

            ArrayList<String> fileNames = new ArrayList<String>();
            // The shuffle placeholder again comes first.
            fileNames.add(null);

            final ListView folderLV = (ListView) rootView.findViewById(R.id.mainLV);
            // Captures the old left list's scroll; the right pane is about to show that same
            // folder, so this offset is applied to detailsLV below.
            leftListPosition = folderLV.getFirstVisiblePosition();
            // For example, with parentFile at a storage root, the left list goes back to the roots
            // and currentFile becomes null. With parentFile at /storage/sdcard0/Music, currentFile
            // becomes /storage/sdcard0 and its filtered children are listed.
            if (isRootDir(leftAdapter.parentFile.getAbsolutePath()))
            {
                currentFile = null;

                fileNames.addAll(Arrays.asList(Utilities.getStorageDirectories()));
                rootPaths = new ArrayList<String>(fileNames.subList(1, fileNames.size()));

                backBtnView.setVisibility(View.GONE);

            } else
            {
                currentFile = leftAdapter.parentFile.getParentFile();

                String[] directories = leftAdapter.parentFile.getParentFile().list(new Utilities.MusicFileFilter(getActivity(), true));
                if(directories == null){directories = new String[0];}
                for (String tempFileName : directories) {
                    fileNames.add(leftAdapter.parentFile.getParentFile().getAbsolutePath() + "/" + tempFileName);
                }
            }

            if ((fileNames == null) || (fileNames.size() == 0)) {
                return;
            }

            Collections.sort(fileNames, new Utilities.FileComparator());
            List<FileListable> fileListables = new ArrayList<FileListable>();

            for (String path : fileNames) {
                // Unlike onCreateView, only null and folders with songs are kept here.
                if ((path == null) || (Utilities.getSongCount(path, getActivity(), true) != 0)) {
                    fileListables.add(getFileListable(path));
                }
            }

            // The folder being left is remembered as the opened one, both for the right pane and
            // for positioning the new left list.
            openedFolder = leftAdapter.parentFile.getAbsolutePath();
            String selectedListItemName = leftAdapter.parentFile.getName();

            if (!Utilities.isPortraitPhone(getResources())) {
                // Must run while leftAdapter still holds the old parentFile, because the line
                // after replaces the adapter.
                openInnerView(leftAdapter.parentFile.getAbsolutePath());
            }

            ListView detailsLV = (ListView) rootView.findViewById(R.id.detailsLV);

            FolderArrayAdapter folderArrayAdapter = new FolderArrayAdapter(getActivity(), R.layout.item_first_list,
                    fileListables, currentFile);

            leftAdapter = folderArrayAdapter;
            folderLV.setAdapter(folderArrayAdapter);

            TextView filePathTextView = (TextView) rootView.findViewById(R.id.pathTitleTV);
            filePathTextView.setText(currentFile == null ? "/" : currentFile.getAbsolutePath());

            // Scrolls so the folder just left sits about two rows below the top. For example,
            // index 5 gives selection 3, while a missing path gives 0 - 2 = -2, which is clamped
            // to 0.
            int selectedPosition = leftAdapter.getPosition(openedFolder) - 2;

            if (selectedPosition < 0) {
                selectedPosition = 0;
            }
            folderLV.setSelection(selectedPosition);
            detailsLV.setSelection(leftListPosition);

            if (Utilities.isPortraitPhone(getResources())) {
                // Portrait has no right pane, so the opened folder is marked with the "" sentinel.
                openedFolder = "";
            }
        }
    }

    public void openInnerFolder(String path)
    {
        if(rightAdapter !=  null)
        {
            // The right pane's folder becomes the left list's folder; currentFile follows it so a
            // rebuilt view starts at this level.
            currentFile  =  rightAdapter.parentFile;

            openedFolder =  path;
            // Shares the right list's data list rather than rebuilding it, and
            // notifyDataSetChanged redraws the left list from it.
            leftAdapter.data =  rightAdapter.data;
            leftAdapter.parentFile =  rightAdapter.parentFile;

            leftAdapter.notifyDataSetChanged();

            final ListView  folderLV = (ListView)rootView.findViewById(R.id.mainLV);
            ListView detailsLV = (ListView)rootView.findViewById(R.id.detailsLV);

            // The right list's scroll becomes the left list's scroll, so the rows stay where they
            // were while moving sides.
            leftListPosition  =  detailsLV.getFirstVisiblePosition();

            rightListPosition  = 0;

            // The list is hidden and setSelection is posted so it runs after the new data is laid
            // out; the list shows again only at the restored position.
            folderLV.clearFocus();
            folderLV.setVisibility(View.INVISIBLE);
            folderLV.post(new Runnable() {
                @Override
                public void run() {
                    folderLV.setSelection(leftListPosition);
                    folderLV.setVisibility(View.VISIBLE);
                }
            });

            TextView filePathTextView  = (TextView)rootView.findViewById(R.id.pathTitleTV);
            filePathTextView.setText(currentFile.getAbsolutePath());


            // Fills the right pane with the folder that was tapped. This must come after the shift
            // above, because it replaces rightAdapter.
            openInnerView(path);

            backBtnView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isRootDir(String path)
    {
        // Exact string match against rootPaths, so it relies on an earlier root listing having
        // filled that list.
        boolean isRootDir =  false;

        for(String rootPath :  rootPaths)
        {
            if(path.equals(rootPath))
            {
                isRootDir = true;
                break;
            }
        }

        return isRootDir;
    }



    private void openInnerView(String path) {

        // Null does nothing. The "" sentinel makes wide layouts go up a level and restore the left
        // scroll on the details list; portrait ignores it.
        if(path !=  null)
        {
            if(path == "")
            {
                if(!Utilities.isPortraitPhone(getResources())) {
                    openOuterFolder();
                    final ListView innerFolderLV = (ListView) rootView.findViewById(R.id.detailsLV);
                    innerFolderLV.setSelection(leftListPosition);
                }
            }
            else {
                View innerFolderLL = rootView.findViewById(R.id.detailsLL);

                final ListView innerFolderLV = (ListView) rootView.findViewById(R.id.detailsLV);

                File innerFile = new File(path);
                List<String> paths = new ArrayList<String>();
                // Same shape as the other listings: a null shuffle entry first, then this folder's
                // filtered children, sorted.
                paths.add(null);


                String[] fileNames = innerFile.list(new Utilities.MusicFileFilter(getActivity(), true));
                // An unreadable or non-directory path yields an empty list, which leaves only the
                // shuffle row.
                if(fileNames == null){fileNames = new String[0];}

                for (String fileName : fileNames) {
                    paths.add(path + "/" + fileName);
                }

                Collections.sort(paths, new Utilities.FileComparator());


                List<FileListable> fileListables = new ArrayList<FileListable>();

                for (String tempPath : paths) {
                    if (tempPath == null || Utilities.getSongCount(tempPath, getActivity(), true) != 0) {
                        fileListables.add(getFileListable(tempPath));
                    }
                }

                // In portrait the folder slides in and replaces the single list, with the same
                // restacking of panels as openOuterFolder.
                if(Utilities.isPortraitPhone(getResources()))
                {
                    Animations.slideViewImageLeft(getActivity(), mainRL, null);


                    if(((MainActivity)getActivity()).isPlaylistPanelOpen()) {
                        final View playlistTab = getActivity().findViewById(R.id.maximizedPlaylistRL);
                        playlistTab.bringToFront();
                    }

                    final View bottomBar = getActivity().findViewById(R.id.bottomTrayLL);
                    bottomBar.bringToFront();
                    final View bottomDivider = getActivity().findViewById(R.id.bottomBar);
                    bottomDivider.bringToFront();

                    final ListView outerFolderLV = (ListView) rootView.findViewById(R.id.mainLV);

                    leftAdapter = new FolderArrayAdapter(getActivity(), R.layout.item_first_list,
                            fileListables, innerFile);

                    outerFolderLV.setAdapter(leftAdapter);
                    backBtnView.setVisibility(View.VISIBLE);

                    // currentFile and the path title follow the new level, and openedFolder
                    // becomes "" because no right pane holds it.
                    currentFile = innerFile;

                    TextView filePathTextView  = (TextView)rootView.findViewById(R.id.pathTitleTV);
                    filePathTextView.setText(currentFile.getAbsolutePath());

                    openedFolder = "";
                }
                else
                {
                    // In wide layouts only the right pane changes; the left list and currentFile
                    // are left as they are.
                    FolderArrayAdapter folderArrayAdapter = new FolderArrayAdapter(getActivity(),
                            R.layout.item_first_list, fileListables, innerFile);

                    rightAdapter =  folderArrayAdapter;
                    innerFolderLV.setAdapter(folderArrayAdapter);
                    innerFolderLV.setVisibility(View.VISIBLE);
                    innerFolderLL.setVisibility(View.VISIBLE);
                }

            }

        }

    }

    private FileListable  getFileListable(String path) {
        // Null maps to null, which is the shuffle row's entry; music files and folders get
        // different row models.
        if (path == null)  return  null;

        FileListable fileListable;

        if (Utilities.fileIsMusicFile(path))
        {

            fileListable = new MusicFileListable(path);
        }
        else
        {
            // Folder rows hold a reference to this fragment.
            fileListable = new FolderListable(path, this);
        }

        return fileListable;
    }

    public String getOpenedFolder() {
        return openedFolder;
    }

    public void setLastOpenedFolder(View lastOpenedFolder)
    {
        // Writes the static field, so the value is shared by every instance of this fragment.
        FoldersFragment.lastOpenedFolder =  lastOpenedFolder;
    }

    /**
     * Runs getSongCount on each storage root with both values of its last flag and drops the
     * results, so only its side effects matter here.
     */
    public static void cacheSongCounts(Context context)
    {
        String[] rootPaths = Utilities.getStorageDirectories();

        for(String path : rootPaths)
        {
            Utilities.getSongCount(new File(path), context, true);
            Utilities.getSongCount(new File(path), context, false);
        }
    }

    public void openFolder(FolderArrayAdapter adapter, String path, ViewHolder viewHolder) {
        // A tap from the left list opens the folder in the right pane (or, in portrait, in the
        // single list); a tap from any other adapter moves the panes along through
        // openInnerFolder.
        if(adapter ==  leftAdapter)
        {
            // Records the tapped row's view and the path before opening; notifyDataSetChanged then
            // redraws the left rows.
            lastOpenedFolder =  viewHolder.convertView;
            openedFolder  =  path;
            openInnerView(path);
            adapter.notifyDataSetChanged();
        }
        else {

            openInnerFolder(path);
        }
    }

    /**
     * List adapter for one folder level. Position 0 is always the shuffle row, and the rest are
     * built from data, whose first entry is the null placeholder.
     */
    public class FolderArrayAdapter extends ArrayAdapter<FileListable>
    {
        List<FileListable> data = null;
        File    parentFile;
        int     resource;

        public FolderArrayAdapter(Context context, int layoutResourceId, List<FileListable> data, File parent) {
            // The base ArrayAdapter gets no items; getCount and getView read the data field
            // instead.
            super(context, layoutResourceId);
            this.data = data;
            this.resource = layoutResourceId;
            parentFile =  parent;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            LayoutInflater inflater = (LayoutInflater) getActivity().getBaseContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The shuffle row uses its own layout. getViewTypeCount and getItemViewType keep it in
            // a separate recycling pool from folder rows.
            if(position ==  0)
            {
                if(convertView == null)
                {
                    convertView = inflater.inflate(R.layout.item_shuffle, null);
                }

                final View  shuffleBtn =  convertView.findViewById(R.id.shuffleLL);
                TextView shuffleTV = (TextView)convertView.findViewById(R.id.shuffleTV);
                shuffleTV.setTypeface(Utilities.getTypeface(Utilities.FontWeight.REGULAR, getActivity
                        ()));

                shuffleBtn.setVisibility(View.VISIBLE);
                shuffleBtn.setOnTouchListener(new HighlightButtonTouchListener(((MainActivity)getActivity()), shuffleBtn));
                shuffleBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        SongDataAccess sda = new SongDataAccess(getActivity().getApplicationContext());
                        // Collects the songs under parentFile, plays them in folder context, then
                        // opens the large cover view and turns on shuffle; the undo action is
                        // cleared afterwards.
                        List<Song> songs = Utilities.getSongsInDirectory(sda, parentFile, true, getActivity(), true);
                        ((MainActivity)getActivity()).playSong(songs, -1, MainActivity.NowPlayingContext.FOLDER);

                        ((MainActivity)getActivity()).openLargeCoverView();
                        ((MainActivity)getActivity()).shuffleAll();

                        // no undo for this
                        ((MainActivity) getActivity()).setUndoAction(null);
                    }
                });


                //add to playlist
                if(((MainActivity)getActivity()).isPlaylistPanelOpen()) {
                    final View addAllRL = convertView.findViewById(R.id.addAllRL);
                    final View addAllLL = convertView.findViewById(R.id.addAllLL);

                    addAllLL.setOnTouchListener(new HighlightButtonTouchListener(((MainActivity)getActivity()), addAllLL));

                    addAllRL.setVisibility(View.VISIBLE);
                    final View rowView =  convertView;

                    addAllLL.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            SongDataAccess sda = new SongDataAccess(getActivity().getApplicationContext());
                            List<Song> songs = Utilities.getSongsInDirectory(sda, parentFile, true, getActivity(), true);
                            List<Integer>  songIds  =  new ArrayList<Integer>();

                            for (Song song : songs)
                            {
                                songIds.add(song.getId());
                            }

                            ((MainActivity) getActivity()).addSongsToActivePlaylist(songIds, rowView);

                        }
                    });

                }
                else {
                    convertView.findViewById(R.id.addAllRL).setVisibility(View.GONE);
                }
            }
            else {

                ViewHolder viewHolder;

                // A recycled view without a tag has no ViewHolder, so it is inflated again instead
                // of cast.
                if(convertView == null || convertView.getTag() ==  null)
                {

                    viewHolder = new ViewHolder();

                    convertView = inflater.inflate(resource, null);
                    viewHolder.fileNameTV = (TextView) convertView.findViewById(R.id.itemTitleTV);
                    viewHolder.fileCountTV = (TextView) convertView.findViewById(R.id.trackCountTV);
                    viewHolder.trackCountLabelTV = (TextView)convertView.findViewById(R.id.trackCountLabelTV);
                    viewHolder.trackCountLabelTV.setTypeface(Utilities.getTypeface(Utilities.FontWeight.LIGHT, getActivity()));

                    viewHolder.itemOpenMenuIV = (ImageView) convertView.findViewById(R.id.itemOpenMenuIV);
                    viewHolder.playBtnIV = (ImageView) convertView.findViewById(R.id.listPlayBtnIV);
                    viewHolder.addToPlaylistBtn =  (Button)convertView.findViewById(R.id.addToPlaylistBtn);
                    viewHolder.fileCountLL = (LinearLayout)convertView.findViewById(R.id.trackCountLL);
                    viewHolder.bottomDivider  = convertView.findViewById(R.id.listItemDivider);
                    viewHolder.convertView =  convertView;
                    viewHolder.wrapperRL = convertView.findViewById(R.id.wrapperRL);

                    viewHolder.fileNameTV.setTypeface(Utilities.getTypeface(Utilities.FontWeight.REGULAR, getActivity()));
                    viewHolder.fileCountTV.setTypeface(Utilities.getTypeface(Utilities.FontWeight.LIGHT, getActivity()));

                    convertView.setTag(viewHolder);

                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }

                // At the root level (no parentFile) the full path is shown. Below it only the last
                // segment is shown, so /storage/sdcard0/Music/Rock shows as Rock.
                if (parentFile == null)
                {
                    viewHolder.fileNameTV.setText(data.get(position).getPath());
                }
                else
                {
                    viewHolder.fileNameTV.setText(data.get(position).getPath()
                            .substring(data.get(position).getPath().
                                    lastIndexOf("/") + 1));
                }

                MainActivity activity = ((MainActivity) getActivity());
                // The row model fills in the rest of the row; it is given the position, holder,
                // activity and this adapter.
                data.get(position).setView(position, viewHolder, activity, this);

            }

            return convertView;
        }

        @Override
        public int getPosition(FileListable value)
        {
            // Returns 0, the shuffle row, when nothing matches. A null value throws, and so does a
            // list whose null placeholder is reached before a match.
            for (int i = 0; i < data.size(); i++)
            {
                if (value.getPath().equals(data.get(i).getPath())) {
                    return i;
                }
            }
            return 0;
        }

        public int getPosition(String value)
        {
            for( int  i  = 0; i < data.size(); i++)
            {
                // Skips the null placeholder. A path that is not found also returns 0, which
                // callers treat as the top of the list.
                if(data.get(i) !=  null && data.get(i).getPath().equals(value))
                {
                    return i;
                }
            }
            return 0;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public int getViewTypeCount() {
            // Two row kinds: the shuffle row at position 0 and folder or file rows everywhere
            // else.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            if(position == 0) return 0;
            else  return 1;
        }

        public List<FileListable> getData()
        {
            return data;
        }

        public File getParentFile()
        {
            return parentFile;
        }
    }

    private File getSongFile(Song song)
    {
        File songFile;

        // Only the single character right after "/storage/emulated/" is taken as the card number,
        // and the rest of the path is cut at the index nthInstanceOfChar gives for the fourth '/'.
        if (song.getUri().startsWith("/storage/emulated/"))
        {
            // maps /storage/emulated/N/... to /storage/sdcardN/...
            songFile = new File("/storage/sdcard" +
                    song.getUri().charAt("/storage/emulated/".length()) + "/" +
                    song.getUri().substring(Utilities.nthInstanceOfChar(song.getUri(), 4, '/')));

        } else
        {
            songFile = new File(song.getUri());
        }

        return songFile;
    }

    /**
     * Background loader for a folder's songs into the now-playing queue. Each song is tagged with
     * its index in childSongFiles, and the song already playing at nowPlayingIndex is skipped.
     */
    public static class LoadSongsThread  extends Thread {

        MainActivity activity;
        List<String>  childSongFiles;
        List<Song>  songs;
        int  nowPlayingIndex;

        public LoadSongsThread(Activity activity, File parentFile, List<String> childSongFiles,
                               List<Song> songs, int nowPlayingIndex) {

            this.activity =  (MainActivity)activity;
            this.childSongFiles =  childSongFiles;
            this.songs = songs;
            this.nowPlayingIndex = nowPlayingIndex;
        }

        @Override
        public void run() {
            SongDataAccess sda =  new SongDataAccess(activity.getApplicationContext());

            for( int i = 0;  i < childSongFiles.size(); i++)
            {
                if(i != nowPlayingIndex) {

                    // Checked before every lookup. Once the activity has replaced or cleared its
                    // loader thread, this one returns at once without clearing the activity's
                    // loader.
                    if (activity.getNowPlayingLoaderThread() == this)
                    {
                        // Each path in childSongFiles is looked up by URI through SongDataAccess,
                        // one path at a time.
                        Song song = sda.getByUri(childSongFiles.get(i));
                        MainActivity.NowPlayingSong songNP = new MainActivity.NowPlayingSong(song, MainActivity.NowPlayingContext.FOLDER, 0L);
                        songNP.nowPlayingIndex = i;

                        activity.addLoadedSongToNowPlaying(songNP, null);
                    }
                    else
                    {
                        return;
                    }
                }
            }

            // Reached only when every index has been processed. It clears the activity's loader so
            // later checks see no thread running.
            activity.setNowPlayingLoaderThread(null);
        }
    }

    /**
     * Caches a row's child views in its tag. convertView is kept so openFolder can record the
     * tapped row as lastOpenedFolder.
     */
    public static class ViewHolder
    {
        public TextView fileNameTV;
        public LinearLayout fileCountLL;
        public TextView fileCountTV;
        public View convertView;
        public ImageView itemOpenMenuIV;
        public TextView trackCountLabelTV;
        public ImageView playBtnIV;
        public Button addToPlaylistBtn;
        public View bottomDivider;
        public View wrapperRL;
    }
}

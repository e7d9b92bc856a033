/*
 * Shows cloud storage folders in one or two list panes and lets the user move through them and
 * play or queue their songs. The top level lists one root per storage service, and opening an
 * entry loads its children. Wide layouts show the current folder on the left and the opened child
 * on the right; portrait phones use the left pane alone and slide it. Static fields hold the
 * current folder, opened folder, roots and scroll positions, so a recreated fragment can rebuild
 * the same view. Each child list gets a null entry at index 0, which the adapter draws as a header
 * row.
 */
package com.garvetro.backspin;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvetro.backspin.models.CloudListable;
import com.garvetro.backspin.models.CloudServiceListable;
import com.garvetro.backspin.models.Fragments;
import com.garvetro.backspin.models.Song;
import com.garvetro.backspin.models.StreamedSong;
import com.garvetro.backspin.utilities.Animations;
import com.garvetro.backspin.utilities.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CloudFragment extends MusicFragment {
    /**
     * The folder whose contents fill the left pane, or null at the top level. It is static, so it
     * outlives this fragment instance and onCreateView reopens the same folder.
     */
    private static CloudListable currentFile;
    /**
     * The folder shown in the right pane, which is also the row highlighted in the left list. It
     * is null when nothing is open and is always null on portrait phones after a folder opens.
     */
    private static CloudListable openedFolder = null;
    /**
     * Service roots, built once on the first top-level load. The Drive root is added only if a
     * DriveApi was set before that first load.
     */
    private static List<CloudListable> serviceRoots = null;
    /**
     * Adapter for the left pane. Its parentFile is the folder being listed and is null at the top
     * level.
     */
    private DropboxArrayAdapter leftAdapter;
    /**
     * Adapter for the right pane. It is set only on layouts that are not portrait phones.
     */
    private DropboxArrayAdapter rightAdapter;
    private DriveApi mDriveApi;
    private View rootView;
    private RelativeLayout mainRL;
    /**
     * First visible rows of the two lists, saved in onPause and restored after the next load.
     */
    private static int leftListPosition;
    private static int rightListPosition;
    private View backBtnView;
    /**
     * Work requested before the view existed, run once at the end of onCreateView.
     */
    private Runnable onPostCreateView;

    /**
     * Must be called before the first top-level load, because serviceRoots is built only once.
     */
    public void setDriveApi(DriveApi driveApi) {
        mDriveApi = driveApi;
    }

    public CloudFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity) getActivity()).changeTab(Fragments.CLOUD, false);

        // Both panes, the path bar and the back button come from this one layout.
        rootView = inflater.inflate(R.layout.fragment_folders, container, false);
        backBtnView = rootView.findViewById(R.id.folderBackBtnRL);

        final ListView folderLV = (ListView) rootView.findViewById(R.id.mainLV);
        ListView innerFolderLV = (ListView) rootView.findViewById(R.id.detailsLV);
        View detailsView = rootView.findViewById(R.id.detailsLL);
        mainRL = (RelativeLayout) rootView.findViewById(R.id.mainRL);
        View middleDivider = rootView.findViewById(R.id.middleDivider);

        folderLV.setFastScrollEnabled(true);
        folderLV.setFastScrollEnabled(false);
        innerFolderLV.setFastScrollEnabled(true);
        innerFolderLV.setFastScrollEnabled(false);

        // The divider between panes resizes them only when two panes are shown; portrait phones
        // hide it.
        if (!Utilities.isPortraitPhone(getResources()))
            middleDivider.setOnTouchListener(new TwoListTouchListener(mainRL, detailsView, rootView));
        else
            middleDivider.setVisibility(View.GONE);

        if (Utilities.isPortraitPhone(getResources())) {
            detailsView.setVisibility(View.GONE);
            innerFolderLV.setVisibility(View.GONE);

            // Portrait phones have no right pane, so a horizontal swipe on the left list steps up
            // one folder.
            folderLV.setOnTouchListener(new OnSwipeListener(getActivity(), false) {
                @Override
                public boolean onFling(MotionEvent start, MotionEvent finish, float horVel, float vertVel) {
                    boolean ret = true;
                    // For a fling with horVel 1500 and vertVel 300, and a vertical travel below
                    // swipe_y_max, the test passes and the folder closes. A mostly vertical fling,
                    // or a leftward fling with a negative horVel, is left to the list.
                    if (horVel > 1000 && horVel > Math.abs(vertVel) && Math.abs(start.getY() - finish.getY()) < getResources().getInteger(R.integer.swipe_y_max)) {
                        openOuterFolder();
                        ret = false;
                    }
                    return ret;
                }
            });
        }

        // Keeps the fragment reference for the adapter built inside the anonymous task below.
        final CloudFragment cloudFragment = this;

        // Entries are gathered on a pool thread because getContents may block. The adapter and
        // views are then built on the UI thread.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... v) {
                List<CloudListable> listables = new ArrayList<>();

                // At the top level, the service roots are listed with no header row. Otherwise the
                // remembered folder's children are listed.
                if (currentFile == null) {
                    if(serviceRoots == null) {
                        serviceRoots = new ArrayList<>();
                        serviceRoots.add(new CloudServiceListable((MainActivity)getActivity()));
                        // The Dropbox root is always added first, and Drive joins only when an API
                        // object exists. That gives one or two roots.
                        if(mDriveApi != null)
                            serviceRoots.add(new CloudServiceListable(mDriveApi));
                    }
                    listables.addAll(serviceRoots);

                    Collections.sort(listables, new Comparator());
                }
                else {
                    listables = currentFile.getContents();

                    // The header row is added only when the list is empty or does not already
                    // start with null, so a repeated load adds no second header.
                    if(listables.size() == 0 || listables.get(0) != null)
                        listables.add(0, null);

                    // The comparator orders null before any entry, so sorting keeps the header at
                    // index 0.
                    Collections.sort(listables, new Comparator());
                }

                final List<CloudListable> finalListables = listables;

                // The activity is checked here and again inside the Runnable, because the fragment
                // can detach during loading or while the post waits.
                if(getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null) {
                                leftAdapter = new CloudFragment.DropboxArrayAdapter(getActivity(), cloudFragment, R.layout.item_first_list, finalListables,
                                                currentFile);

                                folderLV.setAdapter(leftAdapter);
                                folderLV.setOnScrollListener(new ListScrollListener(getActivity()));

                                // Reopens the right pane for the folder that was open before the
                                // fragment was rebuilt, and restores that pane's scroll.
                                if (openedFolder != null) {
                                    openInnerView(openedFolder);
                                    ListView detailsLV = (ListView) rootView.findViewById(R.id.detailsLV);
                                    detailsLV.setSelection(rightListPosition);
                                }

                                // The back button stays hidden at the top level, where the adapter
                                // has no parent folder.
                                if (leftAdapter.parentFile != null)
                                    backBtnView.setVisibility(View.VISIBLE);

                                TextView filePathTextView = (TextView) rootView.findViewById(R.id.pathTitleTV);
                                filePathTextView.setText((currentFile == null) ? "" : currentFile.getPath(true));

                                // Restores the left scroll saved in onPause. This happens after
                                // the adapter is set, because the selection applies to the current
                                // adapter's rows.
                                folderLV.setSelection(leftListPosition);
                            }
                        }
                    });
                }

                return null;
            }
        };

        // Runs on the thread pool so the load does not wait behind other serial AsyncTasks.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        innerFolderLV.setOnScrollListener(new ListScrollListener(getActivity()));

        final MainActivity activity = (MainActivity) getActivity();
        final View pathBarLL = rootView.findViewById(R.id.pathBarLL);
        // Tapping the path bar flashes it and then goes up one folder, but only when the left pane
        // is inside a folder.
        rootView.findViewById(R.id.pathBarLL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (leftAdapter != null && leftAdapter.parentFile != null) {
                    Animations.flashBackground(pathBarLL,
                                               activity.getThemeColor(R.attr.primary_highlight),
                                               activity.getThemeColor(R.attr.primary_foreground),
                                               new Runnable() {
                                                   @Override
                                                   public void run() {
                                                       openOuterFolder();
                                                   }
                                               });
                }
            }
        });

        // Runs work that goToSong stored while the view did not yet exist.
        if (onPostCreateView != null)
            onPostCreateView.run();

        getActivity().findViewById(R.id.middleContainer).setVisibility(View.VISIBLE);

        return rootView;
    }

    /**
     * Returns true when the back press was used to go up a folder. At the top level, or when the
     * listed folder's path is null or "/", it returns false and the press goes to the caller.
     */
    @Override
    public boolean onBackPressed() {
        boolean didExit = false;

        if(leftAdapter.parentFile != null && leftAdapter.parentFile.getPath(false) != null &&
                !leftAdapter.parentFile.getPath(false).equals("/")) {
            openOuterFolder();

            didExit = true;
        }

        return didExit;
    }

    @Override
    public void onPause() {
        super.onPause();

        ListView folderLV = (ListView) rootView.findViewById(R.id.mainLV);
        ListView detailsLV = (ListView)rootView.findViewById(R.id.detailsLV);

        // Saved to static fields so that the next onCreateView can scroll both lists back to these
        // rows.
        leftListPosition = folderLV.getFirstVisiblePosition();
        rightListPosition = detailsLV.getFirstVisiblePosition();
    }

    /**
     * If the view already exists the work runs now. Otherwise it is kept in onPostCreateView and
     * runs when onCreateView ends. A later call before that replaces the earlier one.
     */
    @Override
    public void goToSong(MainActivity.NowPlayingSong song, Context context) {
        Runnable goToSongRunnable = new Runnable() {
            @Override
            public void run() {
                //TODO: Implement
            }
        };

        if(rootView != null)
            goToSongRunnable.run();
        else
            onPostCreateView = goToSongRunnable;
    }

    /**
     * Moves up one level. The folder being left becomes the opened folder, shown in the right pane
     * on wide layouts, and its parent's contents fill the left pane.
     */
    public void openOuterFolder() {
        // With no parent folder, or a parent that is itself a root, the left pane goes back to the
        // service roots.
        if(leftAdapter.parentFile == null || leftAdapter.parentFile.getParent() == null)
            currentFile = null;

        // On portrait phones the slide animation covers the bottom tray, so the playlist panel,
        // tray and divider are brought back to the front.
        if (Utilities.isPortraitPhone(getResources()))
        {
            Animations.slideViewImageRight(getActivity(), mainRL, null);
            if(((MainActivity) getActivity()).isPlaylistPanelOpen()) {
                View playlistTab = getActivity().findViewById(R.id.maximizedPlaylistRL);
                playlistTab.bringToFront();
            }

            View bottomBar = getActivity().findViewById(R.id.bottomTrayLL);
            bottomBar.bringToFront();
            View bottomDivider = getActivity().findViewById(R.id.bottomBar);
            bottomDivider.bringToFront();
        }

        ListView folderLV = (ListView)rootView.findViewById(R.id.mainLV);
        ListView detailsLV = (ListView)rootView.findViewById(R.id.detailsLV);

        // The left scroll is recorded before the adapter changes, because those rows move to the
        // right pane.
        leftListPosition = folderLV.getFirstVisiblePosition();

        List<CloudListable> listables;

        // The top level reuses the shared roots list itself, so the sort below reorders it in
        // place.
        if (currentFile == null)
            listables = serviceRoots;
        else {
            listables = new ArrayList<>();

            // Contents are copied into a new list before the header is inserted, so the list that
            // getContents returns is not changed here.
            listables.addAll(leftAdapter.parentFile.getParent().getContents());

            if(listables.size() == 0 || listables.get(0) != null)
                listables.add(0, null);

            // The grandparent becomes the current folder; the folder being left is one of its
            // children.
            currentFile = leftAdapter.parentFile.getParent();
        }

        // Kept so the left list can scroll to the folder just left once the new adapter is set.
        CloudListable folderLeft = leftAdapter.parentFile;
        openedFolder = leftAdapter.parentFile;

        // Portrait phones show no second pane, so nothing stays marked as opened there.
        if (!Utilities.isPortraitPhone(getResources()))
            openInnerView(leftAdapter.parentFile);
        else
            openedFolder = null;

        // Sorted after the header is inserted; nulls sort first, so the header stays at index 0.
        Collections.sort(listables, new Comparator());

        leftAdapter = new DropboxArrayAdapter(getActivity(), this, R.layout.item_first_list, listables, currentFile);

        folderLV.setAdapter(leftAdapter);

        TextView filePathTextView = (TextView)rootView.findViewById(R.id.pathTitleTV);
        filePathTextView.setText((currentFile == null) ? "" : currentFile.getPath(true));


        // getPosition matches by name and gives 0 if nothing matches, for example when folderLeft
        // is null. Row 0 is the header in child lists.
        folderLV.setSelection(leftAdapter.getPosition(folderLeft));
        // The right pane now holds what the left pane showed, so it takes the left pane's old
        // scroll.
        detailsLV.setSelection(leftListPosition);

        // The back button is hidden again only when the new left list is the service roots.
        if(leftAdapter.parentFile == null) {
            backBtnView.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the root named "Dropbox" if it is first and otherwise takes the second root. This
     * needs serviceRoots to be built, and to have two entries whenever the first is not Dropbox.
     */
    public void openDropbox() {
        if(serviceRoots.get(0).getName().equals("Dropbox"))
            openFolder(leftAdapter, serviceRoots.get(0));
        else
            openFolder(leftAdapter, serviceRoots.get(1));
    }

    /**
     * Called when a folder is tapped in the right pane. The right pane's list moves to the left
     * pane, and the tapped folder opens on the right.
     */
    public void openInnerFolder(CloudListable listable) {
        currentFile = rightAdapter.parentFile;
        openedFolder = listable;

        // The left adapter takes the right adapter's list object itself, so both adapters share
        // one list until the right adapter is replaced in openInnerView.
        leftAdapter.data = rightAdapter.data;
        leftAdapter.parentFile = rightAdapter.parentFile;
        leftAdapter.notifyDataSetChanged();

        ListView mainLV = (ListView)rootView.findViewById(R.id.mainLV);
        ListView detailsLV = (ListView)rootView.findViewById(R.id.detailsLV);
        // The left list takes the right list's scroll, so the rows seem to move across without
        // jumping.
        mainLV.setSelection(detailsLV.getFirstVisiblePosition());

        TextView filePathTextView = (TextView)rootView.findViewById(R.id.pathTitleTV);
        filePathTextView.setText(currentFile.getPath(true));

        openInnerView(openedFolder);

        backBtnView.setVisibility(View.VISIBLE);
    }

    /**
     * Loads and sorts the entry's children, then adds a header row. On portrait phones the
     * children replace the left pane, and the entry becomes currentFile. Elsewhere they fill the
     * right pane.
     */
    private void openInnerView(final CloudListable entry) {
        if (entry != null && getActivity() != null) {
            final View innerFolderLL = rootView.findViewById(R.id.detailsLL);
            final ListView innerFolderLV = (ListView) rootView.findViewById(R.id.detailsLV);

            // The children are sorted before the header is added, and the header goes at index 0
            // only if missing. Either order leaves null first.
            List<CloudListable> children = entry.getContents();
            Collections.sort(children, new Comparator());
            if (children.size() == 0 || children.get(0) != null)
                children.add(0, null);

            if (Utilities.isPortraitPhone(getResources())) {
                Animations.slideViewImageLeft(getActivity(), mainRL, null);
                if (((MainActivity) getActivity()).isPlaylistPanelOpen()) {
                    View playlistTab = getActivity().findViewById(R.id.maximizedPlaylistRL);
                    playlistTab.bringToFront();
                }

                View bottomBar = getActivity().findViewById(R.id.bottomTrayLL);
                bottomBar.bringToFront();
                View bottomDivider = getActivity().findViewById(R.id.bottomBar);
                bottomDivider.bringToFront();

                ListView outerFolderLV = (ListView) rootView.findViewById(R.id.mainLV);

                // On portrait phones the opened entry takes over the left pane. The entry becomes
                // the adapter's parentFile, so the back button and the up swipe can return from
                // it.
                leftAdapter = new DropboxArrayAdapter(getActivity(), this, R.layout.item_first_list, children, entry);

                outerFolderLV.setAdapter(leftAdapter);

                backBtnView.setVisibility(View.VISIBLE);

                currentFile = entry;

                TextView filePathTextView = (TextView) rootView.findViewById(R.id.pathTitleTV);
                filePathTextView.setText(currentFile.getPath(true));

                // The left pane already lists the entry, so there is no right-pane folder to mark.
                openedFolder = null;
            } else {
                // The right pane is created as hidden in layouts with two panes and is shown when
                // its first folder opens.
                rightAdapter = new CloudFragment.DropboxArrayAdapter(getActivity(), this, R.layout.item_first_list, children,
                                                                                                       entry);

                innerFolderLV.setAdapter(rightAdapter);
                innerFolderLV.setVisibility(View.VISIBLE);
                innerFolderLL.setVisibility(View.VISIBLE);
            }
        }
    }

    public CloudListable getOpenedFolder() { return openedFolder; }

    /**
     * Posts to the UI thread, so it may be called from any thread. A tap in the left pane opens
     * the folder beside it, or in place on portrait phones. A tap from any other adapter is
     * treated as the right pane and moves the view one level deeper.
     */
    public void openFolder(final DropboxArrayAdapter adapter, final CloudListable listable) {
        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (adapter != null) {
                        // Getting
                        // entry
                        // may
                        // be
                        // null
                        // if
                        // app
                        // is
                        // just
                        // starting
                        // up,
                        // so
                        // don't
                        // worry
                        // about
                        // it
                        if (getActivity() != null) {
                            try {
                                // Compared by reference, so an adapter that leftAdapter has since
                                // replaced counts as the right pane.
                                if (adapter == leftAdapter) {
                                    openedFolder = listable;
                                    openInnerView(listable);

                                    // Redraws the left rows so the row for the newly opened folder
                                    // is highlighted.
                                    adapter.notifyDataSetChanged();
                                } else
                                    openInnerFolder(listable);

                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Draws two row types from data: null entries become the shuffle and add-all header, and other
     * entries become file or folder rows bound through the entry's setView. Row count and contents
     * come from data, not the ArrayAdapter's own list.
     */
    public class DropboxArrayAdapter extends ArrayAdapter<CloudListable> {
        /**
         * The list drawn by this adapter. It may be the same list object as another adapter's
         * after openInnerFolder.
         */
        List<CloudListable> data = null;
        int resource;
        /**
         * The folder these rows belong to, or null for the service roots list.
         */
        CloudListable parentFile;
        CloudFragment fragment;

        public DropboxArrayAdapter(Context context, CloudFragment fragment, int textViewResourceId, List<CloudListable> data, CloudListable parent) {
            // No items are passed to the superclass, because getCount and getView read data
            // directly.
            super(context, textViewResourceId);
            this.data = data;
            resource = textViewResourceId;
            parentFile = parent;
            this.fragment = fragment;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The null entry is the header row. Its view carries no tag, and that is how the else
            // branch tells it from an entry row's view.
            if(data.get(position) == null) {
                if(convertView == null)
                    convertView = inflater.inflate(R.layout.item_shuffle, null);

                View shuffleBtn = convertView.findViewById(R.id.shuffleLL);
                TextView shuffleTV = (TextView)convertView.findViewById(R.id.shuffleTV);
                shuffleTV.setTypeface(Utilities.getTypeface(Utilities.FontWeight.REGULAR, getActivity()));
                shuffleTV.setText(R.string.folder);
                shuffleBtn.setVisibility(View.VISIBLE);
                // The listeners are set again on each bind, so a recycled header always acts on
                // this adapter's current data.
                shuffleBtn.setOnTouchListener(new HighlightButtonTouchListener((MainActivity)getActivity(), shuffleBtn));
                shuffleBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Songs are gathered off the UI thread. Entries without a song are
                        // skipped, and playback starts only when at least one song was found.
                        // The activity is kept from the tap, because the fragment may detach
                        // before the songs are gathered.
                        final MainActivity activity = (MainActivity) getActivity();

                        new AsyncTask<Void, Void, Void>() {
                            public Void doInBackground(Void... v) {
                                final List<Song> songs = new ArrayList<>();

                                for (CloudListable listable : data) {
                                    if (listable != null) {
                                        final StreamedSong song = listable.getSong(activity, false, true);

                                        if (song != null)
                                            songs.add(song);
                                    }
                                }

                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        if(songs.size() > 0) {
                                            activity.playSong(songs, -1, MainActivity.NowPlayingContext.DROPBOX);
                                            activity.openLargeCoverView();
                                            activity.shuffleAll();
                                            activity.setUndoAction(null);
                                        }
                                    }
                                });

                                return null;
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });

                // The add-all control is shown only while the playlist panel is open, and is
                // hidden again on a recycled view.
                if(((MainActivity) getActivity()).isPlaylistPanelOpen()) {
                    final View addAllRL = convertView.findViewById(R.id.addAllRL);
                    final View addAllLL = convertView.findViewById(R.id.addAllLL);
                    final View rowView = convertView;
                    TextView addAllTV = (TextView)convertView.findViewById(R.id.addAllTV);
                    addAllTV.setTypeface(Utilities.getTypeface(Utilities.FontWeight.REGULAR, getActivity()));
                    addAllTV.setText(R.string.folder);
                    addAllRL.setVisibility(View.VISIBLE);
                    addAllLL.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // The row stays highlighted while songs are gathered in the background
                            // and is reset to transparent after they are added. The activity is
                            // kept from the tap, because the fragment may detach meanwhile.
                            final MainActivity activity = (MainActivity) getActivity();
                            // getActivity is read at tap time; the gathering below runs on a pool
                            // thread and posts its result back through the activity.
                            addAllLL.setBackgroundColor(activity.getThemeColor(R.attr.primary_highlight));

                            new AsyncTask<Void, Void, Void>() {
                                public Void doInBackground(Void... v) {
                                    final List<Integer> songIds = new ArrayList<>();

                                    for (CloudListable listable : data) {
                                        if (listable != null) {
                                            // The true second argument differs from the shuffle
                                            // call above. Only the song ids are collected here,
                                            // and an empty list is still passed on.
                                            final StreamedSong song = listable.getSong(activity, true, true);

                                            if (song != null)
                                                songIds.add(song.getId());
                                        }
                                    }

                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            activity.addSongsToActivePlaylist(songIds, rowView);
                                            addAllLL.setBackgroundColor(activity.getThemeColor(R.attr.fully_transparent));
                                        }
                                    });

                                    return null;
                                }
                            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    });
                }
                else
                    convertView.findViewById(R.id.addAllRL).setVisibility(View.GONE);
            } else {
                ViewHolder viewHolder;

                // A new row is inflated when there is nothing to recycle or the recycled view is
                // an untagged header. Item types keep header and entry rows apart.
                if (convertView == null || convertView.getTag() == null) {
                    viewHolder = new ViewHolder();

                    convertView = inflater.inflate(resource, null);

                    viewHolder.fragment = fragment;
                    viewHolder.fileNameTV = (TextView) convertView.findViewById(R.id.itemTitleTV);
                    viewHolder.fileCountTV = (TextView) convertView.findViewById(R.id.trackCountTV);
                    viewHolder.itemOpenMenuIV = (ImageView) convertView.findViewById(R.id.itemOpenMenuIV);
                    viewHolder.playBtnIV = (ImageView) convertView.findViewById(R.id.listPlayBtnIV);
                    viewHolder.addToPlaylistBtn = (Button) convertView.findViewById(R.id.addToPlaylistBtn);
                    viewHolder.trackCountLabelTV = (TextView) convertView.findViewById(R.id.trackCountLabelTV);
                    viewHolder.trackCountLabelTV.setTypeface(Utilities.getTypeface(Utilities.FontWeight.LIGHT, getActivity()));
                    viewHolder.convertView = convertView;
                    viewHolder.wrapperRL = convertView.findViewById(R.id.wrapperRL);
                    viewHolder.fileNameTV.setTypeface(Utilities.getTypeface(Utilities.FontWeight.REGULAR, getActivity()));
                    viewHolder.fileCountTV.setTypeface(Utilities.getTypeface(Utilities.FontWeight.LIGHT, getActivity()));

                    // The tag lets recycled entry rows reuse their looked-up views and fonts.
                    convertView.setTag(viewHolder);
                } else
                    viewHolder = (ViewHolder) convertView.getTag();

                viewHolder.fileNameTV.setText(data.get(position).getName());

                final MainActivity activity = ((MainActivity) getActivity());

                // Each entry fills in the remaining fields of the holder itself, such as counts
                // and buttons.
                data.get(position).setView(position, viewHolder, activity, this);

                // The row whose full path equals the opened folder's path is marked as the open
                // one. Any other row is unmarked, because a recycled view may still carry the mark.
                if(openedFolder != null && data.get(position).getPath(true).equals(openedFolder.getPath(true)))
                    viewHolder.convertView.setBackgroundColor(activity.getThemeColor(R.attr.primary_foreground));
                else
                    viewHolder.convertView.setBackgroundColor(activity.getThemeColor(R.attr.primary_background));
            }

            return convertView;
        }

        /**
         * Finds a row by display name, not by identity or path, and returns the first match. A
         * null value, a null name or no match gives 0.
         */
        @Override
        public int getPosition(CloudListable value) {
            if(value != null && value.getName() != null) {
                for (int i = 0; i < data.size(); i++) {
                    if (data.get(i) != null && data.get(i).getName() != null && value.getName().equals(data.get(i).getName()))
                        return i;
                }
            }
            else
                return 0;

            return 0;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        /**
         * Two types, 0 for the null header and 1 for an entry, so the list recycles each view only
         * into rows of its own kind.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            int type = 0;

            if(data.get(position) != null)
                type = 1;

            return type;
        }

        public List<CloudListable> getData() { return data; }
    }

    /**
     * Orders entries by path with the shared file comparator, falling back to name on ties or when
     * both paths are null. A null entry on the left always sorts first; this is what keeps header
     * rows at index 0.
     */
    public static class Comparator implements java.util.Comparator<CloudListable> {
        /**
         * Created on first use and then shared by every instance of this comparator.
         */
        private static Utilities.FileComparator comparator;

        public int compare(CloudListable lhs, CloudListable rhs) {
            if (comparator == null)
                comparator = new Utilities.FileComparator();

            int compare;

            // A null right entry with a non-null left one gives 1, so a single null row moves
            // ahead of all entries.
            if(lhs == null)
                compare = -1;
            else if(rhs == null)
                compare = 1;
            else {
                compare = comparator.compare(lhs.getPath(false), rhs.getPath(false));

                // For two roots whose paths are both null, the name decides the order, for example
                // between the Dropbox and Drive roots.
                if (compare == 0 || (lhs.getPath(false) == null && rhs.getPath(false) == null))
                    compare = lhs.getName().compareTo(rhs.getName());
            }

            return compare;
        }
    }

    /**
     * Holds the looked-up views of one entry row. Entries receive it through setView to fill in
     * their own fields, and the fragment reference gives them access to this fragment.
     */
    public static class ViewHolder {
        public View wrapperRL;
        public TextView fileNameTV;
        public TextView fileCountTV;
        public ImageView itemOpenMenuIV;
        public ImageView playBtnIV;
        public Button addToPlaylistBtn;
        public TextView trackCountLabelTV;
        public View convertView;
        public CloudFragment fragment;
    }
}

/*
 * Shows the user's playlists on a two-list screen. The left list holds the playlists, and its
 * first row is a header with new-playlist and shuffle-all buttons. The right list holds the songs
 * of the opened playlist, and its first row is a header with add-all and shuffle buttons.
 * setListView reads the playlists from PlaylistsDataAccess into a list that keeps a null at index
 * 0 for the header, then reopens the playlist held in the static openedPlaylist.
 * openPlaylistDetails and closePlaylistDetails show and hide the right list: on a portrait phone
 * it slides over the left list, and elsewhere the two sit side by side with a draggable divider.
 * Static fields keep the opened playlist and both scroll positions across fragment instances,
 * while addSong, removeSong and addPlaylist patch the lists in memory without a reload.
 */
package com.garvetro.backspin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garvetro.backspin.dataAccess.PlaylistSongDataAccess;
import com.garvetro.backspin.dataAccess.PlaylistsDataAccess;
import com.garvetro.backspin.models.Fragments;
import com.garvetro.backspin.models.Playlist;
import com.garvetro.backspin.models.PlaylistSong;
import com.garvetro.backspin.models.Song;
import com.garvetro.backspin.utilities.Animations;
import com.garvetro.backspin.utilities.Constants;
import com.garvetro.backspin.utilities.PlaylistSerializer;
import com.garvetro.backspin.utilities.Purchases;
import com.garvetro.backspin.utilities.Tutorial;
import com.garvetro.backspin.utilities.Utilities;

import java.util.ArrayList;
import java.util.List;

public class PlaylistsFragment extends MusicFragment {

    public interface PlaylistRunnable {
        void run(Playlist playlist);
    }

    /**
     * Backing list of the playlist adaptor; the adaptor holds this same list object, so changes
     * made through playlistArrayAdaptor.data show here. setListView puts null at index 0 for the
     * header row, so the playlist at index i is drawn at list row i.
     */
    private List<Playlist> playlists;
    /**
     * Created only when the device is not a portrait phone, so it stays null there. Each details
     * adaptor gets it and reads its current ratio to choose row types and layouts.
     */
    private TwoListTouchListener resizeListener;
    private PlaylistArrayAdaptor playlistArrayAdaptor;
    /**
     * Stays null until a playlist with songs is opened, which is why addSong and removeSong check
     * it before notifying.
     */
    private PlaylistDetailsArrayAdaptor playlistDetailsArrayAdaptor;
    /**
     * Static, so it outlives this fragment instance; setListView swaps it for the freshly loaded
     * object with the same id, keeping the identity checks in RefreshRunnable and the edit button
     * tied to objects in the current list.
     */
    private static Playlist openedPlaylist;
    /**
     * Set to the row view last drawn with the opened-playlist background.
     */
    private static View lastOpenedPlaylistRow = null;
    private View rootView;
    /**
     * Work queued by goToSong when it is called before the view exists; onCreateView runs it once
     * and clears it.
     */
    private Runnable onPostCreateView;
    /**
     * First visible row of each list, saved by onPause and restored by setListView; static so a
     * new fragment instance scrolls back to the same rows.
     */
    private static int leftListPosition = 0, rightListPosition = 0;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Tutorial.showPlaylistImportMessage((MainActivity)getActivity());

        rootView = inflater.inflate(
                R.layout.fragment_two_lists, container, false);

        View middleDivider = rootView.findViewById(R.id.middleDivider);
        View mainRL = rootView.findViewById(R.id.mainRL);
        View detailsLV = rootView.findViewById(R.id.detailsLV);

        // With both lists on screen, touching the divider resizes the main and details panes. The
        // same listener later decides which row layouts the details adaptor uses.
        if(!Utilities.isPortraitPhone(getResources())) {

            View detailsLL = rootView.findViewById(R.id.detailsLL);
            resizeListener = new TwoListTouchListener(mainRL, detailsLL, rootView);
            middleDivider.setOnTouchListener(resizeListener);
        }

        ((MainActivity)getActivity()).changeTab(Fragments.PLAYLISTS, false);

        // On a portrait phone the details list starts hidden and appears only when
        // openPlaylistDetails slides it in.
        if(Utilities.isPortraitPhone(getResources())) {

                middleDivider.setVisibility(View.GONE);
                detailsLV.setVisibility(View.INVISIBLE);
            }

         // Needs rootView assigned above, because setListView looks up both lists inside it.
         setListView();

        // Runs after the lists are built, so a deferred goToSong can find the playlist rows; it is
        // cleared so it does not run again on the next view creation.
        if (onPostCreateView != null) {
            onPostCreateView.run();
            onPostCreateView = null;
        }

        View middleContainer = getActivity().findViewById(R.id.middleContainer);
        middleContainer.setVisibility(View.VISIBLE);

        return rootView;
    }

    /* (non-Javadoc)
     * Removes a song from a playlist without calling setListView(): updates the song count,
     * removes the song, and redraws the views
     */
    public void removeSong(int playlistId, int playlistSongId){

        // Matches by playlist id and leaves a playlist that is still loading untouched. The loop
        // goes on through the remaining playlists after a match.
        for(Playlist playlist : playlists){

            if(playlist != null && playlist.getId() == playlistId && !playlist.isLoading()){

                playlist.setSongCount(playlist.getSongCount() - 1);

                // Removes only the first entry with this playlist-song id; the break stops the
                // loop right after the removal shifts the later indexes down.
                for(int i = 0; i < playlist.getPlaylistSongs().size(); i++){
                    if(playlist.getPlaylistSongs().get(i).getId() == playlistSongId){
                        playlist.getPlaylistSongs().remove(i);
                        break;
                    }
                }

                // The details adaptor's notifyDataSetChanged override rebuilds its rows from the
                // playlist's song list, so the removal shows without a new adaptor.
                playlistArrayAdaptor.notifyDataSetChanged();
                if(playlistDetailsArrayAdaptor != null)
                    playlistDetailsArrayAdaptor.notifyDataSetChanged();

            }

        }


    }

    /* (non-Javadoc)
     * Adds songs to a playlist without calling setListView(): updates the song count,
     * adds the songs, and redraws the views
     */
    public void addSong(int playlistId, List<PlaylistSong> songs){

        // Does nothing when the list has not been built yet or no songs are given.
        if(playlists != null && songs != null) {

            for (Playlist playlist : playlists) {

                if (playlist != null && playlist.getId() == playlistId) {

                    //If already loaded, just add the songs and set count
                    if (playlist.isLoaded()) {
                        // For a loaded playlist the count is recomputed from the list itself: 5
                        // songs plus 2 added gives 7.
                        playlist.getPlaylistSongs().addAll(songs);
                        playlist.setSongCount(playlist.getPlaylistSongs().size());
                    }
                    //Else, just bump the song count
                    else {
                        // An unloaded playlist has no song list to append to, so only the count
                        // grows by songs.size(): a shown count of 5 plus 2 songs becomes 7.
                        playlist.setSongCount(playlist.getSongCount() + songs.size());
                    }

                    playlistArrayAdaptor.notifyDataSetChanged();
                    if (playlistDetailsArrayAdaptor != null)
                        playlistDetailsArrayAdaptor.notifyDataSetChanged();
                    // Playlist ids are matched once; later playlists are not checked.
                    break;
                }
            }
        }
    }

    /* (non-Javadoc)
     * This sets the listview of playlists, and reloads playlists and their tracks if one is
     * currently open.
     */
    public void setListView() {
        ListView playlistLV = (ListView) rootView.findViewById(R.id.mainLV);
        ListView detailsLV = (ListView)rootView.findViewById(R.id.detailsLV);

        playlistLV.setFastScrollEnabled(true);
        playlistLV.setFastScrollEnabled(false);

        detailsLV.setFastScrollEnabled(true);
        detailsLV.setFastScrollEnabled(false);

        //call dao to load playlists
        PlaylistsDataAccess playlistsDataAccess = new PlaylistsDataAccess(getActivity().getApplicationContext());
        // The null placeholder at index 0 is what PlaylistArrayAdaptor.getView draws as the
        // header; every other position is a real playlist.
        playlists = new ArrayList<>();
        playlists.add(null);
        playlists.addAll(playlistsDataAccess.getAll(true, false, (MainActivity)getActivity()));

        // A new adaptor is made on each reload, and playlistArrayAdaptor is repointed at it, so
        // addPlaylist and the notify calls act on the fresh list.
        playlistArrayAdaptor = new PlaylistArrayAdaptor(getActivity(), R.layout.item_playlist, playlists);
        playlistLV.setAdapter(playlistArrayAdaptor);

        // Restores the scroll position saved by onPause.
        playlistLV.setSelection(leftListPosition);

        playlistLV.setOnScrollListener(new ListScrollListener(getActivity()));

        // A size above one means at least one real playlist besides the header placeholder.
        if(playlists.size() > 1 && openedPlaylist == null)
            Tutorial.showPlaylistEditMessage((MainActivity)getActivity());

        //If playlist is open, reopen it
        if(openedPlaylist != null) {

            for (Playlist playlist : playlists) {

                // Skips the header placeholder.
                if(playlist == null) continue;

                // Matched by id because the reloaded playlists are new objects; openedPlaylist
                // takes the fresh object, and its songs are loaded before the details list is
                // opened from it.
                if (openedPlaylist.getId() == playlist.getId()) {
                    openedPlaylist = playlist;
                    openedPlaylist.loadSongs((MainActivity)getActivity());
                    openPlaylistDetails(openedPlaylist);

                    break;
                }

            }

            // Restores the details list's saved scroll position after openPlaylistDetails has set
            // its adaptor.
            detailsLV.setSelection(rightListPosition);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        ListView playlistLV = (ListView)rootView.findViewById(R.id.mainLV);
        ListView detailsLV = (ListView)rootView.findViewById(R.id.detailsLV);

        // Stored in static fields so the next setListView, even in a new fragment instance,
        // returns to the same rows.
        leftListPosition = playlistLV.getFirstVisiblePosition();
        rightListPosition = detailsLV.getFirstVisiblePosition();

    }

    /**
     * Returns true only when it handled the back press: on a portrait phone with a playlist open,
     * where back slides the details away. Otherwise it returns false so the caller handles back.
     */
    public boolean onBackPressed(){

        if (Utilities.isPortraitPhone(getResources())) {

            if(openedPlaylist != null) {

                closePlaylistDetails(true);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void goToSong(final MainActivity.NowPlayingSong songNP, final Context context){

        // Wrapped in a Runnable so it can run at once, or be stored in onPostCreateView when
        // rootView does not exist yet and run at the end of onCreateView.
        Runnable runnable = new Runnable() {

            @Override
            public void run() {

                PlaylistSongDataAccess psda = new PlaylistSongDataAccess(context.getApplicationContext());
                // Finds the playlist entry from the now-playing entry's PlaylistSongId, then loads
                // the playlist that owns it.
                PlaylistSong playlistSong = psda.getById(songNP.PlaylistSongId);

                PlaylistsDataAccess pda = new PlaylistsDataAccess(context.getApplicationContext());
                Playlist playlist = pda.getById(playlistSong.getPlaylistId(), true,(MainActivity)getActivity());


                // When no playlist is found, the screen is left as it is.
                if(playlist != null){

                    // Sets openedPlaylist to this playlist and shows its details list.
                    openPlaylistDetails(playlist);

                    ListView mainLV = (ListView)rootView.findViewById(R.id.mainLV);
                    PlaylistArrayAdaptor playlistArrayAdaptor = (PlaylistArrayAdaptor)mainLV.getAdapter();

                    playlistArrayAdaptor.notifyDataSetChanged();

                    // This is the same list the adaptor draws from, header at index 0 included, so
                    // the index found here is also the row position to select.
                    List<Playlist> playlists = playlistArrayAdaptor.data;

                    for (int i = 0; i < playlists.size(); i++) {

                        if (playlists.get(i) != null && playlists.get(i).getId() == playlist.getId()) {

                            mainLV.setSelection(i);
                            break;
                        }
                    }

                    final ListView detailsLV = (ListView)rootView.findViewById(R.id.detailsLV);

                    // A no-argument Handler binds to the current thread's looper, so each retry
                    // runs on the thread that started the search.
                    final Handler handler = new Handler();

                    Runnable scrollRunnable = new Runnable() {

                        @Override
                        public void run() {

                            try {
                                // Waits until the entry is loaded and the details list has its row,
                                // then selects it: its place among the entries, below the header
                                // row. Sorts can have gaps after a removal, so they are not rows.
                                // Until then it retries every 100 ms, and also when setSelection throws.
                                List<PlaylistSong> entries = playlist.getPlaylistSongs();
                                int row = 0;
                                for (int i = 0; i < entries.size(); i++) {

                                    if (entries.get(i) != null && entries.get(i).getId() == playlistSong.getId()) {

                                        row = i + 1;
                                        break;
                                    }
                                }
                                // If the match is at entries index 2, row is 3, and it is selected
                                // only once the details list reports at least 4 rows, header
                                // included.
                                if (row > 0 && detailsLV.getCount() > row) {
                                    detailsLV.setSelection(row);
                                }
                                else{
                                    handler.postDelayed(this, 100);
                                }
                            }
                            catch(IndexOutOfBoundsException e){
                                handler.postDelayed(this, 100);
                            }
                        }
                    };

                    // The first attempt runs after 100 ms.
                    handler.postDelayed(scrollRunnable, 100);

                }
            }
        };

        // A null rootView means onCreateView has not run yet.
        if(rootView == null) {

            onPostCreateView = runnable;
        }
        else
            runnable.run();

    }

    /* (non-Javadoc)
     * Adds a playlist to the list, replacing any existing playlist with the same name
     */
    public void addPlaylist(Playlist playlist){

        // Skips the null header and removes the first playlist whose name is equal under
        // String.equals, which is case-sensitive.
        for(int i = 0; i < playlistArrayAdaptor.data.size(); i++){

            Playlist oldPlaylist = playlistArrayAdaptor.data.get(i);

            if(oldPlaylist != null){

                if(oldPlaylist.getName().equals(playlist.getName())){

                    playlistArrayAdaptor.data.remove(i);
                    break;
                }
            }
        }

        // The new playlist is appended after every other row, and it is drawn with the next
        // notify.
        playlistArrayAdaptor.data.add(playlist);

        playlistArrayAdaptor.notifyDataSetChanged();
    }

    /**
     * Click handler for the header's new-playlist button. It keeps the adaptor's live list, so the
     * suggested name and the duplicate check see the playlists shown at click time.
     */
    private class createNewPlaylistOCL implements View.OnClickListener{

        List<Playlist> playlists;

        public createNewPlaylistOCL(List<Playlist> playlists){

            this.playlists = playlists;
        }

        public void onClick(View view) {

            EditText input = new EditText(getActivity());
            String newPlaylist = Utilities.getNextPlaylistName(getActivity().getString(R.string.new_playlist), playlists);
            input.setText(newPlaylist);
            // Selecting all the text on focus lets typing replace the suggested name in one go.
            input.setSelectAllOnFocus(true);
            input.setSingleLine(true);

            final MainActivity activity = (MainActivity) getActivity();

            new AlertDialog.Builder(getActivity())
                    .setTitle(getActivity().getString(R.string.new_playlist))
                    .setMessage(getActivity().getString(R.string.new_playlist_message))
                    .setView(input)
                    .setPositiveButton(getActivity().getString(R.string.create), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {

                            final String value = input.getText().toString();

                            // A name that Utilities.isValidName rejects is treated as taken, and
                            // the user is asked whether to overwrite the existing playlist.
                            if (Utilities.isValidName(playlists, value)) {

                                createPlaylist(value);
                            } else {

                                new AlertDialog.Builder(getActivity())
                                        .setTitle("Are you sure?")
                                        .setMessage("Playlist name already in use, save over existing?")
                                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                PlaylistsDataAccess pda = new PlaylistsDataAccess(getActivity().getApplicationContext());

                                                // Only the first playlist with exactly that name is
                                                // closed in the activity and deleted; if it is the
                                                // one shown, the details list is cleared first.
                                                for (Playlist playlist : playlists) {
                                                    if (playlist != null && value.equals(playlist.getName())) {

                                                        activity.closePlaylist(playlist);

                                                        //If this playlist is open, close it
                                                        if (openedPlaylist != null && openedPlaylist.getId() == playlist.getId()) {

                                                            openedPlaylist = null;
                                                            rootView.findViewById(R.id.detailsLV).setVisibility(View.INVISIBLE);
                                                            // This reload runs before deleteById, but
                                                            // createPlaylist below reloads again after the
                                                            // delete, so the old playlist does not stay on
                                                            // screen.
                                                            setListView();
                                                        }
                                                        pda.deleteById(playlist.getId());

                                                        break;
                                                    }
                                                }

                                                createPlaylist(value);
                                            }
                                        })
                                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                // Do nothing.
                                            }
                                        }).show();
                            }

                            // Clears the activity's undo action as soon as the create dialog is
                            // answered, even while the overwrite question is still open.
                            activity.setUndoAction(null);
                        }

                        // Makes the playlist with Utilities.createNewPlaylist, hands it to the
                        // activity's openPlaylist, then reloads the list so the new row appears.
                        private void createPlaylist(String name) {
                            Playlist newPlaylist = Utilities.createNewPlaylist(name, false, getActivity());
                            activity.openPlaylist(newPlaylist);
                            setListView();
                        }
                    }).setNegativeButton(getActivity().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            }).show();
        }
    }

    /**
     * Draws from its own data list instead of ArrayAdapter's storage; the super constructor gets
     * no items, so getCount is overridden to report data.size().
     */
    private class PlaylistArrayAdaptor extends ArrayAdapter<Playlist> {

        List<Playlist> data = null;
        int resource;

        public PlaylistArrayAdaptor(Context context, int resource, List<Playlist> data) {
            super(context, resource);
            this.data = data;
            this.resource = resource;
        }

        /**
         * Two view types keep the header and the playlist rows in separate recycling pools, so a
         * convertView passed to getView is of the same kind as its position.
         */
        public int getViewTypeCount() {
            return 2;
        }

        public int getItemViewType(int position) {
            // Position 0 is the header; every other position is a playlist row.
            return position == 0 ? 0 : 1;
        }

        public int getCount() {
            return data.size();
        }

        public View getView(final int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) getActivity().getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView;
            final Playlist playlist;

            //First row holds the "new playlist" and shuffle buttons
            if (position == 0) {

                if (convertView == null) {

                    // A recycled header is reused as it is; the text, visibility and listeners
                    // below are set again on every call.
                    convertView = inflater.inflate(R.layout.item_shuffle, null);
                }

                rowView = convertView;
                View newPlaylistView = convertView.findViewById(R.id.addAllRL);
                TextView newPlaylistTV = (TextView)convertView.findViewById(R.id.addAllTV);
                TextView shuffleTV = (TextView)convertView.findViewById(R.id.shuffleTV);
                View addAllPlusTV = convertView.findViewById(R.id.addAllPlusTV);

                //Add new playlist button
                newPlaylistTV.setTypeface(Utilities.getTypeface(Utilities.FontWeight.REGULAR, getActivity()));
                shuffleTV.setTypeface(Utilities.getTypeface(Utilities.FontWeight.REGULAR,getActivity()));
                newPlaylistTV.setText(R.string.new_playlist);
                newPlaylistTV.setTextSize(20f);
                addAllPlusTV.setVisibility(View.VISIBLE);

                newPlaylistView.setVisibility(View.VISIBLE);
                View newPlaylistLL = convertView.findViewById(R.id.addAllLL);
                // Passes the live data list, so the dialog sees playlists added after this row was
                // drawn.
                newPlaylistLL.setOnClickListener(new createNewPlaylistOCL(data));
                newPlaylistLL.setOnTouchListener(new HighlightButtonTouchListener((MainActivity)getActivity(), newPlaylistLL));

                //Shuffle button
                View shuffleBtn = convertView.findViewById(R.id.shuffleLL);
                shuffleBtn.setVisibility(View.VISIBLE);
                // Each button gets a touch listener for the press highlight and a separate click
                // listener for the action.
                shuffleBtn.setOnTouchListener(new HighlightButtonTouchListener((MainActivity)getActivity(), shuffleBtn));
                shuffleBtn.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View view){
                        //shuffle entire list and play
                        List<MainActivity.NowPlayingSong> songs = new ArrayList<>();

                        // Collects every playlist's songs, reading them first for a playlist not
                        // loaded. Start index −1 is followed by shuffleAll.
                        for (Playlist playlist : data) {
                            if (playlist != null) {

                                if (!playlist.isLoaded())
                                    playlist.loadOnMainThread((MainActivity) getActivity());
                                // Within each playlist, collecting stops at the first null entry
                                // and moves on to the next playlist.
                                for (PlaylistSong song : playlist.getPlaylistSongs()) {
                                    if (song != null)
                                        songs.add(new MainActivity.NowPlayingSong(song.getSong(), MainActivity.NowPlayingContext.PLAYLIST, song.getId()));
                                    else
                                        break;
                                }
                            }
                        }

                        ((MainActivity) getActivity()).playSong(songs, -1, true);
                        ((MainActivity)getActivity()).openLargeCoverView();
                        ((MainActivity)getActivity()).shuffleAll();
                        ((MainActivity)getActivity()).setUndoAction(null);

                    }
                });
            } else {

                if (convertView == null) {

                    convertView = inflater.inflate(resource, null);
                }

                rowView = convertView;

                 // Position is at least 1 here, so this is never the header placeholder.
                 playlist = data.get(position);

                TextView playlistNameTV = (TextView)rowView.findViewById(R.id.itemTitleTV);
                TextView playlistTrackCountTV = (TextView)rowView.findViewById(R.id.trackCountTV);
                final TextView editPlaylistButton = (TextView)rowView.findViewById(R.id.editBtn);
                TextView trackCountLabelTV = (TextView)convertView.findViewById(R.id.trackCountLabelTV);
                final View bottomDivider = convertView.findViewById(R.id.listItemDivider);

                trackCountLabelTV.setTypeface(Utilities.getTypeface(Utilities.FontWeight.LIGHT, getActivity()));
                playlistNameTV.setTypeface(Utilities.getTypeface(Utilities.FontWeight.REGULAR, getActivity()));
                editPlaylistButton.setTypeface(Utilities.getTypeface(Utilities.FontWeight.REGULAR, getActivity()));
                playlistTrackCountTV.setTypeface(Utilities.getTypeface(Utilities.FontWeight.LIGHT, getActivity()));
                final ImageView itemOpenMenuIV = (ImageView)rowView.findViewById(R.id.itemOpenMenuIV);
                final MainActivity activity = (MainActivity) getActivity();

                // Uses the stored song count, not the list size, so playlists whose songs are not
                // loaded still show a number. A count of 1 reads "song", and any other value, 0
                // included, reads "songs".
                int count = playlist.getSongCount();

                playlistTrackCountTV.setText(Integer.toString(count));
                trackCountLabelTV.setText(count == 1 ? "song" : "songs");

                editPlaylistButton.setVisibility(View.VISIBLE);
                editPlaylistButton.setText(getActivity().getString(R.string.edit));
                editPlaylistButton.setOnTouchListener(new HighlightButtonTouchListener(activity, editPlaylistButton));
                // Loads the songs and asks the activity to open the playlist for editing.
                editPlaylistButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        //Load playlist
                        playlist.loadSongs((MainActivity) getActivity());
                        ((MainActivity) getActivity()).openPlaylist(playlist);

                        //If this playlist is open, close it
                        if(playlist == openedPlaylist){
                            // Clearing openedPlaylist first makes openPlaylistDetails(null) find
                            // nothing to show, so the details list is hidden.
                            openedPlaylist = null;
                            openPlaylistDetails(null);
                        }
                    }
                });

                playlistNameTV.setText(playlist.getName());

                final View wrapperRL = rowView.findViewById(R.id.wrapperRL);

                // Highlights the row at once and opens the details in a posted Runnable that runs
                // on a later pass of the message queue. The notify then redraws every row, which
                // replaces the highlight with the opened-playlist background.
                rowView.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View view) {

                        //Load songs
                        playlist.loadSongs((MainActivity)getActivity());

                        //Highlight clicked row
                        wrapperRL.setBackgroundColor(activity.getThemeColor(R.attr.primary_highlight));

                        final Handler handler = new Handler();
                        handler.post(new Runnable() {

                                public void run() {
                                    //After it is highlighted, load playlist details
                                    openPlaylistDetails(playlist);
                                    PlaylistArrayAdaptor.this.notifyDataSetChanged();
                                }
                            });
                    }
                });

                // Rows are recycled, so the wrapper's background is reset on each draw before the
                // open or closed colours are applied.
                wrapperRL.setBackgroundColor(activity.getThemeColor(R.attr.fully_transparent));

                // Compared by id, so the row matches even when openedPlaylist is a different
                // object from this row's playlist.
                if(openedPlaylist != null && openedPlaylist.getId() == playlist.getId()) {

                    rowView.setBackgroundColor(activity.getThemeColor(R.attr.primary_foreground));
                    lastOpenedPlaylistRow = rowView;
                }
                else {

                    // The row just above the opened playlist hides its bottom divider; with the
                    // opened playlist at position 4, row 3 hides its divider. The size check keeps
                    // position + 1 inside the list.
                    if(openedPlaylist != null && data.size() - 1 > position && openedPlaylist.getId() == data.get(position + 1).getId())
                        bottomDivider.setVisibility(View.INVISIBLE);
                    else
                        bottomDivider.setVisibility(View.VISIBLE);

                    rowView.setBackgroundColor(activity.getThemeColor(R.attr.primary_background));
                }

                /*****************************************************
                 *
                 * Open menu popup
                 *
                 *****************************************************/
                itemOpenMenuIV.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        PopupMenu popupMenu = new PopupMenu(getActivity(), itemOpenMenuIV);

                        popupMenu.getMenuInflater().inflate(R.menu.menu_playlist, popupMenu.getMenu());

                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                            @Override
                            public boolean onMenuItemClick(MenuItem item) {

                                // Delete asks for confirmation first; nothing is removed until the
                                // user taps Yes.
                                if (item.getItemId() == R.id.action_delete) {

                                    new AlertDialog.Builder(getActivity())
                                            .setTitle("Delete playlist \"" + playlist.getName() + "\"?")
                                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    PlaylistsDataAccess playlistsDataAccess = new PlaylistsDataAccess(getActivity().getApplicationContext());
                                                    // The playlist is removed from the data access
                                                    // before the screen is reloaded.
                                                    playlistsDataAccess.deleteById(playlist.getId());

                                                    //Make sure playlist is closed
                                                    if (openedPlaylist != null && openedPlaylist.getId() == playlist.getId()) {
                                                        // Cleared before the reload below, so setListView
                                                        // does not try to reopen the deleted playlist.
                                                        openedPlaylist = null;
                                                        rootView.findViewById(R.id.detailsLV).setVisibility(View.INVISIBLE);
                                                    }

                                                    ((MainActivity)getActivity()).closePlaylist(playlist);


                                                    //Reload playlist page
                                                    setListView();
                                                }
                                            })
                                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    // Do nothing.
                                                }
                                            }).show();

                                    ((MainActivity)getActivity()).setUndoAction(null);

                                    /*****************************************************
                                     *
                                     * Rename
                                     *
                                     *****************************************************/
                                } else if (item.getItemId() == R.id.action_rename) {


                                    final EditText input = new EditText(getActivity());
                                    input.setText(playlist.getName());
                                    // The current name is preselected, so typing replaces it.
                                    input.setSelectAllOnFocus(true);

                                    final MainActivity renameActivity = (MainActivity) getActivity();

                                    new AlertDialog.Builder(getActivity())
                                            .setTitle(getActivity().getString(R.string.rename_playlist))
                                            .setMessage(getActivity().getString(R.string.rename_playlist_message))
                                            .setView(input)
                                            .setPositiveButton(getActivity().getString(R.string.save), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {

                                                    // Saves directly when the name is accepted by
                                                    // Utilities.isValidName or has not changed; keeping
                                                    // the current name never triggers the overwrite
                                                    // question.
                                                    if (Utilities.isValidName(playlists, input.getText().toString())
                                                            || playlist.getName().equals(input.getText().toString())) {

                                                        playlist.setName(input.getText().toString());
                                                        PlaylistsDataAccess playlistsDataAccess = new PlaylistsDataAccess(getActivity().getApplicationContext());
                                                        // The new name is written through the data access
                                                        // before the list reloads, because setListView reads
                                                        // the playlists back from it.
                                                        playlistsDataAccess.update(playlist);

                                                        setListView();

                                                        // Only a playlist the activity reports as open is
                                                        // sent the updated object.
                                                        if (renameActivity.isPlaylistOpen(playlist)) {

                                                            renameActivity.updatePlaylist(playlist);
                                                        }

                                                    } else {

                                                        // This branch runs only when the typed name differs
                                                        // from the current one.
                                                        new AlertDialog.Builder(renameActivity)
                                                                .setTitle("Are you sure?")
                                                                .setMessage("Playlist name already in use, save over existing?")
                                                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                                        PlaylistsDataAccess pda = new PlaylistsDataAccess(renameActivity.getApplicationContext());

                                                                        // The loop variable hides the outer playlist.
                                                                        // Because the typed name differs from the current
                                                                        // name, the match is always another playlist, which
                                                                        // is closed and deleted before the rename.
                                                                        for (Playlist playlist : playlists) {
                                                                            if (playlist != null && input.getText().toString().equals(playlist.getName())) {

                                                                                renameActivity.closePlaylist(playlist);
                                                                                pda.deleteById(playlist.getId());

                                                                                break;
                                                                            }
                                                                        }
                                                                        //Rename playlist
                                                                        playlist.setName(input.getText().toString());
                                                                        // The rename is stored only after the clashing
                                                                        // playlist has been deleted.
                                                                        PlaylistsDataAccess playlistsDataAccess = new PlaylistsDataAccess(getActivity().getApplicationContext());
                                                                        playlistsDataAccess.update(playlist);

                                                                        setListView();

                                                                        if(renameActivity.isPlaylistOpen(playlist)){

                                                                            renameActivity.updatePlaylist(playlist);
                                                                        }
                                                                    }
                                                                })
                                                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                                        // Do nothing.
                                                                    }
                                                                }).show();
                                                    }
                                                }
                                            }).setNegativeButton(getActivity().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    }).show();

                                    ((MainActivity)getActivity()).setUndoAction(null);

                                }
                                else if(item.getItemId() == R.id.action_add_to_now_playing){

                                    List<Song> songs = new ArrayList<>();

                                    // A playlist not loaded has its songs read first.
                                    if(!playlist.isLoaded())
                                        playlist.loadOnMainThread(activity);
                                    // Every entry's song is added in playlist order.
                                    for(PlaylistSong playlistSong : playlist.getPlaylistSongs()){

                                        songs.add(playlistSong.getSong());
                                    }

                                    ((MainActivity)getActivity()).addSongsToNowPlaying(songs, false, MainActivity.NowPlayingContext.PLAYLIST);
                                }
                                else if (item.getItemId() == R.id.action_export){
                                    // Export works only when Purchases records a local purchase;
                                    // otherwise the purchase dialog is shown with the key
                                    // "export_playlist".
                                    if(Purchases.hasPurchasedLocal(activity)){
                                        PlaylistSerializer serializer = new PlaylistSerializer(playlist, getActivity());
                                        serializer.showExportWindow();
                                    }
                                    else{
                                        new PurchaseAlertDialog(activity).show("export_playlist");
                                    }
                                }

                                // Returns false for every menu item, whether it was handled or
                                // not.
                                return false;
                            }
                        });

                        Utilities.disablePopupMenuItems(popupMenu.getMenu(), activity);

                        popupMenu.show();
                    }
                });
            }

            return rowView;
        }
    }

    /**
     * Draws the opened playlist's songs. data is the adaptor's own list, holding a null header at
     * 0 and then the playlist's entries, so entry i sits at row i + 1.
     */
    private class PlaylistDetailsArrayAdaptor extends ArrayAdapter<PlaylistSong> {

        List<PlaylistSong> data = null;
        Playlist playlist;
        int resource;
        TwoListTouchListener resizeListener;

        public PlaylistDetailsArrayAdaptor(Context context, int resource, Playlist playlist, TwoListTouchListener resizeListener) {

            super(context, resource);

            data = new ArrayList<PlaylistSong>();
            this.playlist = playlist;

            data.add(0, null);
            data.addAll(playlist.getPlaylistSongs());
            this.resource = resource;

            // While the playlist is still loading, RefreshRunnable redraws the rows every
            // loading_refresh_rate milliseconds until loading ends.
            if(playlist.isLoading()){

                final Handler refreshHandler = new Handler();
                final Runnable refreshRunnable = new RefreshRunnable(refreshHandler, playlist, this);

                refreshHandler.postDelayed(refreshRunnable,
                        getResources().getInteger(R.integer.loading_refresh_rate));
            }

            this.resizeListener = resizeListener;
        }

        /**
         * Redraws only while its playlist is the opened one, compared by identity. When another
         * playlist opens or loading finishes, it is not posted again and the chain ends.
         */
        private class RefreshRunnable implements Runnable {

            Handler handler;
            Playlist playlist;
            PlaylistDetailsArrayAdaptor playlistDetailsArrayAdaptor;

            public RefreshRunnable(Handler handler, Playlist playlist, PlaylistDetailsArrayAdaptor adaptor){

                this.handler = handler;
                this.playlist = playlist;
                this.playlistDetailsArrayAdaptor = adaptor;
            }

            @Override
            public void run(){

                try {

                    if (openedPlaylist == playlist) {
                        playlistDetailsArrayAdaptor.notifyDataSetChanged();

                        if (playlist.isLoading())
                            handler.postDelayed(this, getResources().getInteger(R.integer.loading_refresh_rate));

                    }
                }
                catch(IllegalStateException e){

                    // getResources throws IllegalStateException when the fragment is no longer
                    // attached; the error is printed and no further refresh is posted.
                    e.printStackTrace();
                }
            }
        }

        /**
         * Three view types: the header, and two song row types chosen by the divider ratio.
         */
        public int getViewTypeCount() {
            return 3;
        }

        public int getItemViewType(int position) {
            // With no resize listener, or a ratio above list_ratio_one_line, rows are type 1;
            // otherwise they are type 2. This keeps rows built for one pane width from being
            // recycled at the other.
            return position == 0 ? 0 : resizeListener != null && !(resizeListener.getCurrentRatio() > Constants.list_ratio_one_line) ? 2 : 1;
        }

        public int getCount() {
            return data.size();
        }

        public View getView(final int position, View convertView, ViewGroup parent) {

            // Rebuilt on each call from every entry, header null included, so songs.get(position)
            // lines up with data.get(position).
            final List<Song> songs = new ArrayList<>();

            for (PlaylistSong playlistSong : data) {
                if (playlistSong != null) {
                    songs.add(playlistSong.getSong());
                } else {
                    songs.add(null);
                }
            }

            View rowView;
            final MainActivity activity = (MainActivity) getActivity();

            //First row holds the "add all" and shuffle buttons
            if (position == 0) {

                LayoutInflater inflater = (LayoutInflater) getActivity().getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                if (convertView == null) {

                    convertView = inflater.inflate(R.layout.item_shuffle, null);
                }

                rowView = convertView;

                // The add-all button appears only while the activity's playlist panel is open. It
                // sends the song ids of every entry, in playlist order, to the activity's active
                // playlist.
                if(((MainActivity) getActivity()).isPlaylistPanelOpen()) {
                    final View addAllRL = rowView.findViewById(R.id.addAllRL);
                    final View addAllLL = rowView.findViewById(R.id.addAllLL);

                    addAllRL.setVisibility(View.VISIBLE);
                    addAllLL.setOnTouchListener(
                            new HighlightButtonTouchListener((MainActivity) getActivity(), addAllLL));

                    final View headerRowView = rowView;

                    addAllLL.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View view) {
                            List<Integer> songIds = new ArrayList();

                            for (PlaylistSong playlistSong : data) {
                                if (playlistSong != null) {
                                    songIds.add(playlistSong.getSongId());
                                }
                            }

                            ((MainActivity) getActivity()).addSongsToActivePlaylist(songIds, headerRowView);
                            ((MainActivity) getActivity()).setUndoAction(null);
                        }
                    });
                }
                else{
                    // A recycled header may still show the add-all button, so it is hidden
                    // explicitly.
                    convertView.findViewById(R.id.addAllRL).setVisibility(View.GONE);
                }

                //Shuffle button
                View shuffleBtn = convertView.findViewById(R.id.shuffleLL);
                TextView shuffleTV = (TextView)convertView.findViewById(R.id.shuffleTV);
                shuffleTV.setTypeface(Utilities.getTypeface(Utilities.FontWeight.REGULAR, getActivity()));

                shuffleBtn.setVisibility(View.VISIBLE);
                shuffleBtn.setOnTouchListener(new HighlightButtonTouchListener((MainActivity)getActivity(), shuffleBtn));
                // Plays the whole playlist from start index −1 and then shuffles, following the
                // same sequence as the shuffle-all button in the playlist list.
                shuffleBtn.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View view){

                        ((MainActivity) getActivity()).playPlaylist(playlist, -1);

                        ((MainActivity)getActivity()).openLargeCoverView();
                        ((MainActivity)getActivity()).shuffleAll();
                        ((MainActivity)getActivity()).setUndoAction(null);
                    }
                });

            } else {

                final Song song = songs.get(position);

                // A null entry is drawn as a placeholder row showing the loading text. This row is
                // always inflated new, without reusing convertView.
                if(song == null) {

                    LayoutInflater inflater = (LayoutInflater) getActivity().getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    // A one-line layout is used when there is no resize listener or the ratio is
                    // above list_ratio_one_line. On a small screen, it is also used when the ratio
                    // is above list_ratio_one_line_small and the phone is in portrait or the
                    // playlist panel is open. Every other case gets the half layout.
                    if (resizeListener != null && (resizeListener == null || !(resizeListener.getCurrentRatio() > Constants.list_ratio_one_line))
                            && (resizeListener == null || !getResources().getBoolean(R.bool.is_small_screen)
                                    || !(resizeListener.getCurrentRatio() > Constants.list_ratio_one_line_small)
                                    || !(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                                        || activity.isPlaylistPanelOpen())))
                        convertView = inflater.inflate(R.layout.item_song_half, null);
                    else
                        convertView = inflater.inflate(R.layout.item_song_one_line, null);

                    convertView.setBackgroundColor(activity.getThemeColor(R.attr.primary_background));
                    convertView.findViewById(R.id.listPlayBtnIV).setVisibility(View.GONE);

                    TextView songNameTV = (TextView) convertView.findViewById(R.id.trackNameTV);
                    songNameTV.setText(R.string.loading);

                    rowView = convertView;
                }
                else {

                    // The last argument is true only when a resize listener exists and its ratio
                    // is above list_ratio_one_line.
                    convertView = song.getHalfView(convertView, getActivity(), false,
                            resizeListener != null && resizeListener.getCurrentRatio() > Constants.list_ratio_one_line);
                    rowView = convertView;
                    final View headerRL = rowView.findViewById(R.id.wrapperRL);


                    // On a tap the row flashes, then either plays or shows a toast. position - 1
                    // turns the row back into the playlist index, since row 0 is the header:
                    // tapping row 3 plays entry 2.
                    SongGestureListener listener = new SongGestureListener(getContext(), true, new Runnable() {

                        @Override
                        public void run() {

                            Animations.flashBackground(headerRL, activity.getThemeColor(R.attr.primary_highlight),
                                    activity.getThemeColor(R.attr.primary_background), new Runnable() {

                                @Override
                                public void run() {

                                    // A song marked deleted is not played; a toast is shown
                                    // instead.
                                    if(song.isDeleted()){

                                        Toast.makeText(getContext(),
                                                getString(R.string.cant_find_song_toast),Toast.LENGTH_SHORT).show();
                                    }
                                    else {

                                        ((MainActivity) getActivity()).playPlaylist(playlist, position - 1);
                                    }
                                }
                            });
                        }
                    }, true);

                    // On a portrait phone, flinging a song row to the right closes the details
                    // list.
                    if(Utilities.isPortraitPhone(getResources())) {

                        listener.setOnFlingRightRunnable(new Runnable() {

                            @Override
                            public void run() {

                                closePlaylistDetails(true);
                            }
                        });
                    }

                    rowView.setOnTouchListener(listener);

                    TextView songNameTV = (TextView) rowView.findViewById(R.id.trackNameTV);
                    TextView artistNameTV = (TextView) rowView.findViewById(R.id.artistNameTV);

                    // Checks the playlist entry rather than the song, so each branch below resets
                    // every colour and the play icon that a recycled row may carry.
                    if (((MainActivity) getContext()).isNowPlaying(data.get(position))) {

                        rowView.setBackgroundColor(activity.getThemeColor(R.attr.primary_background));
                        headerRL.setBackgroundColor(activity.getThemeColor(R.attr.fully_transparent));
                        songNameTV.setTextColor(activity.getThemeColor(R.attr.primary_highlight));
                        artistNameTV.setTextColor(activity.getThemeColor(R.attr.text_primary));
                        rowView.findViewById(R.id.listPlayBtnIV).setVisibility(View.VISIBLE);
                    } else {

                        // A deleted song is drawn in the dark text colour with no play icon.
                        if (song.isDeleted()) {

                            songNameTV.setTextColor(activity.getThemeColor(R.attr.text_dark));
                            artistNameTV.setTextColor(activity.getThemeColor(R.attr.text_dark));
                            rowView.setBackgroundColor(activity.getThemeColor(R.attr.primary_background));
                            headerRL.setBackgroundColor(activity.getThemeColor(R.attr.fully_transparent));
                            convertView.findViewById(R.id.listPlayBtnIV).setVisibility(View.GONE);
                        } else {

                            rowView.setBackgroundColor(activity.getThemeColor(R.attr.primary_background));
                            headerRL.setBackgroundColor(activity.getThemeColor(R.attr.fully_transparent));

                            songNameTV.setTextColor(activity.getThemeColor(R.attr.text_primary));
                            artistNameTV.setTextColor(activity.getThemeColor(R.attr.text_primary));
                            convertView.findViewById(R.id.listPlayBtnIV).setVisibility(View.GONE);
                        }
                    }

                    song.setNameView(songNameTV, activity);

                    Button addToPlaylistBtn = (Button) rowView.findViewById(R.id.addToPlaylistBtn);

                    // The per-song add button follows the same isPlaylistPanelOpen() rule as the
                    // header's add-all.
                    if(((MainActivity) getActivity()).isPlaylistPanelOpen()) {

                        addToPlaylistBtn.setVisibility(View.VISIBLE);
                        addToPlaylistBtn.setOnTouchListener(new HighlightButtonTouchListener((MainActivity) getActivity(), addToPlaylistBtn));

                        final View songRowView = rowView;
                        addToPlaylistBtn.setOnClickListener(new View.OnClickListener() {

                            public void onClick(View view) {

                                ((MainActivity) getActivity()).addSongToActivePlaylist(data.get(position).getSongId(), songRowView);
                            }
                        });
                        // A long press opens AddToPlaylistPopup for this song.
                        addToPlaylistBtn.setOnLongClickListener(new View.OnLongClickListener() {

                            public boolean onLongClick(View view) {

                                AddToPlaylistPopup popup = new AddToPlaylistPopup(getActivity(), song);
                                popup.show();

                                return true;
                            }
                        });
                    }
                    else{
                        // Hidden explicitly, since a recycled row may still show the button.
                        addToPlaylistBtn.setVisibility(View.GONE);
                    }

                    final ImageView itemOpenMenuIV = (ImageView) rowView.findViewById(R.id.songOpenMenuIV);

                    itemOpenMenuIV.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            SongContextMenu popupMenu = new SongContextMenu((MainActivity) getActivity(), itemOpenMenuIV, song, MainActivity.NowPlayingContext.PLAYLIST);

                            // Hands the menu this row's playlist entry, along with the song.
                            popupMenu.setPlaylistSong(data.get(position));

                            Runnable onDelete = new Runnable() {

                                @Override
                                public void run() {

                                    // The notify below rebuilds data from the playlist's own song
                                    // list, so the row disappears once the entry is gone from
                                    // there.
                                    data.remove(song);
                                    notifyDataSetChanged();
                                }
                            };

                            popupMenu.setOnDeleteListener(onDelete);

                            popupMenu.show();
                        }
                    });
                }
            }

            return rowView;
        }

        /**
         * Every refresh, including those from addSong, removeSong and RefreshRunnable, copies the
         * playlist's current entries behind a new null header, so the rows follow the playlist
         * without a new adaptor.
         */
        @Override
        public void notifyDataSetChanged(){

            data.clear();
            data.add(null);
            data.addAll(playlist.getPlaylistSongs());

            super.notifyDataSetChanged();
        }
    }

    /**
     * Hides the details list, shows the playlist list and the activity's usual top bar again, and
     * clears openedPlaylist. The final notify redraws the playlist rows, so the opened-row
     * background and the hidden divider return to normal.
     */
    private void closePlaylistDetails(boolean animate){

        RelativeLayout playlistRL = (RelativeLayout)rootView.findViewById(R.id.mainRL);
        final View backBtn = getActivity().findViewById(R.id.pathBackBtnRL);
        final ListView songsLV = (ListView)rootView.findViewById(R.id.detailsLV);
        View topLabelEditTV = getActivity().findViewById(R.id.topLabelEditTV);

        // With animation, the list is set GONE in the slide's end callback, so it stays visible
        // while it slides out.
        if(animate && Utilities.isPortraitPhone(getResources()))
            Animations.slideViewRight(songsLV, new Runnable() { public void run(){ songsLV.setVisibility(View.GONE);}});
        else
            songsLV.setVisibility(View.GONE);

        backBtn.setVisibility(View.GONE);
        playlistRL.setVisibility(View.VISIBLE);
        topLabelEditTV.setVisibility(View.GONE);

        // On a portrait phone the playlist-name label gives way to the normal top navigation.
        if(Utilities.isPortraitPhone(getResources())) {

            View topNavSV = getActivity().findViewById(R.id.topNav);
            View topLabelSV = getActivity().findViewById(R.id.topLabelSV);

            topLabelSV.setVisibility(View.GONE);
            topNavSV.setVisibility(View.VISIBLE);
        }

        openedPlaylist = null;

        playlistArrayAdaptor.notifyDataSetChanged();
    }

    /**
     * A null argument reuses openedPlaylist, so it redraws or hides whatever is open; the edit
     * button passes null after clearing openedPlaylist so that the details are hidden.
     */
    private void openPlaylistDetails(Playlist playlist) {

        if(playlist == null){
            playlist = openedPlaylist;
        }
        else
            openedPlaylist = playlist;

        ListView songsLV = (ListView) rootView.findViewById(R.id.detailsLV);

        //If empty, hide the details list
        if(playlist == null || playlist.getSongCount() == 0){

            // Elsewhere INVISIBLE is used, which keeps the pane's space in the side-by-side
            // layout, while GONE on a portrait phone gives the space back.
            if(Utilities.isPortraitPhone(getResources())) {

                songsLV.setVisibility(View.GONE);
            }
            else {

                View detailsDivider = rootView.findViewById(R.id.details_divider);

                detailsDivider.setVisibility(View.INVISIBLE);
                songsLV.setVisibility(View.INVISIBLE);
            }

            openedPlaylist = null;
        }
        else{
            songsLV.setVisibility(View.VISIBLE);
        }

        // The rest runs only for a playlist that has songs.
        if(playlist != null && playlist.getSongCount() != 0) {

            if (Utilities.isPortraitPhone(getResources())) {

                final RelativeLayout playlistRL = (RelativeLayout) rootView.findViewById(R.id.mainRL);
                final View backBtn = getActivity().findViewById(R.id.pathBackBtnRL);

                final MainActivity activity = (MainActivity) getActivity();

                backBtn.setVisibility(View.VISIBLE);

                final View topLabelLL = getActivity().findViewById(R.id.topLabelLL);

                final TextView topLabelEditTV = (TextView) getActivity().findViewById(R.id.topLabelEditTV);

                // Copied into a final local so the inner click listener can use it.
                final Playlist finalPlaylist = playlist;

                topLabelEditTV.setVisibility(View.VISIBLE);
                topLabelEditTV.setTypeface(Utilities.getTypeface(Utilities.FontWeight.REGULAR, getActivity()));

                // The edit label closes the details without animation, saves the details scroll
                // position in the activity, and opens the playlist for editing.
                topLabelEditTV.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View view) {

                        Animations.flashBackground(topLabelEditTV, activity.getThemeColor(R.attr.primary_highlight),
                                activity.getThemeColor(R.attr.primary_foreground), new Runnable() {

                                    public void run() {

                                        closePlaylistDetails(false);

                                        ((MainActivity)getActivity()).setPlaylistScrollPosition(songsLV.getFirstVisiblePosition());
                                        ((MainActivity)getActivity()).openPlaylist(finalPlaylist, true);
                                    }
                                });
                    }
                });

                // One listener serves both the label and the back button. Both flash, and the
                // label's flash ends by closing the details with animation.
                View.OnClickListener backClickListener = new View.OnClickListener() {

                    public void onClick(View view) {

                        Animations.flashBackground(topLabelLL, activity.getThemeColor(R.attr.primary_highlight),
                                activity.getThemeColor(R.attr.primary_foreground), new Runnable() {

                                    public void run() {

                                        closePlaylistDetails(true);
                                    }

                                });

                        Animations.flashBackground(backBtn, activity.getThemeColor(R.attr.primary_highlight),
                                activity.getThemeColor(R.attr.primary_foreground), null);
                    }
                };

                topLabelLL.setOnClickListener(backClickListener);
                backBtn.setOnClickListener(backClickListener);

                // A right fling closes the details when velocityX is above 1000, larger than the
                // vertical speed, and the vertical drift is under swipe_y_max. For example,
                // velocityX 1500, velocityY 400 and a drift of 30 closes it when swipe_y_max is
                // above 30.
                songsLV.setOnTouchListener(new OnSwipeListener(getActivity(), false) {

                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

                        if (velocityX > 1000F && velocityX > Math.abs(velocityY) &&
                                Math.abs(e1.getY() - e2.getY()) < getResources().getInteger(R.integer.swipe_y_max)) {

                            closePlaylistDetails(true);

                            return true;
                        }

                        return false;
                    }
                });

                // The details list slides in from the right, and the playlist pane is set GONE
                // only when the slide ends, so it stays visible beneath the slide.
                Animations.slideViewFromRight(songsLV, new Runnable() {

                    public void run() {

                        playlistRL.setVisibility(View.GONE);
                    }
                });

                View topNavSV = getActivity().findViewById(R.id.topNav);
                View topLabelSV = getActivity().findViewById(R.id.topLabelSV);

                // The top navigation is made INVISIBLE and the label row shows the playlist's name
                // in its place.
                topNavSV.setVisibility(View.INVISIBLE);
                topLabelSV.setVisibility(View.VISIBLE);

                TextView topLabelTV = (TextView) getActivity().findViewById(R.id.topLabelTV);
                topLabelTV.setText(playlist.getName());
            } else {
                // Side by side, only the divider between the panes needs showing, because the
                // playlist list stays visible.
                View detailsDivider = rootView.findViewById(R.id.details_divider);
                detailsDivider.setVisibility(View.VISIBLE);
            }

            if (playlist.getSongCount() == 0) {
                songsLV.setVisibility(View.INVISIBLE);
            }
            else {
                // A new details adaptor is made on each open. It copies the entries, and if the
                // playlist is still loading it starts its own refresh chain.
                playlistDetailsArrayAdaptor =
                        new PlaylistDetailsArrayAdaptor(getActivity(), R.layout.item_album_header, playlist, resizeListener);

                // Same scroll listener class as the playlist list uses.
                songsLV.setOnScrollListener(new ListScrollListener(getActivity()));

                songsLV.setAdapter(playlistDetailsArrayAdaptor);
            }
        }
    }
}

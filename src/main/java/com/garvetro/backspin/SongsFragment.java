/*
 * Shows the song library in a list whose first row is a shuffle-all control, stored as a null
 * entry at index 0 of the adapter's data. onCreateView starts an asynchronous load into songs and
 * polls it on a Handler. Each tick rebuilds the null-plus-songs list, filters it with
 * SongSearchPredicate, applies the current sort and hands it to SongArrayAdaptor, until loading
 * reports done. Sort column, direction and scroll position live in static fields, so a new
 * instance reopens with the previous state; header taps, the sort menu and onPause all go through
 * sortList. While scrolling, a large first-letter overlay appears and is faded out after a pause;
 * goToSong waits for both the view and the finished load before selecting a song.
 */
package com.garvetro.backspin;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.internal.util.Predicate;
import com.garvetro.backspin.dataAccess.SongDataAccess;
import com.garvetro.backspin.models.Fragments;
import com.garvetro.backspin.models.Song;
import com.garvetro.backspin.utilities.Animations;
import com.garvetro.backspin.utilities.Constants;
import com.garvetro.backspin.utilities.LetterSpacingTextView;
import com.garvetro.backspin.utilities.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SongsFragment extends MusicFragment {

	/**
	 * Scroll position shared across instances: saved in onPause, then restored when the next view
	 * is created and again by the refresh loop once enough rows exist.
	 */
	private static int listPosition = 0;
	/**
	 * Static so the chosen direction survives the fragment being recreated; false means descending
	 * in the sense used by sortList.
	 */
	private static boolean currentSortAsc = false;
	/**
	 * Column of the last applied sort, read by sortButtonClick to decide whether to toggle
	 * direction and by the scroll overlay to pick which field supplies the letter.
	 */
	private static Constants.SongSortBy currentSortBy = Constants.SongSortBy.TITLE;
	/**
	 * List passed to the data loader; the refresh loop copies it into the adapter list on every
	 * tick until loading finishes.
	 */
	private List<Song> songs;
	private SongArrayAdaptor songArrayAdaptor;
	private View rootView;


    /**
     * Pending work queued by goToSong when it is called before the view exists; run once at the
     * end of onCreateView and then cleared.
     */
    private Runnable onPostCreateView;

    /**
     * One shared instance so the scroll listener can cancel a pending fade with removeCallbacks
     * before scheduling a new one.
     */
    private RemoveWindow mRemoveWindow = new RemoveWindow();
    Handler mHandler = new Handler();
    private TextView mDialogText;
    /**
     * True while the letter overlay is visible or fading in; keeps the fade-in from restarting on
     * every scroll event.
     */
    private boolean mShowing;
    /**
     * Gates the letter overlay: set once the overlay is attached and on resume, cleared on pause
     * and destroy.
     */
    private boolean mReady;
    private RelativeLayout songRL;
    /**
     * Starts at Character.MIN_VALUE, which no computed letter equals, so the first scroll always
     * counts as a letter change.
     */
    private char mPrevLetter = Character.MIN_VALUE;
    /**
     * Set by the refresh loop when the loader reports done; goToSong polls it before selecting a
     * row.
     */
    private boolean doneLoading = false;

    public SongsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	((MainActivity) getActivity()).setCurrentFragment(this);
        ((MainActivity) getActivity()).changeTab(Fragments.SONGS, false);

        // Master list for the adapter: index 0 is always null for the shuffle row, followed by
        // every loaded song; filtered copies of it become the adapter's data.
        final List<Song> adapterSongs = new ArrayList<>();
        Utilities.setOnSearchListener(new Runnable() {
            @Override
            public void run() {
                // Filters from the master list, not the current data, so clearing or widening the
                // search brings back songs dropped by an earlier query; the predicate keeps the
                // null shuffle row.
                songArrayAdaptor.data = Utilities.filterList(adapterSongs, new SongSearchPredicate());
                sortList(songArrayAdaptor.getData(), currentSortBy, currentSortAsc);
                songArrayAdaptor.notifyDataSetChanged();
                }
        });
        
        rootView = inflater.inflate(R.layout.fragment_songs, container, false);


        final ListView songLV = (ListView) rootView.findViewById(R.id.songLV);

        songLV.setFastScrollEnabled(true);
        songLV.setFastScrollEnabled(false);

        // songs may still be empty when the adapter is built below; the delayed refresh loop fills
        // the list as loading proceeds.
        SongDataAccess sda = new SongDataAccess(getActivity().getApplicationContext());
        songs = new ArrayList<>();

        sda.getAllAsync(true, true, songs);
        // The shuffle row must be at index 0: sortList reverses only from index 1 and getView
        // treats a null entry as the shuffle row.
        adapterSongs.add(null);
        adapterSongs.addAll(songs);
        songArrayAdaptor = new SongArrayAdaptor(getActivity(),
                R.layout.item_song, Utilities.filterList(adapterSongs, new SongSearchPredicate()));

        final Handler handler = new Handler();
        try {
            // Polls every loading_refresh_rate milliseconds, reposting itself until the loader
            // reports done, and stops quietly once the fragment has no activity.
            Runnable refreshRunnable = (new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        // Read before the copy below, so songs added while it runs still get a
                        // further tick.
                        final boolean done = sda.getDoneLoading();
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (adapterSongs != null) {
                                    // Rebuilt from scratch each tick so songs added by the loader
                                    // appear without duplicating earlier entries.
                                    adapterSongs.clear();
                                    adapterSongs.add(null);
                                    adapterSongs.addAll(songs);

                                    List<Song> filteredList = Utilities.filterList(adapterSongs, new SongSearchPredicate());
                                    if( songArrayAdaptor != null )
                                    {
                                        songArrayAdaptor.data = filteredList;
                                        sortList(songArrayAdaptor.getData(), currentSortBy, currentSortAsc);
                                        songArrayAdaptor.notifyDataSetChanged();

                                        // Restores the saved position only when the list is long
                                        // enough to hold it and the user has not scrolled yet;
                                        // resetting listPosition to 0 makes this a one-time jump.
                                        if (songArrayAdaptor.getData().size() > listPosition && listPosition != 0
                                                && songLV.getFirstVisiblePosition() == 0) {
                                            songLV.setSelection(listPosition);
                                            listPosition = 0;
                                        }
                                    }
                                }
                            }
                        });

                        // done was read before this tick's copy, so a tick that sees done has
                        // already copied the complete list.
                        if (done) {
                            doneLoading = true;
                        } else {
                            handler.postDelayed(this, getResources().getInteger(R.integer.loading_refresh_rate));
                        }
                    }
                }
            });

             // First tick is delayed too; the list starts with whatever the loader has produced by
             // now.
             handler.postDelayed(refreshRunnable, getResources().getInteger(R.integer.loading_refresh_rate));
        } catch( NullPointerException ex )
        {
           ex.printStackTrace();
        }

        songLV.setAdapter(songArrayAdaptor);

        // On a fresh instance this may be past the end of the still-short list; the refresh loop
        // retries the jump once the rows exist.
        songLV.setSelection(listPosition);
        songLV.setOnScrollListener(new MyOnScrollListener());

        final LinearLayout titleHeaderLL = (LinearLayout) rootView.findViewById(R.id.titleHeaderLL);
        final LinearLayout artistHeaderLL = (LinearLayout) rootView.findViewById(R.id.artistHeaderLL);
        final LinearLayout albumHeaderLL = (LinearLayout) rootView.findViewById(R.id.albumHeaderLL);



        //Sets the header fonts
        LetterSpacingTextView titleHeaderTV = (LetterSpacingTextView) rootView.findViewById(R.id.titleHeaderTV);
        LetterSpacingTextView artistHeaderTV = (LetterSpacingTextView) rootView.findViewById(R.id.artistHeaderTV);
        LetterSpacingTextView albumHeaderTV = (LetterSpacingTextView) rootView.findViewById(R.id.albumHeaderTV);
        // Header typeface and spacing; album views are absent in some layouts, hence the null
        // checks below.
        titleHeaderTV.setSpacing(0f);
        artistHeaderTV.setSpacing(0f);
        titleHeaderTV.setTypeface(Utilities.getTypeface(Utilities.FontWeight.EXTRABOLD, getActivity()));
        artistHeaderTV.setTypeface(Utilities.getTypeface(Utilities.FontWeight.EXTRABOLD, getActivity()));

        if (albumHeaderTV != null) {
            albumHeaderTV.setSpacing(0f);
            albumHeaderTV.setTypeface(Utilities.getTypeface(Utilities.FontWeight.EXTRABOLD, getActivity()));
        }


		//Sets onclick listeners for the buttons at the top of the fragment
        titleHeaderLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Highlights the header at once and sorts 100 ms later, so the tap feedback shows
                // before the sort runs; the highlight is cleared only if the fragment is still
                // attached.
                titleHeaderLL.setBackgroundColor(((MainActivity)getActivity()).getThemeColor(R.attr.primary_highlight));
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Tapping the active column toggles direction; tapping another column
                        // starts it descending.
                        sortButtonClick(Constants.SongSortBy.TITLE);

                        if (titleHeaderLL != null && getActivity() != null)
                        {
                            titleHeaderLL.setBackgroundColor(((MainActivity)getActivity()).getThemeColor(R.attr.fully_transparent));
                        }

                    }
                }, 100);
            }
        });

        artistHeaderLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                artistHeaderLL.setBackgroundColor(((MainActivity)getActivity()).getThemeColor(R.attr.primary_highlight));
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sortButtonClick(Constants.SongSortBy.ARTIST);

                        if (artistHeaderLL != null && getActivity() != null)
                        {
                            artistHeaderLL.setBackgroundColor(((MainActivity)getActivity()).getThemeColor(R.attr.fully_transparent));
                        }

                    }
                }, 100);
            }
        });


        // Layouts without an album header get no album sort control here; sortList likewise falls
        // back to title for ALBUM.
        if (albumHeaderLL != null) {
            albumHeaderLL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    albumHeaderLL.setBackgroundColor(((MainActivity)getActivity()).getThemeColor(R.attr.primary_highlight));
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sortButtonClick(Constants.SongSortBy.ALBUM);

                            if (albumHeaderLL != null && getActivity() != null)
                            {
                                albumHeaderLL.setBackgroundColor(((MainActivity)getActivity()).getThemeColor(R.attr.fully_transparent));
                            }

                        }
                    }, 100);
                }
            });
        }

        // Applies the stored sort column and direction to the initial list and sets the header
        // arrow.
        sortList(songArrayAdaptor.getData(), currentSortBy, currentSortAsc);

        // Both posts run after onCreateView returns, by which point songRL and mDialogText below
        // have been assigned; the nested post defers the attach by one more message.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mReady = true;

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mReady = true;
                        try {
                            // The overlay is a centred square sized from a dimension resource; any
                            // exception, such as a detached activity, skips attaching it.
                            int viewHW = (int) getActivity().getResources().getDimension(R.dimen.scrolling_first_letter_view);
                            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(viewHW, viewHW);
                            lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                            songRL.addView(mDialogText, lp);

                        }
                        catch( Exception ex )
                        {}
                    }
                });
            }

        });

        // Assigned after the posts above are queued but before they run, since they execute on
        // this thread only once this method has returned.
        songRL = (RelativeLayout) rootView.findViewById(R.id.songRL);
        mDialogText = (TextView) inflater.inflate(R.layout.list_position, null);
        mDialogText.setVisibility(View.INVISIBLE);
        mDialogText.setTypeface(Utilities.getTypeface(Utilities.FontWeight.LIGHT, getActivity()));

        // Runs a goToSong request made before the view existed, now that rootView and the adapter
        // are set.
        if (onPostCreateView != null) {
            onPostCreateView.run();
            onPostCreateView = null;
        }

        View middleContainer =  getActivity().findViewById(R.id.middleContainer);
        middleContainer.setVisibility(View.VISIBLE);

        // Rebuilds the activity's sort submenu for songs each time the view is created.
        setSortByClickListener(((MainActivity)getActivity()).getSortByItem());

        return rootView;
    }
    
    /*
     * Handles when one of the buttons at the top of the fragment is
     * tapped.
     * 
     */
    public void sortButtonClick(Constants.SongSortBy pressedButton)
    {
    	// Defaults to descending for a newly chosen column. Example: current TITLE descending, tap
    	// TITLE gives ascending, tap TITLE again gives descending, tap ARTIST gives descending.
    	boolean sortAsc = false;

    	//If the button pressed is what was pressed previously
    	if(currentSortBy == pressedButton )
    	{
    		//If the previous button was sorted asc.
    		if(!currentSortAsc)
    		{
    			sortAsc = true;
    		}
    		else
    		{
    			sortAsc = false;
    		}
    	}
    	//Sorts the list
        sortList(songArrayAdaptor.getData(), pressedButton, sortAsc);
    }
    
    
    /**
     * Sorts songList in place, records the column and direction in the static state, and shows the
     * arrow only on the header of the active column. songList must hold at least the shuffle row
     * at index 0: for TITLE the reverse uses subList(1, size), which throws on an empty list.
     * Callers pass the adapter's data, so the rows reorder once notifyDataSetChanged runs.
     */
    public void sortList(List<Song> songList, Constants.SongSortBy sortBy, boolean ascending )
    {
    	currentSortAsc = ascending;
    	currentSortBy = sortBy;
    	
    	ListView songLV = (ListView) rootView.findViewById(R.id.songLV);

        final ImageView titleHeaderSortIV = (ImageView)rootView.findViewById(R.id.titleHeaderSortIV);
        final ImageView artistHeaderSortIV = (ImageView)rootView.findViewById(R.id.artistHeaderSortIV);
        final ImageView albumHeaderSortIV = (ImageView)rootView.findViewById(R.id.albumHeaderSortIV);

        ImageView selectedIV = null;

        // Hides every arrow first so only the selected column's arrow ends up visible.
        titleHeaderSortIV.setVisibility(View.INVISIBLE);
        artistHeaderSortIV.setVisibility(View.INVISIBLE);
        if (albumHeaderSortIV != null) {
            albumHeaderSortIV.setVisibility(View.INVISIBLE);
        } else if (sortBy == Constants.SongSortBy.ALBUM){
            selectedIV = titleHeaderSortIV;
            sortBy = Constants.SongSortBy.TITLE;
            currentSortBy = Constants.SongSortBy.TITLE;
        }

    	// clear and addAll act on ArrayAdapter's own list, which the constructor leaves separate
    	// from data; getCount and getView read data.
    	SongArrayAdaptor songArrayAdaptor = (SongArrayAdaptor) songLV.getAdapter();
        List<Song> songs = songArrayAdaptor.getData();
        songArrayAdaptor.clear();
    	
        if( sortBy == Constants.SongSortBy.TITLE )
        {
        	Utilities.sortSongList(songList);
        	if( ascending ) {
                // Starts at 1 so the null shuffle row stays first. Example: [null, A, B, C]
                // reversed becomes [null, C, B, A].
                Collections.reverse(songList.subList(1, songList.size()));
            }
        	selectedIV = titleHeaderSortIV;
        }

        else if( sortBy == Constants.SongSortBy.ARTIST )
        {
       	 	// Direction is handed to the utility here rather than applied by reversing, unlike the
       	 	// title branch.
       	 	Utilities.sortSongByArtistList(songList, ascending);
        	selectedIV = artistHeaderSortIV;
        }

        else if( sortBy == Constants.SongSortBy.ALBUM )
        {
            Utilities.sortSongByAlbumList(songList, ascending);
            selectedIV = albumHeaderSortIV;
        }


        // Ascending shows the collapse icon and descending the expand icon on the active header.
        if (ascending) {
            selectedIV.setImageResource(R.drawable.ic_action_collapse);
        }
        else {
            selectedIV.setImageResource(R.drawable.ic_action_expand);
        }

        selectedIV.setVisibility(View.VISIBLE);

        songArrayAdaptor.addAll(songs);
        songArrayAdaptor.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();

        ListView songLV = (ListView) rootView.findViewById(R.id.songLV);
        // Reapplies the current sort, then saves the first visible row into the static
        // listPosition for the next instance to restore.
        sortList(songArrayAdaptor.getData(), currentSortBy, currentSortAsc);
        listPosition = songLV.getFirstVisiblePosition();

        // Stops the scroll listener from driving the overlay while paused.
        mReady = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        mReady = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes the overlay only when mReady is set, since it is attached only after mReady
        // first becomes true; mReady is then cleared either way.
        if (mReady) {
            songRL.removeView(mDialogText);
        }
        mReady = false;
    }

    /**
     * Scrolls the list to the given song once its row can exist. Before the view is created the
     * request is stored in onPostCreateView, and a later call replaces an earlier one. Otherwise
     * it polls every 100 ms on a Handler until doneLoading is true, then selects the row whose
     * song id matches.
     */
    @Override
    public void goToSong(final MainActivity.NowPlayingSong nowPlayingSong, Context context) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                final Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (doneLoading) {
                            ListView songLV = (ListView) rootView.findViewById(R.id.songLV);
                            // getPosition matches by id and returns -1 when the song is not in the
                            // current, possibly filtered, data.
                            songLV.setSelection(songArrayAdaptor.getPosition(nowPlayingSong.song));

                        } else {
                            handler.postDelayed(this, 100);
                        }
                    }
                });
            }
        };

        if (rootView == null) {
            onPostCreateView = runnable;
        } else {
            runnable.run();
        }
    }

    /**
     * Adapter over the data list, where a null entry renders as the shuffle row and every other
     * entry as a song row. data is replaced wholesale by the search and refresh code and sorted in
     * place by sortList; getCount, getPosition, getItemViewType and remove all read it directly.
     */
    private static class SongArrayAdaptor extends ArrayAdapter<Song> {
        Activity activity;
        List<Song> data = null;
        int resource;

        public SongArrayAdaptor(Context context, int resource, List<Song> objects) {
            // No objects are passed to super, so ArrayAdapter's internal list stays separate from
            // data.
            super(context, resource);
            data = objects;
            this.resource = resource;
            activity = (Activity) context;
        }

        public List<Song> getData() {
            return data;
        }

        /**
         * Builds the shuffle row for a null entry and a song row otherwise; the two view types
         * keep a recycled shuffle view from being handed to a song position.
         */
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            View rowView;
            final Song song = data.get(position);

            if (song == null) {
                if (convertView == null) {
                    convertView = View.inflate(activity, R.layout.item_shuffle, null);
                }

                View shuffleAllBtn = convertView.findViewById(R.id.shuffleLL);
                shuffleAllBtn.setVisibility(View.VISIBLE);
                shuffleAllBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Shuffle gathers every non-null entry of the current data, so an active
                        // search shuffles only the matching songs; index -1 is passed as the start
                        // position.
                        List<Song> songs = new ArrayList<>();
                        for (int i = 0; i < data.size(); i++) {
                            if (data.get(i) != null) {
                                songs.add(data.get(i));
                            }
                        }
                        ((MainActivity) activity).playSong(songs, -1, MainActivity.NowPlayingContext.SONG);
                        ((MainActivity) activity).openLargeCoverView();
                        ((MainActivity) activity).shuffleAll();
                        ((MainActivity) activity).setUndoAction(null);
                    }
                });

                rowView = convertView;

            } else {
                ViewHolder holder;
                // Only song rows carry a ViewHolder tag, so a view without one is inflated fresh
                // rather than reused.
                if (convertView != null && convertView.getTag() != null) {
                    holder = (ViewHolder) convertView.getTag();
                } else {

                    LayoutInflater inflater = (LayoutInflater) activity.getBaseContext()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.item_song, null);

                    holder = new ViewHolder();
                    holder.titleTV = (TextView) convertView.findViewById(R.id.titleTV);
                    holder.timeTV = (TextView) convertView.findViewById(R.id.timeTV);
                    holder.artistTV = (TextView) convertView.findViewById(R.id.artistTV);
                    holder.albumTV = (TextView) convertView.findViewById(R.id.albumTV);
                    holder.itemOpenMenuIV = (ImageView) convertView.findViewById(R.id.songOpenMenuIV);
                    holder.playButtonIV = (ImageView) convertView.findViewById(R.id.listPlayBtnIV);
                    holder.addToPlaylistBtn = (Button) convertView.findViewById(R.id.addToPlaylistBtn);
                    holder.wrapperLL = convertView.findViewById(R.id.wrapperLL);

                    // change fonts
                    holder.titleTV.setTypeface(
                            Utilities.getTypeface(Utilities.FontWeight.REGULAR, getContext()));
                    holder.timeTV.setTypeface(
                            Utilities.getTypeface(Utilities.FontWeight.LIGHT, getContext()));
                    holder.artistTV.setTypeface(
                            Utilities.getTypeface(Utilities.FontWeight.LIGHT, getContext()));
                    holder.albumTV.setTypeface(
                            Utilities.getTypeface(Utilities.FontWeight.LIGHT, getContext()));

                    // Tagging caches the looked-up child views so recycled rows skip findViewById
                    // and the typeface setup.
                    convertView.setTag(holder);
                }

                rowView = convertView;

                holder.titleTV.setText(song.getName());

                int seconds = song.getSeconds();
                // Minutes and zero-padded seconds. Example: 185 seconds gives 185 / 60 = 3 and 185
                // % 60 = 5, shown as "3:05".
                holder.timeTV.setText(String.format("%d:%02d", seconds / 60, seconds % 60));

                holder.artistTV.setText(song.getArtistName());

                if (holder.albumTV != null) {
                    holder.albumTV.setText(song.getAlbumName());
                }


                // The now-playing song gets a highlighted title, brighter secondary text and a
                // visible play icon; other rows get the default colours, with the icon hidden but
                // still taking space.
                if (((MainActivity) getContext()).isNowPlaying(song, MainActivity.NowPlayingContext.SONG)) {
                    holder.titleTV.setTextColor(((MainActivity)activity).getThemeColor(R.attr.text_highlight));
                    holder.artistTV.setTextColor(((MainActivity)activity).getThemeColor(R.attr.text_primary));
                    holder.timeTV.setTextColor(((MainActivity)activity).getThemeColor(R.attr.text_primary));
                    if (holder.albumTV != null) {
                        holder.albumTV.setTextColor(((MainActivity)activity).getThemeColor(R.attr.text_primary));
                    }

                    holder.playButtonIV.setVisibility(View.VISIBLE);
                } else {
                    holder.titleTV.setTextColor(((MainActivity)activity).getThemeColor(R.attr.text_primary));
                    holder.artistTV.setTextColor(((MainActivity)activity).getThemeColor(R.attr.text_secondary_light));
                    holder.timeTV.setTextColor(((MainActivity)activity).getThemeColor(R.attr.text_secondary_light));
                    if (holder.albumTV != null) {
                        holder.albumTV.setTextColor(((MainActivity)activity).getThemeColor(R.attr.text_secondary_light));
                    }
                    holder.playButtonIV.setVisibility(View.INVISIBLE);
                }

                rowView.setOnTouchListener(new SongGestureListener(getContext(), true, new Runnable() {
                    @Override
                    public void run() {
                        Animations.flashBackground(holder.wrapperLL, ((MainActivity)activity).getThemeColor(R.attr.primary_highlight),
                                ((MainActivity)activity).getThemeColor(R.attr.primary_background), new Runnable() {
                            // When index 0 is the null shuffle row it is dropped and the position
                            // shifted down by one. Example: position 3 in [null, A, B, C] becomes
                            // index 2 of [A, B, C], which is still C.
                            @Override
                            public void run() {
                                ((MainActivity) activity).playSong(
                                        (data.get(0) != null) ? data : data.subList(1, data.size()),
                                        (data.get(0) != null) ? position : position - 1,
                                        MainActivity.NowPlayingContext.SONG);
                            }
                        });
                    }
                }, true));

                // The add-to-playlist button appears only while the playlist panel is open;
                // otherwise it is GONE and takes no space.
                if (((MainActivity) activity).isPlaylistPanelOpen()) {
                    holder.addToPlaylistBtn.setVisibility(View.VISIBLE);
                    holder.addToPlaylistBtn.setOnTouchListener(new HighlightButtonTouchListener((MainActivity) activity, holder.addToPlaylistBtn));

                    final View row = rowView;
                    // A tap adds the song to the active playlist, passing the row view along; a
                    // long press instead opens a popup for choosing a playlist.
                    holder.addToPlaylistBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((MainActivity) activity).addSongToActivePlaylist(song.getId(), row);
                        }
                    });

                    holder.addToPlaylistBtn.setOnLongClickListener(new View.OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View v) {
                            AddToPlaylistPopup popup = new AddToPlaylistPopup(activity, song);
                            popup.show();
                            return true;
                        }
                    });
                } else {
                    holder.addToPlaylistBtn.setVisibility(View.GONE);
                }

                final View row = rowView;

                holder.itemOpenMenuIV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The menu is anchored to the menu icon found through the row's tag at
                        // click time.
                        SongContextMenu popupMenu =
                                new SongContextMenu((MainActivity) activity,
                                        ((ViewHolder) row.getTag()).itemOpenMenuIV, song, MainActivity.NowPlayingContext.SONG);

                        // Deleting via the menu removes the song from the current data only and
                        // refreshes the list; the master list in onCreateView still holds it until
                        // the next refresh or search rebuilds data.
                        Runnable onDelete = new Runnable() { @Override public void run() {
                            data.remove(song);
                            SongArrayAdaptor.this.notifyDataSetChanged();
                        }};

                        popupMenu.setOnDeleteListener(onDelete);
                        popupMenu.show();
                    }
                });

            }

            return rowView;
        }

        /**
         * Child views of one song row, cached in the row's tag.
         */
        public static class ViewHolder {
            TextView titleTV;
            TextView timeTV;
            TextView artistTV;
            TextView albumTV;
            ImageView playButtonIV;
            ImageView itemOpenMenuIV;
            Button addToPlaylistBtn;
            View wrapperLL;
        }


        /**
         * Removes from data rather than ArrayAdapter's internal list, since data is what getCount
         * and getView read; no change notification is sent here.
         */
        @Override
        public void remove(Song object) {
            data.remove(object);
        }

        /**
         * Row count includes the shuffle row when data has its null entry.
         */
        @Override
        public int getCount() {
            return data.size();
        }

        /**
         * Matches on song id and skips the null shuffle row, so an equal song in a different
         * object is still found; returns -1 if absent.
         */
        @Override
        public int getPosition(Song s) {
            for (int i = 0; i < data.size(); i++) {
                if (data.get(i) != null && data.get(i).getId() == s.getId()) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Two row layouts: the shuffle row and the song row.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // 0 for the shuffle row and 1 for a song row, both within the range set by
            // getViewTypeCount.
            return (data.get(position) == null) ? 0 : 1;
        }

    };

    /**
     * Scroll listener that adds the first-letter overlay on top of the base ListScrollListener
     * behaviour.
     */
    private class MyOnScrollListener extends ListScrollListener {
        /**
         * Looked up when the listener is constructed, which happens in onCreateView after rootView
         * is inflated.
         */
        ListView songLV = (ListView) rootView.findViewById(R.id.songLV);
        public MyOnScrollListener() {
            super(getActivity());
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            super.onScroll(view, firstVisibleItem, visibleItemCount,
                    totalItemCount);
            char firstLetter = ' ';

            // Does nothing until the overlay has been attached and the fragment is resumed.
            if (mReady) {
                SongArrayAdaptor songArrayAdaptor = (SongArrayAdaptor) songLV.getAdapter();
                List<Song> songs = songArrayAdaptor.getData();
                Song song = null;

                // When the shuffle row is first, song is null and the overlay is not touched.
                if (songs != null && songs.size() > firstVisibleItem) {
                    song = songs.get(firstVisibleItem);
                }
                if (song != null) {
                    // The letter comes from the field of the active sort column, after
                    // Utilities.removeStopWords, so it follows the sort order as closely as that
                    // utility allows.
                    String stringToSortBy = "";
                    if (currentSortBy == Constants.SongSortBy.ALBUM) {
                        stringToSortBy = Utilities.removeStopWords(song.getAlbumName());
                    } else if (currentSortBy == Constants.SongSortBy.ARTIST) {
                        stringToSortBy = Utilities.removeStopWords(song.getArtistName());
                    } else if (currentSortBy == Constants.SongSortBy.TITLE) {
                        stringToSortBy = Utilities.removeStopWords(song.getName());
                    }

                    // An empty key leaves firstLetter as a space, which is still shown in the
                    // overlay.
                    if (!TextUtils.isEmpty(stringToSortBy)) {
                        firstLetter = Character.toUpperCase(stringToSortBy.charAt(0));
                    }


                    // Fades in only when hidden and the letter has changed, so a scroll that stays
                    // within one letter does not reopen a closed overlay.
                    if (!mShowing && firstLetter != mPrevLetter) {
                        mShowing = true;
                        mDialogText.setVisibility(View.VISIBLE);

                        Animation fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
                        mDialogText.startAnimation(fadeInAnimation);
                    }
                    mDialogText.setText( ((Character)firstLetter).toString() );
                    // Cancels the pending fade and reschedules it, so the overlay stays up while
                    // scrolling continues and fades ms_to_fade milliseconds after the last scroll
                    // event.
                    mHandler.removeCallbacks(mRemoveWindow);
                    mHandler.postDelayed(mRemoveWindow, getActivity().getResources().getInteger(R.integer.ms_to_fade));
                    mPrevLetter = firstLetter;
                }
            }
        }

    }

    /**
     * Named Runnable so the same instance can be cancelled with removeCallbacks.
     */
    private final class RemoveWindow implements Runnable {
        public void run() {
            removeWindow();
        }
    }

    /**
     * Fades the overlay out and hides it when the animation ends; does nothing if it is not
     * showing.
     */
    private void removeWindow() {
        if (mShowing) {
            mShowing = false;
            // mShowing is already cleared here, so without an activity the overlay stays visible
            // until the next scroll shows and reschedules it.
            Activity thisAct = getActivity();
            if (thisAct != null) {
                Animation fadeOutAnimation = AnimationUtils.loadAnimation(thisAct, R.anim.fade_out);
                fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mDialogText.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                mDialogText.startAnimation(fadeOutAnimation);

            }
        }
    }

    /**
     * Rebuilds the shared sort submenu with three entries in a fixed order: title, artist and
     * album at indexes 0, 1 and 2. Each entry sorts descending. Returning false leaves the click
     * unconsumed, so normal menu handling continues. A null item is ignored.
     */
    @Override
    public void setSortByClickListener(MenuItem sortItem) {
        if (sortItem != null) {
            // Cleared first so creating the view again does not add the items a second time.
            sortItem.getSubMenu().clear();
            sortItem.getSubMenu().add(R.string.sort_song);
            sortItem.getSubMenu().add(R.string.sort_artist);
            sortItem.getSubMenu().add(R.string.sort_album);

            final SongsFragment fragment = this;

            sortItem.getSubMenu().getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    fragment.sortList(songArrayAdaptor.getData(), Constants.SongSortBy.TITLE, false);
                    return false;
                }
            });

            sortItem.getSubMenu().getItem(1).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    fragment.sortList(songArrayAdaptor.getData(), Constants.SongSortBy.ARTIST, false);
                    return false;
                }
            });

            sortItem.getSubMenu().getItem(2).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    fragment.sortList(songArrayAdaptor.getData(), Constants.SongSortBy.ALBUM, false);
                    return false;
                }
            });

            sortItem.setVisible(true);
        }
    }

    /**
     * Search filter used on the master list: the null shuffle row always passes, and a song passes
     * when Utilities.containsSearchString accepts its album, title or artist name.
     */
    public static class SongSearchPredicate implements Predicate<Song> {
        @Override
        public boolean apply(Song song) {
            return song == null || Utilities.containsSearchString(song.getAlbumName(),
                    song.getName(),
                    song.getArtistName());
        }
    }
}

/*
 * Shows the device's albums as a pinch-resizable grid and opens a details list of one album's
 * songs next to it, or over it on a portrait phone. Albums load once in onCreateView and are
 * trimmed by the minimum-song option. They are then sorted by sort and filtered by the search
 * predicate into the grid adapter's data, and that filtered list is what grid positions index
 * into. Static fields keep the open album, sort order and scroll positions across fragment
 * re-creation. Covers load on a thread pool into a shared LRU cache, and a fading first-letter
 * overlay follows grid scrolling.
 */
package com.garvetro.backspin;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.internal.util.Predicate;
import com.garvetro.backspin.MainActivity.NowPlayingContext;
import com.garvetro.backspin.MainActivity.NowPlayingSong;
import com.garvetro.backspin.dataAccess.AlbumDataAccess;
import com.garvetro.backspin.dataAccess.SongDataAccess;
import com.garvetro.backspin.models.Album;
import com.garvetro.backspin.models.Fragments;
import com.garvetro.backspin.models.Listable;
import com.garvetro.backspin.models.Song;
import com.garvetro.backspin.utilities.Animations;
import com.garvetro.backspin.utilities.Constants.SongSortBy;
import com.garvetro.backspin.utilities.Purchases;
import com.garvetro.backspin.utilities.Utilities;
import com.garvetro.backspin.utilities.Utilities.FontWeight;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

public class AlbumsFragment extends MusicFragment{
	
	
    /**
     * Full sorted list from the database after the minimum-song trim; sort reassigns it, and the
     * grid shows a filtered copy, never this list itself.
     */
    private List<Album> albums;
    
	/**
	 * Static so the open details list survives re-creation; onCreateView reopens it when non-null,
	 * and closing the list sets it back to null.
	 */
	private static Album selectedAlbum = null;
	/**
	 * Last grid scroll state, shared with getView, which starts no cover loads while it equals
	 * SCROLL_STATE_FLING.
	 */
	private static int scrollState;
	private static int detailsListPosition;
	private RelativeLayout albumsRL;
	private View rootView;
	/**
	 * Gates the first-letter overlay in onScroll; set by the posted runnables and onResume,
	 * cleared in onPause and onDestroy.
	 */
	private boolean mReady; 
	private TextView mDialogText;
	/**
	 * True while the letter overlay is faded in, so a fade-in starts only when it was hidden.
	 */
	private boolean mShowing;
    private RemoveWindow mRemoveWindow = new RemoveWindow();
    Handler mHandler = new Handler();
    /**
     * Starts at the null character, so the first scroll always counts as a letter change and fades
     * the overlay in.
     */
    private char mPrevLetter = Character.MIN_VALUE;
    /**
     * Work queued by goToSong while no view exists yet; onCreateView runs it once and clears it.
     */
    private Runnable onPostCreateView;
    private AlbumArrayAdaptor albumArrayAdaptor;
    
    /**
     * Album covers keyed by on-device album id; LruCache's default sizeOf counts entries, so at
     * most 30 bitmaps are kept and the least recently used is evicted first.
     */
    public static LruCache<Long, Bitmap> albumCovers = new LruCache<Long, Bitmap>(30);
	private static int gridPosition = 0;
	private static SongSortBy sortBy = SongSortBy.ARTIST;

	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
     
    	// Registers this fragment with the activity and selects the albums tab before any views
    	// are built.
    	super.onCreate(savedInstanceState);
    	((MainActivity)getActivity()).setCurrentFragment(this);
    	((MainActivity)getActivity()).changeTab(Fragments.ALBUMS, false);
    	
    	rootView = inflater.inflate(R.layout.fragment_albums, container, false);
    	
    	final GridView albumsGV = (GridView)rootView.findViewById(R.id.albumsGV);

    	final View albumGVShadow = rootView.findViewById(R.id.albumGVShadow);

    	final ListView albumLV = (ListView)rootView.findViewById(R.id.albumLV);

    	final LinearLayout albumDetailsLL = (LinearLayout)rootView.findViewById(R.id.albumDetailsLL);
    	
    	
		albumLV.setFastScrollEnabled(true);
		albumLV.setFastScrollEnabled(false);
    	AlbumDataAccess albumDA = new AlbumDataAccess(getActivity().getApplicationContext());
    	albums =  albumDA.getAll();

        /*************************************************************************
         * Remove all albums with "songCount" less than or equal to the "albumMinSongs" Option
         *************************************************************************/
		int minAlbumSongs = MainActivity.options.getOption("albumMinSongs");
		// Decrementing i after a removal re-checks the element that shifted into slot i; e.g. with
		// a minimum of 1 and counts [1, 3], index 0 is removed, i returns to 0 and the 3-song
		// album stays.
		for (int i = 0; i < albums.size(); i++)
			if (albums.get(i).getSongCount() <= minAlbumSongs)
				albums.remove(i--);

    	albumsGV.setOnScrollListener(new MyOnScrollListener());
    	
    	//Handles changing colums on pinch.
    	PinchListener pinchListener = new PinchListener(getActivity(), albumsGV);
    	albumsGV.setOnTouchListener(pinchListener);
    	
        // A tap flashes the cell and opens the album only after the flash finishes.
        albumsGV.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View v, final int position, long id) {
            	
            	Animations.flashBackground(v, ((MainActivity)getActivity()).getThemeColor(R.attr.primary_highlight), ((MainActivity)getActivity()).getThemeColor(R.attr.fully_transparent),new Runnable() {
                    @Override
                    public void run() {
						try{
							// Re-filters albums with the same predicate as the adapter, so the
							// tapped position maps to the album shown; if the list shrank
							// meanwhile, the index error is caught and nothing opens.
							selectedAlbum = Utilities.filterList(albums, new AlbumSearchPredicate()).get(position);
							openAlbumList(selectedAlbum, albumLV);
						}
						catch (IndexOutOfBoundsException e){
							e.printStackTrace();
							
						}
                    }
                });	
            }
        });
        
    	// Tapping the shadow beside the details panel hides the panel and forgets the selection
    	// without sliding it out.
    	albumGVShadow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				albumDetailsLL.setVisibility(View.GONE);
				selectedAlbum = null;
			}
        });
    	
  	
		// Both the grid adapter and the pinch listener get the same PinchListener, whose scale
		// type picks the cell layout in getItemViewType.
		albumArrayAdaptor = new AlbumArrayAdaptor(getActivity(), R.layout.item_album, Utilities.filterList(albums, new AlbumSearchPredicate()), pinchListener);
		albumsGV.setAdapter(albumArrayAdaptor);
		// Restores the first visible cell saved in onPause.
		albumsGV.setSelection(gridPosition);
    	
	    // A portrait phone shows the details list over the grid, so the divider and shadow used
	    // for side-by-side layout are hidden.
	    if (Utilities.isPortraitPhone(getResources())){
    		rootView.findViewById(R.id.albumDetailsLeftDivider).setVisibility(View.GONE);
    		albumGVShadow.setVisibility(View.GONE);
    	}
	    
	    // Reopens an album left open before re-creation and restores its scroll position.
	    if (selectedAlbum != null){
	    	openAlbumList(selectedAlbum, albumLV);
			albumLV.setSelection(detailsListPosition);
			albumDetailsLL.setVisibility(View.VISIBLE);
	    }
	    
	    // Posted runnables run after onCreateView returns, by which point albumsRL and mDialogText
	    // below are assigned; the nested post waits one more turn before adding the overlay
	    // centred in albumsRL.
	    mHandler.post(new Runnable() {
            @Override
            public void run() {
                mReady = true;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mReady = true;
                        try {
                            int materialDesignSize = (int) getActivity().getResources().getDimension(R.dimen.scrolling_first_letter_view);
                            RelativeLayout.LayoutParams lp =
                                    new RelativeLayout.LayoutParams(materialDesignSize, materialDesignSize);
                            // RelativeLayout.TRUE centres the overlay in albumsRL.
                            lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                            albumsRL.addView(mDialogText, lp);
                        } catch (Exception e) {
                            // can ignore
                        }
                    }
                });
            }
        });

	    
	    albumsRL = (RelativeLayout)rootView.findViewById(R.id.albumsRL);
	    
	    mDialogText = (TextView) inflater.inflate(R.layout.list_position, null);
	    mDialogText.setTypeface(Utilities.getTypeface(FontWeight.LIGHT, getActivity()));
	    mDialogText.setVisibility(View.INVISIBLE);

        // goToSong calls made before the view existed run here, after albumArrayAdaptor and
        // rootView are set, which its runnable needs.
        if (onPostCreateView != null) {
            onPostCreateView.run();
            onPostCreateView = null;
        }

		View middleContainer = getActivity().findViewById(R.id.middleContainer);
		middleContainer.setVisibility(View.VISIBLE);

		setSortByClickListener(((MainActivity)getActivity()).getSortByItem());

	    // Re-filters the grid whenever the search string changes and closes the details list if
	    // the open album no longer passes the filter.
	    Runnable onSearchRunnable = new Runnable(){
	    	
			@Override
			public void run() {
				
				
				if(Utilities.getSearchString() != null){
			    	
			    	
					albumArrayAdaptor.data = Utilities.filterList(albums, new AlbumSearchPredicate());
					albumArrayAdaptor.notifyDataSetChanged();

				

					boolean showDetailsView = false;
						
					// Looks up the details list by id here, shadowing the albumLV local of
					// onCreateView.
					View albumLV = rootView.findViewById(R.id.albumLV);
				
					//if the list is currently showing
					if(selectedAlbum != null){
						//if the selected item should be in the list
						for(int i = 0; i < albumArrayAdaptor.data.size(); i++){
							if(albumArrayAdaptor.data.get(i) != null){
								if(albumArrayAdaptor.data.get(i).getId() == selectedAlbum.getId()){
									albumLV.setVisibility(View.VISIBLE);
									showDetailsView = true;
									break;
								}
							}
						}
					}
					if(!showDetailsView){
						closeAlbumList();
						albumLV.setVisibility(View.GONE);
					}
						
					
				}
			}
	    	  
	    };
	      
		  // Runs once now to apply any search already in effect, then registers to run on each
		  // later search change.
		  onSearchRunnable.run();
	      Utilities.setOnSearchListener(onSearchRunnable); 
	    
	    
		
	    // Applies the stored sort order, which also refilters the grid data and refreshes the
	    // adapter.
	    sort(sortBy);
	    return rootView;
    }

    @Override
	public void onPause(){
		super.onPause();
		final GridView albumsGV = (GridView)rootView.findViewById(R.id.albumsGV);
		gridPosition = albumsGV.getFirstVisiblePosition();

		final ListView listView = (ListView)rootView.findViewById(R.id.albumLV);
		detailsListPosition = listView.getFirstVisiblePosition();
		removeWindow();
		mReady = false;
	}
    
    @Override
	public void onResume(){
		super.onResume();
		mReady = true;
	}
	@Override
	public void onDestroy(){
		super.onDestroy();
		if (mReady) {
			albumsRL.removeView(mDialogText);
		}
		mReady = false;
	}
	
	/**
	 * Grid scroll listener that reloads covers after a fling and drives the first-letter overlay.
	 */
	private class MyOnScrollListener extends ListScrollListener{
    	    	
    	public MyOnScrollListener() {
    		super(getActivity());


    	}

		@Override
		public void onScrollStateChanged(AbsListView absListView, int newState) {
			super.onScrollStateChanged(absListView, newState);
    		// getView starts no cover loads during a fling, so when a fling ends the grid is
    		// refreshed to start them for the visible cells.
    		if (scrollState == SCROLL_STATE_FLING && newState != SCROLL_STATE_FLING){
    			albumArrayAdaptor.notifyDataSetChanged();
    		}
    		
    		scrollState = newState;
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			// Skipped until the overlay has been added to the layout and while the fragment is
			// paused.
			if (mReady) {
				char firstLetter = ' ';
				
				GridView albumsGV = (GridView)rootView.findViewById(R.id.albumsGV);
				AlbumArrayAdaptor adaptor = (AlbumArrayAdaptor)albumsGV.getAdapter();
				Album album = null; 
				List<Album> albums = adaptor.getData();
				// The bounds check guards against a scroll callback arriving after a search has
				// shortened the adapter data.
				if (albums != null && albums.size() > firstVisibleItem)
					album = albums.get(firstVisibleItem);
			 		
				if (album != null){
					String text;
					// Letter follows the sort order: album name when sorting by album, otherwise
					// artist, with stop words removed first; an empty result leaves the letter as
					// a space.
					if (sortBy == SongSortBy.ALBUM)
						text = Utilities.removeStopWords(adaptor.getData().get(firstVisibleItem).getName());
					else
						text = Utilities.removeStopWords(adaptor.getData().get(firstVisibleItem).getArtist());
					
					if (!TextUtils.isEmpty(text))
						firstLetter = Character.toUpperCase(text.charAt(0));
					
					// Fades in only when hidden and the letter changed; the text is still updated
					// on every scroll.
					if (!mShowing && firstLetter != mPrevLetter) {
	                    mShowing = true;
	                    mDialogText.setVisibility(View.VISIBLE);

	                    Animation fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
	                    mDialogText.startAnimation(fadeInAnimation);
					}
					mDialogText.setText(((Character)firstLetter).toString());
					// Each scroll reschedules the hide, so the overlay fades ms_to_fade
					// milliseconds after the last scroll event.
					mHandler.removeCallbacks(mRemoveWindow);
					mHandler.postDelayed(mRemoveWindow, getActivity().getResources().getInteger(R.integer.ms_to_fade));
					mPrevLetter = firstLetter;
				}
			}
		}
    }

	/**
	 * Grid adapter over the filtered, sorted album list, with one cell layout per pinch size and
	 * background cover loading.
	 */
	private class AlbumArrayAdaptor extends ArrayAdapter<Album> {
	    
		/**
		 * Replaced directly by sort, the search runnable and goToSong's reads; getCount reads its
		 * size because the superclass is given no list.
		 */
		List<Album> data = null;
		/**
		 * Positions whose cover task is pending, used to avoid starting two tasks for one position
		 * and to cap the number in flight.
		 */
		HashSet<Integer> threadCacheSet = new HashSet<Integer>();
		
		int resource;
		Activity activity;
		PinchListener pinchListener;

	    public AlbumArrayAdaptor(Context context, int resource, List<Album> data, PinchListener pinchListener) {
	        // The superclass gets no items; getCount and getView use data instead.
	        super(context, resource);
	        this.data = data;
	        this.resource = resource;
	        activity = (Activity)context;
	        this.pinchListener = pinchListener;
	        
	    }
	    
	    public List<Album> getData(){
	    	return data;
	    }

	    @Override
	    public View getView(final int position, View convertView, ViewGroup parent) {
	        
	    	ViewHolder viewHolder = null;
	    	
	        //Set up the ViewHolder
	        if (convertView == null || convertView.getTag() == null) {
	        	
				LayoutInflater inflater = (LayoutInflater)activity.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        	// Layout comes from the current pinch size, so cells rebuilt after a pinch take
	        	// the new size.
	        	convertView = inflater.inflate(getResourceId(position), null);
	        	viewHolder = new ViewHolder();
	        	viewHolder.albumNameTV = ((TextView)convertView.findViewById(R.id.albumNameTV));
	            viewHolder.artistNameTV = ((TextView)convertView.findViewById(R.id.artistNameTV));
	            viewHolder.albumTrackCountTV = ((TextView)convertView.findViewById(R.id.albumTrackCountTV));
	            
				viewHolder.albumNameTV.setTypeface(Utilities.getTypeface(FontWeight.REGULAR, getActivity()));
				viewHolder.artistNameTV.setTypeface(Utilities.getTypeface(FontWeight.LIGHT, getActivity()));
				viewHolder.albumTrackCountTV.setTypeface(Utilities.getTypeface(FontWeight.LIGHT, getActivity()));
	            viewHolder.albumCoverIV = ((ImageView)convertView.findViewById(R.id.albumCoverIV));
	            convertView.setTag(viewHolder);
	        }
	        else {
	            viewHolder = (ViewHolder) convertView.getTag();
	        }
	        
	        //Update the ViewHolder
	    	viewHolder.album = data.get(position);
	    	viewHolder.albumNameTV.setText(viewHolder.album.getName());
	    	viewHolder.artistNameTV.setText(viewHolder.album.getArtist());
			int trackCount = viewHolder.album.getSongCount();
			
			viewHolder.albumTrackCountTV.setText(trackCount + " " + (trackCount == 1? "song" : "songs" ));

	    	viewHolder.albumCoverIV.setScaleType(ScaleType.FIT_CENTER);
	    	// Placeholder first so a recycled cell never shows the previous album's cover while a
	    	// load is pending.
	    	viewHolder.albumCoverIV.setImageResource(R.drawable.ic_album_missing);
	    	
	    	//Image Stuff
	    	Bitmap albumCover = albumCovers.get(viewHolder.album.getOnDeviceId());		    	
	    	// Loads a cover only when it is not cached and the album was not already found to have
	    	// none.
	    	if (albumCover == null && viewHolder.album.hasCheckedForArt() == false){
	    		// Starts a task only while 128 or fewer are pending, this position has none
	    		// running, and the grid is not flinging.
	    		if (threadCacheSet.size() <= 128 && !threadCacheSet.contains(position) && scrollState != AbsListView.OnScrollListener.SCROLL_STATE_FLING){
	    			
	    			threadCacheSet.add(position);
		        	AlbumCoverTask coverTask = new AlbumCoverTask(convertView, position);
		        	
					try{ 
						coverTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
					catch (RejectedExecutionException e){
						threadCacheSet.remove(position);
					}
	    		}
	    	} 
	    	else if(albumCover == null && viewHolder.album.hasCheckedForArt() == true){
	    		viewHolder.albumCoverIV.setImageResource(R.drawable.ic_album_missing);
	    	}
	    	else{
	    		viewHolder.albumCoverIV.setImageBitmap(albumCover);
	    	}
	    	

	        return convertView;
	        
	        
	        
	    }
	
	    /**
	     * Per-cell views cached in the cell's tag to skip findViewById on reuse.
	     */
	    class ViewHolder{
	    	Album album;
	    	TextView albumNameTV;
	    	TextView artistNameTV;
	    	TextView albumTrackCountTV;
	    	ImageView albumCoverIV;
	    }
	    
	    /**
	     * Loads one album's cover off the UI thread and applies it to the cell if that cell still
	     * shows the same album.
	     */
	    private class AlbumCoverTask extends AsyncTask<Integer, Void, Bitmap>{

	    	/**
	    	 * Weak references let the task finish without keeping a discarded cell or album alive.
	    	 */
	    	WeakReference<ViewHolder> viewHolderWR;
	    	WeakReference<Album> albumWR;
	    	int position;

	    	
	    	public AlbumCoverTask(View view, int position){
				viewHolderWR = new WeakReference<AlbumsFragment.AlbumArrayAdaptor.ViewHolder>((ViewHolder)view.getTag());
	    		albumWR = new WeakReference<Album>(viewHolderWR.get().album);
	    		this.position = position;
	    	}
	    	
			@Override
			protected Bitmap doInBackground(Integer... params) {
				Bitmap coverImage = null;
				try{
					// Any failure, including a collected album, yields a null cover.
					coverImage = albumWR.get().getCoverImage(getContext());
				}
				catch(Exception e){

				}
				
				return coverImage;
			} 
			
			@Override
			protected void onPostExecute(Bitmap result) {  
				try{
					Album album = albumWR.get();
					ViewHolder viewHolder = viewHolderWR.get();
					// The identity check skips a cell that was recycled for another album while
					// loading; the bitmap is then neither shown nor cached.
					if (result != null && viewHolder != null && album == viewHolder.album){
						viewHolder.albumCoverIV.setImageBitmap(result);
						albumCovers.put(viewHolder.album.getOnDeviceId(), result);
					} else if(result == null){
						// A null cover marks the album as checked, so getView stops retrying and
						// shows the placeholder.
						album.setHasCheckedForArt(true);
					}
				}
				catch (NullPointerException ex){
					ex.printStackTrace();
				}
				// Released after the try so the position is freed whatever happened above.
				threadCacheSet.remove(position);

			}	    	    
 
	    }
		@Override
	    public int getCount() {
	       return data.size();
	    }
		@Override
		public int getViewTypeCount(){
			// One view type per pinch scale type; getResourceId maps types 0, 1, 3 and 4 to
			// layouts and all others to item_album.
			return 5;
		}
		@Override
		public int getItemViewType(int position) {
			// Every position shares the current scale type, so after a pinch old-size cells are
			// not handed back as convertView for the new type.
			return pinchListener.getScaleType();
		}
		
	    public int getResourceId(int position){
	    	
	    	int resourceId = R.layout.item_album;
	    	
	    	int viewType = getItemViewType(position);
	    	
	    	switch (viewType){
	    	case 0:
	    		resourceId = R.layout.item_album_xsmall;
	    		break;
	    	case 1:
	    		resourceId = R.layout.item_album_small;
	    		break;
	    	case 3:
	    		resourceId = R.layout.item_album_large;
	    		break;
	    	case 4:
	    		resourceId = R.layout.item_album_xlarge;
	    		break;
	    	}
	    	return resourceId;
	    }
	    
	    
	}	
	
	   
    /**
     * Adapter for the details list: an optional Album header followed by the album's songs, each
     * row building its own view through Listable.
     */
    private class AlbumDetailsArrayAdaptor extends ArrayAdapter<Listable> {
   
		/**
		 * Index 0 holds the Album only when not on a portrait phone; song indices shift by one in
		 * that case.
		 */
		List<Listable> data = null;
		Album album;
		int resource;
		

		public AlbumDetailsArrayAdaptor(Context context, int resource,
				List<Listable> data, Album album) {
			super(context, resource);
			this.data = data;
			this.album = album;
			this.resource = resource;

		}
		
		
		@Override
		public int getViewTypeCount(){
			return 2;
		}
		
		@Override
		public int getItemViewType(int position) {
			int type;
			// Type 0 for the Album header and 1 for songs, so header and song rows are never
			// recycled into each other.
			if (data.get(position).getClass().getName() == Album.class.getName())
				type = 0;
			else
				type = 1;
			return type;
		}


		@Override
		public View getView(final int position, View convertView, ViewGroup parent){
			final Listable listable = data.get(position);

			// The Listable builds or reuses its row view; the code below only wires listeners and
			// state onto it.
			final View listableView = listable.getAlbumView(convertView, getActivity(), false);
			
			final MainActivity mainActivity = (MainActivity)getActivity();

			if (listable.getClass().getName() == Album.class.getName()){
			

				//Add to Playlist button
				final Button addToPlaylistBtn = (Button)listableView.findViewById(R.id.addToPlaylistBtn);
			
				// The add-to-playlist button appears only while the playlist panel is open.
				if (mainActivity.isPlaylistPanelOpen()){


					addToPlaylistBtn.setVisibility(View.VISIBLE);
					addToPlaylistBtn.setOnTouchListener(new HighlightButtonTouchListener(mainActivity, addToPlaylistBtn));
					addToPlaylistBtn.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
								List<Integer> thisAlbumsSongIds = new ArrayList<Integer>();
								// Collects ids of every Song row, skipping the header and any null
								// entries.
								for (Listable listable : data) {
									if (listable != null){
										if (listable.getClass().getName() == Song.class.getName()){//finds albums songs (bottom of album list)
											thisAlbumsSongIds.add(((Song)listable).getId());
										}
									}
								}
								mainActivity.addSongsToActivePlaylist(thisAlbumsSongIds, listableView);
						}
					});	
					// A long press offers a choice of playlist instead of adding to the active
					// one.
					addToPlaylistBtn.setOnLongClickListener(new OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							List<Song> songs = new ArrayList<Song>();
							for (Listable listable : data) {
								if (listable != null){
									if (listable.getClass().getName() == Song.class.getName()){//finds albums songs (bottom of album list)
										songs.add(((Song)listable));
									}
								}
							}
							AddToPlaylistPopup popup = new AddToPlaylistPopup(getActivity(), songs);
							popup.show();
							return true;
						}
					});	
			
				}
				else{
					addToPlaylistBtn.setVisibility(View.GONE);
				}
			
				ImageView itemOpenMenuIV = (ImageView)listableView.findViewById(R.id.albumOpenMenuIV);
				itemOpenMenuIV.setOnClickListener(new View.OnClickListener() {
			         @Override
			         public void onClick(final View v) {
			        	 
			        	 final ImageView itemOpenMenuIV = (ImageView)v;
			        	 
						PopupMenu popupMenu = new PopupMenu(getActivity(), itemOpenMenuIV);
						popupMenu.getMenuInflater().inflate(R.menu.menu_album, popupMenu.getMenu());
						
						popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() { 
							public boolean onMenuItemClick(MenuItem item) {
								
								// Songs are reloaded from the database on each menu choice rather
								// than taken from the rows.
								SongDataAccess songDataAccess = new SongDataAccess(getActivity().getApplicationContext());
				   	            List<Song> songs = songDataAccess.getByAlbumId(((Album)listable).getOnDeviceId(), true, true);
				   	            if(item.getItemId() == R.id.action_play_next){
									((MainActivity)getActivity()).addSongsToNowPlaying(songs, true, NowPlayingContext.ALBUM);
									
								}
				   	            else if(item.getItemId() == R.id.action_shuffle){
				   	            	((MainActivity)getActivity()).playSong(songs, -1, NowPlayingContext.ALBUM);
									((MainActivity)getActivity()).shuffleAll();
									((MainActivity)getActivity()).setUndoAction(null);
				   	            }
								
								else if(item.getItemId() == R.id.action_add_to_playlist){
									AddToPlaylistPopup popup = new AddToPlaylistPopup(getActivity(), songs);
									popup.show();
								}
								else if (item.getItemId() == R.id.action_add_to_now_playing){
									((MainActivity)getActivity()).addSongsToNowPlaying(songs, false, NowPlayingContext.ALBUM);
								}
								else if (item.getItemId() == R.id.action_find_album_art){
									if(Purchases.hasPurchasedLocal(mainActivity)){
										ArtDownloadTask task = new ArtDownloadTask(getContext());
										task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, album);
										
									}else {
										PurchaseAlertDialog alertDialog = new PurchaseAlertDialog(mainActivity);
									    alertDialog.show("find_album_art");
									}
								}
								
								// Returning false leaves the event unconsumed after the action
								// runs.
								return false;
							}
							
						});
						 
						// Disables menu items according to the activity's state before the menu is
						// shown.
						Utilities.disablePopupMenuItems(popupMenu.getMenu(), mainActivity);

				        popupMenu.show();
				    }
				});
		
				
			}

			if (listable.getClass().getName() == Song.class.getName()){

				//Load Gesture Listener using backing container view
				SongGestureListener listener = new SongGestureListener(getContext(), true, new Runnable(){
					public void run(){
						
						View wrapperRL = listableView.findViewById(R.id.wrapperRL);
						
						if (getActivity() != null){
							Animations.flashBackground(wrapperRL, ((MainActivity)getActivity()).getThemeColor(R.attr.primary_highlight), ((MainActivity)getActivity()).getThemeColor(R.attr.primary_background),new Runnable() {
				                @Override
				                public void run() {
				                	
				                	List<Song> songs = new ArrayList<Song>();
				                	int pos = 0;
				                	int iteration = 0;
				                	//find which song to play
				                	for(Listable listable2 : data){ //skip album
				                		if(listable2 != null){
				                			if (listable2.getClass().getName() == Song.class.getName()){
						                		songs.add((Song)listable2);
												if(listable == listable2){
													pos = iteration;			
												}
												iteration++;
				                			}
				                			
				                		}
				                	}
				                	// Rechecked because the flash animation may end after the
				                	// fragment has detached.
				                	if (getActivity() != null)
				                		((MainActivity) getActivity()).playSong(songs, pos, NowPlayingContext.ALBUM);
	
				                }
							});		
						}
					}
				}, true);
				
				//Add swipe gesture
				if (Utilities.isPortraitPhone(getResources())){
					listener.setOnFlingRightRunnable(new Runnable(){
						public void run(){
							closeAlbumList();
						}
					});
				}
				
				listableView.setOnTouchListener(listener);
				
				
				
				final TextView artistNameTV = ((TextView)listableView.findViewById(R.id.artistNameTV));
				final TextView songNameTV = ((TextView)listableView.findViewById(R.id.trackNameTV));
				
				artistNameTV.setTypeface(Utilities.getTypeface(FontWeight.REGULAR, getActivity()));
				songNameTV.setTypeface(Utilities.getTypeface(FontWeight.REGULAR, getActivity()));
	        
				ImageView itemOpenMenuIV = (ImageView)listableView.findViewById(R.id.songOpenMenuIV);
				
	        	// The artist line appears only for songs whose artist differs from the album
	        	// artist.
	        	if (!album.getArtist().equals(((Song)listable).getArtistName())){
	        		artistNameTV.setText(((Song)listable).getArtistName());
	        		artistNameTV.setVisibility(View.VISIBLE);
	        	
	        	}

		
		   		final Song song = (Song) listable; 
		   		

		   		// The playing song in album context is highlighted and shows the play icon; other
		   		// rows are reset because views are reused.
		   		if(((MainActivity)getContext()).isNowPlaying(song, NowPlayingContext.ALBUM)){
		   			songNameTV.setTextColor(mainActivity.getThemeColor(R.attr.text_highlight));
		   			listableView.findViewById(R.id.listPlayBtnIV).setVisibility(View.VISIBLE);
		   		}
		   		else{
		   			songNameTV.setTextColor(mainActivity.getThemeColor(R.attr.text_primary));
		   			listableView.findViewById(R.id.listPlayBtnIV).setVisibility(View.GONE);
		      	}
		   	 			   	 
				
		   		
		   		
				itemOpenMenuIV.setOnClickListener(new View.OnClickListener() {
			         @Override
			         public void onClick(final View v) {
			        	 final ImageView itemOpenMenuIV = (ImageView)v;
			      
			        	 SongContextMenu popupMenu = new SongContextMenu((MainActivity)getActivity(), itemOpenMenuIV, song, NowPlayingContext.ALBUM);
			        	 
						//Specifies behaviour after the delete button is pressed
						Runnable onDelete = new Runnable(){
							@Override
							public void run(){
								data.remove(song);
								albumArrayAdaptor.notifyDataSetChanged();
								AlbumDetailsArrayAdaptor.this.notifyDataSetChanged();
							}
						};
						popupMenu.setOnDeleteListener(onDelete);
				        
						popupMenu.show();

				    }
				});
			}	

	        return listableView;
		}


		@Override
	    public int getCount() {
	       return data.size();
	    }

	}

	/**
	 * Opens the details list for an album: builds rows, syncs the stored song count, wires the
	 * shuffle and add-all buttons, and on a portrait phone swaps the top bar for an album header
	 * and slides the list in.
	 */
	private void openAlbumList(final Album album, ListView albumLV){
		
		// Does nothing once the fragment is detached or has no activity, since every step below
		// needs both.
		if(isDetached() == false && getActivity() != null){
			
			selectedAlbum = album;
			List<Listable> albumList = new ArrayList<Listable>();
			//Album Details Array Adaptor
			if (!Utilities.isPortraitPhone(getResources()))//if not in portrait mode
				albumList.add(album);
			
			SongDataAccess sda = new SongDataAccess(getActivity().getApplicationContext());
			final List<Song> songs = sda.getByAlbumId(album.getOnDeviceId(), true, true);


			albumList.addAll(songs);//add songs to album list
			
			
			// If the database now holds a different number of songs than the album records, the
			// album's count is corrected and saved.
			if(songs.size() != album.getSongCount()){
				AlbumDataAccess ada = new AlbumDataAccess(getActivity().getApplicationContext());
				album.setSongCount(songs.size());
				ada.update(album);
			}
			
			View shuffleBtn = rootView.findViewById(R.id.shuffleLL);
			TextView shuffleTV = (TextView)rootView.findViewById(R.id.shuffleTV);

			shuffleTV.setTypeface(Utilities.getTypeface(FontWeight.REGULAR, getActivity()));

			shuffleBtn.setVisibility(View.VISIBLE);
			shuffleBtn.setOnTouchListener(new HighlightButtonTouchListener((MainActivity)getActivity(), shuffleBtn));
			// Shuffle starts playback of the whole album from no particular song, shuffles it,
			// clears any undo action and opens the large cover view.
			shuffleBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					((MainActivity)getActivity()).playSong(songs, -1, NowPlayingContext.ALBUM);
					((MainActivity)getActivity()).shuffleAll();
					((MainActivity)getActivity()).setUndoAction(null);
					((MainActivity)getActivity()).openLargeCoverView();
				}
			});
			
			

			// The add-all row appears only while the playlist panel is open and adds every song id
			// loaded above.
			if (((MainActivity)getActivity()).isPlaylistPanelOpen()){
	
				View addBtn = rootView.findViewById(R.id.addAllLL);
				View addRL = rootView.findViewById(R.id.addAllRL);
				
				addRL.setVisibility(View.VISIBLE);

				addBtn.setOnTouchListener(new HighlightButtonTouchListener((MainActivity)getActivity(), addBtn));
				addBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						List<Integer> songIds = new ArrayList<Integer>();
						for(Song song : songs){
							songIds.add(song.getId());
						}
						((MainActivity)getActivity()).addSongsToActivePlaylist(songIds, addBtn);
					}
				});

			}
			else{
				rootView.findViewById(R.id.addAllRL).setVisibility(View.GONE);

			}
			
			
			// A new details adapter replaces any previous one; updateAlbumList later relies on
			// finding this type on albumLV.
			AlbumDetailsArrayAdaptor albumDetailsArrayAdaptor = new AlbumDetailsArrayAdaptor(getActivity(), R.layout.item_album_header, albumList, album);
			
			
			albumLV.setAdapter(albumDetailsArrayAdaptor);
			
			albumLV.setOnScrollListener(new ListScrollListener(getActivity()));
			
	    	
	    	albumLV.setVisibility(View.VISIBLE);
	    	
	    	//Ignore click events on the shuffle row
	    	View view;
	    	view = getActivity().findViewById(R.id.shuffleRowLL);
	    	if (view != null){
	    		view.setOnClickListener(new View.OnClickListener() {
			         @Override
			         public void onClick(final View ignoredV) {
			        	 //ignore
			         }
	    		});
	    	}
	    	view = getActivity().findViewById(R.id.shuffleRowDivider);
	    	if (view != null){
	    		view.setOnClickListener(new View.OnClickListener() {
			         @Override
			         public void onClick(final View ignoredV) {
			        	 //ignore
			         }
	    		});
	    	}


			//Add stuff for scrolling action bar
	    	if (Utilities.isPortraitPhone(getResources())){
	    		
				final View topNavSV = getActivity().findViewById(R.id.topNav);
				final View topLabelSV = getActivity().findViewById(R.id.topLabelSV);
				final ImageView topNavAlbumArt = (ImageView)getActivity().findViewById(R.id.topLabelAlbumIV);
				final View topNavMenu = getActivity().findViewById(R.id.topNavMenuIV);
				
				topNavAlbumArt.setScaleType(ScaleType.CENTER_INSIDE);
				// The cover is loaded on the UI thread here, not through the cache or a cover
				// task.
				Bitmap coverImage = album.getCoverImage(getActivity());
				if (coverImage != null)
					topNavAlbumArt.setImageBitmap(coverImage);
				else
					topNavAlbumArt.setImageResource(R.drawable.ic_album_missing);

	    		
	    		final MainActivity activity = (MainActivity)getActivity();
	    		final View backBtn = getActivity().findViewById(R.id.pathBackBtnRL);
				final View topLabelLL = getActivity().findViewById(R.id.topLabelLL);
				
				// The back button and the album label both flash and close the list; only the
				// label's flash triggers the close.
				OnClickListener backClickListener = new View.OnClickListener() {
			         @Override
			         public void onClick(View v) {
			        	 Animations.flashBackground(topLabelLL, activity.getThemeColor(R.attr.primary_highlight), activity.getThemeColor(R.attr.primary_foreground),new Runnable() {
			                 @Override
			                 public void run() {
			                	 //close album list
			                	 closeAlbumList();
			             	 }
			             });	 
			        	 Animations.flashBackground(backBtn, activity.getThemeColor(R.attr.primary_highlight), activity.getThemeColor(R.attr.primary_foreground),null);	 
			         }
				};
				topLabelLL.setOnClickListener(backClickListener);
	    		backBtn.setOnClickListener(backClickListener);
	    		

	    		// Top-bar menu for the open album, with the same actions as the header row's menu.
	    		topNavMenu.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						 final PopupMenu popupMenu = new PopupMenu(getActivity(), topNavMenu);
			        	 
							   // Inflating the Popup using xml file
						     popupMenu.getMenuInflater().inflate(R.menu.menu_album, popupMenu.getMenu());
							     
						     // registering popup with OnMenuItemClickListener
						     popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() { 
						          public boolean onMenuItemClick(MenuItem item) {
						        	  SongDataAccess songDataAccess = new SongDataAccess(getActivity().getApplicationContext());
						   	            List<Song> songs = songDataAccess.getByAlbumId(album.getOnDeviceId(), true, true);
						   	            if(item.getItemId() == R.id.action_play_next){
											((MainActivity)getActivity()).addSongsToNowPlaying(songs, true, NowPlayingContext.ALBUM);
											
										}
						   	            else if(item.getItemId() == R.id.action_shuffle){
						   	        		((MainActivity)getActivity()).playSong(songs, -1, NowPlayingContext.ALBUM);
											((MainActivity)getActivity()).shuffleAll();
											((MainActivity)getActivity()).setUndoAction(null);

						   	            }
						      			else if(item.getItemId() == R.id.action_add_to_playlist){
						     				AddToPlaylistPopup popup = new AddToPlaylistPopup(getActivity(), songs);
						     				popup.show();
						     			}
								 		else if (item.getItemId() == R.id.action_add_to_now_playing){
								 			((MainActivity)getActivity()).addSongsToNowPlaying(songs, false, NowPlayingContext.ALBUM);
								 		}
								 		else if(item.getItemId() == R.id.action_find_album_art){
											if(Purchases.hasPurchasedLocal(activity)){
												ArtDownloadTask task = new ArtDownloadTask(getActivity());
												task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, album);
												
											}else {
												PurchaseAlertDialog alertDialog = new PurchaseAlertDialog(activity);
											    alertDialog.show("find_album_art");
											}
										}
					
								 		return false;
								 }
								     
							  });
						     
							 Utilities.disablePopupMenuItems(popupMenu.getMenu(), activity);
								          
							 popupMenu.show();
					}
	    			
	    		});
			    
				topNavSV.setVisibility(View.INVISIBLE);
				topLabelSV.setVisibility(View.VISIBLE); 
				topNavMenu.setVisibility(View.VISIBLE);
				topNavAlbumArt.setVisibility(View.VISIBLE);
				backBtn.setVisibility(View.VISIBLE);
				
				TextView topLabelTV = (TextView)getActivity().findViewById(R.id.topLabelTV);
				
				topLabelTV.setText(album.getName());
				
				
				
				Animations.slideViewFromRight(getActivity().findViewById(R.id.albumDetailsLL), null);
			    // Right fling closes the list: faster than 1000 on x, more horizontal than
			    // vertical, and drifting less than swipe_y_max vertically.
			    albumLV.setOnTouchListener(new OnSwipeListener(getActivity(), false){
				     
					 @Override
					 public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
					    if (velocityX > 1000 && (velocityX > Math.abs(velocityY)) &&  (Math.abs(e1.getY() - e2.getY()) < getResources().getInteger(R.integer.swipe_y_max))) {
							closeAlbumList();
					    	return true;
					    }
					    
						return false;
				

					 }
			    });
			}	
	    		
			rootView.findViewById(R.id.albumDetailsLL).setVisibility(View.VISIBLE);

		

		}
	}
	
	/**
	 * Hides the details list and clears the selection; on a portrait phone it first restores the
	 * normal top bar and slides the list out.
	 */
	private void closeAlbumList(){
		
		if(getActivity() != null){
			final View albumDetailsLL = getActivity().findViewById(R.id.albumDetailsLL);
			
			if(albumDetailsLL != null){
				if (Utilities.isPortraitPhone(getResources())){
			
					final View topNavSV = getActivity().findViewById(R.id.topNav);
					final View topLabelSV = getActivity().findViewById(R.id.topLabelSV);
					final View backBtn = getActivity().findViewById(R.id.pathBackBtnRL);

					final ImageView topNavAlbumArt = (ImageView)getActivity().findViewById(R.id.topLabelAlbumIV);
					final View topNavMenu = getActivity().findViewById(R.id.topNavMenuIV);
					backBtn.setVisibility(View.GONE);
					topLabelSV.setVisibility(View.GONE);
					topNavAlbumArt.setVisibility(View.GONE);
					topNavMenu.setVisibility(View.GONE);
					topNavSV.setVisibility(View.VISIBLE);
	    		
					// On a portrait phone selectedAlbum stays set until the slide ends, so a back
					// press during the slide finds it still set and closes again.
					Animations.slideViewRight(albumDetailsLL, new Runnable(){
				         @Override
				         public void run() {
							albumDetailsLL.setVisibility(View.GONE);
							selectedAlbum = null;
				     	 }
				         
					});
				}
				else{
					albumDetailsLL.setVisibility(View.GONE);
					selectedAlbum = null;
				}
		    		
			}	
		}
	}
    
	@Override
	public boolean onBackPressed(){

		boolean didOnBackAction = false;

		if (selectedAlbum != null){
			closeAlbumList();			
			didOnBackAction = true;
		}
			
		return didOnBackAction;
	}

	/**
	 * Keeps an album when Utilities.containsSearchString accepts its name and artist for the
	 * current search.
	 */
	private static class AlbumSearchPredicate implements Predicate<Album> {
		@Override
		public boolean apply(Album album) {
			return Utilities.containsSearchString( album.getName(), album.getArtist());
		}
	}

	/**
	 * Posted with a delay from onScroll to fade the letter overlay out.
	 */
	private final class RemoveWindow implements Runnable {
        public void run() {
            removeWindow();
        }
    }

	
	/**
	 * Clears mShowing before fading so the next letter change fades in again; the overlay is made
	 * invisible only when the fade-out ends.
	 */
	private void removeWindow() {
        if (mShowing) {
            mShowing = false;
            if (getActivity() != null){
	        	Animation fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
	            
	        	fadeOutAnimation.setAnimationListener(new Animation.AnimationListener(){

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
	
	
	@Override
	public void goToSong(final NowPlayingSong songNP, final Context context) {
		
		Runnable runnable = new Runnable() {
		    @Override
		    public void run() {
		    
				AlbumDataAccess ada = new AlbumDataAccess(context.getApplicationContext());
				
				//find and open album containing song
				Album album = ada.getByDeviceId(songNP.song.getAlbumId());
				
				final GridView albumsGV = (GridView)rootView.findViewById(R.id.albumsGV);
				final ListView albumLV = (ListView)rootView.findViewById(R.id.albumLV);
				
				// Opens the album first because the lookup of the song row below reads the adapter
				// that openAlbumList installs.
				openAlbumList(album, albumLV);
				
				//scroll to correct position
				List<Album> albums = albumArrayAdaptor.data;
				// Matches by on-device id within the filtered grid data; if a search hides the
				// album, the grid does not scroll.
				for(int i = 0; i < albums.size(); i++){
	
					if(albums.get(i) != null){
						if(albums.get(i).getOnDeviceId() == album.getOnDeviceId()){
							albumsGV.setSelection(i);
							break;
						}
					}
				}

				
				//highlight and scroll to correct position
				List<Listable> songsAndAlbums = ((AlbumDetailsArrayAdaptor)albumLV.getAdapter()).data;
				
				// Positions here are data indices, so the header row is included; the exact class
				// check skips the Album header.
				for(int i = 0; i < songsAndAlbums.size(); i++){
					if(songsAndAlbums.get(i) != null){
						if(songsAndAlbums.get(i).getClass() == Song.class){
							if (((Song)songsAndAlbums.get(i)).getId() == songNP.song.getId()){
								albumLV.setSelection(i);
								break;
							}
						}
					}
				}
				
				

			}
		};
		
		// Before onCreateView has run there are no views, so the work waits in onPostCreateView.
		if(rootView == null){
			onPostCreateView = runnable;
		}
		else{
			runnable.run();
		}
		
	}
	
	/**
	 * Reloads the open album's songs into the existing details adapter and rewires the shuffle and
	 * add-all buttons to the new list; it does nothing without an open album, a view or an
	 * activity.
	 */
	public void updateAlbumList(){

		if (selectedAlbum != null && rootView != null && getActivity() != null){
			List<Listable> albumList = new ArrayList<Listable>();
			
			
			if (!Utilities.isPortraitPhone(getResources()))
				albumList.add(selectedAlbum);
			
			SongDataAccess sda = new SongDataAccess(getActivity().getApplicationContext());
			final List<Song> songs = sda.getByAlbumId(selectedAlbum.getOnDeviceId(), true, true);
			albumList.addAll(songs);
				
			// Assumes openAlbumList has already installed a details adapter on albumLV.
			AlbumDetailsArrayAdaptor albumDetailsArrayAdaptor = (AlbumDetailsArrayAdaptor)((ListView)rootView.findViewById(R.id.albumLV)).getAdapter();
			albumDetailsArrayAdaptor.data = albumList;
			albumDetailsArrayAdaptor.notifyDataSetChanged();
			// The grid refreshes too, so cells reflecting song counts redraw.
			albumArrayAdaptor.notifyDataSetChanged();
			
			View shuffleBtn = rootView.findViewById(R.id.shuffleLL);
			
			shuffleBtn.setVisibility(View.VISIBLE);
			shuffleBtn.setOnTouchListener(new HighlightButtonTouchListener((MainActivity)getActivity(), shuffleBtn));
			shuffleBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					((MainActivity)getActivity()).playSong(songs, -1, NowPlayingContext.ALBUM);
					((MainActivity)getActivity()).shuffleAll();
					((MainActivity)getActivity()).setUndoAction(null);
					((MainActivity)getActivity()).openLargeCoverView();
				}
			});
			
			
			//if in playlist mode, populate the add button
			if (((MainActivity)getActivity()).isPlaylistPanelOpen()){
	
				View addBtn = rootView.findViewById(R.id.addAllLL);
				View addRL = rootView.findViewById(R.id.addAllRL);
				
				addRL.setVisibility(View.VISIBLE);

				addBtn.setOnTouchListener(new HighlightButtonTouchListener((MainActivity)getActivity(), addBtn));
				addBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						List<Integer> songIds = new ArrayList<Integer>();
						for(Song song : songs){
							songIds.add(song.getId());
						}
						((MainActivity)getActivity()).addSongsToActivePlaylist(songIds, addBtn);
					}
				});

			}
			else{
				rootView.findViewById(R.id.addAllRL).setVisibility(View.GONE);
			}
		}
			    
	}

    /**
     * Sorts the full list by album name or by artist, then rebuilds the filtered grid data from it
     * so search still applies.
     */
    private void sort(SongSortBy sortBy){
    	if (sortBy == SongSortBy.ALBUM)
    		albums =  Utilities.sortAlbums(albums);
    	else 
    		albums =  Utilities.sortAlbumsByArtist(albums);
    	
    	albumArrayAdaptor.data = Utilities.filterList(albums, new AlbumSearchPredicate());
    	albumArrayAdaptor.notifyDataSetChanged();
    }
    
    @Override
    public void setSortByClickListener(MenuItem sortItem){
    	
    	if (sortItem != null){
	    	// The submenu is cleared first so repeated calls do not add duplicate entries; item 0
	    	// is by album and item 1 by artist.
	    	sortItem.getSubMenu().clear();
	    	sortItem.getSubMenu().add(R.string.sort_album);
	    	sortItem.getSubMenu().add(R.string.sort_artist);
	    	
	    	final AlbumsFragment fragment = this;
	    	
	    	sortItem.getSubMenu().getItem(0).setOnMenuItemClickListener(new OnMenuItemClickListener(){
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// The static sortBy is set before sorting so the overlay letter and later
					// re-creation follow the new order.
					sortBy = SongSortBy.ALBUM;
					fragment.sort(SongSortBy.ALBUM);
					return false;
				}
	    	});
	    	sortItem.getSubMenu().getItem(1).setOnMenuItemClickListener(new OnMenuItemClickListener(){
	
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					sortBy = SongSortBy.ARTIST;
					fragment.sort(SongSortBy.ARTIST);
					return false;
				}
	    	});
	    	sortItem.setVisible(true);
    	}
    	
    	

    }
    
}

/*
 * Shows a two-pane genre browser. The left list holds genres sorted by name and filtered by the
 * shared search string. The right list holds the songs of the selected genre, loaded in the
 * background. A genre is opened by a row click, by goToSong, or by restoring the static
 * selectedGenre. That runs openGenreList, which starts a load into a shared list and polls it on a
 * Handler, rebuilding the song adapter behind a leading null header row. The selection and both
 * scroll positions are static, so they carry over to the next instance: onPause saves the
 * positions and onCreateView restores them. On portrait phones only one list shows at a time; the
 * song list slides over the genre list, and closeGenreList or the back key reverses this.
 */
package com.garvetro.backspin;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.internal.util.Predicate;
import com.garvetro.backspin.dataAccess.GenreDataAccess;
import com.garvetro.backspin.models.Fragments;
import com.garvetro.backspin.models.Genre;
import com.garvetro.backspin.models.Song;
import com.garvetro.backspin.utilities.Animations;
import com.garvetro.backspin.utilities.Constants;
import com.garvetro.backspin.utilities.FileAccess;
import com.garvetro.backspin.utilities.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GenresFragment extends MusicFragment {

	private View rootView;
	private Runnable onPostCreateView;
	private GenreArrayAdaptor genreArrayAdaptor;
	private TextView mDialogText;
	
	/**
	 * Gates the first-letter overlay in onScroll. It becomes true in onResume and in the runnables
	 * posted by onCreateView, and false in onPause and onDestroy; onDestroy removes mDialogText
	 * from mainRL only while it is true.
	 */
	private boolean mReady;
	/**
	 * True from the fade-in in onScroll until removeWindow starts the fade-out.
	 */
	private boolean mShowing;
	/**
	 * A single instance, so onScroll's removeCallbacks can cancel the pending fade-out before
	 * posting it again.
	 */
	private RemoveWindow mRemoveWindow = new RemoveWindow();
	Handler mHandler = new Handler();
	/**
	 * Starts as MIN_VALUE, which no computed letter (a space or an uppercased character) equals,
	 * so the first scroll over a genre always fades the overlay in.
	 */
	private char mPrevLetter = Character.MIN_VALUE;
    private List<Genre> genres;
    

    /**
     * Static, so a selection made in one instance reopens in the next onCreateView, provided its
     * count is above zero.
     */
    private static Genre selectedGenre = null;
    private View lastOpenedGenreRow = null;
    /**
     * Set from the first visible rows in onPause and applied in onCreateView. rightListPosition is
     * also applied by openGenreList's refresh tick, which then resets it to 0.
     */
    private static int leftListPosition = 0;
    private static int rightListPosition = 0;
    private RelativeLayout mainRL;
    /**
     * Stays null on portrait phones. GenreSongsArrayAdaptor treats null as the wide song layout.
     */
    private TwoListTouchListener resizeListener;
    
    public static Genre getSelectedGenre() {
    	return selectedGenre;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rootView = inflater.inflate(R.layout.fragment_two_lists, container, false);
		View middleDivider = rootView.findViewById(R.id.middleDivider);
		mainRL = (RelativeLayout) rootView.findViewById(R.id.mainRL);
		View detailsLV = rootView.findViewById(R.id.detailsLV);
		
        // Outside portrait phones both panes show, and dragging middleDivider resizes them.
        if (!Utilities.isPortraitPhone(getResources())) {
        	View detailsLL = rootView.findViewById(R.id.detailsLL);
        	resizeListener = new TwoListTouchListener(mainRL, detailsLL, rootView);
       		middleDivider.setOnTouchListener(resizeListener);
        }
        
		final MainActivity activity = (MainActivity) getActivity();
		activity.changeTab(Fragments.GENRES, false);
		ListView genreLV = (ListView) rootView.findViewById(R.id.mainLV);
		ListView songLV = (ListView) rootView.findViewById(R.id.detailsLV);
		genreLV.setFastScrollEnabled(true);
		genreLV.setFastScrollEnabled(false);
		songLV.setFastScrollEnabled(true);
		songLV.setFastScrollEnabled(false);
		
        // Portrait phones start with only the genre list; openGenreList later slides the song list
        // in.
        if (Utilities.isPortraitPhone(getResources())) {
        	rootView.findViewById(R.id.middleDivider).setVisibility(View.GONE);
        	songLV.setVisibility(View.INVISIBLE);
        }
		
		GenreDataAccess genreDataAccess = new GenreDataAccess(getActivity().getApplicationContext());
		genres = genreDataAccess.getAll();
		// Compares lowercased names, so "blues", "Jazz" and "rock" sort in that order whatever
		// their case.
		Collections.sort(genres, new Comparator<Genre>() {
			@Override
			public int compare(Genre object1, Genre object2) {
				String name1 = object1.getName().toLowerCase();
				String name2 = object2.getName().toLowerCase();
				return name1.compareTo(name2);
			}
		});
		
		// The adapter gets the list filtered by GenreSearchPredicate. The full sorted genres list
		// is kept so the search runnable can refilter it.
		genreArrayAdaptor = new GenreArrayAdaptor(getActivity(), R.layout.item_first_list, Utilities.filterList(genres, new GenreSearchPredicate()));
		genreLV.setAdapter(genreArrayAdaptor);
		genreLV.setSelection(leftListPosition);
		genreLV.setOnScrollListener(new MyOnScrollListener());
		// Reopens the remembered genre. At this point the song list holds only its header row, so
		// the refresh ticks apply rightListPosition once enough songs arrive.
		if (selectedGenre != null && selectedGenre.getCount() > 0) {
			openGenreList(selectedGenre);
			((ListView)detailsLV).setSelection(rightListPosition);
		}
		
		// Two nested posts add the letter overlay to mainRL after two main-loop passes. By then
		// mDialogText has been inflated further down this method. Any exception, such as one from
		// getActivity() returning null after detach, is swallowed.
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				mReady = true;
				mHandler.post(new Runnable(){

					@Override
					public void run() {
						mReady = true;
						try {
							int dimen = (int)(getActivity().getResources().getDimension(R.dimen.scrolling_first_letter_view)); 
							RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(dimen, dimen);
							lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
							mainRL.addView(mDialogText, lp);
						} catch (Exception e) {
						
						}
					}
				});
			}
		});
		
		// Centered overlay that shows the first letter of the top visible genre. It stays
		// invisible until onScroll fades it in.
		mDialogText = (TextView) inflater.inflate(R.layout.list_position, null);
		mDialogText.setVisibility(View.INVISIBLE);
		mDialogText.setTypeface(Utilities.getTypeface(Utilities.FontWeight.LIGHT, getActivity()));
		
		// Runs a goToSong request that arrived before the view existed, then clears it so it runs
		// only once.
		if (onPostCreateView != null) {
			onPostCreateView.run();
			onPostCreateView = null;
		}
		getActivity().findViewById(R.id.middleContainer).setVisibility(View.VISIBLE);
		Runnable onSearchRunnable = new Runnable() {
			@Override
			public void run() {
				// Search listener: refilters the genres. The details list stays visible only while
				// the selected genre, matched by getId, survives the filter; otherwise a portrait
				// phone closes the genre as the back key does.
				genreArrayAdaptor.data = Utilities.filterList(genres, new GenreSearchPredicate());
				genreArrayAdaptor.notifyDataSetChanged();
				View detailsLV = rootView.findViewById(R.id.detailsLV);
				boolean setGone = true;
				if (selectedGenre != null) {
					for (int i = 0; i < genreArrayAdaptor.data.size(); i++) {
						if (genreArrayAdaptor.data.get(i) != null) {
							if (genreArrayAdaptor.data.get(i).getId() == selectedGenre.getId()) {
								detailsLV.setVisibility(View.VISIBLE);
								setGone = false;
								break;
							}
						}
					}
				}
				if (setGone && selectedGenre != null && getActivity() != null && Utilities.isPortraitPhone(getResources())) {
					closeGenreList();
				} else if (setGone) {
					detailsLV.setVisibility(View.GONE);
				}
			}
		};
		// Runs once now so the details list matches the current search string. Registering it
		// makes later search changes refilter the same way.
		onSearchRunnable.run();
		Utilities.setOnSearchListener(onSearchRunnable);
		return rootView;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		ListView genreLV = (ListView) rootView.findViewById(R.id.mainLV);
		ListView detailsLV = (ListView) rootView.findViewById(R.id.detailsLV);
		// Saved into static fields so the next onCreateView, even on a new instance, scrolls back
		// to the same rows.
		leftListPosition = genreLV.getFirstVisiblePosition();
		rightListPosition = detailsLV.getFirstVisiblePosition();
		// Starts the overlay's fade-out if it is showing, so it is not left visible across the
		// pause.
		removeWindow();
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
		if (mReady) {
			mainRL.removeView(mDialogText);
		}
		mReady = false;
	}

	@Override
	public boolean onBackPressed() {
		// The key is consumed only on portrait phones with a genre open. Otherwise the method
		// returns false and the caller handles it.
		if (Utilities.isPortraitPhone(getResources())) {
			if (selectedGenre != null) {
				closeGenreList();
				return true;
			}
		}
		return false;
	}

	@Override
	public void goToSong(final MainActivity.NowPlayingSong songNP, Context context) {
		// Everything here needs rootView. Before the view exists, the work is stored in
		// onPostCreateView and run at the end of onCreateView.
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
		        openGenreList(songNP.genre);
				ListView genreLV = (ListView) rootView.findViewById(R.id.mainLV);
				final ListView detailsLV = (ListView) rootView.findViewById(R.id.detailsLV);
				// Cleared so the refresh ticks in openGenreList do not jump to a stale saved
				// position.
				rightListPosition = 0;
				List<Genre> genres = genreArrayAdaptor.data;
				
				// Looks the genre up by getOnDeviceId in the filtered adapter data. If the search
				// has filtered it out, the genre list is not scrolled.
				for (int i = 0; i < genres.size(); i++) {
					if (genres.get(i) != null) {
						if (genres.get(i).getOnDeviceId() == songNP.genre.getOnDeviceId()) {
							genreLV.setSelection(i);
							break;
						}
					}
				}
				final Handler handler = new Handler();
				detailsLV.clearFocus();
				// Retry until the song has been loaded into the list
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						// Song index i matches list row i, because both count the null header at
						// index 0. The getCount check keeps setSelection within rows the ListView
						// already knows about.
						List<Song> songs = ((GenreSongsArrayAdaptor)detailsLV.getAdapter()).data;
						for (int i = 0; i < songs.size(); i++) {
							if (detailsLV.getCount() > i) {
								if (songs.get(i) != null) {
									if (songs.get(i).getId() == songNP.song.getId()) {
										detailsLV.setSelection(i);
										return;
									}
								}
							}
						}
						// Stops once the list is fully loaded without the song (for example
						// filtered as a duplicate), or once the fragment is gone.
						if (!((GenreSongsArrayAdaptor)detailsLV.getAdapter()).doneLoading && getActivity() != null) {
							// Polls every 100 ms until the song appears or the refresh runnable
							// sets doneLoading.
							handler.postDelayed(this, 100);
						}
					}
				};
				handler.post(runnable);
			}
		};
		
		
		if (rootView == null) {
			onPostCreateView = runnable;
		} else {
			runnable.run();
		}
	}
	
	private static class GenreSearchPredicate implements Predicate<Genre> {
		@Override
		public boolean apply(Genre genre) {
			// Null genres always pass; any other genre passes only if its name contains the search
			// string.
			return genre == null || Utilities.containsSearchString(genre.getName());
		}
	}
	
	/**
	 * Wraps removeWindow so it can be posted and cancelled on mHandler.
	 */
	private final class RemoveWindow implements Runnable {
		@Override
		public void run() {
			removeWindow();
		}
	}

	private void removeWindow() {
		// mShowing is cleared at once, so a scroll during the fade can fade the overlay back in.
		// The view itself is hidden only when the fade ends.
		if (mShowing) {
			mShowing = false;
			Animation fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
			fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					mDialogText.setVisibility(View.INVISIBLE);
				}
			});
			mDialogText.startAnimation(fadeOutAnimation);
		}
	}

	private class MyOnScrollListener extends ListScrollListener {
		
		public MyOnScrollListener() {
			super(GenresFragment.this.getActivity());
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			if (mReady) {
				// Stays a space when the stripped name is empty. A name whose stripped form is
				// "rock" shows "R".
				char firstLetter = ' ';
				ListView genreLV = (ListView) rootView.findViewById(R.id.mainLV);
				GenreArrayAdaptor adaptor = (GenreArrayAdaptor) genreLV.getAdapter();
				List<Genre> genres = adaptor.getData();
				Genre genre = null;
				if (genres != null) {
					if (genres.size() > firstVisibleItem) {
						genre = genres.get(firstVisibleItem);
					}
				}
				if (genre != null) {
					String genreName = Utilities.removeStopWords(genre.getName());
					if (!TextUtils.isEmpty(genreName)) {
						firstLetter = Character.toUpperCase(genreName.charAt(0));
					}
					// Fades in only when the overlay is hidden and the letter has changed. While
					// it is showing, only the text is updated.
					if (!mShowing && firstLetter != mPrevLetter) {
						mShowing = true;
						mDialogText.setVisibility(View.VISIBLE);
						Animation fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
						mDialogText.startAnimation(fadeInAnimation);
					}
					mDialogText.setText(((Character) firstLetter).toString());
					// Each scroll event pushes the fade-out back, so the overlay disappears
					// ms_to_fade after the last scroll.
					mHandler.removeCallbacks(mRemoveWindow);
					mHandler.postDelayed(mRemoveWindow, getActivity().getResources().getInteger(R.integer.ms_to_fade));
					mPrevLetter = firstLetter;
				}			
			}
		}
	}

	/**
	 * Reverses openGenreList. Clearing selectedGenre and notifying the adapter removes the
	 * selected-row styling. On portrait phones the song list slides out before it is hidden, and
	 * the top navigation returns.
	 */
	private void closeGenreList() {
		RelativeLayout genreRL = (RelativeLayout) rootView.findViewById(R.id.mainRL);
		View backBtn = getActivity().findViewById(R.id.pathBackBtnRL);
		final ListView songsListView = (ListView) rootView.findViewById(R.id.detailsLV);
		if (Utilities.isPortraitPhone(getResources())) {
			Animations.slideViewRight(songsListView, new Runnable() {
				@Override
				public void run() {
					songsListView.setVisibility(View.GONE);
				}
			});
		} else {
			songsListView.setVisibility(View.GONE);
		}
		backBtn.setVisibility(View.GONE);
		genreRL.setVisibility(View.VISIBLE);
		selectedGenre = null;
		genreArrayAdaptor.notifyDataSetChanged();
		
		
		if (Utilities.isPortraitPhone(getResources())) {
			View topNavSV = getActivity().findViewById(R.id.topNav);
			View topLabelSV = getActivity().findViewById(R.id.topLabelSV);
			topLabelSV.setVisibility(View.GONE);
			topNavSV.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sets the static selection and starts the background load, then fills the details list.
	 * Portrait phones also get back controls, a right-fling close gesture, and the genre name in
	 * the top label.
	 */
	private void openGenreList(final Genre genre) {
		
        this.selectedGenre = genre;
		// Shared by two threads. The load task appends songs to it, while the refresh runnable on
		// the main thread copies, optionally filters and sorts it.
		final List<Song> loadedSongs = new ArrayList<Song>();
		final FileAccess.GenreSongLoadTask loadTask = new FileAccess.GenreSongLoadTask(selectedGenre, getActivity(), loadedSongs);
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		final ListView songsListView = (ListView) rootView.findViewById(R.id.detailsLV);
		// Index 0 is always null; it is the shuffle/add-all header, which getItemViewType maps to
		// type 0.
		final List<Song> displaySongList = new ArrayList<Song>();
		songsListView.setVisibility(View.VISIBLE);
		
		final MainActivity activity = (MainActivity) getActivity();
		if (Utilities.isPortraitPhone(getResources())) {
			final RelativeLayout genreRL = (RelativeLayout) rootView.findViewById(R.id.mainRL);
			final View backBtn = getActivity().findViewById(R.id.pathBackBtnRL);
			backBtn.setVisibility(View.VISIBLE);
			
			final View topLabelLL = getActivity().findViewById(R.id.topLabelLL);
			// Flashes the label, then closes the genre once the flash finishes.
			View.OnClickListener backClickListener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Animations.flashBackground(topLabelLL, activity.getThemeColor(R.attr.primary_highlight), activity.getThemeColor(R.attr.primary_foreground), new Runnable() {
						
						@Override
						public void run() {
							closeGenreList();
						}
					});
					Animations.flashBackground(backBtn, activity.getThemeColor(R.attr.primary_highlight), activity.getThemeColor(R.attr.primary_foreground), null);
				}
			};
			topLabelLL.setOnClickListener(backClickListener);
			backBtn.setOnClickListener(backClickListener);
			
			// Replaces the listener set just above on backBtn. The back button flashes only itself
			// and then closes, while topLabelLL keeps the shared listener.
			backBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Animations.flashBackground(backBtn, activity.getThemeColor(R.attr.primary_highlight), activity.getThemeColor(R.attr.primary_foreground), new Runnable() {
						@Override
						public void run() {
							closeGenreList();
						}
					});
				}
			});
			
			songsListView.setOnTouchListener(new OnSwipeListener(getActivity(), false) {
				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
					// Closes on a rightward fling only. It needs more than 1000 px/s horizontally,
					// more horizontal than vertical speed, and vertical travel under swipe_y_max.
					// For example, velocityX 1500 with velocityY 300 and a small vertical drift
					// closes the genre; velocityX -1500 does not.
					if (velocityX > 1000 && velocityX > Math.abs(velocityY) && Math.abs(e1.getY() - e2.getY()) < getResources().getInteger(R.integer.swipe_y_max)) {
						closeGenreList();
						return true;
					}
					return false;
				}
			});
			
			// Slides the song list in, and hides the genre list only after the animation ends.
			Animations.slideViewFromRight(songsListView, new Runnable() {
				@Override
				public void run() {
					genreRL.setVisibility(View.GONE);
				}
			});
			
			
			View topNavSV = getActivity().findViewById(R.id.topNav);
			View topLabelSV = getActivity().findViewById(R.id.topLabelSV);
			topNavSV.setVisibility(View.INVISIBLE);
			topLabelSV.setVisibility(View.VISIBLE);
			
			TextView topLabelTV = (TextView) getActivity().findViewById(R.id.topLabelTV);
			topLabelTV.setText(genre.getName());
		}
		
		displaySongList.add(null);
		// First snapshot of loadedSongs, which may still be empty or partial.
		displaySongList.addAll(Utilities.sortSongByArtistAndName(new ArrayList<Song>(loadedSongs), false));
		final GenreSongsArrayAdaptor genreSongsArrayAdaptor = new GenreSongsArrayAdaptor(getActivity(), R.layout.item_song_half, displaySongList, resizeListener);
		final Handler refreshHandler = new Handler();
		// Every loading_refresh_rate ms this rebuilds displaySongList from a sorted copy of
		// loadedSongs. It reposts itself until the task reports done, and the final pass sets
		// doneLoading, which also ends goToSong's polling.
		Runnable refreshRunnable = new Runnable() {

			@Override
			public void run() {
				// Read before the copy, so songs the task adds while it runs still get a further
				// tick.
				boolean done = loadTask.getDoneLoading();
				displaySongList.clear();
				displaySongList.add(null);
				// With the option set to 1, duplicates are filtered in loadedSongs itself before
				// it is copied.
				if (MainActivity.options.getOption("hideDuplicateSongs") == 1) {
					Utilities.filterDuplicates(loadedSongs, true);
				}
				displaySongList.addAll(Utilities.sortSongByArtistAndName(new ArrayList<Song>(loadedSongs), false));
				genreSongsArrayAdaptor.data = displaySongList;
				genreSongsArrayAdaptor.notifyDataSetChanged();
				// Applies the saved position once the list is long enough, then resets it so later
				// ticks don't jump. With rightListPosition 12, ticks with 12 or fewer rows wait,
				// and the first tick with 13 rows selects row 12.
				if(genreSongsArrayAdaptor.data.size() > rightListPosition && rightListPosition > 0) {
					ListView detailsLV = (ListView) rootView.findViewById(R.id.detailsLV);
					detailsLV.setSelection(rightListPosition);
					rightListPosition = 0;
				}
				if (!done) {
					// getResources() throws IllegalStateException once the fragment is detached.
					// Catching it simply stops the polling.
					try {
						refreshHandler.postDelayed(this, getResources().getInteger(R.integer.loading_refresh_rate));
					} catch (IllegalStateException e) {
						
					}
				} else {
					genreSongsArrayAdaptor.doneLoading = true;
				}
			}	
		};
		refreshHandler.postDelayed(refreshRunnable, getResources().getInteger(R.integer.loading_refresh_rate));
		songsListView.setAdapter(genreSongsArrayAdaptor);
		songsListView.setOnScrollListener(new ListScrollListener(getActivity()));
	}

	/**
	 * Keeps its own data list and overrides getCount, so the ArrayAdapter's internal storage is
	 * never used. The search runnable replaces data directly.
	 */
	private class GenreArrayAdaptor extends ArrayAdapter<List<Genre>> {
		List<Genre> data = null;
		int resource;
		
		public GenreArrayAdaptor(Context context, int resource, List<Genre> data) {
			super(context, resource);
			this.data = data;
			this.resource = resource;
		}
		
		public List<Genre> getData() {
			return data;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) getActivity().getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflates a fresh row on every call without reusing convertView, so all listeners and
			// styling are rebuilt on each bind.
			final View rowView = inflater.inflate(resource, null);
			final View wrapperRL = rowView.findViewById(R.id.wrapperRL);
			final Genre genre = data.get(position);
			TextView genreNameTV = (TextView) rowView.findViewById(R.id.itemTitleTV);
			TextView trackCountTV = (TextView) rowView.findViewById(R.id.trackCountTV);
			TextView trackCountLabelTV = (TextView) rowView.findViewById(R.id.trackCountLabelTV);
			View bottomDivider = rowView.findViewById(R.id.listItemDivider);
			trackCountLabelTV.setTypeface(Utilities.getTypeface(Utilities.FontWeight.LIGHT,getActivity()));
			genreNameTV.setTypeface(Utilities.getTypeface(Utilities.FontWeight.REGULAR,getActivity()));
			trackCountTV.setTypeface(Utilities.getTypeface(Utilities.FontWeight.LIGHT,getActivity()));
			final MainActivity activity = (MainActivity) getActivity();
			int count = genre.getCount();
			trackCountTV.setText(Integer.toString(count));
			trackCountLabelTV.setText(count == 1 ? "song" : "songs");
			genreNameTV.setText(genre.getName());
			rowView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view){
					wrapperRL.setBackgroundColor(activity.getThemeColor(R.attr.primary_highlight));
					if (!Utilities.isPortraitPhone(getResources())) {
						lastOpenedGenreRow = rowView;
					}
					Handler handler = new Handler();
					// Opening is deferred to a later main-loop pass, after the highlight color is
					// set. The notify afterwards rebinds every row so the new selection's styling
					// shows.
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							openGenreList(genre);
							GenreArrayAdaptor.this.notifyDataSetChanged();
						}
					});
				}
			});
			// The selected genre, matched by getOnDeviceId, gets primary_foreground. The row
			// directly above it, matched with equals, hides its bottom divider: with the selection
			// at position 5, row 4's divider is invisible.
			if (selectedGenre != null && selectedGenre.getOnDeviceId() == genre.getOnDeviceId()) {
				rowView.setBackgroundColor(activity.getThemeColor(R.attr.primary_foreground));
				wrapperRL.setBackgroundColor(activity.getThemeColor(R.attr.fully_transparent));
				lastOpenedGenreRow = rowView;
			} else {
				rowView.setBackgroundColor(activity.getThemeColor(R.attr.primary_background));
				wrapperRL.setBackgroundColor(activity.getThemeColor(R.attr.fully_transparent));
				if (selectedGenre != null && position + 1 < data.size()) {
					if (data.get(position + 1).equals(selectedGenre)) {
						bottomDivider.setVisibility(View.INVISIBLE);
					} else {
						bottomDivider.setVisibility(View.VISIBLE);
					}
				} else {
					bottomDivider.setVisibility(View.VISIBLE);
				}
			}
	    	final ImageView itemOpenMenuIV = (ImageView) rowView.findViewById(R.id.itemOpenMenuIV);
	    	itemOpenMenuIV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final PopupMenu popup = new PopupMenu(getActivity(), itemOpenMenuIV);
					MenuInflater inflater = popup.getMenuInflater();
				    inflater.inflate(R.menu.menu_artist, popup.getMenu());
				    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				    	@Override
						public boolean onMenuItemClick(MenuItem item) {
				    		// Loads the genre's songs on every menu click, before checking which
				    		// item was chosen. Returning false leaves the click open to other
				    		// handlers.
				    		List<Song> songs = FileAccess.getAllSongsByGenreOnDeviceId(genre.getOnDeviceId(), true, getActivity());
				    		if (item.getItemId() == R.id.action_add_to_playlist ) {
				    			AddToPlaylistPopup addToPlaylistPopup = new AddToPlaylistPopup(getActivity(), songs);
				    			addToPlaylistPopup.show();
				    		} else if (item.getItemId() == R.id.action_add_to_now_playing) {
				    			((MainActivity) getActivity()).addSongsToNowPlaying(songs, false, MainActivity.NowPlayingContext.GENRE);
				    		}
				    		return false;
				    	}
				    });
				    popup.show();
				}	    		
			});
	    	
			return rowView;
		}

		@Override
		public int getCount() {
			return data.size();
		}	
	}
	
    /**
     * Row 0 is the shuffle/add-all header; later rows are songs, and null entries are removed from
     * data as they are reached.
     */
    private class GenreSongsArrayAdaptor extends ArrayAdapter<Song> {
    	List<Song> data = null;
    	int resource;
    	TwoListTouchListener resizeListener;
    	/**
    	 * Set by openGenreList's final refresh tick and read by goToSong's retry loop.
    	 */
    	boolean doneLoading = false;
 
    	
    	public GenreSongsArrayAdaptor(Context context, int resource, List<Song> data, TwoListTouchListener resizeListener) {
    		super(context, resource);
    		this.data = data;
    		this.resource = resource;
    		this.resizeListener = resizeListener;
    	}
        
    	@Override
        public int getCount() {
            return data.size();
        }
		
    	/**
    	 * Three types, so recycling never hands a header view to a song row or swaps the one-line
    	 * and two-line song layouts.
    	 */
    	@Override public int getViewTypeCount() {
    		return 3;
    	}
    	
    	@Override
    	public int getItemViewType(int position) {
    		// Type 1 is the wide song layout: no resizeListener, or a ratio above
    		// list_ratio_one_line. This is the same test as the boolean passed to getHalfView.
    		return position == 0 
    				? 0 
    				: (resizeListener == null || resizeListener.getCurrentRatio() > Constants.list_ratio_one_line) ? 1 : 2;
    	}

		@Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View rowView;
            if(position == 0) {
		    	LayoutInflater inflater = (LayoutInflater) getActivity().getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    	if (convertView == null) {
		    		convertView = inflater.inflate(R.layout.item_shuffle, null);
		    	}
		    	rowView = convertView;
		    	MainActivity activity = (MainActivity) getActivity();
		    	// The add-all strip shows only while the playlist panel is open. It sends the ids
		    	// of all non-null songs in data.
		    	if (activity.isPlaylistPanelOpen()) {
			    	final View addAllRL = rowView.findViewById(R.id.addAllRL);
			    	View addAllView = rowView.findViewById(R.id.addAllLL);
			    	addAllRL.setVisibility(View.VISIBLE);
			    	addAllView.setOnTouchListener(new HighlightButtonTouchListener((MainActivity) getActivity(), addAllView));
			    	final View itemRowView = rowView;
			    	addAllView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							List<Integer> songIds = new ArrayList<>();
							for (Song song : data) {
								if (song != null) {
									songIds.add(song.getId());
								}
							}
							((MainActivity)getActivity()).addSongsToActivePlaylist(songIds, itemRowView);
							((MainActivity)getActivity()).setUndoAction(null);
						}
					});
		    	} else {
			    	View addAllRL = rowView.findViewById(R.id.addAllRL);
			    	addAllRL.setVisibility(View.GONE);
		    	}
		    	
		    	final View shuffleBtn = rowView.findViewById(R.id.shuffleLL);
		    	TextView shuffleTV = (TextView) rowView.findViewById(R.id.shuffleTV);
		    	shuffleTV.setTypeface(Utilities.getTypeface(Utilities.FontWeight.REGULAR, getActivity()));
		    	shuffleBtn.setVisibility(View.VISIBLE);
		    	shuffleBtn.setOnTouchListener(new HighlightButtonTouchListener((MainActivity) getActivity(), shuffleBtn));
		    	shuffleBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						((MainActivity)getActivity()).playSong(data.subList(1, data.size()), -1, MainActivity.NowPlayingContext.GENRE);
						((MainActivity)getActivity()).openLargeCoverView();
						((MainActivity) getActivity()).shuffleAll();
						((MainActivity) getActivity()).setUndoAction(null);
					}
				});
            } else {
		    	final MainActivity activity = (MainActivity) getActivity();
		    	Song nextSong = data.get(position);
		    	// Drop null entries until a song is found at this position
		    	while (nextSong == null) {
		    		data.remove(position);
		    		try {
		    			nextSong = data.get(position);
		    			notifyDataSetChanged();
		    		} catch(IndexOutOfBoundsException e) {
		    			e.printStackTrace();
		    			return convertView;
		    		}
		    	}
		    	final Song song = nextSong;
		    	rowView = song.getHalfView(convertView, activity, true, resizeListener != null && resizeListener.getCurrentRatio() > Constants.list_ratio_one_line);
		    	final View itemRowView = rowView;
		    	SongGestureListener listener = new SongGestureListener(getContext(), true, new Runnable(){
					@Override
					public void run() {
						View wrapperRL = itemRowView.findViewById(R.id.wrapperRL);
						Animations.flashBackground(wrapperRL
								, activity.getThemeColor(R.attr.primary_highlight)
								, activity.getThemeColor(R.attr.primary_background)
								, new Runnable() {
							
							@Override
							public void run() {
							       ((MainActivity) getActivity()).playSong(data.subList(1, data.size()), position - 1, MainActivity.NowPlayingContext.GENRE);   

							}
						});
					}}, true);
		    	// On portrait phones a right fling on a song row closes the genre, like the
		    	// list-level swipe.
		    	if (Utilities.isPortraitPhone(getResources())) {
		    		listener.setOnFlingRightRunnable(new Runnable() {

						@Override
						public void run() {
		    				closeGenreList();
						}
		    		});
		    	}
		    	rowView.setOnTouchListener(listener);

		    	final TextView songNameTV = (TextView) rowView.findViewById(R.id.trackNameTV);
		    	// Highlights the song name and shows the play icon when this song is now playing
		    	// in the GENRE context.
		    	if (((MainActivity) getContext()).isNowPlaying(song, MainActivity.NowPlayingContext.GENRE)) {
		    		songNameTV.setTextColor(activity.getThemeColor(R.attr.text_highlight));
		    		rowView.findViewById(R.id.listPlayBtnIV).setVisibility(View.VISIBLE);
		    	} else {
		    		songNameTV.setTextColor(activity.getThemeColor(R.attr.text_primary));
		    		rowView.findViewById(R.id.listPlayBtnIV).setVisibility(View.GONE);
		    	}
		    	final ImageView itemOpenMenuIV = (ImageView) rowView.findViewById(R.id.songOpenMenuIV);
		    	itemOpenMenuIV.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						SongContextMenu popupMenu = new SongContextMenu((MainActivity) getActivity(), itemOpenMenuIV, song, MainActivity.NowPlayingContext.GENRE);
						Runnable onDelete = new Runnable() {
							@Override
							public void run() {
								// Removes the deleted song from this list and refreshes both
								// adapters, so genre counts redraw as well.
								data.remove(song);
								genreArrayAdaptor.notifyDataSetChanged();
								notifyDataSetChanged();
							}
						};
						popupMenu.setOnDeleteListener(onDelete);
						popupMenu.show();
					}	    		
				});
            }
	    	
            return rowView;
        }
	}
}

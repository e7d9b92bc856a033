/*
 * Shows the music library by artist in two lists: the left one holds a shuffle row followed by
 * artists, and the right one holds the opened artist's albums and songs. Artists with few songs
 * are folded into one consolidated entry. The left list is filtered again whenever the search
 * runnable fires, and a floating letter shows the current initial while scrolling. Opening an
 * artist rebuilds the right-hand adapter from the database through openArtistDetails, which the
 * album expand toggles also call to redraw. The opened artist, album expand states and both scroll
 * positions are static, so onPause saves them and the next onCreateView restores them. On a
 * portrait phone the details slide over the artist list, and the back key, back controls or a
 * rightward fling close them.
 */
package com.garvetro.backspin;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.internal.util.Predicate;
import com.garvetro.backspin.dataAccess.ArtistDataAccess;
import com.garvetro.backspin.dataAccess.SongDataAccess;
import com.garvetro.backspin.models.Album;
import com.garvetro.backspin.models.Artist;
import com.garvetro.backspin.models.ConsolidatedArtist;
import com.garvetro.backspin.models.Fragments;
import com.garvetro.backspin.models.Listable;
import com.garvetro.backspin.models.Song;
import com.garvetro.backspin.utilities.Animations;
import com.garvetro.backspin.utilities.Purchases;
import com.garvetro.backspin.utilities.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArtistsFragment extends MusicFragment {
    /**
     * One shared instance, so each scroll event can cancel the pending fade-out with
     * removeCallbacks before posting it again.
     */
    private RemoveWindow mRemoveWindow = new RemoveWindow();
    /**
     * True while the letter overlay is showing or fading in; removeWindow clears it, so a second
     * call does nothing.
     */
    private boolean mShowing;
    /**
     * Letter overlay, inflated in onCreateView after the handler posts that add it to mainRL;
     * those posts run later and so find it already set.
     */
    private TextView mDialogText;
    /**
     * Bound to the thread that creates the fragment; used for the overlay posts and the fade-out
     * timer.
     */
    Handler mHandler = new Handler();
    /**
     * Letter shown on the previous scroll event; it starts as MIN_VALUE so the first real letter
     * counts as a change.
     */
    private char mPrevLetter = Character.MIN_VALUE;
    private RelativeLayout mainRL;
    /**
     * Set once the overlay has been added and again on resume. onScroll shows letters only while
     * it is true, and onDestroy detaches the overlay only while it is true.
     */
    private boolean mReady;

    private View rootView;

    /**
     * Album device id mapped to its expanded flag for the opened artist. Static, like openedArtist
     * and both list positions, so it outlives this fragment instance and is read back in the next
     * onCreateView.
     */
    private static Map<Long, Boolean> albumKeyIsOpenMap = new HashMap<>();
    /**
     * Artist whose details are on the right, or null when none is open. For the consolidated entry
     * it is this fragment's consolidatedArtist, which several checks compare by reference.
     */
    private static Artist openedArtist;
    private ArtistArrayAdaptor artistArrayAdaptor;
    /**
     * Single pseudo-artist collecting every artist whose song count is between 1 and the
     * consolidateArtists option; it is shown at index 1 with id -1.
     */
    private ConsolidatedArtist consolidatedArtist = new ConsolidatedArtist();
    /**
     * Full unfiltered list; index 0 is always null and stands for the shuffle row.
     */
    private List<Artist> artists;
    /**
     * First visible rows of the left and right lists, saved in onPause and reapplied with
     * setSelection in onCreateView.
     */
    private static int leftListPosition = 0;
    private static int rightListPosition = 0;
    /**
     * Row view of the opened artist in the two-pane layout, set on click and whenever the opened
     * row is bound.
     */
    private View lastOpenedArtistRow = null;

    /**
     * Accepts the null shuffle placeholder and any artist whose name
     * Utilities.containsSearchString accepts.
     */
    private static class ArtistSearchPredicate implements Predicate<Artist> {
        public boolean apply(Artist artist) {
            return artist == null || Utilities.containsSearchString(artist.getName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_two_lists, container, false);
        ((MainActivity) getActivity()).changeTab(Fragments.ARTISTS, false);
        // Both lists come from the shared two-list layout: mainLV for artists and detailsLV for
        // albums and songs.
        ListView artistLV = rootView.findViewById(R.id.mainLV);
        ListView artistAlbumLV = rootView.findViewById(R.id.detailsLV);
        artistLV.setVisibility(View.INVISIBLE);
        artistAlbumLV.setVisibility(View.INVISIBLE);

        artistLV.setFastScrollEnabled(true);
        artistLV.setFastScrollEnabled(false);
        artistAlbumLV.setFastScrollEnabled(true);
        artistAlbumLV.setFastScrollEnabled(false);

        artistAlbumLV.setVisibility(View.VISIBLE);
        artistLV.setVisibility(View.VISIBLE);

        final View middleDivider = rootView.findViewById(R.id.middleDivider);
        mainRL = rootView.findViewById(R.id.mainRL);

        // Only the two-pane layout lets the divider be dragged to resize the lists.
        if(!Utilities.isPortraitPhone(getResources())) {
            final View artistAlbumLL = rootView.findViewById(R.id.detailsLL);
            middleDivider.setOnTouchListener(new TwoListTouchListener(mainRL, artistAlbumLL, rootView));
        }

        // The left list starts with a null placeholder at index 0 for the shuffle row, then every
        // stored artist in Utilities.sortArtists order.
        ArtistDataAccess artistDataAccess = new ArtistDataAccess(getActivity().getApplicationContext());
        artists = new ArrayList<>();
        artists.add(null);
        artists.addAll(Utilities.sortArtists(artistDataAccess.getAll()));

        // Named from resources and given id -1; the search runnable matches the opened artist by
        // this id.
        consolidatedArtist.setName(getResources().getString(R.string.consolidated_artists_name));
        consolidatedArtist.setId(-1);

        // Artists with at most this many songs, and at least one, are merged into
        // consolidatedArtist below.
        int minSongs = MainActivity.options.getOption("consolidateArtists");

        // Starts at 1 to skip the placeholder. After a removal i is decremented so the element
        // that slid into slot i is checked next. Example with the option at 2 and counts null, 5,
        // 1, 0, 2: the 5 stays, the 1 is merged, the 0 artist that slides into its slot stays
        // because zero is excluded, then the 2 is merged, leaving null, 5, 0.
        for(int i = 1; i < artists.size(); i++) {
            if(artists.get(i).getSongCount() <= minSongs && artists.get(i).getSongCount() > 0) {
                consolidatedArtist.addArtist(artists.get(i), artists.get(i).getSongCount());
                artists.remove(i--);
            }
        }
        // Added only when something was merged, at index 1 right after the shuffle row and outside
        // the sorted order.
        if(consolidatedArtist.getTrackCount() > 0) {
            artists.add(1, consolidatedArtist);
        }

        // Portrait phones use one pane: the divider goes away and the details list stays hidden
        // until an artist is opened.
        if(Utilities.isPortraitPhone(getResources())) {
            final View divider = rootView.findViewById(R.id.middleDivider);
            divider.setVisibility(View.GONE);
            artistAlbumLV.setVisibility(View.INVISIBLE);

            // Closes the details on a rightward fling: more than 1000 px/s horizontally, faster
            // horizontally than vertically, and less vertical travel than swipe_y_max. A fling at
            // 1500 horizontally and 300 vertically closes; one at -1500 is ignored.
            artistAlbumLV.setOnTouchListener(new OnSwipeListener(getActivity(), false) {
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    boolean result = false;
                    if(velocityX > 1000) {
                        if(velocityX > Math.abs(velocityY)) {
                            if (Math.abs(e1.getY() - e2.getY()) < getResources().getInteger(R.integer.swipe_y_max)) {
                                result = true;
                                closeArtistDetails();
                            }
                        }
                    }
                    return result;
                }
            });
        }

        // The adapter receives the filtered copy; later searches swap its data and notify it.
        artistArrayAdaptor = new ArtistArrayAdaptor(getActivity(), R.layout.item_first_list, Utilities.filterList(artists, new ArtistSearchPredicate()));
        artistLV.setAdapter(artistArrayAdaptor);
        // Restores the left scroll position saved by onPause.
        artistLV.setSelection(leftListPosition);

        artistLV.setOnScrollListener(new MyOnScrollListener());

        // Reopens the artist kept in the static field without resetting album expand states or
        // running the slide animation, then restores the right list's scroll.
        if(openedArtist != null) {
            openArtistDetails(openedArtist, false);
            ListView detailsView = (ListView) rootView.findViewById(R.id.detailsLV);
            detailsView.setSelection(rightListPosition);
        }

        // The two nested posts defer adding the letter overlay until this method has returned and
        // mDialogText below is set. If the activity is gone or the view cannot be added, the
        // exception is swallowed and only mReady ends up set.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mReady = true;
                mHandler.post(new Runnable() {
                    public void run() {
                        mReady = true;
                        try {
                            int viewHW = (int)getActivity().getResources().getDimension(R.dimen.scrolling_first_letter_view);
                            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(viewHW, viewHW);
                            lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                            mainRL.addView(mDialogText, lp);
                        } catch (Exception ignored) { }
                    }
                });
            }
        });

        // Starts invisible; onScroll fades it in.
        mDialogText = (TextView) inflater.inflate(R.layout.list_position, null);
        mDialogText.setVisibility(View.INVISIBLE);
        mDialogText.setTypeface(Utilities.getTypeface(Utilities.FontWeight.LIGHT, getActivity()));

        // Runs, exactly once, a goToSong request that arrived before the views existed.
        if(this.onPostCreateView != null) {
            onPostCreateView.run();
            onPostCreateView = null;
        }
        View middleContainer = getActivity().findViewById(R.id.middleContainer);
        middleContainer.setVisibility(View.VISIBLE);

        // Re-filters the left list on every search change. It runs once immediately and is then
        // registered with Utilities.
        Runnable onSearchRunnable = new Runnable() {
            @Override
            public void run() {
                artistArrayAdaptor.data = Utilities.filterList(artists, new ArtistSearchPredicate());
                // Because the predicate always accepts the placeholder, a single row means no
                // artist matched; the list is then emptied so a lone shuffle row does not show.
                if(artistArrayAdaptor.data.size() == 1) {
                    artistArrayAdaptor.data.clear();
                }
                artistArrayAdaptor.notifyDataSetChanged();
                View detailsLV = rootView.findViewById(R.id.detailsLV);
                boolean showDetailsView = false;
                // The details list stays visible only while the opened artist is still among the
                // filtered rows, matched by getId. The consolidated entry carries id -1. Otherwise a
                // portrait phone closes the artist as the back key does.
                if(openedArtist != null) {
                    for(int i = 0; i < artistArrayAdaptor.data.size(); i++) {
                        if(artistArrayAdaptor.data.get(i) != null && artistArrayAdaptor.data.get(i).getId() == openedArtist.getId()) {
                            detailsLV.setVisibility(View.VISIBLE);
                            showDetailsView = true;
                            break;
                        }
                    }
                }
                // A portrait phone closes an artist that no longer matches, as the back key does.
                // Otherwise the details list is only hidden and openedArtist stays set.
                if(!showDetailsView && openedArtist != null && getActivity() != null && Utilities.isPortraitPhone(getResources())) {
                    closeArtistDetails();
                } else if(!showDetailsView) {
                    detailsLV.setVisibility(View.GONE);
                }
            }
        };
        onSearchRunnable.run();
        Utilities.setOnSearchListener(onSearchRunnable);

        return rootView;
    }

    /**
     * Consumes back only on a portrait phone with an artist open, closing it; otherwise it returns
     * false so the caller handles the key.
     */
    public boolean onBackPressed() {
        boolean result = false;

        if(Utilities.isPortraitPhone(getResources())) {
            if(openedArtist != null) {
                result = true;
                closeArtistDetails();
            }
        }

        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Calls cancel on the consolidated entry only when that entry is the open artist.
        if(this.consolidatedArtist != null && openedArtist == this.consolidatedArtist) {
            this.consolidatedArtist.cancel();
        }

        ListView artistLV = rootView.findViewById(R.id.mainLV);
        ListView detailsLV = rootView.findViewById(R.id.detailsLV);
        // Stored in the static positions that onCreateView restores.
        leftListPosition = artistLV.getFirstVisiblePosition();
        rightListPosition = detailsLV.getFirstVisiblePosition();

        // Hides the letter overlay and keeps onScroll from showing it again until onResume.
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
        // The overlay is detached from mainRL only while mReady is true.
        if(mReady) {
            mainRL.removeView(mDialogText);
        }
        mReady = false;
    }

    /**
     * Work queued by goToSong while rootView is still null; onCreateView runs it and then clears
     * it.
     */
    private Runnable onPostCreateView;
    /**
     * Opens the artist of the given now-playing song and scrolls both lists to it. It looks the
     * artist up by the song's artist device id, opens it with the slide, selects the left row with
     * the same device id, then selects the right row whose Song id matches. If rootView is still
     * null, the work is stored and run in onCreateView.
     */
    public void goToSong(final MainActivity.NowPlayingSong songNP, final Context context) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Artist artist;
                ArtistDataAccess ada = new ArtistDataAccess(context.getApplicationContext());
                artist = ada.getByOnDeviceId(songNP.song.getArtistId());
                // An artist folded into the consolidated entry has no row of its own, so the entry
                // is opened instead.
                if(consolidatedArtist.containsArtist(artist)) {
                    artist = consolidatedArtist;
                }
                openArtistDetails(artist, true);
                int i;
                ListView mainLV = (ListView) rootView.findViewById(R.id.mainLV);
                artistArrayAdaptor.notifyDataSetChanged();
                List<Artist> artists = artistArrayAdaptor.data;
                for(i = 0; i < artists.size(); i++) {
                    if(artists.get(i) != null && artists.get(i).getOnDeviceId() == artist.getOnDeviceId()) {
                        mainLV.setSelection(i);
                        break;
                    }
                }

                ListView detailsLV = (ListView) rootView.findViewById(R.id.detailsLV);
                AlbumDetailsArrayAdaptor adaptor = (AlbumDetailsArrayAdaptor) detailsLV.getAdapter();
                List<Listable> songsAndAlbums = adaptor.data;
                // Only rows whose class is exactly Song are compared, by id, with the now-playing
                // song.
                for(i = 0; i < songsAndAlbums.size(); i++) {
                    if(songsAndAlbums.get(i) != null && songsAndAlbums.get(i).getClass() == Song.class && ((Song) songsAndAlbums.get(i)).getId() == songNP.song.getId()) {
                        detailsLV.setSelection(i);
                        break;
                    }
                }
            }
        };

        // A null rootView means onCreateView has not run yet.
        if(this.rootView == null) {
            this.onPostCreateView = runnable;
        } else {
            runnable.run();
        }
    }

    /**
     * Posted with a delay from onScroll so the overlay fades once scrolling stops.
     */
    private final class RemoveWindow implements Runnable {
        public void run() {
            removeWindow();
        }
    }

    /**
     * Fades the overlay out and makes it invisible when the animation ends. It does nothing unless
     * mShowing is set, and it clears that flag even when the activity is gone and no animation
     * runs.
     */
    private void removeWindow() {
        if (mShowing) {
            mShowing = false;

            if(getActivity() != null) {
                Animation fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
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
     * Adds the scrolling initial overlay on top of the base ListScrollListener behaviour.
     */
    private class MyOnScrollListener extends ListScrollListener {

        public MyOnScrollListener() {
            super(getActivity());
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItemIndex, int visibleItemCount, int totalItemCount) {
            super.onScroll(view, firstVisibleItemIndex, visibleItemCount, totalItemCount);
            // Show the first letter of the top visible artist while scrolling
            if(mReady) {
                // Stays blank when the name is empty after Utilities.removeStopWords.
                char firstLetter = ' ';

                ListView artistLV = (ListView) rootView.findViewById(R.id.mainLV);
                ArtistArrayAdaptor artistArrayAdaptor = (ArtistArrayAdaptor) artistLV.getAdapter();
                Artist artist = null;
                List<Artist> artists = artistArrayAdaptor.getData();
                // The top row may be the null shuffle row or lie beyond the data; in either case
                // nothing is shown.
                if(artists != null && artists.size() > firstVisibleItemIndex) {
                    artist = artists.get(firstVisibleItemIndex);
                }
                if(artist != null) {
                    String text = Utilities.removeStopWords(artist.getName());

                    if(!TextUtils.isEmpty(text)) {
                        firstLetter = Character.toUpperCase((text.charAt(0)));
                    }
                    // Fades in only when the overlay is hidden and the letter has changed; while
                    // it is showing, only the text updates. Example: after the overlay has faded,
                    // scrolling from one A artist to another does not show it again, but reaching
                    // a B artist does.
                    if(!mShowing && firstLetter != mPrevLetter) {
                        mShowing = true;
                        mDialogText.setVisibility(View.VISIBLE);
                        Animation fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
                        mDialogText.startAnimation(fadeInAnimation);
                    }
                    mDialogText.setText(Character.valueOf(firstLetter).toString());
                    // Restarts the fade-out timer, so the overlay goes ms_to_fade milliseconds
                    // after the last scroll event.
                    mHandler.removeCallbacks(mRemoveWindow);
                    mHandler.postDelayed(mRemoveWindow, getActivity().getResources().getInteger(R.integer.ms_to_fade));
                    mPrevLetter = firstLetter;
                }
            }
        }
    }

    /**
     * Views of an artist row, looked up once and kept as the row's tag; the shuffle row carries no
     * tag.
     */
    private static class ViewHolder {
        ImageView itemOpenMenuIV;
        TextView artistNameTV;
        TextView artistTrackCountTV;
        TextView trackCountLabelTV;
        View bottomDivider;
        View wrapperRL;
    }

    /**
     * Adapter for the left list. It is built without an ArrayAdapter backing list, so getCount and
     * getView read data, which search and openArtistDetails replace directly before notifying.
     */
    private class ArtistArrayAdaptor extends ArrayAdapter<Artist> {
        List<Artist> data = null;
        int resource;

        public ArtistArrayAdaptor(Context context, int resource, List<Artist> data) {
            super(context, resource);
            this.data = data;
            this.resource = resource;
        }

        public List<Artist> getData() {
            return data;
        }

        @Override
        public View getView (final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater)
                    getActivity().getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            ViewHolder viewHolder = null;

            // Position 0 holds the null placeholder and renders the shuffle-all row.
            if(position == 0) {
                if(convertView == null) {
                    convertView = View.inflate(getActivity(), R.layout.item_shuffle, null);
                }

                View shuffleBtn = convertView.findViewById(R.id.shuffleLL);
                TextView shuffleTV = convertView.findViewById(R.id.shuffleTV);

                shuffleTV.setTypeface(Utilities.getTypeface(Utilities.FontWeight.REGULAR, getActivity()));

                shuffleBtn.setVisibility(View.VISIBLE);
                shuffleBtn.setOnTouchListener(new HighlightButtonTouchListener((MainActivity) getActivity(), shuffleBtn));

                // Plays every song from SongDataAccess.getAll with index -1, then turns shuffle on
                // and opens the large cover view.
                shuffleBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((MainActivity) getActivity()).setUndoAction(null);
                        SongDataAccess sda = new SongDataAccess(getActivity().getApplicationContext());
                        List<Song> songs = sda.getAll(true, true);
                        ((MainActivity) getActivity()).playSong(songs, -1, MainActivity.NowPlayingContext.ARTIST);
                        ((MainActivity) getActivity()).shuffleAll();
                        ((MainActivity) getActivity()).openLargeCoverView();
                    }
                });
            }
            else {
                // A recycled view without a tag belongs to the shuffle row, so a fresh artist row
                // is inflated instead of reusing it.
                if (convertView == null || convertView.getTag() == null) {
                    viewHolder = new ViewHolder();

                    convertView = inflater.inflate(resource, null);

                    viewHolder.artistNameTV = convertView.findViewById(R.id.itemTitleTV);
                    viewHolder.artistTrackCountTV = convertView.findViewById(R.id.trackCountTV);
                    viewHolder.artistNameTV.setTypeface(Utilities.getTypeface(Utilities.FontWeight.REGULAR, getActivity()));
                    viewHolder.artistTrackCountTV.setTypeface(Utilities.getTypeface(Utilities.FontWeight.LIGHT, getActivity()));
                    viewHolder.trackCountLabelTV = convertView.findViewById(R.id.trackCountLabelTV);
                    viewHolder.trackCountLabelTV.setTypeface(Utilities.getTypeface(Utilities.FontWeight.LIGHT, getActivity()));
                    viewHolder.itemOpenMenuIV = convertView.findViewById(R.id.itemOpenMenuIV);
                    viewHolder.bottomDivider = convertView.findViewById(R.id.listItemDivider);
                    viewHolder.wrapperRL = convertView.findViewById(R.id.wrapperRL);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }
                final View rowView = convertView;
                final Artist artist = data.get(position);

                viewHolder.artistTrackCountTV.setText(String.valueOf(artist.getSongCount()));
                // The singular label is used only for exactly one song; zero reads as songs.
                viewHolder.trackCountLabelTV.setText(artist.getSongCount() == 1 ? "song": "songs");
                viewHolder.artistNameTV.setText(artist.getName());
                viewHolder.wrapperRL.setBackgroundColor(((MainActivity) getActivity()).getThemeColor(R.attr.fully_transparent));

                final View wrapperRL = viewHolder.wrapperRL;
                // Highlights the row at once and posts the open to the handler, so the highlight
                // is set before the details are rebuilt on a later pass of the message loop. In
                // two panes the old details are hidden meanwhile, and notifyDataSetChanged
                // afterwards redraws the left rows with the new opened state.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        wrapperRL.setBackgroundColor(((MainActivity) getActivity()).getThemeColor(R.attr.primary_highlight));
                        if(!Utilities.isPortraitPhone(getResources())) {
                            rootView.findViewById(R.id.detailsLV).setVisibility(View.INVISIBLE);
                            lastOpenedArtistRow = rowView;
                        }

                        Handler handler = new Handler();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                openArtistDetails(artist, true);
                                ArtistArrayAdaptor.this.notifyDataSetChanged();
                            }
                        });
                    }
                });

                // Every bind resets the background first, because rows are recycled from other
                // positions.
                convertView.setBackgroundColor(((MainActivity) getActivity()).getThemeColor(R.attr.primary_background));

                // Two panes only: the opened artist's row takes the foreground colour, and the row
                // just above it hides its bottom divider; rows are matched by device id. Example:
                // with the opened artist at position 5, row 4 hides its divider and the other rows
                // show theirs.
                if(!Utilities.isPortraitPhone(getResources())) {
                    if (openedArtist != null && openedArtist.getOnDeviceId() == artist.getOnDeviceId()) {
                        convertView.setBackgroundColor(((MainActivity) getActivity()).getThemeColor(R.attr.primary_foreground));
                        lastOpenedArtistRow = convertView;
                    } else if (openedArtist != null && position < data.size() - 1 && openedArtist.getOnDeviceId() == data.get(position + 1).getOnDeviceId()) {
                        viewHolder.bottomDivider.setVisibility(View.INVISIBLE);
                    } else {
                        viewHolder.bottomDivider.setVisibility(View.VISIBLE);
                    }
                }

                // Menu for the whole artist. The consolidated entry gathers its songs through
                // getSongs without an adapter; other artists are loaded by artist device id. The
                // listener returns false for both actions.
                viewHolder.itemOpenMenuIV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PopupMenu popupMenu = new PopupMenu(getActivity(), ((ViewHolder) rowView.getTag()).itemOpenMenuIV);
                        popupMenu.getMenuInflater().inflate(R.menu.menu_artist, popupMenu.getMenu());
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                SongDataAccess songDataAccess = new SongDataAccess(getActivity().getApplicationContext());
                                List<Song> songs = artist == consolidatedArtist ? consolidatedArtist.getSongs(getActivity(), null)
                                        : songDataAccess.getByArtistId(artist.getOnDeviceId(), true, true);

                                if (menuItem.getItemId() == R.id.action_add_to_playlist) {
                                    AddToPlaylistPopup popup = new AddToPlaylistPopup(getActivity(), songs);
                                    popup.show();
                                } else if (menuItem.getItemId() == R.id.action_add_to_now_playing) {
                                    ((MainActivity) getActivity()).addSongsToNowPlaying(songs, false, MainActivity.NowPlayingContext.ARTIST);
                                }
                                return false;
                            }
                        });
                        popupMenu.show();
                    }
                });
            }

            return convertView;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        /**
         * Two row kinds, so the list recycles shuffle and artist views separately, matching
         * getItemViewType.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? 0 : 1; // 0 for shuffle, 1 for artist row
        }
    }

    /**
     * Counts the artist's songs through SongDataAccess by artist device id; returns 0 when the
     * fragment is detached.
     */
    private int getTrackCountByArtist(Artist artist) {
        int trackCount;
        if(getActivity() == null) {
            trackCount = 0;
        }
        else {
            SongDataAccess songDataAccess = new SongDataAccess(getActivity().getApplicationContext());
            trackCount = songDataAccess.getByArtistId(artist.getOnDeviceId(), true, true).size();
        }

        return trackCount;
    }

    /**
     * Closes the details and restores the artist list and the top navigation. On a portrait phone
     * the list slides out to the right and openedArtist is cleared only when that animation ends;
     * in two panes both happen at once. Does nothing when detached.
     */
    private void closeArtistDetails() {
        if(getActivity() != null) {
            final View backBtn = getActivity().findViewById(R.id.pathBackBtnRL);
            RelativeLayout artistRL = (RelativeLayout) rootView.findViewById(R.id.mainRL);
            final ListView artistAlbumLV = (ListView) rootView.findViewById(R.id.detailsLV);
            if (Utilities.isPortraitPhone(getResources())) {
                Animations.slideViewRight(artistAlbumLV, new Runnable() {
                    @Override
                    public void run() {
                        artistAlbumLV.setVisibility(View.GONE);
                        openedArtist = null;
                    }
                });
            } else {
                artistAlbumLV.setVisibility(View.GONE);
            }
            artistRL.setVisibility(View.VISIBLE);
            backBtn.setVisibility(View.GONE);

            if (Utilities.isPortraitPhone(getResources())) {
                final View topNavSV = getActivity().findViewById(R.id.topNav);
                final View topLabelSV = getActivity().findViewById(R.id.topLabelSV);
                topLabelSV.setVisibility(View.GONE);
                topNavSV.setVisibility(View.VISIBLE);
            } else {
                openedArtist = null;
            }
        }
    }

    /**
     * Builds and shows the right-hand list for artist. A null artist rebuilds the currently opened
     * one, which the album expand toggle relies on, and any ConsolidatedArtist maps to this
     * fragment's instance. newOpen resets album expand states and, on portrait phones, slides the
     * list in.
     */
    private void openArtistDetails(Artist artist, boolean newOpen) {
        if(artist == null) {
            artist = openedArtist;
        }
        else {
            if(artist instanceof ConsolidatedArtist) {
                artist = consolidatedArtist;
            }
            openedArtist = artist;
        }

        if(getActivity() != null) {
            // Index 0 is a null header row, rendered as the shuffle and add-all buttons.
            List<Listable> albumsAndTracks = new ArrayList<>();
            albumsAndTracks.add(null);
            AlbumDetailsArrayAdaptor albumDetailsArrayAdaptor = new AlbumDetailsArrayAdaptor(getActivity(), R.layout.item_album_header, albumsAndTracks);

            int songCount = 0;
            if(artist == consolidatedArtist) {
                // The consolidated entry's rows come from its getSongs, which is given the new
                // adapter.
                albumsAndTracks.addAll(consolidatedArtist.getSongs(getActivity(), albumDetailsArrayAdaptor));

            } else {
                List<Album> albums = artist.getAlbums(getActivity());

                // A new open expands every album; a rebuild keeps the user's expand states.
                if (newOpen) {
                    albumKeyIsOpenMap.clear();
                    for (Album album : albums) {
                        albumKeyIsOpenMap.put(album.getOnDeviceId(), true);
                    }
                }

                SongDataAccess songDataAccess = new SongDataAccess(getActivity().getApplicationContext());

                // Each album's songs are limited to this artist. Albums with none are skipped, and
                // albums missing from the map default to expanded. Songs are added only for
                // expanded albums, but songCount counts them either way. Example: albums A with 3
                // songs and B with 2 songs, B collapsed, give rows header, A, three songs, B, and
                // a count of 5.
                for (Album album : albums) {
                    List<Song> songs = songDataAccess.getByAlbumKeyAndArtistKey(album.getOnDeviceId(), artist.getOnDeviceId(), true, true);
                    songCount += songs.size();

                    if (songs.size() > 0) {
                        albumsAndTracks.add(album);
                        if (albumKeyIsOpenMap.get(album.getOnDeviceId()) == null) {
                            albumKeyIsOpenMap.put(album.getOnDeviceId(), true);
                        }
                        if (albumKeyIsOpenMap.get(album.getOnDeviceId())) {
                            albumsAndTracks.addAll(songs);
                        }
                    }
                }
                // Saves the recounted total when it differs from the artist's stored count.
                if (songCount != artist.getSongCount()) {
                    ArtistDataAccess ada = new ArtistDataAccess(getActivity().getApplicationContext());

                    artist.setSongCount(songCount);
                    ada.update(artist);
                }

                // A list holding only the header means no album has songs by this artist. The
                // artist is then deleted, the left list is reloaded from the database, and nothing
                // is shown on the right.
                if (albumsAndTracks.size() <= 1) {
                    ArtistDataAccess artistDataAccess = new ArtistDataAccess(getActivity().getApplicationContext());
                    artistDataAccess.deleteById(artist.getId());
                    artists = new ArrayList<>();
                    artists.add(null);
                    artists.addAll(Utilities.sortArtists(artistDataAccess.getAll()));
                    artistArrayAdaptor.data = artists;
                    artistArrayAdaptor.notifyDataSetChanged();

                    return;
                }
            }

            // setData copies the list; the header is already at index 0, so no second null is
            // added.
            albumDetailsArrayAdaptor.setData(albumsAndTracks);
            albumDetailsArrayAdaptor.notifyDataSetChanged();
            ListView artistAlbumLV = rootView.findViewById(R.id.detailsLV);
            // A fresh adapter replaces the old one on every call, which resets the list's scroll;
            // callers that need it restore it with setSelection.
            artistAlbumLV.setAdapter(albumDetailsArrayAdaptor);
            artistAlbumLV.setOnScrollListener(new ListScrollListener(getActivity()));
            artistAlbumLV.setVisibility(View.VISIBLE);

            // Portrait phone: shows the back button and the artist name in the top label, and
            // wires both to close the details after a flash.
            if (Utilities.isPortraitPhone(getResources())) {
                final RelativeLayout artistRL = (RelativeLayout) rootView.findViewById(R.id.mainRL);
                final View topNavSV = getActivity().findViewById(R.id.topNav);
                final View topLabelSV = getActivity().findViewById(R.id.topLabelSV);
                final View backBtn = getActivity().findViewById(R.id.pathBackBtnRL);

                backBtn.setVisibility(View.VISIBLE);

                final MainActivity activity = (MainActivity) getActivity();
                final View topLabelLL = getActivity().findViewById(R.id.topLabelLL);
                View.OnClickListener backClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Animations.flashBackground(topLabelLL, activity.getThemeColor(R.attr.primary_highlight), activity.getThemeColor(R.attr.primary_foreground), new Runnable() {
                            @Override
                            public void run() {
                                closeArtistDetails();
                            }
                        });

                        // Both controls flash, but only the top label's flash closes the details
                        // when it ends.
                        Animations.flashBackground(backBtn, activity.getThemeColor(R.attr.primary_highlight), activity.getThemeColor(R.attr.primary_foreground), null);
                    }
                };
                topLabelLL.setOnClickListener(backClickListener);
                backBtn.setOnClickListener(backClickListener);
                topNavSV.setVisibility(View.INVISIBLE);
                topLabelSV.setVisibility(View.VISIBLE);

                TextView topLabelTV = (TextView) getActivity().findViewById(R.id.topLabelTV);
                topLabelTV.setText(artist.getName());

                // A new open slides the details in and hides the artist list when the slide ends;
                // a restore hides the list at once.
                if (newOpen) {
                    Animations.slideViewFromRight(artistAlbumLV, new Runnable() {
                        @Override
                        public void run() {
                            artistRL.setVisibility(View.GONE);
                        }
                    });
                } else {
                    artistRL.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Adapter for the right list: a null header row, then Album rows followed, for expanded
     * albums, by their Song rows, or only songs for the consolidated entry.
     */
    public class AlbumDetailsArrayAdaptor extends ArrayAdapter<Listable> {
        List<Listable> data = null;
        int resource;
        boolean showingAddAll = false;

        public AlbumDetailsArrayAdaptor(Context context, int resource, List<Listable> data) {
            super(context, resource);
            this.data = data;
            this.resource = resource;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        /**
         * Copies newData and ensures a null header at index 0. Example: album, song becomes null,
         * album, song; null, album stays as it is; an empty list becomes a single null.
         */
        public void setData(List<Listable> newData) {
            data = new ArrayList<>();
            data.addAll(newData);
            if(data != null && (data.size() == 0 || data.get(0) != null)) {
                data.add(0, null);
            }
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        /**
         * Returns 0 for the header, 1 for an Album and 2 for anything else, matching the three
         * view types.
         */
        @Override
        public int getItemViewType(int position) {
            return data.get(position) == null ? 0 : data.get(position).getClass().getName() == Album.class.getName() ? 1 : 2;
        }

        @Override
        public View getView (int position, View convertView, ViewGroup parent) {
            View listableView;
            final MainActivity mainActivity = (MainActivity) getActivity();
            if(data.get(position) == null) { // show add all/shuffle buttons
                if (convertView == null) {
                    convertView = View.inflate(getActivity(), R.layout.item_shuffle, null);
                }

                View shuffleBtn = convertView.findViewById(R.id.shuffleLL);
                TextView shuffleTV = (TextView) convertView.findViewById(R.id.shuffleTV);
                shuffleTV.setTypeface(Utilities.getTypeface(Utilities.FontWeight.REGULAR, getActivity()));
                shuffleBtn.setVisibility(View.VISIBLE);
                shuffleBtn.setOnTouchListener(new HighlightButtonTouchListener((MainActivity) getActivity(), shuffleBtn));
                // Plays only the songs currently listed, so songs of collapsed albums are left
                // out; index -1 is used with shuffle turned on.
                shuffleBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        List<Song> songs = new ArrayList<>();
                        for(Listable listable : data) {
                            if(listable != null && listable.getClass().getName() == Song.class.getName()) {
                                songs.add((Song) listable);
                            }
                        }
                        ((MainActivity) getActivity()).playSong(songs, -1, MainActivity.NowPlayingContext.ARTIST);
                        ((MainActivity) getActivity()).openLargeCoverView();
                        ((MainActivity) getActivity()).shuffleAll();
                        ((MainActivity) getActivity()).setUndoAction(null);
                    }
                });

                // The add-all control shows only while the playlist panel is open, and it adds the
                // ids of the listed songs.
                if(((MainActivity) getActivity()).isPlaylistPanelOpen()) {
                    View addAllRL = convertView.findViewById(R.id.addAllRL);
                    addAllRL.setVisibility(View.VISIBLE);
                    final View rowView = convertView;
                    View addAllLL = convertView.findViewById(R.id.addAllLL);
                    addAllLL.setOnTouchListener(new HighlightButtonTouchListener((MainActivity) getActivity(), addAllLL));
                    addAllLL.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            List<Integer> songIds = new ArrayList<>();
                            for (Listable listable : data) {
                                if (listable != null && listable.getClass().getName() == Song.class.getName()) {
                                    songIds.add(((Song) listable).getId());
                                }
                            }
                            ((MainActivity) getActivity()).addSongsToActivePlaylist(songIds, rowView);
                            ((MainActivity) getActivity()).setUndoAction(null);
                        }
                    });
                }
                else {
                    View addAllRL = convertView.findViewById(R.id.addAllRL);
                    addAllRL.setVisibility(View.GONE);
                }

                listableView = convertView;

            } else {
                final Listable listable = data.get(position);
                View rowView;

                // Songs of the consolidated entry use the half view; albums and the other rows use
                // getAlbumView.
                if(openedArtist == null || listable == null || !openedArtist.equals(consolidatedArtist) || listable.getClass().getName() != Song.class.getName()) {
                    rowView = listable.getAlbumView(convertView, getActivity(), true);
                } else {
                    rowView = ((Song) listable).getHalfView(convertView, getActivity(), true, false);
                }
                listableView = rowView;

                // if album view, add on click listener to handle collapse/expand and set the expand/collapse button to the correct image based on current expand/collapse state
                if(listable.getClass().getName() == Album.class.getName()) {
                    final Album thisAlbum = (Album) listable;
                    final ImageView itemOpenMenuIV = rowView.findViewById(R.id.albumOpenMenuIV);
                    ImageView expandCollapseIV = rowView.findViewById(R.id.expandCollapseIV);
                    // A missing map entry makes the unboxing in the try throw
                    // NullPointerException; the album is then recorded and shown as expanded.
                    boolean currentStatus = true;
                    if(thisAlbum == null) {
                        currentStatus = false;
                    } else {
                        try {
                            currentStatus = albumKeyIsOpenMap.get(thisAlbum.getOnDeviceId());
                        }
                        catch (NullPointerException e) {
                            albumKeyIsOpenMap.put(thisAlbum.getOnDeviceId(), true);
                            currentStatus = true;
                        }
                    }

                    // An expanded album shows ic_action_expand and a collapsed one
                    // ic_action_collapse.
                    expandCollapseIV.setImageResource(currentStatus ? R.drawable.ic_action_expand : R.drawable.ic_action_collapse);
                    final View view = rowView;
                    // After the flash, flips the album's state and rebuilds the whole list with
                    // openArtistDetails(null, false), which installs a new adapter. The saved
                    // first visible position is then applied again so the list does not jump to
                    // the top.
                    rowView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ListView albumLV = (ListView) rootView.findViewById(R.id.detailsLV);

                            int rowColor = ((MainActivity) getActivity()).getThemeColor(R.attr.primary_background);

                            Animations.flashBackground(view, ((MainActivity) getActivity()).getThemeColor(R.attr.primary_highlight),
                                                                                rowColor, new Runnable() {
                                @Override
                                public void run() {
                                    if (thisAlbum != null) {
                                        boolean currentStatus = albumKeyIsOpenMap.get(thisAlbum.getOnDeviceId());
                                        albumKeyIsOpenMap.put(thisAlbum.getOnDeviceId(), !currentStatus);

                                        int position = albumLV.getFirstVisiblePosition();
                                        openArtistDetails(null, false);
                                        albumLV.setSelection(position);
                                    }
                                }
                            });
                        }
                    });
                    rowView.setBackgroundColor(mainActivity.getThemeColor(R.attr.primary_background));

                    Button addToPlaylistBtn = rowView.findViewById(R.id.addToPlaylistBtn);

                    // Add to playlist takes the album's songs by the opened artist straight from
                    // the database, whether or not the album is expanded; a long press opens a
                    // popup to choose a playlist instead.
                    if(mainActivity.isPlaylistPanelOpen()) {
                        addToPlaylistBtn.setVisibility(View.VISIBLE);

                        addToPlaylistBtn.setOnTouchListener(new HighlightButtonTouchListener(mainActivity, addToPlaylistBtn));
                        addToPlaylistBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View clickedView) {
                                List<Integer> thisAlbumsSongIds = new ArrayList<>();

                                SongDataAccess songDataAccess = new SongDataAccess(getActivity().getApplicationContext());
                                List<Song> albumsSongs = songDataAccess.getByAlbumKeyAndArtistKey(thisAlbum.getOnDeviceId(), openedArtist.getOnDeviceId(), true, true);

                                for(Song song : albumsSongs) {
                                    thisAlbumsSongIds.add(song.getId());
                                }

                                mainActivity.addSongsToActivePlaylist(thisAlbumsSongIds, view);
                            }
                        });
                        addToPlaylistBtn.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View view) {
                                SongDataAccess songDataAccess = new SongDataAccess(getActivity().getApplicationContext());
                                List<Song> albumsSongs = songDataAccess.getByAlbumKeyAndArtistKey(thisAlbum.getOnDeviceId(), openedArtist.getOnDeviceId(), true, true);

                                AddToPlaylistPopup popup = new AddToPlaylistPopup(getActivity(), albumsSongs);
                                popup.show();

                                return true;
                            }
                        });
                    }
                    else {
                        addToPlaylistBtn.setVisibility(View.GONE);
                    }

                    itemOpenMenuIV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            PopupMenu popupMenu = new PopupMenu(getActivity(), itemOpenMenuIV);
                            popupMenu.getMenuInflater().inflate(R.menu.menu_album, popupMenu.getMenu());
                            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick (MenuItem menuItem) {
                                    SongDataAccess songDataAccess = new SongDataAccess(getActivity().getApplicationContext());
                                    // The songs the header lists: this album's by the opened
                                    // artist, or all of them for the consolidated entry.
                                    List<Song> songs = openedArtist instanceof ConsolidatedArtist ? songDataAccess.getByAlbumId(thisAlbum.getOnDeviceId(), true, true)
                                            : songDataAccess.getByAlbumKeyAndArtistKey(thisAlbum.getOnDeviceId(), openedArtist.getOnDeviceId(), true, true);

                                    if(menuItem.getItemId() == R.id.action_play_next) {
                                        ((MainActivity) getActivity()).addSongsToNowPlaying(songs, true, MainActivity.NowPlayingContext.ARTIST);
                                    } else if(menuItem.getItemId() == R.id.action_shuffle) {
                                        ((MainActivity) getActivity()).playSong(songs, -1, MainActivity.NowPlayingContext.ARTIST);
                                        ((MainActivity) getActivity()).shuffleAll();
                                    } else if(menuItem.getItemId() == R.id.action_add_to_playlist) {
                                        AddToPlaylistPopup popup = new AddToPlaylistPopup(getActivity(), songs);
                                        popup.show();
                                    } else if(menuItem.getItemId() == R.id.action_add_to_now_playing) {
                                        ((MainActivity) getActivity()).addSongsToNowPlaying(songs, false, MainActivity.NowPlayingContext.ARTIST);
                                    } else if(menuItem.getItemId() == R.id.action_find_album_art) {
                                        // Album art search depends on the local purchase check;
                                        // without it a purchase dialog is shown.
                                        if(Purchases.hasPurchasedLocal(mainActivity)) {
                                            ArtDownloadTask task = new ArtDownloadTask(getContext());
                                            // The download runs on the shared thread pool with
                                            // this album as its argument.
                                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, thisAlbum);
                                        }
                                        else {
                                            new PurchaseAlertDialog(mainActivity).show("find_album_art");
                                        }
                                    }

                                    return false;
                                }
                            });
                            popupMenu.show();
                        }
                    });

                } else if (listable.getClass().getName() == Song.class.getName()) {
                    final View view = rowView;
                    // A tap flashes the row, then plays the listed songs starting at this one,
                    // matched by reference. pos counts only Song rows before it, so for rows null,
                    // A, s1, s2, B, s3 a tap on s3 plays s1, s2, s3 from index 2.
                    SongGestureListener listener = new SongGestureListener(getContext(), true, new Runnable() {
                        @Override
                        public void run() {
                            final View wrapperRL = view.findViewById(R.id.wrapperRL);

                            Animations.flashBackground(wrapperRL, mainActivity.getThemeColor(R.attr.primary_highlight), mainActivity.getThemeColor(R.attr.primary_background),
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            if (getActivity() != null) {
                                                List<Song> songs = new ArrayList<Song>();
                                                int i = 0, pos = 0;
                                                for (Listable listable2 : data) {
                                                    if (listable2 != null && listable2.getClass().getName() == Song.class.getName()) {
                                                        songs.add((Song) listable2);
                                                        if (listable == listable2) {
                                                            pos = i;
                                                        }
                                                        i++;
                                                    }
                                                }
                                                ((MainActivity) getActivity()).playSong(songs, pos, MainActivity.NowPlayingContext.ARTIST);
                                            }
                                        }
                                    });
                        }
                    }, true);

                    // On portrait phones a rightward fling on a song closes the details, as it
                    // does on the list itself.
                    if(Utilities.isPortraitPhone(getResources())) {
                        listener.setOnFlingRightRunnable(new Runnable() {
                            @Override
                            public void run() {
                                closeArtistDetails();
                            }
                        });
                    }

                    listableView.setOnTouchListener(listener);

                    final Song song = (Song) listable;

                    TextView trackNameTV = rowView.findViewById(R.id.trackNameTV);

                    // Highlights the title and shows the play icon when this song is the one
                    // playing in the artist context.
                    if(((MainActivity) getContext()).isNowPlaying(song, MainActivity.NowPlayingContext.ARTIST)) {
                        trackNameTV.setTextColor(((MainActivity) getActivity()).getThemeColor(R.attr.text_highlight));
                        listableView.findViewById(R.id.listPlayBtnIV).setVisibility(View.VISIBLE);
                    }
                    else {
                        trackNameTV.setTextColor(((MainActivity) getActivity()).getThemeColor(R.attr.text_primary));
                        listableView.findViewById(R.id.listPlayBtnIV).setVisibility(View.GONE);
                    }

                    final ImageView itemOpenMenuIV = listableView.findViewById(R.id.songOpenMenuIV);
                    itemOpenMenuIV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            SongContextMenu contextMenu = new SongContextMenu((MainActivity) getActivity(), itemOpenMenuIV, song, MainActivity.NowPlayingContext.ARTIST);

                            // After a delete the song is removed from this list by equals, and
                            // both adapters are refreshed.
                            Runnable onDelete = new Runnable() {
                                @Override
                                public void run() {
                                    data.remove(song);
                                    artistArrayAdaptor.notifyDataSetChanged();
                                    notifyDataSetChanged();
                                }
                            };
                            contextMenu.setOnDeleteListener(onDelete);
                            contextMenu.show();
                        }
                    });

                }
            }

            return listableView;
        }
    }
}

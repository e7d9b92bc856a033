/*
 * Shows a two-pane browser of songs grouped by composer. The left list holds the composers built
 * from the song store, and the right list holds the chosen composer's songs beneath a shuffle row.
 * onCreateView groups and sorts the composers, applies the current search, restores the selection
 * and scroll positions kept in static fields, and runs any goToSong request that arrived before
 * the view existed. Tapping a composer calls openComposerDetails to fill the right list, and
 * closeComposerList undoes it. On a portrait phone only one pane shows at a time, and scrolling
 * the composer list flashes the top row's first letter in a fading overlay.
 */
package com.garvetro.backspin;

import android.content.Context;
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
import com.garvetro.backspin.MainActivity.NowPlayingContext;
import com.garvetro.backspin.dataAccess.SongDataAccess;
import com.garvetro.backspin.models.Fragments;
import com.garvetro.backspin.models.Song;
import com.garvetro.backspin.utilities.Animations;
import com.garvetro.backspin.utilities.Constants;
import com.garvetro.backspin.utilities.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fragment for the composer tab; the grouping, the selection and the letter overlay all live in
 * its fields and are reset or rebuilt each time onCreateView runs.
 */
public class ComposersFragment extends MusicFragment {

    /**
     * Composer name to that composer's enabled songs; rebuilt in onCreateView and used for row
     * counts, the details list and the popup menu actions.
     */
    private Map<String,List<Song>> composerSongsMap = new HashMap<>();
    /**
     * Every composer key, sorted once; the search filter is applied to a copy of this list, so
     * this stays unfiltered.
     */
    private List<String> composers;
    private ComposerArrayAdaptor composerArrayAdaptor;
    /**
     * Static, so the open composer outlives this fragment instance and is reopened by the next
     * onCreateView; null means no details list is open.
     */
    private static String selectedComposer = null;
    /**
     * First visible rows of the two lists, saved in onPause and restored in onCreateView; static
     * for the same reason as selectedComposer.
     */
    private static int leftListPosition = 0;
    private static int rightListPosition = 0;
    private View rootView;
    /**
     * Only created when the two panes sit side by side; it stays null on a portrait phone, and the
     * song adapter checks for that.
     */
    private TwoListTouchListener resizeListener;
    private View lastOpenedComposerRow = null;
    private RelativeLayout mainRL;
    /**
     * A goToSong request that arrived while rootView was still null; run once at the end of
     * onCreateView and then cleared.
     */
    private Runnable onPostCreateView;
    /**
     * Posted after each scroll to fade the letter overlay out; one shared instance lets
     * removeCallbacks cancel the earlier post.
     */
    private RemoveWindow mRemoveWindow = new RemoveWindow();
    Handler mHandler = new Handler();
    private TextView mDialogText;
    /**
     * mShowing is true while the letter overlay is faded in; mReady gates overlay updates and is
     * true only after the overlay has been added and while the fragment is resumed.
     */
    private boolean mShowing;
    private boolean mReady;
    /**
     * Letter shown at the last scroll, so the overlay fades in only when the letter changes.
     */
    private char mPrevLetter = Character.MIN_VALUE;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((MainActivity)getActivity()).changeTab(Fragments.COMPOSERS, false);

        rootView = inflater.inflate(R.layout.fragment_two_lists, container, false);

        final View middleDivider = rootView.findViewById(R.id.middleDivider);
        mainRL = (RelativeLayout) rootView.findViewById(R.id.mainRL);


        // The divider can drag-resize the panes only when both are visible, so the touch listener
        // is skipped on a portrait phone.
        if(!Utilities.isPortraitPhone(getResources())) {
            final View detailsLL = rootView.findViewById(R.id.detailsLL);
            resizeListener = new TwoListTouchListener(mainRL, detailsLL, rootView);
            middleDivider.setOnTouchListener(resizeListener);
        }

        ListView composersLV = (ListView) rootView.findViewById(R.id.mainLV);
        ListView detailsLV = (ListView) rootView.findViewById(R.id.detailsLV);
        composersLV.setFastScrollEnabled(true);
        composersLV.setFastScrollEnabled(false);
        detailsLV.setFastScrollEnabled(true);
        detailsLV.setFastScrollEnabled(false);

        // A portrait phone starts with only the composer list; the details list is slid in later
        // by openComposerDetails.
        if(Utilities.isPortraitPhone(getResources())) {
            middleDivider.setVisibility(View.GONE);
            detailsLV.setVisibility(View.INVISIBLE);
        }

        SongDataAccess dao = new SongDataAccess(getActivity().getApplicationContext());
        List<Song> allSongs = dao.getAll(true, true);
        // Groups songs by exact composer string, so composers that differ only in case become
        // separate rows. Songs with a null, empty or "<unknown>" composer and disabled songs are
        // left out of every group.
        for(Song song : allSongs) {
            String composer = song.getComposer();
            if(composer == null || composer.equals("<unknown>") || composer.equals("") || song.isDisabled()) {
                continue;
            }
            if(!composerSongsMap.containsKey(composer)) {
                composerSongsMap.put(composer, new ArrayList<Song>());
            }
            List<Song> currentList = composerSongsMap.get(composer);
            currentList.add(song);
            composerSongsMap.put(composer, currentList);
        }

        composers = new ArrayList<>(composerSongsMap.keySet());

        // Orders composers with case ignored and after Utilities.removeStopWords has run on both
        // names, so the order follows the stripped, lower-cased text rather than the raw name.
        Collections.sort(composers, new Comparator<String>() {
            @Override
            public int compare(String object1, String object2) {
                object1 = object1.toLowerCase();
                object2 = object2.toLowerCase();

                object1 = Utilities.removeStopWords(object1);
                object2 = Utilities.removeStopWords(object2);

                return object1.compareTo(object2);
            }
        });

        // The adapter gets the filtered copy; composers itself keeps every name for later
        // re-filtering.
        composerArrayAdaptor = new ComposerArrayAdaptor(getActivity(), R.layout.item_first_list, Utilities.filterList(composers, new ComposerSearchPredicate()));
        composersLV.setAdapter(composerArrayAdaptor);
        composersLV.setSelection(leftListPosition);
        composersLV.setOnScrollListener(new MyOnScrollListener());

        // Restores the composer left open by an earlier instance; this must follow setAdapter,
        // since openComposerDetails repaints the composer rows.
        if(selectedComposer != null) {
            openComposerDetails(selectedComposer);
            detailsLV.setSelection(rightListPosition);
        }

        // The posted runnable runs on the main thread only after onCreateView returns, so by then
        // mDialogText has been inflated below and mainRL is ready to receive it. Any failure is
        // swallowed and leaves the overlay unattached, though mReady is already true.
        mHandler.post(new Runnable() {
            public void run() {
                mReady = true;
                try {
                    int viewHW = (int) getActivity().getResources().getDimension(R.dimen.scrolling_first_letter_view);
                    // center the text view in the parent RelativeLayout
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(viewHW, viewHW);
                    lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    mainRL.addView(mDialogText, lp);
                } catch (Exception ignored) {
                }
            }
        });

        mDialogText = (TextView) inflater.inflate(R.layout.list_position, null);
        mDialogText.setVisibility(View.INVISIBLE);
        mDialogText.setTypeface(Utilities.getTypeface(Utilities.FontWeight.LIGHT, getActivity()));

        // Runs last so that a deferred goToSong finds both lists and their adapters in place.
        if(onPostCreateView != null) {
            onPostCreateView.run();
            onPostCreateView = null;
        }

        getActivity().findViewById(R.id.middleContainer).setVisibility(View.VISIBLE);

        // This re-filters the composer list for the current search. The details list is hidden
        // whenever the selected composer is no longer among the filtered rows, and a portrait
        // phone closes the composer as the back key does.
        Runnable onSearchRunnable = new Runnable() {

            @Override
            public void run() {
                composerArrayAdaptor.data = Utilities.filterList(composers, new ComposerSearchPredicate());
                composerArrayAdaptor.notifyDataSetChanged();

                View detailsLV = rootView.findViewById(R.id.detailsLV);
                boolean showDetailsView = false;
                if(selectedComposer != null) {
                    // Looks for the open composer among the filtered rows; the details list stays
                    // visible only if it is still there.
                    for(int i = 0; i < composerArrayAdaptor.data.size(); i++) {
                        if(composerArrayAdaptor.data.get(i) != null && composerArrayAdaptor.data.get(i).equals(selectedComposer)) {
                            detailsLV.setVisibility(View.VISIBLE);
                            showDetailsView = true;
                            break;
                        }
                    }
                }
                if(!showDetailsView && selectedComposer != null && getActivity() != null && Utilities.isPortraitPhone(getResources())) {
                    closeComposerList();
                } else if(!showDetailsView) {
                    detailsLV.setVisibility(View.GONE);
                }
            }
        };

        // Applied once at once so the first display already matches the current search, then
        // registered to run again on each search change.
        onSearchRunnable.run();

        Utilities.setOnSearchListener(onSearchRunnable);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves scroll positions into the static fields for the next onCreateView, and hides the
        // overlay so it does not stay visible across a pause.
        ListView composersLV = (ListView) rootView.findViewById(R.id.mainLV);
        ListView detailsLV = (ListView) rootView.findViewById(R.id.detailsLV);
        leftListPosition = composersLV.getFirstVisiblePosition();
        rightListPosition = detailsLV.getFirstVisiblePosition();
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
        // The overlay is detached only while mReady is true; onPause clears that flag.
        if (mReady) {
            mainRL.removeView(mDialogText);
        }
        mReady = false;
    }

    @Override
    public boolean onBackPressed() {
        boolean handled = false;
        if(Utilities.isPortraitPhone(getResources()) && selectedComposer != null) {
            closeComposerList();
            handled = true;
        }
        return handled;
    }

    @Override
    public void goToSong(final MainActivity.NowPlayingSong songNP, Context context) {

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                openComposerDetails(songNP.song.getComposer());
                composerArrayAdaptor.notifyDataSetChanged();
                ListView mainLV = (ListView) rootView.findViewById(R.id.mainLV);
                // indexOf runs on the filtered rows, so the row position matches what the list
                // shows.
                mainLV.setSelection(composerArrayAdaptor.data.indexOf(songNP.song.getComposer()));
                // A composer with no songs here is closed instead of opened, so there is no song
                // row to select.
                if(selectedComposer == null) {
                    return;
                }
                ListView detailsLV = (ListView) rootView.findViewById(R.id.detailsLV);
                // The adapter list starts with the null shuffle row, so data index i is also list
                // row i and needs no offset.
                List<Song> songs = ((ComposerSongsArrayAdaptor)detailsLV.getAdapter()).data;
                for(int i = 0; i < songs.size(); i++) {
                    if(songs.get(i) != null && songs.get(i).getId() == songNP.song.getId()) {
                        detailsLV.setSelection(i);
                        break;
                    }
                }
            }
        };

        if(rootView == null) {
            onPostCreateView = runnable;
        }
        else {
            runnable.run();
        }
    }

    /**
     * Drives the first-letter overlay from scrolling of the composer list; the base class still
     * gets every scroll event first.
     */
    private class MyOnScrollListener extends ListScrollListener {

        public MyOnScrollListener() {
            super(ComposersFragment.this.getActivity());
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);

            // Nothing is shown until the overlay has been attached and the fragment is resumed.
            if(mReady) {

                // The value 32 is the space character; an empty composer name leaves the overlay
                // showing a space.
                char firstLetter = 32; // Just initializing to something other than MIN_VALUE so that it starts

                String text = null;

                ListView composersLV = (ListView) rootView.findViewById(R.id.mainLV);
                ComposerArrayAdaptor adaptor = (ComposerArrayAdaptor) composersLV.getAdapter();
                List<String> composers = adaptor.getData();
                // Guards against a firstVisibleItem past the end of the list, which can happen
                // right after a search shrinks it.
                if (composers != null && composers.size() > firstVisibleItem) {
                    text = composers.get(firstVisibleItem);
                }


                if (text != null) {
                    if (!TextUtils.isEmpty(text)) {
                        firstLetter = Character.toUpperCase(text.charAt(0));
                    }

                    // Fades in only when hidden and the letter changed. Example: scrolling from
                    // "Bach" to "Brahms" after the overlay faded with 'B' keeps it hidden, while
                    // reaching "Chopin" fades it in with 'C'.
                    if (!mShowing && firstLetter != mPrevLetter) {
                        mShowing = true;
                        mDialogText.setVisibility(View.VISIBLE);
                        Animation fadeInAnimation = AnimationUtils.loadAnimation(getActivity(),
                                R.anim.fade_in);
                        mDialogText.startAnimation(fadeInAnimation);
                    }
                    mDialogText.setText(Character.valueOf(firstLetter).toString());
                    // Each scroll event restarts the delay, so the overlay fades out only
                    // ms_to_fade milliseconds after scrolling stops.
                    mHandler.removeCallbacks(mRemoveWindow);
                    mHandler.postDelayed(mRemoveWindow, getActivity().getResources().getInteger(R.integer.ms_to_fade));
                    mPrevLetter = firstLetter;
                }
            }
        }

    }

    private final class RemoveWindow implements Runnable {
        public void run() {
            removeWindow();
        }
    }

    /**
     * mShowing is cleared before the fade-out starts, so a scroll during the fade can fade the
     * overlay in again; the view becomes invisible only when the animation ends.
     */
    private void removeWindow() {
        if (mShowing) {
            mShowing = false;
            Animation fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
            fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {}
                public void onAnimationEnd(Animation animation) {
                    mDialogText.setVisibility(View.INVISIBLE);
                }
                public void onAnimationRepeat(Animation animation) {}
            });
            mDialogText.startAnimation(fadeOutAnimation);
        }
    }

    /**
     * Hides the details list, with a slide on a portrait phone, then clears selectedComposer and
     * redraws the composer rows so the highlight goes. Nothing happens once the fragment is
     * detached from its activity.
     */
    private void closeComposerList() {
        if(getActivity() != null) {
            RelativeLayout composerRL = (RelativeLayout) rootView.findViewById(R.id.mainRL);
            View backBtn = getActivity().findViewById(R.id.pathBackBtnRL);
            final ListView songsListView = (ListView) rootView.findViewById(R.id.detailsLV);

            if(Utilities.isPortraitPhone(getResources())) {
                Animations.slideViewRight(songsListView, new Runnable() {
                    @Override
                    public void run() {
                        songsListView.setVisibility(View.GONE);
                    }
                });
            }
            else {
                songsListView.setVisibility(View.GONE);
            }
            backBtn.setVisibility(View.GONE);
            composerRL.setVisibility(View.VISIBLE);
            selectedComposer = null;
            composerArrayAdaptor.notifyDataSetChanged();
            // On a portrait phone the top navigation returns in place of the composer name label
            // that openComposerDetails showed.
            if(Utilities.isPortraitPhone(getResources())) {
                View topNavSV = getActivity().findViewById(R.id.topNav);
                View topLabelSV = getActivity().findViewById(R.id.topLabelSV);

                topLabelSV.setVisibility(View.GONE);
                topNavSV.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows a composer's songs in the details list; a name not in composerSongsMap closes any open
     * composer instead. selectedComposer is set before the activity check, so the choice is kept
     * even when no view can be updated.
     */
    private void openComposerDetails(String composer) {
        if(!composerSongsMap.containsKey(composer)) {
            closeComposerList();
        }
        else {
            selectedComposer = composer;
            if(getActivity() != null) {
                ListView songsListView = (ListView) rootView.findViewById(R.id.detailsLV);
                List<Song> songs = new ArrayList<>();
                songsListView.setVisibility(View.VISIBLE);

                // On a portrait phone the songs cover the composer list, so the back button, the
                // label tap and a right fling are all wired to closeComposerList.
                if(Utilities.isPortraitPhone(getResources())) {
                    final MainActivity activity = (MainActivity) getActivity();
                    final RelativeLayout composerRl = (RelativeLayout) rootView.findViewById(R.id.mainRL);
                    final View backBtn = getActivity().findViewById(R.id.pathBackBtnRL);
                    backBtn.setVisibility(View.VISIBLE);
                    final View topLabelLL = getActivity().findViewById(R.id.topLabelLL);

                    View.OnClickListener backClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Animations.flashBackground(topLabelLL, activity.getThemeColor(R.attr.primary_highlight), activity.getThemeColor(R.attr.primary_foreground), new Runnable() {
                                @Override
                                public void run() {
                                    closeComposerList();
                                }
                            });
                            Animations.flashBackground(backBtn, activity.getThemeColor(R.attr.primary_highlight), activity.getThemeColor(R.attr.primary_foreground), null);
                        }
                    };
                    topLabelLL.setOnClickListener(backClickListener);
                    backBtn.setOnClickListener(backClickListener);

                    // A fast fling to the right closes the song list
                    songsListView.setOnTouchListener(new OnSwipeListener(getActivity(), false) {
                        @Override
                        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
                            boolean handled = false;
                            // Closes only on a rightward fling faster than 1000 with the
                            // horizontal speed above the vertical one and a small vertical drift.
                            // Example: velocityX 1500 and velocityY 300 close it, while velocityX
                            // 1500 and velocityY -1800 do not.
                            if(velocityX > 1000.0f && velocityX > Math.abs(velocityY) && Math.abs(event1.getY() - event2.getY()) < getResources().getInteger(R.integer.swipe_y_max)) {
                                closeComposerList();
                                handled = true;
                            }
                            return handled;
                        }
                    });

                    // The composer list is hidden only after the slide ends, so it stays visible
                    // under the incoming list during the animation.
                    Animations.slideViewFromRight(songsListView, new Runnable() {
                        @Override
                        public void run() {
                            composerRl.setVisibility(View.GONE);
                        }
                    });

                    View topNavSV = getActivity().findViewById(R.id.topNav);
                    View topLabelSV = getActivity().findViewById(R.id.topLabelSV);

                    topNavSV.setVisibility(View.INVISIBLE);
                    topLabelSV.setVisibility(View.VISIBLE);

                    TextView topLabelTV = (TextView) getActivity().findViewById(R.id.topLabelTV);
                    topLabelTV.setText(composer);
                }

                // Placeholder for the "Shuffle all" row
                songs.add(null);
                // Songs go into a new list after the shuffle placeholder, so deleting rows later
                // does not change composerSongsMap.
                songs.addAll(Utilities.sortSongList(composerSongsMap.get(composer)));

                ComposerSongsArrayAdaptor composerSongsArrayAdaptor = new ComposerSongsArrayAdaptor(getActivity(), R.layout.item_album_song, songs, resizeListener);
                songsListView.setAdapter(composerSongsArrayAdaptor);
                songsListView.setOnScrollListener(new ListScrollListener(getActivity()));
            }
        }
    }

    /**
     * Adapter for composer names that keeps its own data list rather than the ArrayAdapter store,
     * which is why getCount is overridden. The search runnable replaces data directly and then
     * notifies.
     */
    private class ComposerArrayAdaptor extends ArrayAdapter<List<String>> {

        int resource;
        List<String> data = null;

        public ComposerArrayAdaptor(Context context, int resource, List<String> data) {
            super(context, resource);
            this.data = data;
            this.resource = resource;
        }

        public List<String> getData() {
            return data;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) getActivity().getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View rowView = inflater.inflate(resource, null);

            final View wrapperRL = rowView.findViewById(R.id.wrapperRL);

            final String composer = data.get(position);
            TextView composerName = (TextView) rowView.findViewById(R.id.itemTitleTV);
            TextView composerTrackCountTV = (TextView) rowView.findViewById(R.id.trackCountTV);
            TextView trackCountLabelTV = (TextView) rowView.findViewById(R.id.trackCountLabelTV);
            View bottomDivider = rowView.findViewById(R.id.listItemDivider);

            trackCountLabelTV.setTypeface(Utilities.getTypeface(Utilities.FontWeight.LIGHT, getActivity()));
            composerName.setTypeface(Utilities.getTypeface(Utilities.FontWeight.REGULAR, getActivity()));
            composerTrackCountTV.setTypeface(Utilities.getTypeface(Utilities.FontWeight.LIGHT, getActivity()));
            // Counts come from the unfiltered map. Example: 1 gives "1 song" and 3 gives "3
            // songs".
            int count = composerSongsMap.get(composer).size();
            composerTrackCountTV.setText(Integer.toString(count));
            trackCountLabelTV.setText(count == 1 ? "song" : "songs");

            composerName.setText(composer);

            final MainActivity activity = (MainActivity) getActivity();

            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The highlight shows at once, while opening is posted to run after this click
                    // returns; it then redraws all rows, which resets wrapperRL to transparent.
                    wrapperRL.setBackgroundColor(activity.getThemeColor(R.attr.primary_highlight));
                    if(Utilities.isPortraitPhone(getResources())) {
                    }
                    else {
                        lastOpenedComposerRow = rowView;
                    }
                    Handler handler = new Handler();

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            openComposerDetails(composer);
                            ComposerArrayAdaptor.this.notifyDataSetChanged();
                        }
                    });

                }
            });

            wrapperRL.setBackgroundColor(activity.getThemeColor(R.attr.fully_transparent));

            // The open composer's row takes the foreground colour. The row just above it hides its
            // bottom divider, so with rows A, B, C and B open, row A has no divider.
            if (selectedComposer != null && selectedComposer.equals(composer)) {
                rowView.setBackgroundColor(activity.getThemeColor(R.attr.primary_foreground));
                lastOpenedComposerRow = rowView;
            } else {
                rowView.setBackgroundColor(activity.getThemeColor(R.attr.primary_background));
                if(selectedComposer != null && position + 1 < data.size() && data.get(position+1).equals(selectedComposer)) {
                    bottomDivider.setVisibility(View.INVISIBLE);
                }
                else {
                    bottomDivider.setVisibility(View.VISIBLE);
                }
            }

            final ImageView itemOpenMenuIV = (ImageView) rowView.findViewById(R.id.itemOpenMenuIV);

            itemOpenMenuIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(ComposersFragment.this.getActivity(), itemOpenMenuIV);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.menu_artist, popup.getMenu());

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {

                            List<Song> songs = new ArrayList<Song>();
                            // The actions get a sorted copy of the composer's songs, so the map's
                            // list is not handed out.
                            songs.addAll(Utilities.sortSongList(composerSongsMap.get(composer)));

                            if(item.getItemId() == R.id.action_add_to_playlist) {
                                AddToPlaylistPopup popup = new AddToPlaylistPopup(getActivity(), songs);
                                popup.show();
                            }
                            else if(item.getItemId() == R.id.action_add_to_now_playing) {
                                ((MainActivity)getActivity()).addSongsToNowPlaying(songs, false, NowPlayingContext.COMPOSER);
                            }
                            // Returns false in every case, including the two actions it has just
                            // performed.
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
     * Adapter for the details list: row 0 is the shuffle and add-all row for a null data entry,
     * and every later row is a song. Item view types keep the shuffle layout apart from the song
     * layouts when rows are recycled.
     */
    private class ComposerSongsArrayAdaptor extends ArrayAdapter<Song> {

        int resource;
        List<Song> data = null;
        TwoListTouchListener resizeListener;

        public ComposerSongsArrayAdaptor(Context context, int resource, List<Song> data, TwoListTouchListener resizeListener) {
            super(context, resource);
            this.data = data;
            this.resource = resource;
            this.resizeListener = resizeListener;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View rowView;

            // Position 0 always has view type 0, so a recycled convertView here is always a
            // shuffle row.
            if(position == 0) {

                LayoutInflater inflater =
                        (LayoutInflater)getActivity().getBaseContext()
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Shuffle all item

                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.item_shuffle, null);
                }

                rowView = convertView;

                // Add-all appears only while the playlist panel is open, and adds every song id in
                // this list while skipping the null placeholder.
                if(((MainActivity)getActivity()).isPlaylistPanelOpen()) {
                    View addAllRL = convertView.findViewById(R.id.addAllRL);
                    View addAllView = convertView.findViewById(R.id.addAllLL);

                    addAllRL.setVisibility(View.VISIBLE);
                    addAllView.setOnTouchListener(new HighlightButtonTouchListener((MainActivity)getActivity(), addAllView));

                    final View view = rowView;
                    addAllView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            List<Integer> songIds = new ArrayList<>();
                            for(Song song : data) {
                                if(song != null) {
                                    songIds.add(song.getId());
                                }
                            }
                            ((MainActivity)getActivity()).addSongsToActivePlaylist(songIds, view);
                            // Do not allow undo
                            ((MainActivity)getActivity()).setUndoAction(null);
                        }
                    });
                }
                else {
                    convertView.findViewById(R.id.addAllRL).setVisibility(View.GONE);
                }

                View shuffleBtn =
                        rowView.findViewById(R.id.shuffleLL);

                TextView shuffle = (TextView) rowView.findViewById(R.id.shuffleTV);
                shuffle.setTypeface(Utilities.getTypeface(Utilities.FontWeight.REGULAR, getActivity()));

                shuffleBtn.setVisibility(View.VISIBLE);

                shuffleBtn.setOnTouchListener(new HighlightButtonTouchListener((MainActivity)getActivity(), shuffleBtn));

                shuffleBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ((MainActivity)getActivity()).playSong(data.subList(1, data.size()), -1, NowPlayingContext.COMPOSER);
                        ((MainActivity)getActivity()).openLargeCoverView();
                        ((MainActivity)getActivity()).shuffleAll();
                        // Do not allow undo
                        ((MainActivity)getActivity()).setUndoAction(null);
                    }
                });

            }
            else {

                final Song song = this.data.get(position);
                final MainActivity activity = (MainActivity) getActivity();

                // The last argument picks the song row layout: true only when the panes are
                // resizable and the ratio is above list_ratio_one_line.
                rowView = song.getHalfView(convertView, ComposersFragment.this.getActivity(), true, resizeListener != null && resizeListener.getCurrentRatio() > Constants.list_ratio_one_line);

                TextView songNameTV = (TextView) rowView.findViewById(R.id.trackNameTV);

                if(((MainActivity) getContext()).isNowPlaying(song, NowPlayingContext.COMPOSER)) {
                    songNameTV.setTextColor(activity.getThemeColor(R.attr.text_highlight));
                    rowView.findViewById(R.id.listPlayBtnIV).setVisibility(View.VISIBLE);
                }
                else {
                    songNameTV.setTextColor(activity.getThemeColor(R.attr.text_primary));
                    rowView.findViewById(R.id.listPlayBtnIV).setVisibility(View.GONE);
                }


                final View view = rowView;
                SongGestureListener listener = new SongGestureListener(getContext(), true, new Runnable() {
                    @Override
                    public void run() {
                        View wrapperRL = view.findViewById(R.id.wrapperRL);
                        Animations.flashBackground(wrapperRL, activity.getThemeColor(R.attr.primary_highlight), activity.getThemeColor(R.attr.primary_background), new Runnable() {
                            @Override
                            public void run() {
                                // The first item in this list is null - see the above block that conditionally inflates
                                // the first item/row as the "Play all/Shuffle all"
                                ((MainActivity) getActivity()).playSong(data.subList(1, data.size()), position - 1, NowPlayingContext.COMPOSER);
                            }
                        });
                    }
                }, true);

                if(Utilities.isPortraitPhone(getResources())) {
                    listener.setOnFlingRightRunnable(new Runnable() {
                        @Override
                        public void run() {
                            closeComposerList();
                        }
                    });
                }

                rowView.setOnTouchListener(listener);

                final ImageView itemOpenMenuIV = (ImageView) rowView.findViewById(R.id.songOpenMenuIV);

                itemOpenMenuIV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SongContextMenu popup = new SongContextMenu((MainActivity)getActivity(), itemOpenMenuIV, song, NowPlayingContext.COMPOSER);

                        Runnable onDelete = new Runnable() {
                            @Override
                            public void run() {
                                // Removes the song from this details list only, then redraws both
                                // lists.
                                data.remove(song);
                                composerArrayAdaptor.notifyDataSetChanged();
                                notifyDataSetChanged();
                            }
                        };

                        popup.setOnDeleteListener(onDelete);

                        popup.show();
                    }
                });
            }

            return rowView;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public int getViewTypeCount() {
            // Three view types: 0 for the shuffle row, and 1 and 2 for the two song row cases
            // worked out in getItemViewType.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            // Returns 2 only when a resize listener exists and its ratio is at or below
            // list_ratio_one_line; every other song row returns 1, including all rows on a
            // portrait phone.
            return position == 0 ? 0 : (resizeListener != null && !(resizeListener.getCurrentRatio() > Constants.list_ratio_one_line)) ? 2 : 1;
        }
    }

    private static class ComposerSearchPredicate implements Predicate<String> {

        @Override
        public boolean apply(String composer) {
            // Keeps null entries and any composer for which Utilities.containsSearchString returns
            // true.
            return composer == null || Utilities.containsSearchString(composer);
        }
    }
}

/*
 * Sends Google Analytics hits for upgrade and trial events through one shared static tracker.
 * create builds the GoogleAnalytics instance and tracker from an Activity; the three track methods
 * then build an event or screen-view hit and send it through that tracker. The tracker field is
 * null until create has run, so create must be called before any track method.
 */
package com.garvetro.backspin.utilities;

import android.app.Activity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;

public class Analytics {
    public static final String UNDO = "undo";
    public static final String TAG_EDITOR = "tag_editor";
    public static final String EQUALIZER = "equalizer";
    public static final String EXPORT_PLAYLIST = "export_playlist";
    public static final String FIND_ALBUM_ART = "find_album_art";
    public static final String SAVE_TO_PLAYLIST = "save_to_playlist";
    public static final String JUMP_TO_SONG = "jump_to_song";
    public static final String LIGHT_THEME = "light_theme";
    public static final String MINIMUM_ALBUM_SIZE = "minimum_album_size";
    public static final String FOLDERS_VIEW = "folders_view";
    public static final String CLOUD_VIEW = "cloud_view";
    public static final String AFTER_TRIAL = "after_trial";
    public static final String SMART_SHUFFLE = "smart_shuffle";
    public static final String CONSOLIDATE_ARTISTS = "consolidate_artists";
    public static final String KEEP_SCREEN_BRIGHT = "keep_screen_bright";
    public static final String PURCHASE_UPGRADE = "purchase_upgrade";
    public static final String DOUBLE_TAP_TO_PLAY = "double_tap_to_play";
    public static final String TRIAL_DAY_7 = "trial_day_7";
    public static final String HIDE_DUPLICATE_SONGS = "hide_duplicate_songs";
    /**
     * Both fields stay null until create assigns them, and every track method calls tracker
     * directly.
     */
    public static GoogleAnalytics analytics;
    public static Tracker tracker;

    public static void create(Activity activity) {
        // Obtain the shared Tracker instance.
        analytics = GoogleAnalytics.getInstance(activity);
        // Hits are queued on the device and sent in batches every 1800 seconds rather than one by
        // one.
        analytics.setLocalDispatchPeriod(1800);
        tracker = analytics.newTracker(Constants.TRACKER_ID);
        // Uncaught exceptions are reported as exception hits, and each activity start is sent as a
        // screen view without further calls here.
        tracker.enableExceptionReporting(true);
        tracker.enableAutoActivityTracking(true);
    }

    /**
     * Sends an event with the fixed category "Backspin Upgrade" and the caller's text as the
     * action, so impressions are grouped under one category and told apart by action.
     */
    public static void trackUpgradeImpression(String actionText) {
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder().
                setCategory("Backspin Upgrade").
                setAction(actionText);
        tracker.send(builder.build());
    }

    /**
     * Records the purchase as a screen view carrying a product of quantity 1 and price 4.99, which
     * is the same value as Constants.PRICE; the two must be changed together.
     */
    public static void trackUpgradeTransaction() {
        Product upgradeProduct = new Product().
                setId(Constants.UPGRADE_SKU).
                setName("Backspin Upgrade").
                setPrice(4.99).
                setQuantity(1);
        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder().
                addProduct(upgradeProduct);
        // A screen name set on the tracker stays on it, so later hits from this tracker also carry
        // "transaction".
        tracker.setScreenName("transaction");
        tracker.send(builder.build());
    }

    public static void trackTrial(boolean enabled) {
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder().
                setCategory(Constants.ANALYTICS_TRIAL_CATEGORY).
                setAction(enabled ? "enabled" : "expired");
        tracker.send(builder.build());
    }
}

/*
 * Holds app-wide constants. These include font asset paths, the audio file extensions and
 * directory names used when scanning storage, SharedPreferences and JSON key names for the upgrade
 * and trial, purchase values, the analytics and trial server identifiers, and the song sort
 * orders. Nothing here changes at runtime.
 */
package com.garvetro.backspin.utilities;

import com.garvetro.backspin.R;

public class Constants {
	public static final String FONT_EXTRABOLD = "fonts/SourceSansPro-Black.ttf";
	public static final String FONT_REGULAR = "fonts/SourceSansPro-Regular.ttf";
	public static final String FONT_LIGHT = "fonts/SourceSansPro-Light.ttf";
	
	/**
	 * Each entry is a lowercase extension that includes its leading dot.
	 */
	public static final String[] fileExtensions = new String[] {
		".mp3",
		".wav",
		".wma",
		".3gp",
		".flac",
		".mid",
		".xmf",
		".mxmf",
		".rtttl",
		".rtx",
		".ota",
		".imy",
		".ogg",
		".aac",
		".m4a",
		".amr"
    };
	
	/**
	 * These are bare folder names, not full paths.
	 */
	public static final String[] excludedDirectories = new String[] {
		"Alarms",
		"Notifications",
		"Podcasts",
		"Ringtones"
	};
	
	public static final float list_ratio_one_line = 0.5f;
	public static final float list_ratio_one_line_small = 0.25f;

	public final static String SHOWED_7_DAY_MESSAGE = "7dayMessage";
	public static final String DROPBOX_APP_KEY = "YOUR_DROPBOX_APP_KEY";
	public static final String DROPBOX_APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
	public static final String DROPBOX_PREFERENCES_KEY = "lwsDropboxKey";
	public static final String DROPBOX_ACCESS_KEY = "accessKey";
	/**
	 * The fixed request code for the upgrade flow; results with any other code belong to a
	 * different request.
	 */
	public static final int UPGRADE_REQUEST_CODE = 543;
	public static final String UPGRADE_SKU = "upgrade0";
  	public static final boolean PURCHASES_ENABLED = true;

	/**
	 * These are string resource ids, not menu item ids, so a match must compare against the item's
	 * title resource.
	 */
	public static final int[] DISABLED_MENU_ITEMS = {
			R.string.tag_editor,
			R.string.equalizer,
			R.string.export,
			R.string.undo,
			R.string.find_album_art,
			R.string.save_playlist,
			R.string.action_jump_to_song
	};
	/**
	 * Analytics.trackUpgradeTransaction writes 4.99 separately, so a price change has to be made
	 * in both places.
	 */
	public static final double PRICE = 4.99;
	public static final String JSON_TRIAL_DEVICE_ID = "device_id";
	public static final String JSON_TRIAL_REMAINING = "remaining";
	public static final String JSON_TRIAL_EXPIRATION_DATE = "expiration_date";
	public static final String JSON_TRIAL_IS_EXPIRED = "is_expired";
	public static final String ANALYTICS_TRIAL_CATEGORY = "trial";

	public enum SongSortBy {
		TITLE,
		ARTIST,
		ALBUM
	}
	public static final String UPGRADE_KEY = "upgradeKey";
	public static final String TRIAL_KEY = "trialKey";
	public static final String TRIAL_EXPIRATION_KEY = "trialExpirationKey";
	public static final String UPGRADE_PREFERENCES = "upgradePreferences";
	/**
	 * FileBrowser uses this as its root when not limited to external storage, and as the fallback
	 * directory when a parent lookup returns null.
	 */
	public static final String ROOT_DIRECTORY = "/storage";

	public static final String TRIAL_BASE_URL = "http://203.0.113.10";
	/**
	 * Built by appending "/trial" to TRIAL_BASE_URL, so changing the base also moves this
	 * endpoint.
	 */
	public static final String TRIAL_URL = TRIAL_BASE_URL + "/trial";

    public static final String TRACKER_ID = "YOUR_TRACKER_ID";
}

/*
 * Holds one stored setting as a database id, a name and an integer value, and its constants are
 * the names that settings are stored and looked up under.
 */
package com.garvetro.backspin.models;

public class Option {
    /**
     * Each constant's string is the key that OptionsList compares against the stored option names,
     * so changing one leaves the values already saved under the old key unreachable.
     */
    public static final String CURRENT_EQUALIZER_ID = "currentEqualizerId";
    public static final String MANUAL_EQUALIZER_ID = "manualEqualizedId";
    public static final String ENABLE_EQUALIZER = "enableEqualizer";
    public static final String CONSOLIDATE_ARTISTS = "consolidateArtists";
    public static final String EXCLUDE_FOLDERS = "excludeFolders";
    public static final String KEEP_SCREEN_BRIGHT = "keepScreenBright";
    public static final String DOUBLE_TAP = "doubleTap";
    public static final String SUB_DOUBLE_TAP = "subDoubleTap";
    public static final String DISAPPEARING_CONTROLS = "disappearingControls";
    public static final String IMPORT_PLAYLISTS = "importPlaylists";
    public static final String EXPORT_PLAYLISTS = "exportPlaylists";
    public static final String RESCAN = "rescan";
    public static final String ALBUM_MIN_SONGS = "albumMinSongs";
    public static final String SMART_SHUFFLE = "smartShuffle";
    public static final String DISABLE_TUTORIAL = "disableTutorial";
    public static final String USE_LIGHT_THEME = "useLightTheme";
    public static final String HIDE_DUPLICATE_SONGS = "hideDuplicateSongs";

    /**
     * The id is 0 until it is set from the database insert result.
     */
    private int id;
    private String name;
    private int value;

    /**
     * This leaves the name null and the value 0.
     */
    public Option() {

    }

    /**
     * The id stays unset here, and OptionsList assigns it from the insert result.
     */
    public Option(String name, int value) {
        this.name = name;
        this.value = value;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

}

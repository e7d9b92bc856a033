/*
 * Names the app's screens, one constant for each fragment.
 */
package com.garvetro.backspin.models;

public enum Fragments {
    ARTISTS
    , ALBUMS
    , PLAYLISTS
    , SONGS
    , FOLDERS
    , GENRES
    , COMPOSERS
    , CLOUD
    , SETTINGS
    , EXCLUDE_FOLDERS
}

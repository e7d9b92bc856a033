package com.garvetro.backspin.models;

/**
 * A playlist in the device's media store, by name and media store id.
 */
public class AndroidPlaylist {

    public String name;
    public long id;

    public AndroidPlaylist(String name, long id) {
        this.name = name;
        this.id = id;
    }
}

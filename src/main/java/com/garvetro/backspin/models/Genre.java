/*
 * Holds one genre from the media store with a local id, name, on-device id and a song count, all
 * set through setters.
 */
package com.garvetro.backspin.models;

/**
 * A genre from the device's media store. Two genres are equal when they have the same on-device
 * id.
 */
public class Genre {

    private int id;
    private String name;
    private long onDeviceId;
    private int count;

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

    public long getOnDeviceId() {
        return onDeviceId;
    }

    public void setOnDeviceId(long onDeviceId) {
        this.onDeviceId = onDeviceId;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Genre && ((Genre) other).onDeviceId == onDeviceId;
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits of onDeviceId into the low ones so equal genres hash alike; id,
        // name and count do not count.
        return (int) (onDeviceId ^ (onDeviceId >>> 32));
    }
}

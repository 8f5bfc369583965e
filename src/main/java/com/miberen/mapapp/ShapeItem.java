package com.miberen.mapapp;

import android.location.Location;

import model.ListItem;

/**
 * A stored shape, or a folder of shapes, as a list entry: its name, description, time of the last
 * change and the centre of its bounds.
 */
public class ShapeItem extends ListItem {
    private final long time;
    private final String description;
    private Location location;
    private long parentId = -1;
    private long globalId = -1;

    public ShapeItem(long id, String name, long time, String description, boolean isFolder) {
        super(id, name, isFolder);
        this.time = time;
        this.description = description;
    }

    public long getTime() {
        return time;
    }

    public String getDescription() {
        return description;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public void setGlobalId(long globalId) {
        this.globalId = globalId;
    }

    /** A folder holds no shape of its own. */
    public boolean isEmpty() {
        return isFolder();
    }
}

package com.ralnoro.net;

/**
 * A route location (user, group or station) that an ad can be routed to.
 */
public class RouteItem implements Comparable<RouteItem> {
    private final String id;
    private final String desc;

    public RouteItem(String id, String desc) {
        this.id = id;
        this.desc = desc;
    }

    public String getId() {
        return id;
    }

    @Override
    public int compareTo(RouteItem o) {
        // Orders by description, not id, so two items with equal descriptions compare as 0 even
        // when their ids differ.
        return desc.compareTo(o.desc);
    }

    @Override
    public String toString() {
        return desc;
    }
}

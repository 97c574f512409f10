// Stand-in for Play services' com.google.android.gms.maps.model.Marker: a marker placed on the map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final LatLng position;
    private final String title;
    private final String snippet;
    private List<Marker> map;

    public Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
        snippet = options.snippet;
    }

    public Marker(MarkerOptions options, List<Marker> map) {
        this(options);
        this.map = map;
    }

    /** Takes the marker off the map it was added to. */
    public void remove() {
        if (map != null) map.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }
}

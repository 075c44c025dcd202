package com.google.android.gms.maps.model;

import java.util.List;

/** Stand-in for the Google Maps API's Marker: a position on the map that holds it. */
public final class Marker {
    private final LatLng position;
    private final List<Marker> map;
    private boolean visible = true;

    public Marker(LatLng position, List<Marker> map) {
        this.position = position;
        this.map = map;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        map.remove(this);
    }
}

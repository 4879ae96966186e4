// Stands in for the Maps SDK's MarkerOptions.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    LatLng position;
    boolean draggable;
    BitmapDescriptor icon;

    // draggable
    public MarkerOptions a(boolean draggable) {
        this.draggable = draggable;
        return this;
    }

    // position
    public MarkerOptions a(LatLng position) {
        this.position = position;
        return this;
    }

    // icon
    public MarkerOptions a(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}

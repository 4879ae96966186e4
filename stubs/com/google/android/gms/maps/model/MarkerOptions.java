// Stands in for the Maps SDK's MarkerOptions.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    LatLng position;
    boolean draggable;
    BitmapDescriptor icon;

    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}

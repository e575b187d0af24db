/*
 * Stand-in for com.google.android.gms.maps.model.LatLng from play-services-maps, which is not
 * served to this build. Only the members the app (TaskDetails) and android-maps-utils
 * (PolyUtil.encode reads the latitude/longitude fields) use are provided.
 */
package com.google.android.gms.maps.model;

public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}

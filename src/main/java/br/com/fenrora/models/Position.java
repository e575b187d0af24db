package br.com.fenrora.models;

import android.location.Location;

/**
 * A saved device position, a row of positions. time is in seconds, and 0 (the empty constructor's
 * value) means no position.
 */
public class Position {

    private long id;
    private double latitude;
    private double longitude;
    private long time;

    public Position() {

    }

    public Position(double latitude, double longitude, long time) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.time = time;
    }

    public void setId(long id) {
        this.id = id;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /**
     * Returns a new Location with only latitude and longitude set. The provider string is only a
     * label.
     */
    public Location getLocation() {
        Location location = new Location("Position");
        location.setLatitude(latitude);
        location.setLongitude(longitude);

        return location;
    }
}

/*
 * Holds a fixed set of values passed once to the constructor and read back through getters; every
 * field is final, so an instance never changes after construction. Its two status ints follow the
 * same equals-1 rule that User uses, and its base coordinates are kept as doubles and turned into
 * a new Location whenever one is requested.
 */
package br.com.fenrora.models;

import android.util.Log;

public class Utility {

    // LogCat tag
    private static final String TAG = Utility.class.getName();

    private final String passCode, clientId, labelTop, labelBottom;
    private final long passCodeId;
    private final int statusGPS, statusMobile;
    private final double baseLat, baseLong;

    /**
     * Arguments come as status_mobile then status_gps, and label_bottom then label_top, which is
     * not the order of the fields; swapping two arguments of the same type still compiles.
     */
    public Utility(String passcode, long passcodeId, String clientId, int status_mobile, int status_gps, String label_bottom,
                   String label_top, double base_lat, double base_long) {
        this.passCode = passcode;
        this.clientId = clientId;
        this.passCodeId = passcodeId;
        this.statusGPS = status_gps;
        this.statusMobile = status_mobile;
        this.labelTop = label_top;
        this.labelBottom = label_bottom;
        this.baseLat = base_lat;
        this.baseLong = base_long;
    }

    public boolean isEnabled() {
        return statusMobile == 1;
    }

    public boolean isGPSEnabled() { return statusGPS == 1; }

    public String getPassCode() {
        return passCode;
    }

    public long getPassCodeId() {
        return passCodeId;
    }

    public String getClientId() {
        return clientId;
    }

    public String getLabelTop() {
        return labelTop;
    }

    public String getLabelBottom() {
        return labelBottom;
    }

    public double getBaseLat() {
        return baseLat;
    }

    public double getBaseLong() {
        return baseLong;
    }

    /**
     * Logs both coordinates at debug level on each call, then returns a new Location carrying the
     * double values without rounding.
     */
    public android.location.Location getBaseLocation() {
        Log.d(TAG, "Base Latitude " + baseLat);
        Log.d(TAG, "Base Longitude " + baseLong);

        android.location.Location base = new android.location.Location("BaseLocation");
        base.setLatitude(baseLat);
        base.setLongitude(baseLong);
        return base;
    }

}

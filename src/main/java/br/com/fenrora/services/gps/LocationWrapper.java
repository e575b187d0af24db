/*
 * Static helpers shared by the location code: storing and reading the last position through
 * PositionsHelper, with time kept in epoch seconds. Also great-circle distance between two
 * locations in metres, the current battery percentage from the sticky battery broadcast, and a
 * short text label for a connectivity type and subtype. None of them keep state of their own;
 * every call builds its own helper or reads fresh system data.
 */
package br.com.fenrora.services.gps;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;

import br.com.fenrora.database.helpers.PositionsHelper;
import br.com.fenrora.exceptions.PositionNotFound;
import br.com.fenrora.models.Position;

public class LocationWrapper {

    /**
     * Time is stored in whole epoch seconds; LocationSender.getSpeed subtracts it from the current
     * second.
     */
    public static void saveLastCoordinate(Context context, Location location) {
        PositionsHelper positions = new PositionsHelper(context);
        positions.insertPosition(System.currentTimeMillis() / 1000, location.getLatitude(), location.getLongitude());
    }

    /**
     * Returns the newest stored position, or throws PositionNotFound when there is none.
     */
    public static Position getLastPosition(Context context) throws PositionNotFound {
        return new PositionsHelper(context).getLastPosition();
    }

    /**
     * Haversine formula on a sphere. Two points one degree of latitude apart on the same meridian
     * give dLat ≈ 0.017453 rad, a ≈ 7.615e-5, c ≈ 0.017453, and dist ≈ 111195 m.
     */
    public static float calculateGeodesicalDistance(Location from, Location to) {
        double lat1 = from.getLatitude();
        double lng1 = from.getLongitude();
        double lat2 = to.getLatitude();
        double lng2 = to.getLongitude();
        // Mean Earth radius, so results are in metres.
        float earthRadius = 6371000; //meters
        double dLat = Math.toRadians(lat2-lat1);
        double dLng = Math.toRadians(lng2-lng1);
        double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                        Math.sin(dLng/2) * Math.sin(dLng/2);
        // The atan2 form keeps c accurate both for very close points and for nearly opposite ones.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        double dist = (earthRadius * c);

        // Narrowed to float: distances of up to a few thousand kilometres still resolve to well
        // under a metre.
        return (float) dist;
    }

    public static int getBatteryPercentage(Context context) {

        IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver does not subscribe to anything; it only returns the last
        // sticky ACTION_BATTERY_CHANGED intent, or null.
        Intent batteryStatus = context.registerReceiver(null, iFilter);

        // -1 is used for both values when no sticky battery intent is available.
        int level = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
        int scale = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;

        // Float division before scaling keeps the fraction: level 3 with scale 5 gives 0.6 × 100 =
        // 60, and the cast then truncates.
        return (int) (level / (float) scale * 100);
    }

    /**
     * Yields "WIFI" for Wi-Fi, the subtype name for the mobile subtypes listed, and "UNK" for any
     * other type or unlisted subtype.
     */
    public static String TypeConnection(int networkType, int networkSubtype){
        String stringTypeConnection = "UNK";

        if (networkType == ConnectivityManager.TYPE_WIFI)
            stringTypeConnection = "WIFI";
        else if (networkType == ConnectivityManager.TYPE_MOBILE){
            // Each case returns the same text as the TelephonyManager constant it matches.
            switch (networkSubtype) {
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    stringTypeConnection = "IDEN";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    stringTypeConnection = "HSDPA";
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    stringTypeConnection = "UMTS";
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    stringTypeConnection = "EVDO_0";
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    stringTypeConnection = "EVDO_A";
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    stringTypeConnection = "LTE";
                    break;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    stringTypeConnection = "EDGE";
                    break;
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    stringTypeConnection = "GPRS";
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    stringTypeConnection = "EVDO_B";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    stringTypeConnection = "HSPAP";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    stringTypeConnection = "HSPA";
                    break;
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    stringTypeConnection = "EHRPD";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    stringTypeConnection = "HSUPA";
                    break;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    stringTypeConnection = "CDMA";
                    break;
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    stringTypeConnection = "1xRTT";
                    break;
            }
        }

        return stringTypeConnection;
    }
}

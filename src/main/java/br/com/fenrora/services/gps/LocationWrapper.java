package br.com.fenrora.services.gps;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;

import br.com.fenrora.database.helpers.PositionsHelper;
import br.com.fenrora.exceptions.PositionNotFound;
import br.com.fenrora.models.Position;

/**
 * Static helpers for stored positions, distance, battery level and connection labels.
 */
public class LocationWrapper {

    public static void saveLastCoordinate(Context context, Location location) {
        PositionsHelper positions = new PositionsHelper(context);
        // The time is stored in seconds, and LocationSender.getSpeed subtracts it from the current
        // second count.
        positions.insertPosition(System.currentTimeMillis() / 1000, location.getLatitude(), location.getLongitude());
    }

    public static Position getLastPosition(Context context) throws PositionNotFound {
        return new PositionsHelper(context).getLastPosition();
    }

    /**
     * Haversine great-circle distance in meters on a sphere of radius 6 371 000 m, ignoring
     * altitude. For example, 0.001° of latitude gives about 111 m.
     */
    public static float calculateGeodesicalDistance(Location from, Location to) {
        double lat1 = from.getLatitude();
        double lng1 = from.getLongitude();
        double lat2 = to.getLatitude();
        double lng2 = to.getLongitude();
        float earthRadius = 6371000; //meters
        double dLat = Math.toRadians(lat2-lat1);
        double dLng = Math.toRadians(lng2-lng1);
        double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                        Math.sin(dLng/2) * Math.sin(dLng/2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        double dist = (earthRadius * c);

        return (float) dist;
    }

    public static int getBatteryPercentage(Context context) {

        IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Passing a null receiver only returns the last sticky battery intent; nothing stays
        // registered.
        Intent batteryStatus = context.registerReceiver(null, iFilter);

        int level = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
        int scale = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;

        // Scales the level to 0–100, e.g. level 45 on scale 50 gives 90.
        return (int) (level / (float) scale * 100);
    }

    /**
     * Transport 1 gives "WIFI" and 0 looks up the mobile code in the table. Any other transport or
     * unlisted mobile code gives "UNK".
     */
    public static String TypeConnection(int getTransport, int getTypeMobile){
        String stringTypeConnection = "UNK";

        if (getTransport == 1)
            stringTypeConnection = "WIFI";
        else if (getTransport == 0){
            switch (getTypeMobile) {
                case 11:
                    stringTypeConnection = "IDEN";
                    break;
                case 8:
                    stringTypeConnection = "HSDPA";
                    break;
                case 3:
                    stringTypeConnection = "UMTS";
                    break;
                case 5:
                    stringTypeConnection = "EVDO_0";
                    break;
                case 6:
                    stringTypeConnection = "EVDO_A";
                    break;
                case 13:
                    stringTypeConnection = "LTE";
                    break;
                case 2:
                    stringTypeConnection = "EDGE";
                    break;
                case 1:
                    stringTypeConnection = "GPRS";
                    break;
                case 12:
                    stringTypeConnection = "EVDO_B";
                    break;
                case 15:
                    stringTypeConnection = "HSPAP";
                    break;
                case 10:
                    stringTypeConnection = "HSPA";
                    break;
                case 14:
                    stringTypeConnection = "EHRPD";
                    break;
                case 9:
                    stringTypeConnection = "HSUPA";
                    break;
                case 4:
                    stringTypeConnection = "CDMA";
                    break;
                case 7:
                    stringTypeConnection = "1xRTT";
                    break;
            }
        }

        return stringTypeConnection;
    }
}

package br.com.fenrora.services.gps;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;

import br.com.fenrora.models.User;
import br.com.fenrora.preferences.PreferencesManager;
import br.com.fenrora.utils.NetworkUtils;
import br.com.fenrora.utils.SessionUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.Date;

/**
 * Location receiver for Android versions before O, started by LocationMonitor and
 * StartUpReceiver. It requests the same fused updates as LocationReceiver_v26, without the
 * foreground notification, and hands a location to LocationSender at most once every
 * THRESHOLD_INTERVAL seconds. The fixes in between are stored as positions.
 */
public class LocationReceiverBO extends Service implements LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = LocationReceiverBO.class.getName();
    /**
     * Same intervals as LocationReceiver_v26: a fix every 5 seconds.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 5000;
    private static final long FAST_INTERVAL_CEILING_IN_MILLISECONDS = 5000;

    // Seconds
    private static final int THRESHOLD_INTERVAL = 58;

    private LocationRequest mLocationRequest;
    private GoogleApiClient mLocationClient;

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate called");

        // Create the LocationRequest object
        mLocationRequest = LocationRequest.create();
        // Use high accuracy
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setFastestInterval(FAST_INTERVAL_CEILING_IN_MILLISECONDS);

        mLocationClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        mLocationClient.connect();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.i(TAG, "onStart called");

        // LocationMonitor starts the service again every 5 minutes. A running service only
        // reconnects a client that is down.
        if (!mLocationClient.isConnected() && !mLocationClient.isConnecting()) {
            mLocationClient.connect();
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.i(TAG, "Not able to connect to Google Play Service: " + connectionResult.getErrorCode());
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.i(TAG, "Location Client is Connected");

        // Without fine location no fixes arrive; the missing permission is stored as
        // LocationReceiver_v26 does.
        if (ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, mLocationRequest, this);
            PreferencesManager.putBoolean(this, "pref_access_fine_location_permission", true);
        } else {
            Log.i(TAG, "Permission to access FINE LOCATION not granted");
            PreferencesManager.putBoolean(this, "pref_access_fine_location_permission", false);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.i(TAG, "Connection suspended to Google API services: " + cause);
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.i(TAG, "onLocationChanged() called");

        // A logged-out user stops the updates and the service.
        User user = SessionUtils.loadUser(this);
        if (user == null || !SessionUtils.isUserLogged(getBaseContext())) {
            Log.d(TAG, "User is not logged and/or Utility not found");
            LocationServices.FusedLocationApi.removeLocationUpdates(mLocationClient, this);
            this.stopSelf();
            return;
        }

        // Send at most once every THRESHOLD_INTERVAL seconds
        long currentTime = new Date().getTime() / 1000;
        long lastTimeSaved = PreferencesManager.getLong(getBaseContext(), "pref_last_location_sent_at");
        long diff = currentTime - lastTimeSaved;
        Log.i(TAG, "Diff: " + diff);

        if (diff >= THRESHOLD_INTERVAL) {
            Log.i(TAG, "Sending location to server");
            // LocationSender posts it on its own worker thread, or counts the missing network.
            startService(new Intent(this, LocationSender.class).putExtra("location", location));

            // LocationSender reports nothing back, so the hand-off time is stored as the sent
            // time, and only when there is a network to send on.
            if (NetworkUtils.isNetworkAvailable(getBaseContext())) {
                PreferencesManager.putLong(getBaseContext(), "pref_last_location_sent_at", currentTime);
            }
        } else {
            Log.d(TAG, "Saving location polyline: " + location.getLatitude() + ", " + location.getLongitude());
            // Don't send the data, just keep logging the coordinates
            LocationWrapper.saveLastCoordinate(getBaseContext(), location);
        }
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Service is destroyed");
        // Updates can only be removed through a connected client.
        if (mLocationClient != null && mLocationClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mLocationClient, this);
        }
        super.onDestroy();
    }
}

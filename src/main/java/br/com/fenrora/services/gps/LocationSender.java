/*
 * Receives a device location through an intent and posts it as JSON to a REST endpoint for the
 * logged-in user. If the network is unavailable, it increments a preference counter instead. That
 * counter is reset to zero only after a 2xx response. The body combines the user's ids, the
 * coordinates, a speed estimated from the last position stored through LocationWrapper, and the
 * distance from the user's base location (-1 when no base is set). It also carries an availability
 * flag read from default shared preferences and the app version name.
 */
package br.com.fenrora.services.gps;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import br.com.fenrora.exceptions.PositionNotFound;
import br.com.fenrora.models.Position;
import br.com.fenrora.models.User;
import br.com.fenrora.preferences.PreferencesManager;
import br.com.fenrora.services.R;
import br.com.fenrora.utils.NetworkUtils;
import br.com.fenrora.utils.SessionUtils;

import java.io.IOException;
import java.util.Date;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationSender extends IntentService {

    /**
     * Serves both as the log tag and as the name IntentService gives its worker thread.
     */
    private static final String TAG = LocationSender.class.getName();

    private static final String LOCATION_KEY = "location";

    private static final String JSON_MIME_TYPE = "application/json";

    /**
     * Media type handed to RequestBody.create so the POST declares UTF-8 JSON.
     */
    public static final MediaType JSON = MediaType.parse(JSON_MIME_TYPE + "; charset=utf-8");

    public LocationSender() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "location received");

        // The location must be put under the "location" extra by whoever starts this service.
        Location receivedLocation = intent.getParcelableExtra(LOCATION_KEY);

        // postLocation runs synchronously here, which is why its blocking HTTP call is acceptable:
        // onHandleIntent runs on the IntentService worker thread.
        if (NetworkUtils.isNetworkAvailable(this.getBaseContext())) {
            postLocation(this, receivedLocation);
        } else {
            Log.w(TAG, "Network is unreachable. Can not insert location. Increasing network not available counter");

            // Read-increment-write with no reset on this path. Three offline intents in a row
            // leave the counter at 3 until a later successful post sets it back to 0.
            int network_not_available_counter = PreferencesManager.getInt(getBaseContext(), "pref_network_not_available_counter");
            PreferencesManager.putInt(getBaseContext(), "pref_network_not_available_counter", network_not_available_counter + 1);
        }
    }

    /**
     * The three guards below return before any network call, and they leave the offline counter
     * untouched.
     */
    public void postLocation(Context context, Location location) {

        User user = SessionUtils.loadUser(this);
        String api_key = SessionUtils.loadApiKey(getBaseContext());
        String protocol = getString(R.string.protocol);
        String host = getString(R.string.host);

        if (user == null) {
            Log.w(TAG, "Utility not found");
            return;
        }

        if (!SessionUtils.isUserLogged(getBaseContext())) {
            Log.w(TAG, "User is not logged");
            return;
        }

        if (TextUtils.isEmpty(api_key)) {
            Log.w(TAG, "API Key is empty.");
            return;
        }

        String resource = "/autem/api/v4.2/clients/" + user.getClientId() + "/mobile_users/" + user.getId() + "/location";
        String url = protocol + "://" + host + resource;
        // Sentinel sent as "distance" when the user has no usable base coordinates.
        long distance = -1;

        // A base of exactly (0, 0) is treated as unset.
        if (user.getBaseLatitude() == 0 && user.getBaseLongitude() == 0) {
            Log.i(TAG, "Invalid base coordinates.");
        } else {
            // The cast truncates the metre value, so 152.8 m is sent as 152.
            distance = (long) LocationWrapper.calculateGeodesicalDistance(user.getBaseLocation(), location);
            Log.i(TAG, "Distance from base is (meters) " + distance);
        }

        JSONObject body = serializeLocationToJson(location, user, distance);

        OkHttpClient client = new OkHttpClient();

        try {
            Log.d(TAG, "URL: " + url);
            Log.d(TAG, "BODY: " + body);

            RequestBody rbody = RequestBody.create(JSON, body.toString());
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("Authorization", api_key)
                    .post(rbody)
                    .build();

            // execute blocks until the server answers or throws IOException. In that case the
            // failure is only logged and the counter is neither reset nor incremented.
            Response response = client.newCall(request).execute();

            int response_code = response.code();
            // The status code is read before closing, and closing releases the underlying
            // connection.
            response.close();

            // Integer division groups status codes by class: 201 / 100 == 2 counts as success,
            // while 404 / 100 == 4 falls to the error log.
            if (response_code / 100 == 2) {
                Log.i(TAG, "New location inserted successfully");

                Log.i(TAG, "Cleaning up preference network no available counter");
                PreferencesManager.putInt(getBaseContext(), "pref_network_not_available_counter", 0);
            } else {
                Log.e(TAG, "Could not insert the new location: " + response_code);
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Returns null when the package lookup fails, and serializeLocationToJson then leaves out the
     * "Version" key.
     */
    public String getVersionName() {
        String version_name = null;

        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version_name = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.i(TAG, "Could not retrieve version info: " + e.getMessage());
        }

        return version_name;
    }

    /**
     * If a put throws JSONException, the object is still returned with whatever keys were added
     * before the failure.
     */
    public JSONObject serializeLocationToJson(Location location, User user, long distance) {
        JSONObject json = new JSONObject();

        try {
            // Seconds since the epoch, the same unit LocationWrapper uses when storing positions.
            Long current_epoch = (new Date()).getTime() / 1000;
            json.put("Time", current_epoch);
            json.put("ClientID", user.getClientId());
            json.put("MobileUserId", user.getId());
            json.put("EmployerID", user.getEmployerId());
            json.put("UtilityID", user.getUtilityId());
            json.put("Latitude", location.getLatitude());
            json.put("Longitude", location.getLongitude());
            json.put("Speed", getSpeed(location));
            json.put("distance", distance);
            json.put("Available", getUtilityStatus());

            String version_name = getVersionName();

            if (version_name != null) {
                json.put("Version", version_name);
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }

        return json;
    }

    /**
     * Average speed in meters per second from the last stored position to this location, e.g. 300
     * m over 60 s gives 5. Returns 0 when no position is stored or it was stored this same second.
     */
    private float getSpeed(Location location) {
        Log.i(TAG, "Calculating speed");
        float speed = 0;

        try {
            // Throws PositionNotFound when nothing has been stored, which leaves speed at 0.
            Position position = LocationWrapper.getLastPosition(getBaseContext());
            float distance = LocationWrapper.calculateGeodesicalDistance(position.getLocation(), location);
            // Both terms are in epoch seconds, because saveLastCoordinate stores time divided by
            // 1000.
            long time_interval = (System.currentTimeMillis() / 1000) - position.getTime();

            Log.i(TAG, "Distance: " + distance);
            Log.i(TAG, "Time Interval: " + time_interval);

            // A zero or negative interval (same second, or a clock set backwards) yields 0 instead
            // of a division by zero or a negative speed.
            speed = time_interval > 0 ? distance / time_interval : 0;
        } catch (PositionNotFound e) {
            Log.d(TAG, "Last position could not be found", e);
        }

        return speed;
    }

    /**
     * Reads "pref_receive_tasks" and treats an unset preference as true, then maps the flag to 1
     * or 0 for the JSON body.
     */
    public int getUtilityStatus() {
        boolean is_available = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_receive_tasks", true);
        return is_available? 1 : 0;
    }
}

/*
 * Runs as a foreground service that tracks the device through Google Play Services fused location
 * updates and reports it to a REST endpoint. Each accurate fix adds to running totals of distance,
 * speed and accuracy. At most once every 58 seconds, the latest fix is posted on a new worker
 * thread, together with those statistics, battery level and network type; otherwise the fix is
 * saved locally through LocationWrapper. A successful response records the send time in
 * preferences, which onStartCommand also reads to decide whether to cycle the client. The response
 * can then queue task, notification and checklist sync work. Updates begin only after onConnected,
 * and onDestroy asks for a restart while a user is still logged in.
 */
package br.com.fenrora.services.gps;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import br.com.fenrora.database.helpers.ChecklistHelper;
import br.com.fenrora.models.Checklist;
import br.com.fenrora.models.User;
import br.com.fenrora.preferences.PreferencesManager;
import br.com.fenrora.services.R;
import br.com.fenrora.services.checklists.UploadChecklist;
import br.com.fenrora.services.checklists.UploadChecklistAttachment;
import br.com.fenrora.services.notifications.DownloadNotifications;
import br.com.fenrora.services.tasks.RefreshTasks_v26;
import br.com.fenrora.utils.NetworkUtils;
import br.com.fenrora.utils.SessionUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Date;

import okhttp3.MediaType;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for making coordinates requests to Google Play Services
 * and whenever that location is changed, this receiver will post it to the AutEM Server
 * to register the coordinates on the database
 *
 */
public class LocationReceiver_v26 extends Service implements LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = LocationReceiver_v26.class.getName();
    /**
     * Updates are requested every 5,000 ms, and the fastest rate is capped at the same 5,000 ms,
     * so fixes normally arrive about every 5 seconds.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 5000;
    private static final long FAST_INTERVAL_CEILING_IN_MILLISECONDS = 5000;

    /**
     * Accuracy radius in metres. A fix is used for statistics, or as the baseline, only when its
     * accuracy is strictly below 50, so a fix reporting exactly 50.0 m is ignored.
     */
    private static final int THRESHOLD_ACCURACY = 50;
    // Seconds
    private static final int THRESHOLD_INTERVAL = 58;
    /**
     * Seconds between requests for unanswered checklists: 5 * 60 = 300. postLocation compares with
     * a strict greater-than, so the flag is added once 301 or more seconds have passed.
     */
    private static final long CHECKLIST_SYNC_CHECK_INTERNAL = 5 * 60;

    /**
     * Notification channel id. It is created once on API 26+ and is also the channel passed to the
     * notification builder.
     */
    private static final String CHANNEL_ID = "autem_channel_01";


    /**
     * The media type json
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    // Define an object that holds accuracy and frequency parameters
    private LocationRequest mLocationRequest;
    private GoogleApiClient mLocationClient;
    /**
     * Last accepted fix. Distance and elapsed time for each new sample are measured from it, and
     * only fixes that pass the accuracy threshold replace it.
     */
    private Location lastLocation = null;
    /**
     * Running totals since the last post started: speed in km/h, distance in kilometres and
     * accuracy in metres, with countExemple holding the number of samples. They are changed only
     * in onLocationChanged and are zeroed just before a post is launched.
     */
    private double speedSum = 0;
    private float distanceSum = 0;
    private float accuracySum = 0;
    private int countExemple = 0;
    /**
     * When the last post was started, in seconds. The sent timestamp moves only when a post
     * succeeds, so this keeps a slow or failed post from being followed by one on every fix.
     */
    private long lastPostStartedAt = 0;
    /**
     * Fetched lazily on the first start command and reused afterwards.
     */
    private NotificationManager notificationManager;

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate called");

        // Create the LocationRequest object
        mLocationRequest = LocationRequest.create();
        // Use high accuracy
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setFastestInterval(FAST_INTERVAL_CEILING_IN_MILLISECONDS);

        // The client reports back to this service through onConnected or onConnectionFailed.
        // Updates are requested only inside onConnected, so no fix arrives until the asynchronous
        // connect completes.
        mLocationClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        if (!mLocationClient.isConnected()) {
            mLocationClient.connect();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.i(TAG, "onStart called");
        // Runs on every start command, before anything else. A service launched with
        // startForegroundService on API 26+ must call startForeground promptly.
        startUploadForegroundService(CHANNEL_ID);

        if (!mLocationClient.isConnected()) {
            mLocationClient.connect();
        } else {
            // Watchdog: when the client is connected but no post has succeeded for 80 seconds or
            // more, the client is cycled. Reconnecting fires onConnected again, which registers
            // for updates again. Example: last sent at 1000, now 1085, the gap is 85 ≥ 80, so it
            // reconnects.
            long currentTime = new Date().getTime() / 1000;
            long lastTimeSaved = PreferencesManager.getLong(getBaseContext(), "pref_last_location_sent_at");

            if ((currentTime - lastTimeSaved) >= 80) {
                Log.d(TAG, "Trying to reconnect");
                mLocationClient.disconnect();
                mLocationClient.connect();
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }


    private void startUploadForegroundService(String channelId) {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getBaseContext().getSystemService(NOTIFICATION_SERVICE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channel required for API 26+ versions.
            if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel notificationChannel = new NotificationChannel(
                        CHANNEL_ID,
                        "AutEM",
                        NotificationManager.IMPORTANCE_HIGH
                );

                // Enable vibration if needed
                notificationChannel.enableVibration(true);
                notificationChannel.setVibrationPattern(new long[]{400});
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        Notification notification = new NotificationCompat.Builder(getBaseContext(), channelId)
                .setContentText("O AutEM Mobile está em execução…")
                .setSmallIcon(R.drawable.ic_launcher)
                .setOngoing(true)
                .setAutoCancel(false)
                .build();

        // The fixed id 1 means repeated start commands keep a single ongoing notification.
        startForeground(1, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only through start commands.
        return null;
    }



    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Only logs when Google Play services reports a resolvable error
        if (connectionResult.hasResolution()) {
            // No retry is made here; the next connect attempt comes from a later start command.
            Log.i(TAG, "Not able to connect to Google Play Service");
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.i(TAG, "Location Client is Connected");

        // Check Permissions
        int permissionState = ContextCompat.checkSelfPermission(getBaseContext(),
                Manifest.permission.ACCESS_FINE_LOCATION);

        // If the permission is granted, get the location
        // Otherwise, store that the permission is missing
        if (permissionState == PackageManager.PERMISSION_GRANTED) {
            // Registered only when fine location is granted. Without the permission no updates
            // arrive, onLocationChanged never runs, and nothing is posted. The isServicesConnected
            // result is only logged.
            LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, mLocationRequest, this);
            Log.i(TAG, "Service Connect status :: " + isServicesConnected());
            PreferencesManager.putBoolean(this, "pref_access_fine_location_permission", true);
        } else {
            Log.i(TAG, "Permission to access FINE LOCATION not granted");
            PreferencesManager.putBoolean(this, "pref_access_fine_location_permission", false);
        }
    }

    /**
     * Called by Location Services if the connection to the location client is suspended.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        // Only logged; the watchdog in onStartCommand is what cycles the client.
        Log.i(TAG, "Connection suspended to Google API services: " + cause);
    }

    /**
     * Called by Location Services when the location changes
     *
     * @param location {@link Location}
     */
    @Override
    public void onLocationChanged(Location location) {
        Log.i(TAG, "onLocationChanged() called");
        Log.i(TAG, "receiver_v26 called");

        double speed = 0;
        float distance = 0;

        // A sample is counted only when there is a baseline fix and the new fix is accurate.
        // Inaccurate fixes still go on to be posted or saved below.
        if(lastLocation != null && location != null){

            if( location.getAccuracy() < THRESHOLD_ACCURACY ) {
                distance = lastLocation.distanceTo(location);
                long diffInMilliseconds = location.getTime() - lastLocation.getTime();
                // Integer division truncates: 1,500 ms gives 1 s, and anything under 1,000 ms
                // gives 0, which makes speed 0. Example: 100 m over 10 s is 10 m/s * 3.6 = 36
                // km/h.
                long diffInSeconds = diffInMilliseconds / 1000;

                speed = diffInSeconds > 0 ? ((double) distance / (double) diffInSeconds) * 3.6 : 0; // to km/h

                // Metres are converted to kilometres, so a 250 m step adds 0.25.
                distanceSum += (distance / 1000); // in kilometers

                // On API 26+, when the fix carries its own speed, that speed replaces the computed
                // one if its reported speed accuracy, converted to km/h, is below the constant.
                // Otherwise the distance-based value stays.
                if (location.hasSpeed() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    double diagonal_speed = location.getSpeedAccuracyMetersPerSecond() * 3.6;
                    if (diagonal_speed < 38.46153846153846) {
                        speed = location.getSpeed() * 3.6; // to km/h
                    }
                }

                accuracySum += location.getAccuracy();
                speedSum += speed;
                countExemple += 1;
                // The fix's speed is overwritten with the km/h value chosen above. Any later read
                // of this Location's speed, including as lastLocation, sees km/h rather than m/s.
                location.setSpeed((float) speed);
                lastLocation = location;
            }
        }else{
            // The first accepted fix only becomes the baseline and adds no sample, so averages
            // start with the second accepted fix.
            if( location.getAccuracy() < THRESHOLD_ACCURACY ) {
                lastLocation = location;
            }
        }

        Log.i(TAG, "countExemple: " + countExemple);
        Log.i(TAG, "Distance All: " + distanceSum);
        Log.i(TAG, "Speed: " + speed);
        Log.i(TAG, "Accuracy: " + location.getAccuracy());

        // Verifies if the user is logged to avoid background processing when the user has
        // logged out from app and the location service was not stopped
        User user = SessionUtils.loadUser(this);
        // On logout, updates are removed and the service stops itself. onDestroy then finds no
        // logged user and sends no restart broadcast.
        if (user == null || !SessionUtils.isUserLogged(getBaseContext())) {
            Log.d(TAG, "User is not logged and/or Utility not found");
            LocationServices.FusedLocationApi.removeLocationUpdates(mLocationClient, this);
            this.stopSelf();
            return;
        }

        Log.i(TAG, "User is logged, continuing...");

        // Send at most once every THRESHOLD_INTERVAL seconds
        long currentTime = new Date().getTime() / 1000;
        long lastTimeSaved = PreferencesManager.getLong(getBaseContext(), "pref_last_location_sent_at");
        Log.i(TAG, "Last location sent at: " + lastTimeSaved);

        // Two gates must both pass: 58 seconds since the last successful post, and 58 seconds
        // since the last post started. Example: last sent at 1000, last started at 1070, now 1100.
        // The diff of 100 passes, but 30 fails, so the fix is only saved locally.
        long diff = currentTime - lastTimeSaved;
        Log.i(TAG, "Diff: " + diff);

        if (diff >= THRESHOLD_INTERVAL && currentTime - lastPostStartedAt >= THRESHOLD_INTERVAL) {
            Log.i(TAG, "Sending location to server");
            // Starting location waypoint upload
            if (NetworkUtils.isNetworkAvailable(getBaseContext())) {
                // Battery percentage and the connection type label come from LocationWrapper; the
                // label is built from the active network's type and subtype.
                int batLevel = LocationWrapper.getBatteryPercentage(getApplicationContext());
                Log.i(TAG, "Baterry Porc: " + batLevel);

                ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = cm.getActiveNetworkInfo();

                String signal = LocationWrapper.TypeConnection(netInfo.getType(), netInfo.getSubtype());
                Log.i(TAG, "Network Type: " + signal);

                // Distance is sent as the total kilometres since the last post, not as an average.
                // Accuracy and speed are averaged: an accuracySum of 60 over 3 samples gives 20.
                float distance_mean = distanceSum;

                // No samples yet: report zero instead of NaN, which the JSON body rejects
                float accuracy_mean = countExemple > 0 ? accuracySum / countExemple : 0;
                float speed_mean = countExemple > 0 ? (float) speedSum / countExemple : 0;

                // Resets the counters
                countExemple = 0;
                speedSum = 0;
                accuracySum = 0;
                distanceSum = 0;

                Log.i(TAG, "distanceSum: "+distanceSum);
                Log.i(TAG, "speedSum: "+speedSum);
                Log.i(TAG, "accuracySum: "+accuracySum);

                // Final copies let the anonymous Runnable capture these values.
                final Location location2Post = location;
                final float accuracy_final = accuracy_mean;
                final float speed_final = speed_mean;
                final float distance_final = distance_mean;
                final int batLevelFinal = batLevel;
                final String signalFinal = signal;
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        postLocation(location2Post, speed_final, accuracy_final, distance_final, batLevelFinal, signalFinal);
                    }
                };

                // Network I/O runs off the callback thread, on a new thread for each post.
                Thread nonUIThread = new Thread(task);
                nonUIThread.start();
                lastPostStartedAt = currentTime;
            }else{
                Log.w(TAG, "Network is unreachable. Can not insert location. Increasing network not available counter");
                // Offline path: the counter is incremented, lastPostStartedAt is left unchanged
                // and the fix is not saved, so the next fix tries to post again.
                int currentNotAvailablueCounter = PreferencesManager.getInt(getBaseContext(), "pref_network_not_available_counter");
                PreferencesManager.putInt(getBaseContext(), "pref_network_not_available_counter", currentNotAvailablueCounter + 1);
            }
        } else {
            // Fixes inside the 58-second window are stored with LocationWrapper.saveLastCoordinate
            // instead of being posted.
            Log.d(TAG, "Saving location polyline: " + location.getLatitude() + ", " + location.getLongitude());

                // Don't send the data, just keep logging the coordinates to send them on the next iteration
                LocationWrapper.saveLastCoordinate(getBaseContext(), location);
        }
    }

    /**
     * POST request to save the location on the server
     * @param location {@link Location}
     */
    private void postLocation(Location location, float speed_final, float accuracy_final, float distance_final, int batLevel, String signal ) {
        // Getting user and API key from session
        User user = SessionUtils.loadUser(this);
        // This runs on the worker thread. The session is checked again because it can change
        // between scheduling and running; each failed check returns without touching preferences.
        String apiKey = SessionUtils.loadApiKey(getBaseContext());
        String protocol = getString(R.string.protocol);
        String host = getString(R.string.host);

        //TEST if location service still necessary
        if (user == null) {
            Log.w(TAG, "Utility not found");
            return;
        }

        //TEST if The User is Logged
        if (!SessionUtils.isUserLogged(getBaseContext())) {
            Log.w(TAG, "User is not logged");
            return;
        }

        if (TextUtils.isEmpty(apiKey)) {
            Log.w(TAG, "API Key is empty.");
            return;
        }
        String paramsString = "/autem/api/v4.2";
        // The path carries the user's client id and mobile user id. The query asks the server to
        // report task and notification sync state in its response.
        paramsString += "/clients/" + user.getClientId() + "/mobile_users/" + user.getId() + "/location?getSyncTasks=true&getSyncNotifications=true";

        long currentTime = new Date().getTime() / 1000;
        long lastCheck = PreferencesManager.getLong(getBaseContext(), "pref_last_checklist_sync_checked_at");
        long diffForSync = currentTime - lastCheck;

        Log.d(TAG, "postLocation: Check if send checklist sync " + diffForSync + " - " + currentTime + " - " + lastCheck);


        Log.d(TAG, "postLocation: diffForSync " + diffForSync);

        // The checklist timestamp is written when the flag is added, before the outcome is known.
        // Even a failed post therefore pushes the next checklist query 300 seconds out.
        if (diffForSync > CHECKLIST_SYNC_CHECK_INTERNAL) {
            paramsString += "&getChecklistsNotAnswered=true";
            long timeInSeconds = new Date().getTime() / 1000;
            PreferencesManager.putLong(getBaseContext(), "pref_last_checklist_sync_checked_at", timeInSeconds);
        }

        String url = protocol + "://" + host + paramsString;

        // -1 marks an unknown base, meaning both base coordinates are exactly 0.0. Otherwise the
        // distance from base is in metres, truncated to a whole number.
        long diff = -1;
        if (user.getBaseLatitude() == 0.0 && user.getBaseLongitude() == 0.0) {
            Log.i(TAG, "Invalid base coordinates.");
        } else {
            diff = (long) LocationWrapper.calculateGeodesicalDistance(user.getBaseLocation(), location);
            Log.i(TAG, "Distance from base is (meters) " + diff);
        }
        JSONObject jsonLocation = serializeLocationToJson(location, user, speed_final, accuracy_final, diff, distance_final, batLevel, signal);
        Log.i(TAG, url);
        Log.i(TAG, jsonLocation.toString());
        Log.i(TAG, "Body size [Bytes]: " + jsonLocation.toString().length());

        HttpPost post = new HttpPost(url);
        try {
            StringEntity entity = new StringEntity(jsonLocation.toString());
            post.addHeader("Content-Type", "application/json");
            post.addHeader("Accept", "application/json");
            post.addHeader("Authorization", apiKey);
            post.setEntity(entity);

            for (Header header : post.getAllHeaders()) {
                // Keep the API key out of the logs
                String headerValue = "Authorization".equals(header.getName()) ? "***" : header.getValue();
                Log.d(TAG, "[Request Header] " + header.getName() + ": " + headerValue);
            }

            // A new client is created for each post, and its connection manager is shut down once
            // the body has been read.
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpResponse response = httpClient.execute(post);
            int statusCode = response.getStatusLine().getStatusCode();

            String responseBody;

            Log.i(TAG, "RESPONSE");
            Log.i(TAG, response.getStatusLine().toString());

            StringBuilder sb = new StringBuilder();
            String line;
            // The body is read line by line and joined without line breaks, which is enough for
            // parsing it as JSON.
            InputStream is = response.getEntity().getContent();
            BufferedReader oReader = new BufferedReader(new InputStreamReader(is));

            while ((line = oReader.readLine()) != null) {
                sb.append(line);
            }

            responseBody = sb.toString();
            oReader.close();
            httpClient.getConnectionManager().shutdown();
            Log.i(TAG, "BODY: " + responseBody);

            for (Header header : response.getAllHeaders()) {
                Log.i(TAG, "[Response Header] " + header.getName() + ": " + header.getValue());
            }

            // Only HTTP 200 counts as success. Other codes are just logged, and the sent timestamp
            // does not move.
            if (statusCode == HttpStatus.SC_OK) {
                Log.i(TAG, "New location inserted successfully");
                Log.i(TAG, "Cleaning up preference network no available counter");
                long currentTimestamp = new Date().getTime() / 1000;
                PreferencesManager.putInt(getBaseContext(), "pref_network_not_available_counter", 0);
                // This timestamp is only written on HTTP 200, and it is the time of the response,
                // not of the fix. While posts fail, the first fix 58 seconds after the last attempt
                // starts another one.
                PreferencesManager.putLong(getBaseContext(), "pref_last_location_sent_at", currentTimestamp);

                // Checks run in this order: tasks, notifications, checklists. A JSONException,
                // such as a body that is not an object or a non-numeric value, skips the rest and
                // lands in the catch below. The sent timestamp has already been saved by then.
                JSONObject jsonResponse = new JSONObject(responseBody);
                checkSyncTasks(jsonResponse);
                checkSyncNotifications(jsonResponse);
                checkSyncChecklists(jsonResponse);
            } else {
                Log.e(TAG, "Could not insert the new location: " + statusCode);
            }
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    private void checkSyncNotifications(JSONObject jsonResponse) throws JSONException {
        // A value of 0 queues DownloadNotifications. Any other number is only logged, and a
        // missing key changes nothing.
        if (jsonResponse.has("sync_notifications_received")) {
            int sync_notifications_received = jsonResponse.getInt("sync_notifications_received");
            if (sync_notifications_received == 0) {
                Log.i(TAG, "sync_notifications_received is 0, must sync");
                DownloadNotifications.enqueueWork(this, new Intent());
            } else {
                Log.i(TAG, "sync_notifications_received is ok: " + sync_notifications_received);
            }
        } else {
            Log.i(TAG, "sync_tasks_received not present in response");
        }
    }

    private void checkSyncTasks(JSONObject jsonResponse) throws JSONException {
        // A value of 0 queues RefreshTasks_v26. Any other number is only logged, and a missing key
        // changes nothing.
        if (jsonResponse.has("sync_tasks_received")) {
            int sync_tasks_received = jsonResponse.getInt("sync_tasks_received");
            if (sync_tasks_received == 0) {
                Log.i(TAG, "sync_tasks_received is 0, must sync");
                RefreshTasks_v26.enqueueWork(this, new Intent());
            } else {
                Log.i(TAG, "sync_tasks_received is ok: " + sync_tasks_received);
            }
        } else {
            Log.i(TAG, "sync_tasks_received not present in response");
        }
    }

    /**
     * Check the checklist on the database
     *
     * @param jsonResponse response from the API
     * @throws JSONException in case of error to parse the json
     */
    private void checkSyncChecklists(JSONObject jsonResponse) throws JSONException {
        Log.d(TAG, "checkSyncChecklists: Starting check");
        // Each entry with a checklist_id must also have revision_id; otherwise getLong throws, and
        // the loop ends. A resync happens when the local revision is at least the API's and the
        // checklist is answered locally. Example: local "4-ab" gives 4, the API sends 3, and it is
        // answered, so it resyncs. A local 2, or a checklist missing from the database, is
        // skipped.
        if (jsonResponse.has("checklists_not_answered")) {
            JSONArray checklistsNotAnswered = jsonResponse.getJSONArray("checklists_not_answered");

            if (checklistsNotAnswered.length() > 0) {
                Log.d(TAG, "checkSyncChecklists: checklists not answered found");
                for (int i = 0; i < checklistsNotAnswered.length(); i++) {
                    JSONObject jsonChecklist = checklistsNotAnswered.getJSONObject(i);

                    if (jsonChecklist.has("checklist_id")) {
                        String checklistId = jsonChecklist.getString("checklist_id");
                        Log.d(TAG, "checkSyncChecklists: verifying checklist " + checklistId);
                        long expectedRevisionId = jsonChecklist.getLong("revision_id");
                        // A new helper is created for each entry that has an id.
                        ChecklistHelper checklistHelper = new ChecklistHelper(this.getBaseContext());
                        Checklist checklist = checklistHelper.get(checklistId);

                        Log.d(TAG, "checkSyncChecklists: RevisionFromApi: " + expectedRevisionId);
                        Log.d(TAG, "checkSyncChecklists: checklist: " + (checklist != null));

                        if (checklist != null) {
                            long currentRevisionId = this.getRevisionId(checklist.getRevision());

                            Log.d(TAG, "checkSyncChecklists: currentRevisionId: " + currentRevisionId);
                            Log.d(TAG, "checkSyncChecklists: Logic " + checklist.isAnswered() + " - " + checklist.isAnsweredSync());

                            if (currentRevisionId >= expectedRevisionId && checklist.isAnswered()) {
                                resynchronizeChecklist(checklistId, expectedRevisionId, checklistHelper, checklist, currentRevisionId);
                            }
                        }
                    }
                }
            }
        } else {
            Log.i(TAG, "sync_tasks_received not present in response");
        }
    }

    /**
     * Push the checklist to the server again with all their answers and attachments.
     *
     * @param checklistId id of the checklist
     * @param expectedRevisionId expected id revision returned by the API
     * @param checklistHelper helper for the checklist
     * @param checklist {@link Checklist}
     * @param currentRevisionId current revision id on the device
     */
    private void resynchronizeChecklist(String checklistId, long expectedRevisionId, ChecklistHelper checklistHelper, Checklist checklist, long currentRevisionId) {
        Log.d(TAG, "checkSyncChecklists: current revision is " + currentRevisionId + "but in API is " + expectedRevisionId + "uploading...");
        // Both sync flags are cleared and persisted before uploads start, so the upload actions
        // find the checklist pending. Attachments are started before the checklist itself.
        checklist.setUploadedSync(false);
        checklist.setAnsweredSync(false);
        checklistHelper.update(checklist);

        UploadChecklistAttachment.startUploadAttachmentsAction(this.getBaseContext(), checklistId);
        UploadChecklist.startUploadChecklistAction(this.getBaseContext(), checklistId);
    }

    /**
     * Returns the current revision id of the checklist
     *
     * @param revisionId revision id of the checklist
     * @return current revision id of the checklist
     */
    private long getRevisionId(String revisionId) {
        // Takes the number before the first hyphen: "3-abc" gives 3 and "5" gives 5, while null or
        // an empty string gives 1.
        if (revisionId == null || revisionId.equals("")) {
            return 1;
        }
        String[] revision = revisionId.split("-");
        return Long.parseLong(revision[0]);
    }

    /**
     * Verify if Google Play Services is available on the device
     * @return boolean True if available, false, otherwise
     */
    private boolean isServicesConnected() {
        // Check that Google Play services is available
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        // If Google Play services is available
        return (resultCode == ConnectionResult.SUCCESS);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Service is destroyed");
        // Updates are removed only while connected; the client itself is not disconnected here.
        if (mLocationClient != null && mLocationClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mLocationClient, this);
        }

        // Resetting the service on its death
        if (SessionUtils.loadUser(this) != null && SessionUtils.isUserLogged(getBaseContext())) {
            Intent intentBroadcast = new Intent("br.com.fenrora.receivers.RestartLocationServiceReceiver");
            intentBroadcast.setPackage(getPackageName());
            getBaseContext().sendBroadcast(intentBroadcast);
        } else {
            Log.w(TAG, "User is not logged and/or Utility not found");
        }
        super.onDestroy();
    }

    /**
     * Prepare the json based on the code parameters
     * @param location {@link Location}
     * @param user {@link User}
     * @param infoSpeed Speed
     * @param infoAccuracy Accuracy
     * @param distance Distance from the base
     * @param infoDistance Distance travelled
     * @param infoBattery Baterry
     * @param infoSignal Network type
     * @return JSONObject
     */
    public JSONObject serializeLocationToJson(Location location, User user, float infoSpeed, float infoAccuracy, long distance, float infoDistance, int infoBattery, String infoSignal) {
        // On JSONException, the partly filled object is returned and posted as it is.
        JSONObject json = new JSONObject();
        try {
            // Time is the moment of sending, in seconds, not the fix's own time.
            long timeStamp = new Date().getTime() / 1000;
            json.put("Time", timeStamp);
            json.put("ClientID", user.getClientId());
            json.put("MobileUserId", user.getId());
            json.put("EmployerID", user.getEmployerId());
            json.put("UtilityID", user.getUtilityId());
            json.put("Latitude", location.getLatitude());
            json.put("Longitude", location.getLongitude());
            json.put("Speed", infoSpeed);
            json.put("info_gps_accuracy", infoAccuracy);
            json.put("info_signal", infoSignal);

            json.put("info_distance", infoDistance);
            json.put("info_battery", infoBattery);
            // distance is metres from the base, or -1, while info_distance is kilometres travelled
            // since the last post.
            json.put("distance", distance);

            // Sent as 1 or 0.
            json.put("Available", this.getUtilityStatus());
            json.put("Version", "1.0.117");
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        return json;
    }

    public int getUtilityStatus() {
        // The preference defaults to true, so an unset pref_receive_tasks reports 1.
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_receive_tasks", true) ? 1 : 0;
    }
}

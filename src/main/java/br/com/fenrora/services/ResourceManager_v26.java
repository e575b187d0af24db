/*
 * Runs the same login, network-counter and GPS checks as the IntentService variant, but as a
 * JobIntentService whose work is queued through enqueueWork. A logged-in user with GPS unusable,
 * or with a network failure counter of 10 or more, gets one notification that opens MainActivity,
 * plus a 400 ms vibration. There is no repeating alarm here: each run for a logged-in user ends by
 * calling AlarmReceiver.setAlarm with false and then stopSelf.
 */
package br.com.fenrora.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import br.com.fenrora.activities.MainActivity;
import br.com.fenrora.preferences.PreferencesManager;
import br.com.fenrora.receivers.AlarmReceiver;
import br.com.fenrora.utils.GPSUtils;
import br.com.fenrora.utils.SessionUtils;

public class ResourceManager_v26 extends JobIntentService {

    private static final String TAG = ResourceManager_v26.class.getName();

    /**
     * Every enqueueWork call for this class must use this id; it differs from the 1020 used by
     * AudioDownloader_v26.
     */
    private static final int JOB_ID = 1000;
    private static final long REFRESH_INTERVAL = 60 * 1000; //1min
    private static final int RESOURCE_MANAGER_NOTIFICATION = 8;

    @Override
    protected void onHandleWork(Intent intent) {
        Log.i(TAG, "onHandleWork called");

        boolean logged = SessionUtils.isUserLogged(getBaseContext());
        // A logged-out user ends the run here, so the AlarmReceiver.setAlarm call below is
        // skipped.
        if (!logged) {
            Log.i(TAG, "User is not logged");
            stopSelf();
            return;
        }

        // Values of 10 or more count as an outage and are reset to 0. For example, 11 reports the
        // network unavailable once, and the next runs count up again from 0.
        int networkNotAvailableCounter = PreferencesManager.getInt(getBaseContext(), "pref_network_not_available_counter");
        boolean networkAvailable = true;
        // after 10 recorded failures the network is reported as unavailable and the counter restarts
        if (networkNotAvailableCounter >= 10) {
            networkAvailable = false;
            PreferencesManager.putInt(getBaseContext(), "pref_network_not_available_counter", 0);
        }

        boolean isFineLocationAllowed = checkAccessFineLocation();
        // False when either the provider is off or fine-location permission is denied.
        boolean gpsEnabled = isGPSEnabled() && isFineLocationAllowed;

        Log.d(TAG, "Network not available counter: " + networkNotAvailableCounter);
        Log.d(TAG, "Network available: " + networkAvailable);
        Log.d(TAG, "Permission to ACCESS_FINE_LOCATION: " + isFineLocationAllowed);
        Log.d(TAG, "GPS enabled: " + gpsEnabled);


        // One combined notification and a vibration only when something is missing.
        if (!networkAvailable || !gpsEnabled) {
            showNotification(gpsEnabled, networkAvailable);

            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(400);
        }

        // Reached only for a logged-in user, after the checks and any alert.
        AlarmReceiver.setAlarm(getBaseContext(), false);

        stopSelf();
    }

    /**
     * Entry point for callers: queues the intent so that onHandleWork runs it on the job's
     * background thread.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, ResourceManager_v26.class, JOB_ID, work);
    }

    private boolean checkAccessFineLocation() {
        return GPSUtils.checkGPSPermission(getBaseContext());
    }

    private boolean isGPSEnabled() {
        return GPSUtils.isGPSEnabled(this);
    }

    private void showNotification(boolean gpsEnabled, boolean networkAvailable) {
        PendingIntent resultPendingIntent;
        // Any network problem routes the tap to configurations, and a GPS-only problem to the task
        // list. Both use request code 0 with FLAG_UPDATE_CURRENT, so the latest extras replace
        // earlier ones.
        if (!networkAvailable) {
            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.putExtra("action", "action_navigate_configurations");
            resultPendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.putExtra("tasklist", 1);
            resultPendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        String text = createNotificationText(gpsEnabled, networkAvailable);

        Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_launcher)
                .setAutoCancel(true)
                .setContentIntent(resultPendingIntent)
                .build();

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(RESOURCE_MANAGER_NOTIFICATION, notification);
    }

    private String createNotificationText(boolean gpsEnabled, boolean networkAvailable) {
        // GPS only gives the GPS message and network only gives the network message. Both give the
        // GPS message, ".\n", then the network message.
        String text = null;

        if (!gpsEnabled) {
            text = getString(R.string.error_gps_not_enabled);
        }

        if (!networkAvailable) {
            if (!gpsEnabled) {
                text += ".\n" + getString(R.string.error_network_not_available);
            } else {
                text = getString(R.string.error_network_not_available);
            }
        }

        return text;
    }
}

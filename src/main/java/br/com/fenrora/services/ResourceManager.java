/*
 * Periodically checks, for a logged-in user, whether location can be used and whether the network
 * has been reported as failing, and alerts with one notification and a short vibration when either
 * is missing. setServiceAlarm schedules or cancels the repeating AlarmManager trigger that starts
 * this IntentService, and each start runs onHandleIntent on a worker thread. The network is not
 * probed here. Its state comes from a failure counter kept in preferences, which this service
 * resets once it reads a value of 10 or more. GPS counts as enabled only when the provider is on
 * and fine-location permission is granted.
 */
package br.com.fenrora.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import br.com.fenrora.activities.MainActivity;
import br.com.fenrora.preferences.PreferencesManager;
import br.com.fenrora.utils.GPSUtils;
import br.com.fenrora.utils.SessionUtils;

public class ResourceManager extends IntentService {

    private static final String TAG = ResourceManager.class.getName();

    /**
     * Repeat period used by setServiceAlarm, in milliseconds: 60 * 1000 = 60000.
     */
    private static final long REFRESH_INTERVAL = 60 * 1000; //1min
    /**
     * Fixed notification id, so each new alert replaces the previous one instead of stacking.
     */
    private static final int RESOURCE_MANAGER_NOTIFICATION = 8;

    public ResourceManager() {
        // TAG also names the IntentService worker thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(TAG, "onHandleIntent called");

        boolean logged = SessionUtils.isUserLogged(getBaseContext());
        // With no logged user nothing is checked and no alert is shown, but the alarm keeps
        // firing.
        if (!logged) {
            Log.i(TAG, "User is not logged");
            return;
        }

        // Only a stored value of 10 or more counts as an outage. For example, 9 leaves
        // networkAvailable true and the counter untouched, while 12 sets it false and writes back
        // 0, so the next runs report the network as available until the count climbs again.
        int networkNotAvailableCounter = PreferencesManager.getInt(getBaseContext(), "pref_network_not_available_counter");
        boolean networkAvailable = true;
        // after 10 recorded failures the network is reported as unavailable and the counter restarts
        if (networkNotAvailableCounter >= 10) {
            networkAvailable = false;
            PreferencesManager.putInt(getBaseContext(), "pref_network_not_available_counter", 0);
        }

        boolean isFineLocationAllowed = checkAccessFineLocation();
        // Both must hold: a provider that is on but lacks permission yields false, and so does
        // permission without the provider.
        boolean gpsEnabled = isGPSEnabled() && isFineLocationAllowed;

        Log.d(TAG, "Network not available counter: " + networkNotAvailableCounter);
        Log.d(TAG, "Network available: " + networkAvailable);
        Log.d(TAG, "Permission to ACCESS_FINE_LOCATION: " + isFineLocationAllowed);
        Log.d(TAG, "GPS enabled: " + gpsEnabled);


        // Either missing resource triggers a single combined notification; when both are fine
        // nothing is shown.
        if (!networkAvailable || !gpsEnabled) {
            showNotification(gpsEnabled, networkAvailable);

            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrates for 400 ms alongside the notification.
            vibrator.vibrate(400);
        }
    }

    private boolean checkAccessFineLocation() {
        return GPSUtils.checkGPSPermission(getBaseContext());
    }

    private boolean isGPSEnabled() {
        return GPSUtils.isGPSEnabled(this);
    }

    private void showNotification(boolean gpsEnabled, boolean networkAvailable) {
        // Tapping the notification opens MainActivity, and the extras decide where it goes: any
        // network problem points to the configurations action, while a GPS-only problem points to
        // the task list.
        PendingIntent resultPendingIntent;
        if (!networkAvailable) {
            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.putExtra("action", "action_navigate_configurations");
            // Both branches use request code 0 with FLAG_UPDATE_CURRENT, and PendingIntent
            // matching ignores extras, so they share one PendingIntent whose extras are replaced
            // by the latest call.
            resultPendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.putExtra("tasklist", 1);
            resultPendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        String text = createNotificationText(gpsEnabled, networkAvailable);

        // setAutoCancel dismisses the notification once it is tapped.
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
        // GPS off alone gives the GPS message and network down alone gives the network message.
        // When both fail, the result is the GPS message, then ".\n", then the network message.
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

    /**
     * Starts the repeating alarm when isOn is true, otherwise cancels it. Both branches build the
     * same intent with request code 9 and no extras, so cancel matches the PendingIntent that the
     * start branch registered.
     */
    public static void setServiceAlarm(Context context, boolean isOn) {
        Intent i = new Intent(context, ResourceManager.class);
        PendingIntent pi = PendingIntent.getService(context, 9, i, 0);

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        if (isOn) {
            // RTC with the current time makes the first run due immediately and then every
            // REFRESH_INTERVAL; RTC alarms do not wake a sleeping device.
            alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(),
                    REFRESH_INTERVAL, pi);
        } else {
            alarmManager.cancel(pi);
            // Cancelling the PendingIntent as well as the alarm drops it entirely, so a later
            // start creates a new one.
            pi.cancel();
        }
    }
}

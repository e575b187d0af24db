/*
 * Keeps the push connection alive on older devices by broadcasting two heartbeat intents each time
 * the service runs. Callers turn the heartbeat on and off with setServiceAlarm, which starts or
 * stops a repeating alarm that launches this service.
 */
package br.com.fenrora.services.fcm;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

@SuppressWarnings("deprecation")
public class FcmHeartbeat extends IntentService {

    private static final String TAG = FcmHeartbeat.class.getName();

    /**
     * Four minutes between alarm firings: 4 * 60 * 1000 = 240000 ms.
     */
    private final static long REFRESH_INTERVAL = 4 * 60 * 1000;

    public FcmHeartbeat() {
        super(TAG);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(TAG, "FcmHeartbeat called");
        this.getBaseContext().sendBroadcast(new Intent("com.google.android.intent.action.GTALK_HEARTBEAT"));
        this.getBaseContext().sendBroadcast(new Intent("com.google.android.intent.action.MCS_HEARTBEAT"));
    }

    public static void setServiceAlarm(Context context, boolean isOn) {
        Intent serviceIntent = new Intent(context, FcmHeartbeat.class);
        // Both branches build the same service intent with request code 9, so they get a matching
        // PendingIntent; that match is what lets the else branch cancel the alarm set earlier.
        PendingIntent pIntent = PendingIntent.getService(context, 9, serviceIntent, 0);

        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (isOn) {
            // RTC does not wake a sleeping device, and the first run fires at once because the
            // start time is now.
            alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), REFRESH_INTERVAL, pIntent);
        } else {
            alarmManager.cancel(pIntent);
            pIntent.cancel();
        }
    }


}

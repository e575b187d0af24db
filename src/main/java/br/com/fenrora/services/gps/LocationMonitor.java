/*
 * Restarts location collection every five minutes through a repeating AlarmManager alarm that
 * fires this IntentService, which starts LocationReceiverBO each time. restart cancels then
 * re-arms the alarm.
 */
package br.com.fenrora.services.gps;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class LocationMonitor extends IntentService {

	private static final String TAG = LocationMonitor.class.getName();

	/**
	 * 1000 × 60 × 5 = 300,000 ms between alarm fires.
	 */
	private static final long MONITOR_INTERVAL = (1000 * 60 * 5);

	public LocationMonitor() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.i(TAG, "Starting LocationMonitor");
		Intent locationReceiver = new Intent(this, LocationReceiverBO.class);
		startService(locationReceiver);
	}

	public static void setServiceAlarm(Context context, boolean isOn) {
		Intent i = new Intent(context, LocationMonitor.class);
		// Request code 6 with no flags, kept identical so turning the alarm off matches the
		// PendingIntent used to set it.
		PendingIntent pi = PendingIntent.getService(context, 6, i, 0);

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		if (isOn) {
			// Starts at the current time, so the first fire is immediate; RTC alarms do not wake a
			// sleeping device.
			am.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), MONITOR_INTERVAL, pi);
		} else {
			am.cancel(pi);
			pi.cancel();
		}
	}

	public static void restart(Context context) {
		Log.i(TAG, "Restarting service...");
		setServiceAlarm(context, false);
		setServiceAlarm(context, true);
	}

}

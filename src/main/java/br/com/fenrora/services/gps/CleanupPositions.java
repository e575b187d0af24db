/*
 * Deletes stored positions older than 14 days, driven by a repeating AlarmManager alarm.
 * setServiceAlarm arms or cancels that alarm, and restart cancels then re-arms it.
 */
package br.com.fenrora.services.gps;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import br.com.fenrora.database.helpers.PositionsHelper;

public class CleanupPositions extends IntentService {
	
	/**
	 * 1000 × 60 × 60 × 24 = 86,400,000 ms, one day between runs.
	 */
	private static final long CLEANUP_INTERVAL = (1000 * 60 * 60 * 24);
	
	private static final String TAG = CleanupPositions.class.getName();

	public CleanupPositions() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.i(TAG, "Starting CleanupPositions");
		
		PositionsHelper positionsHelper = new PositionsHelper(getBaseContext());
		
		// Seconds, the unit of the cutoff: 14 × 86,400 = 1,209,600 seconds are subtracted below.
		long now = System.currentTimeMillis() / 1000;

		Log.i(TAG, "now is " + now);

		// Keep only the last 14 days of positions
		positionsHelper.dropPositionsBefore(now - 1209600);
	}

	public static void setServiceAlarm(Context context, boolean isOn) {
		Intent i = new Intent(context, CleanupPositions.class);
		// Request code 18 with no flags; on and off build the same PendingIntent, so cancel
		// matches the alarm set earlier.
		PendingIntent pi = PendingIntent.getService(context, 18, i, 0);
		
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		if (isOn) {
			// The first run fires at once because the start time is now; RTC alarms do not wake a
			// sleeping device.
			am.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), CLEANUP_INTERVAL, pi);
		} else {
			am.cancel(pi);
			pi.cancel();
		}
	}
	
	/**
	 * Cancelling first means the re-armed alarm counts a fresh day from now.
	 */
	public static void restart(Context context){
		Log.i(TAG, "Restarting service...");
		setServiceAlarm(context, false);
		setServiceAlarm(context, true);
	}

}

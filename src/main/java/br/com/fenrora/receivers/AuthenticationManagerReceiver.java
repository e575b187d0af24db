/*
 * Schedules a single wake-up alarm that hands the broadcast intent to the authentication job when
 * it fires; the delay is thirty minutes unless the caller forces it.
 */
package br.com.fenrora.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import br.com.fenrora.services.authentication.AuthenticationManager_v26;

public class AuthenticationManagerReceiver extends BroadcastReceiver {
	public static final String CUSTOM_INTENT = "br.com.fenrora.intent.action.AUTHENTICATION_MANAGER_ALARM";
	/**
	 * Used only when force is false: 1800 s × 1000 = 1,800,000 ms after the current time.
	 */
	private static final int FETCH_INTERVAL = 1800; // in seconds

	@Override
	public void onReceive(Context context, Intent intent) {
		AuthenticationManager_v26.enqueueWork(context, intent);
	}

	public static void cancelAlarm(Context context) {
		Intent intent = new Intent(context, AuthenticationManagerReceiver.class);
		intent.setAction(CUSTOM_INTENT);

		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		manager.cancel(pi);
	}

	public static void setAlarm(Context context, boolean force) {
		// Removes any alarm already scheduled for this receiver, so calling setAlarm again
		// replaces it instead of adding a second one.
		cancelAlarm(context);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		long when = System.currentTimeMillis();

		if (!force) {
			long frequency= FETCH_INTERVAL * 1000; // in ms
			when += frequency;
		}

		// RTC_WAKEUP measures the trigger time on the wall clock and wakes the device; set is a
		// one-shot alarm.
		alarmManager.set(AlarmManager.RTC_WAKEUP, when, AuthenticationManagerReceiver.getPendingIntent(context));
	}

	private static PendingIntent getPendingIntent(Context context) {
		Intent intent = new Intent(context, AuthenticationManagerReceiver.class);
		intent.setAction(CUSTOM_INTENT);

		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}

}

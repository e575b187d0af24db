/*
 * Schedules a one-shot wake-up alarm whose broadcast enqueues two cleanup jobs, one for images and
 * one for positions, in that order; setAlarm cancels any earlier alarm first.
 */
package br.com.fenrora.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import br.com.fenrora.services.CleanupImagesService_v26;
import br.com.fenrora.services.gps.CleanupPositions_v26;

public class HDAlarmReceiver extends BroadcastReceiver {
	public static final String CUSTOM_INTENT = "br.com.fenrora.intent.action.HD_ALARM";
	/**
	 * 43200 s × 1000 = 43,200,000 ms, twelve hours. The product is computed as int and still fits
	 * well below Integer.MAX_VALUE.
	 */
	private static final int FETCH_INTERVAL = 43200; // in seconds

	@Override
	public void onReceive(Context context, Intent intent) {
		// Both jobs receive the same broadcast intent.
		CleanupImagesService_v26.enqueueWork(context, intent);
		CleanupPositions_v26.enqueueWork(context, intent);
	}

	public static void cancelAlarm(Context context) {
		Intent intent = new Intent(context, HDAlarmReceiver.class);
		intent.setAction(CUSTOM_INTENT);

		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		manager.cancel(pi);
	}

	public static void setAlarm(Context context, boolean force) {
		cancelAlarm(context);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		long when = System.currentTimeMillis();

		// With force true, when stays at the current time and the alarm is due immediately, as
		// StartUpReceiver requests.
		if (!force) {
			long frequency= FETCH_INTERVAL * 1000; // in ms
			when += frequency;
		}

		alarmManager.set(AlarmManager.RTC_WAKEUP, when, HDAlarmReceiver.getPendingIntent(context));
	}

	private static PendingIntent getPendingIntent(Context context) {
		Intent intent = new Intent(context, HDAlarmReceiver.class);
		intent.setAction(CUSTOM_INTENT);

		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}

}

/*
 * Schedules a one-shot wake-up alarm for this receiver that enqueues the beeper job on every
 * broadcast, with no session check; setAlarm replaces any earlier alarm because it cancels first.
 */
package br.com.fenrora.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import br.com.fenrora.services.Beeper_v26;

public class BeeperAlarmReceiver extends BroadcastReceiver {
	public static final String CUSTOM_INTENT = "br.com.fenrora.intent.action.BEEPER_ALARM";
	/**
	 * Seconds, not milliseconds: setAlarm multiplies by 1000, so a non-forced alarm is due 5000 ms
	 * later.
	 */
	private static final int FETCH_INTERVAL = 5;

	@Override
	public void onReceive(Context context, Intent intent) {
		// The job receives the broadcast intent as given.
		Beeper_v26.enqueueWork(context, intent);
	}

	public static void cancelAlarm(Context context) {
		Intent intent = new Intent(context, BeeperAlarmReceiver.class);
		intent.setAction(CUSTOM_INTENT);

		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		manager.cancel(pi);
	}

	public static void setAlarm(Context context, boolean force) {
		cancelAlarm(context);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		long when = System.currentTimeMillis();

		if (!force) {
			long frequency= FETCH_INTERVAL * 1000; // in ms
			when += frequency;
		}

		alarmManager.set(AlarmManager.RTC_WAKEUP, when, BeeperAlarmReceiver.getPendingIntent(context));
	}

	private static PendingIntent getPendingIntent(Context context) {
		Intent intent = new Intent(context, BeeperAlarmReceiver.class);
		intent.setAction(CUSTOM_INTENT);

		// FLAG_CANCEL_CURRENT discards any existing PendingIntent matching this intent and returns
		// a fresh one.
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}

}

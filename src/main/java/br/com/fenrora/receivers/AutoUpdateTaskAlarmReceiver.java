/*
 * Schedules a one-shot wake-up alarm for this receiver. When it fires, the auto-update task job is
 * enqueued only while SessionUtils reports a logged-in user; otherwise the broadcast does nothing.
 */
package br.com.fenrora.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import br.com.fenrora.services.gps.AutoUpdateTaskService_v26;
import br.com.fenrora.utils.SessionUtils;

public class AutoUpdateTaskAlarmReceiver extends BroadcastReceiver {
	public static final String CUSTOM_INTENT = "br.com.fenrora.intent.action.AUTO_UPDATE_TASK_ALARM";
	/**
	 * With force false, the alarm fires 15 s × 1000 = 15,000 ms from now.
	 */
	private static final int FETCH_INTERVAL = 15; // in seconds

	@Override
	public void onReceive(Context context, Intent intent) {
		if (SessionUtils.isUserLogged(context))
			AutoUpdateTaskService_v26.enqueueWork(context, intent);
	}

	public static void cancelAlarm(Context context) {
		// Built with the same component, action and request code 0 as getPendingIntent, so
		// AlarmManager.cancel matches the alarm that setAlarm registered.
		Intent intent = new Intent(context, AutoUpdateTaskAlarmReceiver.class);
		intent.setAction(CUSTOM_INTENT);

		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		manager.cancel(pi);
	}

	public static void setAlarm(Context context, boolean force) {
		cancelAlarm(context);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		long when = System.currentTimeMillis();

		// With force true, when stays at the current time, so the alarm fires as soon as possible.
		if (!force) {
			long frequency= FETCH_INTERVAL * 1000; // in ms
			when += frequency;
		}

		alarmManager.set(AlarmManager.RTC_WAKEUP, when, AutoUpdateTaskAlarmReceiver.getPendingIntent(context));
	}

	private static PendingIntent getPendingIntent(Context context) {
		Intent intent = new Intent(context, AutoUpdateTaskAlarmReceiver.class);
		intent.setAction(CUSTOM_INTENT);

		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}

}

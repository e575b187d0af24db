/*
 * Schedules a one-shot wake-up alarm whose broadcast enqueues the FCM heartbeat job while a user
 * is logged in; when no user is logged in, the broadcast is ignored.
 */
package br.com.fenrora.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import br.com.fenrora.services.fcm.FcmHeartbeat_v26;
import br.com.fenrora.utils.SessionUtils;

public class FcmHeartbeatAlarmReceiver extends BroadcastReceiver {
	public static final String CUSTOM_INTENT = "br.com.fenrora.intent.action.FCM_ALARM";
	/**
	 * Non-forced delay: 240 s × 1000 = 240,000 ms, four minutes after the current time.
	 */
	private static final int FETCH_INTERVAL = 240; // in seconds

	@Override
	public void onReceive(Context context, Intent intent) {
		// The session is checked at delivery time, so an alarm scheduled before logout does
		// nothing after it.
		if (SessionUtils.isUserLogged(context))
			FcmHeartbeat_v26.enqueueWork(context, intent);
	}

	public static void cancelAlarm(Context context) {
		Intent intent = new Intent(context, FcmHeartbeatAlarmReceiver.class);
		intent.setAction(CUSTOM_INTENT);

		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		manager.cancel(pi);
	}

	public static void setAlarm(Context context, boolean force) {
		// Cancelling first keeps at most one alarm pending for this receiver.
		cancelAlarm(context);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		long when = System.currentTimeMillis();

		if (!force) {
			long frequency= FETCH_INTERVAL * 1000; // in ms
			when += frequency;
		}

		// set schedules a single delivery.
		alarmManager.set(AlarmManager.RTC_WAKEUP, when, FcmHeartbeatAlarmReceiver.getPendingIntent(context));
	}

	private static PendingIntent getPendingIntent(Context context) {
		Intent intent = new Intent(context, FcmHeartbeatAlarmReceiver.class);
		intent.setAction(CUSTOM_INTENT);

		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}

}

/*
 * Runs a one-minute cycle of background work: on each broadcast it enqueues the resource, task and
 * message jobs and, under a time and network condition, the location job. setAlarm schedules a
 * single wake-up alarm for this receiver after cancelling any earlier one, and cancelAlarm builds
 * a matching PendingIntent so the pending alarm can be removed.
 */
package br.com.fenrora.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import br.com.fenrora.preferences.PreferencesManager;
import br.com.fenrora.services.ResourceManager_v26;
import br.com.fenrora.services.gps.JobLocationMonitor;
import br.com.fenrora.services.messages.UpdateMessages_v26;
import br.com.fenrora.services.tasks.UpdateTasks_v26;
import br.com.fenrora.utils.NetworkUtils;

import java.util.Date;

public class AlarmReceiver extends BroadcastReceiver {
	public static final String CUSTOM_INTENT = "br.com.fenrora.intent.action.ALARM";
	/**
	 * Delay in seconds applied by setAlarm when force is false; 60 becomes 60000 ms.
	 */
	private static final int REFRESH_INTERVAL = 60;

	private static final String TAG = AlarmReceiver.class.getName();

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "onReceive called");

		ResourceManager_v26.enqueueWork(context, intent);
		UpdateTasks_v26.enqueueWork(context, intent);
		UpdateMessages_v26.enqueueWork(context, intent);

		// Both values are in seconds, with wall-clock milliseconds divided by 1000 to match the
		// stored timestamp. Example: last 1000 and now 1085 give 85, which passes the threshold,
		// so the location job is enqueued only if NetworkUtils reports no network.
		long now = new Date().getTime() / 1000;
		long last = PreferencesManager.getLong(context, "pref_last_location_sent_at");

		// 80s
		if (now - last >= 80L && !NetworkUtils.isNetworkAvailable(context))
			JobLocationMonitor.enqueueWork(context, intent);
	}

	public static void cancelAlarm(Context context) {
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.setAction(CUSTOM_INTENT);

		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		manager.cancel(pi);
	}

	public static void setAlarm(Context context, boolean force) {
		// Cancelling first keeps at most one pending alarm for this receiver.
		cancelAlarm(context);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		long when = System.currentTimeMillis();

		if (!force) {
			long frequency= REFRESH_INTERVAL * 1000; // in ms
			when += frequency;
		}

		alarmManager.set(AlarmManager.RTC_WAKEUP, when, AlarmReceiver.getPendingIntent(context));
	}

	private static PendingIntent getPendingIntent(Context context) {
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.setAction(CUSTOM_INTENT);

		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}

}

/*
 * Reacts to a logout broadcast by removing a notification channel and asking the main activity, if
 * one is registered on the application object, to abort.
 */
package br.com.fenrora.receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import br.com.fenrora.activities.MainActivity;
import br.com.fenrora.application.AutemApplication;

public class LogoutActionReceived extends BroadcastReceiver {

	private static final String TAG = LogoutActionReceived.class.getName();
	public static final String LOGOUT_ACTION_COMPLETED = "br.com.fenrora.receivers.LOGOUT_ACTION_COMPLETED";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "onReceive called");

		// Delete the NotificationChannel
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Notification channels exist only from Android O, so the deletion is skipped on older
			// releases; the service lookup is null-checked before use.
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager != null) {
				notificationManager.deleteNotificationChannel(
					"autem_channel_02");
			}
		}

		MainActivity act = ((AutemApplication) context.getApplicationContext()).mainActivity;
		
		if (act != null)
			act.abort();
	}

}

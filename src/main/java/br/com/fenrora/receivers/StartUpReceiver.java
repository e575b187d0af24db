/*
 * Starts the app's background work when this broadcast arrives, but only for a stored user who is
 * logged in and has a non-empty API key; otherwise it logs a warning and returns. From Android O
 * it schedules the alarm receivers and starts LocationReceiver_v26 as a foreground service. Below
 * O it calls each service's own setServiceAlarm and starts LocationReceiverBO with startService.
 */
package br.com.fenrora.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import br.com.fenrora.models.User;
import br.com.fenrora.services.Beeper;
import br.com.fenrora.services.CleanupImagesService;
import br.com.fenrora.services.ResourceManager;
import br.com.fenrora.services.authentication.AuthenticationManager;
import br.com.fenrora.services.fcm.FcmHeartbeat;
import br.com.fenrora.services.gps.AutoUpdateTaskService;
import br.com.fenrora.services.gps.CleanupPositions;
import br.com.fenrora.services.gps.LocationMonitor;
import br.com.fenrora.services.gps.LocationReceiverBO;
import br.com.fenrora.services.gps.LocationReceiver_v26;
import br.com.fenrora.services.messages.UpdateMessages;
import br.com.fenrora.services.tasks.UpdateTasks;
import br.com.fenrora.utils.SessionUtils;

public class StartUpReceiver extends BroadcastReceiver {
	
	private static final String TAG = StartUpReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		User user = SessionUtils.loadUser(context);
		// The key is loaded before the checks; TextUtils.isEmpty treats both null and an empty
		// string as missing.
		String key= SessionUtils.loadApiKey(context);

		// The three checks run in order, and the first one that fails ends the method, so nothing
		// is scheduled.
		if (user == null) {
			Log.w(TAG, "Utility not found");
			return;
		}

		if (!SessionUtils.isUserLogged(context)) {
			Log.w(TAG, "User is not logged");
			return;
		}

		if (TextUtils.isEmpty(key)) {
			Log.w(TAG, "API Key is empty.");
			return;
		}

		Log.i(TAG, "Starting services");

		int sdk = Build.VERSION.SDK_INT;
		Log.d(TAG, "Android SDK Version: " + sdk);

		if (sdk >= Build.VERSION_CODES.O) {
			Log.d(TAG, "Android version is greater or equal 'O'");

			// Only AlarmReceiver is scheduled with force false, so it first fires 60 s later;
			// every other receiver here gets force true and fires at once.
			AlarmReceiver.setAlarm(context, false);
			BeeperAlarmReceiver.setAlarm(context, true);
			HDAlarmReceiver.setAlarm(context, true);
			FcmHeartbeatAlarmReceiver.setAlarm(context, true);
			AutoUpdateTaskAlarmReceiver.setAlarm(context, true);
			AuthenticationManagerReceiver.setAlarm(context, true);

			// From O on, a plain service started from the background may be refused, so the
			// location service is started in the foreground.
			Intent service = new Intent(context, LocationReceiver_v26.class);
			ContextCompat.startForegroundService(context, service);
		}
		else {
			Log.d(TAG, "Android version is not greater or equal 'O'. Falling to default strategy..." );

			// Start Services
			Log.i(TAG, "Starting Beeper Service");
			// These calls run in a fixed order, one per service, all with the flag set to true.
			Beeper.setServiceAlarm(context, true);

			Log.i(TAG, "Starting AuthenticationManager");
			AuthenticationManager.setServiceAlarm(context, true);

			Log.i(TAG, "Starting UpdateTasks");
			UpdateTasks.setServiceAlarm(context, true);

			Log.i(TAG, "Starting UpdateMessages");
			UpdateMessages.setServiceAlarm(context, true);

			Log.i(TAG, "Starting LocationMonitor");
			LocationMonitor.setServiceAlarm(context, true);

			Log.i(TAG, "Starting CleanupPositions");
			CleanupPositions.setServiceAlarm(context, true);

			Log.i(TAG, "Starting FcmHeartbeat");
			FcmHeartbeat.setServiceAlarm(context, true);

			Log.i(TAG, "Starting FcmHeartbeat");
			AutoUpdateTaskService.setServiceAlarm(context, true);

			Log.i(TAG, "Starting ResourceManager");
			ResourceManager.setServiceAlarm(context, true);

			Log.i(TAG, "Starting CleanupImagesService");
			CleanupImagesService.setServiceAlarm(context, true);

			Log.i(TAG, "Starting Location Receiver sticky service");
			Intent service = new Intent(context, LocationReceiverBO.class);
			context.startService(service);
		}
	}

}

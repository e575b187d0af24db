/*
 * Restarts the location service whenever this broadcast arrives by starting LocationReceiver_v26
 * through ContextCompat.startForegroundService, which uses startForegroundService from Android O
 * and startService below it.
 */
package br.com.fenrora.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.content.ContextCompat;

import br.com.fenrora.services.gps.LocationReceiver_v26;

public class RestartLocationServiceReceiver extends BroadcastReceiver {
	private static final String TAG = RestartLocationServiceReceiver.class.getName();
	public static final String ACTION = "br.com.fenrora.receivers.RestartLocationServiceReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "LocationReceiverBO Service Stopped! Oooooooooooooppppssssss!!!!");

		// The contents of the incoming intent are not used.
		Intent service = new Intent(context, LocationReceiver_v26.class);
		ContextCompat.startForegroundService(context, service);
	}

}

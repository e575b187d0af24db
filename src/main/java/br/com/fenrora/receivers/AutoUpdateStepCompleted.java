package br.com.fenrora.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import br.com.fenrora.application.AutemApplication;
import br.com.fenrora.fragments.TaskDetails;

/**
 * Repaints the open task after an automatic step update. Null when no task is open, and then
 * nothing is done.
 */
public class AutoUpdateStepCompleted extends BroadcastReceiver {

	private static final String TAG = AutoUpdateStepCompleted.class.getName();
	public static final String AUTO_UPDATE_STEP_COMPLETED = "br.com.fenrora.services.AUTO_UPDATE_STEP_COMPLETED";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "AutoUpdateStepCompleted event called");

		// The cast requires the application class to be AutemApplication; any other class throws
		// ClassCastException here.
		TaskDetails taskDetails = ((AutemApplication) context.getApplicationContext()).taskDetails;

		// true refreshes the cards and the progress dot without replacing the step fragment.
		if (taskDetails != null)
			taskDetails.paintUI(true);
	}

}

/*
 * Job-queue form of the position cleanup: each enqueued run deletes stored positions older than 14
 * days. It has no scheduling of its own; callers enqueue it under job ID 1005.
 */
package br.com.fenrora.services.gps;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.JobIntentService;

import br.com.fenrora.database.helpers.PositionsHelper;

public class CleanupPositions_v26 extends JobIntentService {

	private static final String TAG = CleanupPositions_v26.class.getName();

	private static final int JOB_ID = 1005;

	public static void enqueueWork(Context context, Intent intent) {
		enqueueWork(context, CleanupPositions_v26.class, JOB_ID, intent);
	}

	@Override
	protected void onHandleWork(Intent intent) {
		Log.i(TAG, "Starting CleanupPositions");

		PositionsHelper positionsHelper = new PositionsHelper(getBaseContext());

		// Unix seconds, the same unit as the 1,209,600-second cutoff below.
		long now = System.currentTimeMillis() / 1000;

		Log.i(TAG, "now is " + now);

		// Keep only the last 14 days of positions
		positionsHelper.dropPositionsBefore(now - 1209600);
	}

}

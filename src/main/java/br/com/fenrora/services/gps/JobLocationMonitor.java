/*
 * Each run enqueued under job ID 1001 starts the LocationReceiver_v26 service as a foreground
 * service.
 */
package br.com.fenrora.services.gps;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.core.content.ContextCompat;

public class JobLocationMonitor extends JobIntentService {

    private static final String TAG = JobLocationMonitor.class.getName();

    private static final int JOB_ID = 1001;

    private static final long MONITOR_INTERVAL = (1000 * 60 * 5);

    @Override
    protected void onHandleWork(Intent intent) {
        Log.i(TAG, "onHandleWork()");

        Intent locationReceiver = new Intent(this, LocationReceiver_v26.class);
        // ContextCompat calls startForegroundService on API 26 and later and startService below,
        // so the started service has to enter the foreground itself.
        ContextCompat.startForegroundService(getBaseContext(), locationReceiver);
    }

    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, JobLocationMonitor.class, JOB_ID, intent);
    }
}

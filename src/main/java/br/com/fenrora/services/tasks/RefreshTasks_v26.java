/*
 * JobIntentService counterpart of RefreshTasks. Work enqueued under the REFRESH_TASKS job id runs
 * TaskUtils.downloadLastTasks on a background thread, and the intent's contents are ignored.
 */
package br.com.fenrora.services.tasks;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.JobIntentService;

import br.com.fenrora.utils.Jobs;
import br.com.fenrora.utils.TaskUtils;

public class RefreshTasks_v26 extends JobIntentService {

    private final static String TAG = RefreshTasks_v26.class.getName();

    /**
     * Unique job ID for this service.
     */
    private static final int JOB_ID = Jobs.REFRESH_TASKS.getValue();

    /**
     * Convenience method for enqueuing work in to this service.
     */
    public static void enqueueWork(Context context, Intent intent) {
        // Callers use this rather than startService, so the work goes through the job queue under
        // JOB_ID.
        enqueueWork(context, RefreshTasks_v26.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {

        Log.i(TAG, "onHandleWork called");

        TaskUtils taskUtils = new TaskUtils(RefreshTasks_v26.this);
        taskUtils.downloadLastTasks();
    }
}

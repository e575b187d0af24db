/*
 * JobIntentService counterpart of SwapTasksService. Work enqueued under job id 1032 checks the
 * login and reads the stored positioned task id. If the id is above zero, it notifies the
 * MainActivity held by the application object. The intent's contents are ignored.
 */
package br.com.fenrora.services.tasks;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.JobIntentService;

import br.com.fenrora.activities.MainActivity;
import br.com.fenrora.application.AutemApplication;
import br.com.fenrora.preferences.PreferencesManager;
import br.com.fenrora.utils.SessionUtils;

public class SwapTasksService_v26 extends JobIntentService {

    private final static String TAG = SwapTasksService_v26.class.getName();

    /**
     * Unique job ID for this service.
     */
    private static final int JOB_ID = 1032;

    /**
     * Convenience method for enqueuing work in to this service.
     */
    public static void enqueueWork(Context context, Intent intent) {
        // Callers enqueue through this method, so the work runs on a background thread under
        // JOB_ID.
        enqueueWork(context, SwapTasksService_v26.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {

        Log.i(TAG, "onHandleIntent called");

        if (SessionUtils.isUserLogged(getBaseContext())) {
            long currentServicePositionedTaskId = PreferencesManager.getLong(getBaseContext(), "pref_current_service_positioned_task_id");
            // Ids of zero or below are treated as no positioned task and nothing is sent.
            if (currentServicePositionedTaskId > 0) {
                MainActivity mainActivity = ((AutemApplication) getApplicationContext()).mainActivity;

                // Without a held activity the id is dropped and not retried. When one exists, it
                // is called from the job's background thread.
                if (mainActivity != null) {
                    // calls swap method
                    mainActivity.notifySwappedTask(currentServicePositionedTaskId);
                }
            }
        }

    }
}

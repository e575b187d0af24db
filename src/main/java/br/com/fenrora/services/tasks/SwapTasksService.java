/*
 * When started while a user is logged in, reads the stored positioned task id. If it is above
 * zero, it passes the id to the MainActivity held by the application object. Otherwise nothing
 * happens.
 */
package br.com.fenrora.services.tasks;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import br.com.fenrora.activities.MainActivity;
import br.com.fenrora.application.AutemApplication;
import br.com.fenrora.preferences.PreferencesManager;
import br.com.fenrora.utils.SessionUtils;

public class SwapTasksService extends IntentService {

    private static final String TAG = SwapTasksService.class.getName();

    public SwapTasksService() {
        super("SwapTasksService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Log.i(TAG, "onHandleIntent called");

        if (SessionUtils.isUserLogged(getBaseContext())) {
            // Only ids above zero are forwarded; any other value ends the work silently.
            long currentServicePositionedTaskId = PreferencesManager.getLong(getBaseContext(), "pref_current_service_positioned_task_id");
            if (currentServicePositionedTaskId > 0) {
                MainActivity mainActivity = ((AutemApplication) getApplicationContext()).mainActivity;

                // When no activity reference is held, the id is dropped and not retried.
                if (mainActivity != null) {
                    // notifySwappedTask is called on the IntentService worker thread, not the main
                    // thread.
                    mainActivity.notifySwappedTask(currentServicePositionedTaskId);
                }
            }
        }

    }
}

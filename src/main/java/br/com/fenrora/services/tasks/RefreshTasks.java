/*
 * Each intent started on this IntentService runs TaskUtils.downloadLastTasks on the service's
 * worker thread.
 */
package br.com.fenrora.services.tasks;

import android.app.IntentService;
import android.content.Intent;

import br.com.fenrora.utils.TaskUtils;

public class RefreshTasks extends IntentService {

    private static final String TAG = RefreshTasks.class.getName();

    public RefreshTasks() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        TaskUtils taskUtils = new TaskUtils(RefreshTasks.this);
        taskUtils.downloadLastTasks();
    }

}

/*
 * Job-based variant of the heartbeat. Work queued through enqueueWork broadcasts the same two
 * heartbeat intents and then calls FcmHeartbeatAlarmReceiver.setAlarm with false, so each run
 * hands back to that receiver's alarm handling.
 */
package br.com.fenrora.services.fcm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.JobIntentService;

import br.com.fenrora.receivers.FcmHeartbeatAlarmReceiver;

public class FcmHeartbeat_v26 extends JobIntentService {

    private static final String TAG = FcmHeartbeat_v26.class.getName();

    /**
     * JobIntentService needs the same job id on every enqueue for this class.
     */
    private static final int JOB_ID = 1007;

    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, FcmHeartbeat_v26.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Log.i(TAG, "FcmHeartbeat called");
        this.getBaseContext().sendBroadcast(new Intent("com.google.android.intent.action.GTALK_HEARTBEAT"));
        this.getBaseContext().sendBroadcast(new Intent("com.google.android.intent.action.MCS_HEARTBEAT"));
        FcmHeartbeatAlarmReceiver.setAlarm(this, false);
    }


}

/*
 * Receives Firebase data messages and dispatches on their "action" field to task sync, auth-info
 * sync, network-usage logging, logout or notification download. Sync work goes to job-based
 * services on Android O and later, and to started services below that. Task sync is also throttled
 * through the static lastTimestamp, which lives as long as the process and is shared by every
 * instance.
 */
package br.com.fenrora.services.fcm;

import android.app.ActivityManager;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import br.com.fenrora.services.authentication.AuthenticationManager;
import br.com.fenrora.services.authentication.AuthenticationManager_v26;
import br.com.fenrora.services.notifications.DownloadNotifications;
import br.com.fenrora.services.tasks.RefreshTasks;
import br.com.fenrora.services.tasks.RefreshTasks_v26;
import br.com.fenrora.utils.SessionUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class MyFcmListenerService extends FirebaseMessagingService {

    private static final String TAG = MyFcmListenerService.class.getName();

    private static final String ACTION_SYNC_TASKS = "SYNC_TASKS";
    private static final String ACTION_SYNC_AUTH_INFO = "SYNC_AUTH_INFO";
    private static final String ACTION_SEND_NETWORK_INFORMATION = "SEND_NETWORK_INFORMATION";
    private static final String ACTION_LOGOUT = "LOGOUT";
    private static final String ACTION_DOWNLOAD_NOTIFICATIONS = "DOWNLOAD_NOTIFICATIONS";

    private static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Time in ms of the last accepted SYNC_TASKS request. Because it starts at 0, the first
     * request after the process starts always passes.
     */
    private static long lastTimestamp = 0;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String from = remoteMessage.getFrom();
        Map<String, String> data = remoteMessage.getData();
        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Body: " + data.toString());

        String action = data.get("action");
        Log.d(TAG, "Action: " + action);
        int apiVersion = Build.VERSION.SDK_INT;
        Log.d(TAG, "Android SDK Version: " + apiVersion);
        // Wall-clock ms, compared with lastTimestamp below.
        long now = new Date().getTime();

        // Messages from any other sender, or without an action, are ignored. Action names are
        // matched without regard to case.
        if (from.equals(GCM_SENDER_ID) && action != null) {
            if (action.equalsIgnoreCase(ACTION_SYNC_TASKS)) {

                Log.d(TAG, "onMessageReceived: now " + now + " lastTimestamp " + lastTimestamp + " - " + ((now - lastTimestamp) > 1000));

                // Ignore repeated sync requests arriving within one second
                if ((now - lastTimestamp) > 1000) {

                    // Only accepted requests move the mark, so the window counts from the last
                    // run. For example, a request runs at 5000 ms, one at 5800 is ignored (diff
                    // 800), and one at 6100 runs (diff 1100 from 5000).
                    lastTimestamp = now;

                    Log.d(TAG, "SYNC_TASKS called");
                    // From O (API 26) on, the JobIntentService subclasses are used, because
                    // starting a background service directly can throw there.
                    if (apiVersion >= Build.VERSION_CODES.O) {
                        RefreshTasks_v26.enqueueWork(this, new Intent());
                    } else {
                        Intent refreshService = new Intent(this, RefreshTasks.class);
                        startService(refreshService);
                    }
                }

            } else if (action.equalsIgnoreCase(ACTION_SYNC_AUTH_INFO)) {
                Log.d(TAG, "SYNC_AUTH_INFO called");
                if (apiVersion >= Build.VERSION_CODES.O) {
                    AuthenticationManager_v26.enqueueWork(this, new Intent());
                } else {
                    Intent authService = new Intent(this, AuthenticationManager.class);
                    startService(authService);
                }
            } else if (action.equalsIgnoreCase(ACTION_SEND_NETWORK_INFORMATION)) {
                Log.d(TAG, "SEND_NETWORK_INFORMATION called");
                networkInfo();
            } else if (action.equalsIgnoreCase(ACTION_LOGOUT)) {
                Log.d(TAG, "LOGOUT called");
                logout();
            } else if (action.equalsIgnoreCase(ACTION_DOWNLOAD_NOTIFICATIONS)) {
                Log.d(TAG, "DOWNLOAD_NOTIFICATIONS called");
                // Enqueued the same way on every API level, unlike the two sync actions above.
                DownloadNotifications.enqueueWork(this, new Intent());
            } else {
                Log.d(TAG, "Action not recognized: " + action);
            }
        }


    }

    /**
     * Clears the logged-in flag first, then sends a system-wide broadcast announcing that logout
     * has completed.
     */
    private void logout() {
        SessionUtils.setUserLogged(this.getBaseContext(), false);
        Intent broadcastIntent = new Intent("br.com.fenrora.receivers.LOGOUT_ACTION_COMPLETED");
        this.sendBroadcast(broadcastIntent);
    }

    /**
     * Writes to the log the uid, name and sent and received byte counts of each process returned
     * by getRunningAppProcesses. Nothing is sent anywhere; the figures only go to the log.
     */
    public void networkInfo() {
        ActivityManager activityManager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procList = activityManager.getRunningAppProcesses();

        // Boot time in epoch seconds is wall clock minus time since boot: 10,000,000 ms now and
        // 4,000,000 ms elapsed give 6000 s.
        long bootTime = (System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 1000;
        long uptime = SystemClock.elapsedRealtime() / 1000;
        Log.d(TAG, "Time boot: " + bootTime);
        Log.d(TAG, "Time since boot: " + uptime);
        Log.d(TAG, "Traffic Stats Report Usage");

        for (ActivityManager.RunningAppProcessInfo proc : procList) {

            int uid = proc.uid;
            String name = proc.processName;
            // TrafficStats counts bytes per uid, so processes that share a uid print identical
            // figures.
            long received = TrafficStats.getUidRxBytes(uid);
            long sent = TrafficStats.getUidTxBytes(uid);

            Log.d(TAG, "UID: " + uid + ", Name: " + name + " Details:\n Sent (bytes): " + sent + "\n Received (bytes): " + received);

        }
    }
}

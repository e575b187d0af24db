/*
 * Fetches the Firebase messaging token in the background. When the token arrives, it is stored
 * under "gcm_token", SyncUtility is started to send it to the back end, the topics in TOPICS are
 * subscribed and the outcome is recorded in "sentTokenToServer". The token comes through an
 * asynchronous listener, so onHandleWork returns once the request is issued. Its local
 * "registrationComplete" broadcast therefore goes out before the listener has run, not after.
 */
package br.com.fenrora.services.fcm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.fenrora.preferences.PreferencesManager;
import br.com.fenrora.services.authentication.SyncUtility;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;

public class FcmRegistration extends JobIntentService {

    private static final String TAG = FcmRegistration.class.getName();

    private static final String[] TOPICS = {"global"};

    /**
     * This id differs from the heartbeat job's 1007, because JobIntentService ties each id to one
     * service class.
     */
    private static final int JOB_ID = 1027;

    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, FcmRegistration.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {

        Log.d(TAG, "onHandleWork called");

        try {

            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    // On failure nothing is stored, and "sentTokenToServer" keeps whatever value
                    // it had before.
                    if (!task.isSuccessful()) {
                        Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                        return;
                    }

                    String token = task.getResult();

                    Log.i(TAG, "Firebase Registration Token: " + token);

                    boolean syncStarted = false;
                    try {

                        // The token is saved first, so it stays stored even if starting
                        // SyncUtility throws below.
                        PreferencesManager.putString(getBaseContext(), "gcm_token", token);

                        // Iniciando serviço de sincronização do token no back-end
                        Intent i = new Intent(getBaseContext(), SyncUtility.class);
                        startService(i);
                        syncStarted = true;

                        Log.d(TAG, "onComplete: Serviço de sincronização de token iniciado.");

                    } catch (IllegalStateException e) {
                        // startService throws IllegalStateException when the app is not allowed to
                        // start background services; in that case the token stays saved and
                        // syncStarted stays false.
                        Log.e(TAG, "onComplete: O aplicativo não está permitindo execuções em background.", e);
                    }

                    // This block runs even when the sync start failed, so topic subscription does
                    // not depend on it.
                    try {
                        subscribeTopics(token);

                        FirebaseMessaging.getInstance().setAutoInitEnabled(true);

                        // This flag is set once the topics are subscribed, without waiting for the
                        // sync service to finish; it stays false when that service could not start.
                        PreferencesManager.putBoolean(getBaseContext(), "sentTokenToServer", syncStarted);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            });


        } catch (Exception e) {
            // Only errors raised while requesting the token land here. Failures inside the
            // listener happen later and are handled within it.
            Log.d(TAG, "Failed to complete token refresh", e);
            // Record that the token has not been sent to the server.
            PreferencesManager.putBoolean(this.getBaseContext(), "sentTokenToServer", false);
        }
        // Notify listeners that registration has completed.
        Intent registrationComplete = new Intent("registrationComplete");
        // This is a local broadcast, delivered only to receivers registered inside this app.
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    private void subscribeTopics(String token) throws IOException {
        for (String topic : TOPICS) {
            FirebaseMessaging.getInstance().subscribeToTopic(topic);
        }
    }

    private void sendRegistrationToServer(String token) {
    }

}

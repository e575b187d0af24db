package br.com.fenrora.services.fcm;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;

public class MyInstanceIDListenerService extends FirebaseMessagingService {

    private static final String TAG = MyInstanceIDListenerService.class.getName();

    /**
     * Called when a new FCM registration token is generated; starts the
     * registration service to handle it.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        // Get updated registration token.
        Intent intent = new Intent(this, FcmRegistration.class);

        Log.d(TAG, "onNewToken: new token called");

        // The new token is not passed along. FcmRegistration fetches the current token itself
        // through getToken.
        FcmRegistration.enqueueWork(this, intent);
    }
}

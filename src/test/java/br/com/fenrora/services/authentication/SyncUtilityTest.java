/*
 * Checks that a push token stored in preferences reaches the server through SyncUtility. The test
 * logs a user into StubServer and writes the token under the key the existing comment names. It
 * then runs the service's intent handler and reads the device record StubServer keeps for that
 * user.
 */
package br.com.fenrora.services.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import br.com.fenrora.StubServer;
import br.com.fenrora.preferences.PreferencesManager;

@RunWith(RobolectricTestRunner.class)
public class SyncUtilityTest {

    @Test
    public void storedPushTokenReachesTheServer() throws Exception {
        StubServer.reset();
        assertTrue(StubServer.login("joao", "senha123"));
        Context context = RuntimeEnvironment.getApplication();
        // FcmRegistration stores the token under this key, then starts SyncUtility.
        PreferencesManager.putString(context, "gcm_token", "token-abc-123");

        // Calling onHandleIntent directly runs the handler on the test thread rather than on the
        // IntentService's worker thread, so the assertion below runs after it.
        Robolectric.buildIntentService(SyncUtility.class).create().get().onHandleIntent(new Intent(context, SyncUtility.class));

        assertEquals("token-abc-123",
                StubServer.user(StubServer.state(), "joao").getJSONObject("device").getString("registration_id"));
    }
}

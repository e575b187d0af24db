/*
 * Marks the logged-in user as disconnected in the server state and runs one AuthenticationManager
 * pass. It then expects the local session to have ended and a LOGOUT_ACTION_COMPLETED broadcast to
 * have been sent.
 */
package br.com.fenrora.services.authentication;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import br.com.fenrora.StubServer;
import br.com.fenrora.receivers.LogoutActionReceived;
import br.com.fenrora.utils.SessionUtils;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void serverSayingDisconnectedLogsTheUserOut() throws Exception {
        StubServer.reset();
        assertTrue(StubServer.login("joao", "senha123"));
        JSONObject state = StubServer.state();
        // Setting connected to 0 in the stored user record is the server-side disconnected state
        // that the service is expected to act on.
        StubServer.user(state, "joao").put("connected", 0);
        StubServer.setState(state);

        Robolectric.buildIntentService(AuthenticationManager.class).create().get()
                .onHandleIntent(new Intent(app, AuthenticationManager.class));

        assertFalse(SessionUtils.isUserLogged(app));
        boolean broadcast = false;
        // Scans every broadcast the app sent; one matching action is enough, and the rest are
        // ignored.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            broadcast |= LogoutActionReceived.LOGOUT_ACTION_COMPLETED.equals(sent.getAction());
        }
        assertTrue(broadcast);
    }
}

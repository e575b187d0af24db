/*
 * Drives the plate-entry screen through three taps on the save button: one with an empty field,
 * one with a plate sent under a key the server refuses, and one with the same plate under the real
 * key. The refusal is produced by swapping the stored api key for an invalid one and restoring it
 * afterwards. The test ends by checking that the server holds the trimmed plate and that running
 * the authentication job afterwards leaves that plate in the locally stored user.
 */
package br.com.fenrora.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import br.com.fenrora.JobQueue;
import br.com.fenrora.StubServer;
import br.com.fenrora.TaskScreens;
import br.com.fenrora.services.R;
import br.com.fenrora.services.authentication.AuthenticationManager_v26;
import br.com.fenrora.utils.SessionUtils;

@RunWith(RobolectricTestRunner.class)
public class InformLicenseActivityTest {

    @Test
    public void plateEnteredReachesTheServerAndOutlivesTheAuthRefresh() throws Exception {
        StubServer.reset();
        assertTrue(StubServer.login("maria", "segredo"));
        Application app = RuntimeEnvironment.getApplication();
        InformLicenseActivity activity = Robolectric.buildActivity(InformLicenseActivity.class).setup().get();
        EditText license = activity.findViewById(R.id.edittext_license);

        // An empty plate is refused on the field.
        activity.findViewById(R.id.button_save_license).performClick();
        assertEquals(activity.getString(R.string.error_license_required), license.getError().toString());
        // Null means the click started no activity, so the screen stayed open.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A plate the server refuses shows the no-connection text and the screen stays.
        String apiKey = SessionUtils.loadApiKey(app);
        // The real key is kept in apiKey so it can be put back once the refusal has been seen.
        SessionUtils.saveApiKey(app, "expired");
        // The surrounding spaces are typed on purpose: both the server and the stored user are
        // later expected to hold the plate without them.
        license.setText(" ABC1D23 ");
        activity.findViewById(R.id.button_save_license).performClick();
        TaskScreens.waitUntil("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.error_network_not_available), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        SessionUtils.saveApiKey(app, apiKey);

        activity.findViewById(R.id.button_save_license).performClick();
        Intent[] next = new Intent[1];
        // A lambda cannot assign a local variable, so the one-element array carries the popped
        // intent out of the polling condition.
        TaskScreens.waitUntil("the main screen", () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(1, next[0].getIntExtra("tasklist", 0));
        assertTrue(activity.isFinishing());
        assertEquals("ABC1D23", StubServer.user(StubServer.state(), "maria").getJSONObject("user").getString("license"));

        // The authentication job runs after the save, and the stored user must still carry the new
        // plate afterwards.
        JobQueue.run(AuthenticationManager_v26.class);
        assertEquals("ABC1D23", SessionUtils.loadUser(app).getLicense());
    }
}

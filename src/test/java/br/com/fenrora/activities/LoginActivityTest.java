/*
 * Exercises the login screen against the stub server. The tests cover a normal login, a user sent
 * on to the plate screen, an empty user, a wrong password, a login after a local logout, and a
 * login repeated after the screen is recreated. The server is reset before each test. Most tests
 * go through signIn, which relies on the form being hidden while the login task runs and shown
 * again when it ends. When it returns, the task has therefore finished, and any toast, started
 * activity or stored session can be asserted.
 */
package br.com.fenrora.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import br.com.fenrora.StubServer;
import br.com.fenrora.preferences.PreferencesManager;
import br.com.fenrora.services.R;
import br.com.fenrora.services.authentication.Logout;
import br.com.fenrora.utils.SessionUtils;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Shared by every test to read and write the session and the preferences.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void resetServer() throws Exception {
        // Resetting before each test keeps api keys and connected flags from an earlier test out
        // of the next one.
        StubServer.reset();
    }

    @Test
    public void loginStoresTheSessionAndOpensTheTaskList() throws Exception {
        LoginActivity activity = signIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), "joao", "senha123");

        JSONObject server = StubServer.user(StubServer.state(), "joao");
        // A successful login leaves the user marked connected on the server with an api key, and
        // the locally saved key must be that same one.
        assertEquals(1, server.getInt("connected"));
        assertEquals(server.getString("api_key"), SessionUtils.loadApiKey(app));
        assertEquals("joao", SessionUtils.loadUser(app).getName());
        assertTrue(SessionUtils.isUserLogged(app));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The default of 0 passed here would expose a missing tasklist extra, since 1 is expected.
        assertEquals(1, next.getIntExtra("tasklist", 0));
    }

    @Test
    public void userWithLicenseEnabledIsAskedForThePlate() throws Exception {
        LoginActivity activity = signIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), "maria", "segredo");

        assertTrue(SessionUtils.isUserLogged(app));
        assertEquals(InformLicenseActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyUserShowsItsErrorAndPostsNothing() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.password)).setText("senha123");
        activity.findViewById(R.id.email_sign_in_button).performClick();

        // The empty user is reported with a toast, while the plate screen uses a field error.
        assertEquals(activity.getString(R.string.error_user_required), ShadowToast.getTextOfLatestToast());
        // No login task started: the form is never swapped for the progress view.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_form).getVisibility());
        assertFalse(SessionUtils.isUserLogged(app));
    }

    @Test
    public void wrongPasswordShowsTheServersError() throws Exception {
        LoginActivity activity = signIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), "joao", "errada");

        // The expected text is the server's own message, not an app string resource.
        assertEquals("Usuário ou senha inválidos", ShadowToast.getTextOfLatestToast());
        assertFalse(SessionUtils.isUserLogged(app));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void afterALocalLogoutTheStoredCredentialsLogInWithoutTheServer() throws Exception {
        assertTrue(StubServer.login("joao", "senha123"));
        // The flag marks a local logout, and with it set the next sign-in is expected to be judged
        // against what the earlier login stored.
        PreferencesManager.putBoolean(app, "pref_logout_called", true);
        StubServer.reset(); // a call to the server would give joao a new api_key
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        signIn(activity, "joao", "errada");
        assertEquals("Usuário ou senha inválidos", ShadowToast.getTextOfLatestToast());
        // The refused sign-in also starts the Logout service, which is popped from the
        // application's started services.
        Intent logout = shadowOf(app).getNextStartedService();
        assertEquals(Logout.class.getName(), logout.getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());

        signIn(activity, "joao", "senha123");
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A successful local sign-in clears the logout flag.
        assertFalse(PreferencesManager.getBoolean(app, "pref_logout_called"));
        // The server was reset after the first login, so an empty api key shows that neither
        // sign-in contacted it.
        assertEquals("", StubServer.user(StubServer.state(), "joao").getString("api_key"));
    }

    @Test
    public void screenRecreatedDuringALoginLogsInOnItsOwn() throws Exception {
        List<Runnable> started = new ArrayList<>();
        // Robolectric's paused AsyncTask executor is replaced by adding to a list, so tasks are
        // only queued and the test decides when they run.
        ShadowPausedAsyncTask.overrideExecutor(started::add);
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        ((EditText) screen.get().findViewById(R.id.username)).setText("joao");
        ((EditText) screen.get().findViewById(R.id.password)).setText("senha123");
        screen.get().findViewById(R.id.email_sign_in_button).performClick();

        screen.recreate();   // a rotation while the login runs
        // The recreated instance gets its own tap, so two login tasks are queued before any of
        // them runs.
        screen.get().findViewById(R.id.email_sign_in_button).performClick();
        // The size is read again on each pass, so a runnable added while the list is drained also
        // runs, where a for-each loop would throw.
        for (int i = 0; i < started.size(); i++) {
            started.get(i).run();
        }
        // Idling delivers the results the tasks posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(screen.get().isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
    }

    /** Types the credentials, taps sign in and waits for the login task to finish. */
    private static LoginActivity signIn(LoginActivity activity, String user, String password) throws Exception {
        ((EditText) activity.findViewById(R.id.username)).setText(user);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.email_sign_in_button).performClick();
        View form = activity.findViewById(R.id.login_form);
        // Right after the click the form must be gone, which shows that a login task started.
        assertEquals(View.GONE, form.getVisibility());
        // Waits up to 200 rounds of 50 ms, about 10 seconds, for the form to come back. Each round
        // sleeps to let the background thread work and then idles the main looper to deliver what
        // it posted.
        for (int i = 0; i < 200 && form.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If the limit runs out with the form still hidden, the test fails here instead of
        // asserting on a login that has not finished.
        assertEquals(View.VISIBLE, form.getVisibility());
        return activity;
    }
}

/*
 * Covers two ways of reaching Logout: the exit button in MainActivity's profile dialog, and the
 * alarm set by Logout.setServiceAlarm. The first test waits until the login screen is started,
 * takes the Logout start request and runs it. It then checks both the server record and the local
 * session, including that no credentials remain. The second test runs the intent saved in the
 * alarm and checks only that the user is disconnected on the server and locally.
 */
package br.com.fenrora.services.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import br.com.fenrora.StubServer;
import br.com.fenrora.activities.LoginActivity;
import br.com.fenrora.activities.MainActivity;
import br.com.fenrora.preferences.PreferencesManager;
import br.com.fenrora.services.R;
import br.com.fenrora.utils.SessionUtils;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void exitFromTheProfileEndsTheSessionOnTheServerAndShowsLogin() throws Exception {
        StubServer.reset();
        assertTrue(StubServer.login("joao", "senha123"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tapping the driver image brings up the profile; idling lets it show before its logout
        // button is pressed.
        activity.findViewById(R.id.img_driver).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.button_logout).performClick();
        // The logout button shows a dialog, and its exit button starts the logout.
        ShadowDialog.getLatestDialog().findViewById(R.id.exit_button).performClick();

        // The logout runs on its own thread: it starts the Logout service, then the login screen.
        Intent login = null;
        // Polls up to 100 times with 50 ms sleeps, about 5 seconds in all, and idles the looper
        // each round so work posted by the logout thread runs.
        for (int i = 0; i < 100 && login == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            login = nextStarted(activity, LoginActivity.class.getName());
        }
        assertNotNull(login);
        Intent logout = null;
        // Consumes recorded service starts in order until it finds the one aimed at Logout.
        for (Intent next = shadowOf(app).getNextStartedService(); next != null && logout == null;
                next = shadowOf(app).getNextStartedService()) {
            logout = Logout.class.getName().equals(next.getComponent().getClassName()) ? next : null;
        }
        assertNotNull(logout);

        // The recorded intent is passed on unchanged, so the service sees the same extras the app
        // sent.
        Robolectric.buildIntentService(Logout.class).create().get().onHandleIntent(logout);

        JSONObject server = StubServer.user(StubServer.state(), "joao");
        // The server keeps the user record, but with an empty api_key and connected set to 0.
        assertEquals("", server.getString("api_key"));
        assertEquals(0, server.getInt("connected"));
        assertFalse(SessionUtils.isUserLogged(app));
        assertEquals("", SessionUtils.loadApiKey(app));
        // The logout-called flag must be false once the logout has completed.
        assertFalse(PreferencesManager.getBoolean(app, "pref_logout_called"));
        assertNull(SessionUtils.loadUser(app)); // credentials were not kept
    }

    @Test
    public void theLogoutAlarmLogsOut() throws Exception {
        StubServer.reset();
        assertTrue(StubServer.login("joao", "senha123"));

        Logout.setServiceAlarm(app, true);
        // The PendingIntent of the next scheduled alarm holds the intent that Logout receives when
        // the alarm goes off.
        PendingIntent alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation;
        // The saved intent is handed straight to onHandleIntent, as the alarm would deliver it.
        Robolectric.buildIntentService(Logout.class).create().get().onHandleIntent(shadowOf(alarm).getSavedIntent());

        assertEquals(0, StubServer.user(StubServer.state(), "joao").getInt("connected"));
        assertFalse(SessionUtils.isUserLogged(app));
    }

    /**
     * Consumes started activities until one has the given component class, and returns null when
     * none are left; each activity it skips is dropped from the record.
     */
    private static Intent nextStarted(MainActivity activity, String className) {
        for (Intent next = shadowOf(activity).getNextStartedActivity(); next != null;
                next = shadowOf(activity).getNextStartedActivity()) {
            if (next.getComponent() != null && className.equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        return null;
    }
}

/*
 * Checks three things about the main screen. It opens on the task list with a badge counting new
 * tasks. A message stored through the content provider shows as a count on its task row once the
 * download-completed broadcast is sent. The logout-completed broadcast finishes the screen and
 * opens login on a cleared task. The first two tests open and close the screen through
 * TaskScreens, closing it in a finally block so that it is closed even when an assertion fails.
 */
package br.com.fenrora.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import br.com.fenrora.StubServer;
import br.com.fenrora.TaskScreens;
import br.com.fenrora.contentprovider.BaseContentProvider;
import br.com.fenrora.fragments.TasksList;
import br.com.fenrora.receivers.DownloadMessageCompleted;
import br.com.fenrora.receivers.LogoutActionReceived;
import br.com.fenrora.services.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void loggedInUserSeesTheTaskListWithTheNewTasksBadge() throws Exception {
        MainActivity activity = TaskScreens.openMainWithTasks();
        try {
            assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof TasksList);
            BottomNavigationView menu = activity.findViewById(R.id.bottom_navigation);
            // Only 5001 is new: 5002 and the scheduled 5003 were accepted
            TaskScreens.waitUntil("the new tasks badge", () -> menu.getBadge(R.id.nav_tasks) != null);
            assertEquals(1, menu.getBadge(R.id.nav_tasks).getNumber());
        } finally {
            TaskScreens.closeMain();
        }
    }

    @Test
    public void downloadedMessageShowsOnItsTaskRow() throws Exception {
        MainActivity activity = TaskScreens.openMainWithTasks();
        try {
            TaskScreens.row(activity, 5002);
            ContentValues message = new ContentValues();
            message.put("message", "Cliente aguardando");
            message.put("uuid", "m-5002");
            message.put("nickname", "Central");
            message.put("sender", "CENTRAL");
            message.put("service_id", 5002);
            message.put("viewed", 0);
            // The message is stored directly through the provider, unread and tied to service
            // 5002, so it should count as one unread message for that task's row.
            activity.getContentResolver().insert(BaseContentProvider.CONTENT_MESSAGES_URI, message);

            // The broadcast is sent after the insert, so whatever reacts to it finds the message
            // already stored.
            activity.sendBroadcast(new Intent(DownloadMessageCompleted.DOWNLOAD_MESSAGE_COMPLETED));
            TaskScreens.idle();

            TextView count = TaskScreens.row(activity, 5002).findViewById(R.id.icon_notifications_service);
            assertEquals("1", count.getText().toString());
        } finally {
            TaskScreens.closeMain();
        }
    }

    @Test
    public void forcedLogoutClosesTheMainScreenAndOpensLogin() throws Exception {
        StubServer.reset();
        assertTrue(StubServer.login("joao", "senha123"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The empty loop pops every intent started during setup, so the next one popped after the
        // broadcast is the login screen.
        while (shadowOf(activity).getNextStartedActivity() != null) { } // settings screens asked at start

        activity.sendBroadcast(new Intent(LogoutActionReceived.LOGOUT_ACTION_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK must be set on the login intent, not just present in some other
        // form.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}

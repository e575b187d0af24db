/*
 * Downloads the stub server's notifications with DownloadNotifications, opens MainActivity's
 * notification list, and opens the unread welcome notification, whose dialog must show its body.
 * After a second download, SyncNotifications must set viewed_at on the server for notification
 * 9001, while 9002, never opened, stays at 0. waitForRow polls the list until its loader has
 * filled it. notification finds a notification by id in the server state.
 */
package br.com.fenrora.services.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import br.com.fenrora.StubServer;
import br.com.fenrora.activities.MainActivity;
import br.com.fenrora.services.R;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    @Test
    public void serverNotificationsAreListedAndOpeningAnUnreadOneMarksItViewedOnTheServer() throws Exception {
        StubServer.reset();
        assertTrue(StubServer.login("joao", "senha123"));
        // onHandleWork on a directly built service runs the download on the test thread, before
        // the activity is created.
        Robolectric.buildService(DownloadNotifications.class).create().get().onHandleWork(new Intent());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.nav_notifications).performClick();
        View welcome = waitForRow(activity, "Bem-vindo");
        assertNotNull(waitForRow(activity, "Escala"));

        welcome.performClick();
        // Idling lets the click's dialog appear before ShadowDialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Mantenha o GPS ligado.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        // The dialog is dismissed and the looper idled so that closing it has taken effect before
        // the next download.
        shadowOf(Looper.getMainLooper()).idle();
        // A download before the sync keeps the local view
        Robolectric.buildService(DownloadNotifications.class).create().get().onHandleWork(new Intent());

        Robolectric.buildService(SyncNotifications.class).create().get().onHandleWork(new Intent());

        JSONObject state = StubServer.state();
        // The opened notification is expected to be 9001. Any positive viewed_at passes, while the
        // unopened one must still read exactly 0.
        assertTrue(notification(state, 9001).getLong("viewed_at") > 0);
        assertEquals(0, notification(state, 9002).getLong("viewed_at"));
    }

    /** Waits (bounded) for the list's loader and returns the row whose title is that. */
    private static View waitForRow(MainActivity activity, String title) throws Exception {
        // Runs up to 100 rounds of about 100 ms each. Idling each round lets loader results posted
        // to the main looper reach the adapter, and the list may still be null before the fragment
        // is attached.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView list = activity.findViewById(R.id.list_task_items);
            for (int j = 0; list != null && j < list.getChildCount(); j++) {
                TextView rowTitle = list.getChildAt(j).findViewById(R.id.title);
                if (rowTitle != null && title.equals(rowTitle.getText().toString())) {
                    return list.getChildAt(j);
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no notification " + title + " listed");
    }

    private static JSONObject notification(JSONObject state, long id) throws Exception {
        JSONObject user = StubServer.user(state, "joao");
        // Notifications are matched by their numeric id. A missing id fails the test with an
        // AssertionError instead of returning null.
        for (int i = 0; i < user.getJSONArray("notifications").length(); i++) {
            if (user.getJSONArray("notifications").getJSONObject(i).getLong("id") == id) {
                return user.getJSONArray("notifications").getJSONObject(i);
            }
        }
        throw new AssertionError("no notification " + id);
    }
}

/*
 * Feeds RemoteMessage bundles straight into MyFcmListenerService.onMessageReceived and checks the
 * effect of each action. SYNC_TASKS must enqueue RefreshTasks_v26 in JobQueue; running that job
 * then fills the tasks content provider. LOGOUT must take effect only when the from field equals
 * SENDER. A message without an action must enqueue nothing. The push helper builds a fresh service
 * for every message.
 */
package br.com.fenrora.services.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import br.com.fenrora.JobQueue;
import br.com.fenrora.StubServer;
import br.com.fenrora.contentprovider.BaseContentProvider;
import br.com.fenrora.services.tasks.RefreshTasks_v26;
import br.com.fenrora.utils.SessionUtils;

@RunWith(RobolectricTestRunner.class)
public class MyFcmListenerServiceTest {

    /** The sender id the service accepts (its GCM_SENDER_ID). */
    private static final String SENDER = "YOUR_GCM_SENDER_ID";

    @Test
    public void syncTasksPushDownloadsTheTasks() throws Exception {
        JobQueue.reset();
        StubServer.reset();
        assertTrue(StubServer.login("joao", "senha123"));

        push(SENDER, "SYNC_TASKS");

        // The push only enqueues the job; the download happens when the test runs it. After that,
        // the provider must hold 3 tasks.
        assertTrue(JobQueue.pending().contains(RefreshTasks_v26.class.getName()));
        JobQueue.run(RefreshTasks_v26.class);
        Cursor tasks = RuntimeEnvironment.getApplication().getContentResolver()
                .query(BaseContentProvider.CONTENT_TASKS_URI, new String[]{"_id"}, null, null, null);
        assertEquals(3, tasks.getCount());
        tasks.close();
    }

    @Test
    public void logoutPushLogsOutOnlyWhenItComesFromTheSender() throws Exception {
        StubServer.reset();
        assertTrue(StubServer.login("joao", "senha123"));
        Context context = RuntimeEnvironment.getApplication();

        // A LOGOUT from another sender leaves the session in place, and the same action from
        // SENDER then ends it, so both branches are covered in one run.
        push("someone-else", "LOGOUT");
        assertTrue(SessionUtils.isUserLogged(context));

        push(SENDER, "LOGOUT");
        assertFalse(SessionUtils.isUserLogged(context));
    }

    @Test
    public void pushWithoutAnActionIsIgnored() throws Exception {
        // JobQueue is reset first, so jobs left by earlier tests cannot make the pending list
        // non-empty.
        JobQueue.reset();
        push(SENDER, null);
        assertTrue(JobQueue.pending().isEmpty());
    }

    private static void push(String from, String action) {
        Bundle bundle = new Bundle();
        bundle.putString("from", from);
        bundle.putString("action", action);
        // The RemoteMessage is built from a raw Bundle carrying from and action. With a null
        // action, the action key holds a null value.
        Robolectric.buildService(MyFcmListenerService.class).create().get().onMessageReceived(new RemoteMessage(bundle));
    }
}

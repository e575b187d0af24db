/*
 * Checks that when a refresh finds a locally held task gone from the server, it queues
 * SwapTasksService_v26 and leaves an already queued DownloadNotifications job pending. The test
 * logs in to StubServer and refreshes once to store the tasks. It then edits the server state,
 * enqueues the download and refreshes again before it reads JobQueue.pending().
 */
package br.com.fenrora.services.tasks;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Set;

import br.com.fenrora.JobQueue;
import br.com.fenrora.StubServer;
import br.com.fenrora.services.notifications.DownloadNotifications;

@RunWith(RobolectricTestRunner.class)
public class SwapTasksService_v26Test {

    @Test
    public void cancelledTaskQueuesTheSwapWithoutDroppingAPendingNotificationsDownload() throws Exception {
        // Both fakes are reset through static calls, so jobs and server data left by earlier tests
        // do not reach this one.
        JobQueue.reset();
        StubServer.reset();
        assertTrue(StubServer.login("joao", "senha123"));
        Context context = RuntimeEnvironment.getApplication();
        RefreshTasks_v26 refresh = Robolectric.buildService(RefreshTasks_v26.class).create().get();
        // The first refresh stores the server's tasks locally, so the second refresh has a task to
        // find missing.
        refresh.onHandleWork(new Intent());

        // The server withdraws task 5001 while a notifications download is queued (as after login).
        JSONObject state = StubServer.state();
        JSONArray tasks = StubServer.user(state, "joao").getJSONArray("tasks");
        tasks.remove(0);
        StubServer.setState(state);
        DownloadNotifications.enqueueWork(context, new Intent());
        refresh.onHandleWork(new Intent());

        Set<String> pending = JobQueue.pending();
        // The pending set is the failure message, so a failed check shows what was queued.
        assertTrue(pending.toString(), pending.contains(SwapTasksService_v26.class.getName()));
        assertTrue(pending.toString(), pending.contains(DownloadNotifications.class.getName()));
    }
}

/*
 * Tests AutoUpdateTaskService_v26's radius checks against tasks downloaded from StubServer. Each
 * test edits StubServer's state and stores it before logging in, downloads tasks with TaskUtils,
 * and saves a last coordinate about 15 m from one of task 5002's points. It then calls
 * onHandleWork once and reads task 5002 back through the tasks content provider. Near the origin,
 * the task must get an arrival time, pLicense and pStatus. Near the destination, an
 * UpdateMessages_v26 job must be queued and the task flagged.
 */
package br.com.fenrora.services.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import br.com.fenrora.JobQueue;
import br.com.fenrora.StubServer;
import br.com.fenrora.contentprovider.BaseContentProvider;
import br.com.fenrora.services.messages.UpdateMessages_v26;
import br.com.fenrora.utils.TaskUtils;

@RunWith(RobolectricTestRunner.class)
public class AutoUpdateTaskService_v26Test {

    @Test
    public void positionInsideTheOriginRadiusStoresTheArrival() throws Exception {
        StubServer.reset();
        JSONObject state = StubServer.state();
        // Both the user's auto_update_enabled and the task's mobile_auto_update are set to 1.
        StubServer.user(state, "joao").getJSONObject("user").put("auto_update_enabled", 1);
        JSONObject task = StubServer.task(state, "joao", 5002);
        task.put("mobile_auto_update", 1);
        // TIME_I is set 600 seconds in the past, counted in epoch seconds like the other times
        // written to the server state here.
        task.put("TIME_I", System.currentTimeMillis() / 1000 - 600);
        // The edits are stored before login and the task download, so the downloaded task carries
        // them.
        StubServer.setState(state);
        assertTrue(StubServer.login("joao", "senha123"));
        Context context = RuntimeEnvironment.getApplication();
        new TaskUtils(context).downloadLastTasks();

        // About 15 m from the task's origin (-23.5614, -46.6559); the user's radius is 200 m.
        Location here = new Location("fused");
        here.setLatitude(-23.5615);
        here.setLongitude(-46.6560);
        LocationWrapper.saveLastCoordinate(context, here);

        Robolectric.buildService(AutoUpdateTaskService_v26.class).create().get().onHandleWork(new Intent());

        // Appending /5002 to the tasks URI selects the single row for that task.
        Cursor c = context.getContentResolver().query(Uri.parse(BaseContentProvider.CONTENT_TASKS_URI + "/5002"),
                new String[]{"timeO", "pLicense", "pStatus"}, null, null, null);
        assertTrue(c.moveToFirst());
        // Only a positive timeO is required, not a particular time.
        assertTrue(c.getLong(0) > 0);
        assertEquals("AUTOMÁTICO", c.getString(1));
        assertEquals("EA", c.getString(2));
        c.close();
    }

    @Test
    public void enteringTheDestinationRadiusQueuesTheMessageSendAndMarksTheTask() throws Exception {
        Context context = nearTheDestinationOf5002();

        Robolectric.buildService(AutoUpdateTaskService_v26.class).create().get().onHandleWork(new Intent());

        assertTrue(JobQueue.pending().contains(UpdateMessages_v26.class.getName()));
        Cursor c = context.getContentResolver().query(Uri.parse(BaseContentProvider.CONTENT_TASKS_URI + "/5002"),
                new String[]{"message_sent_on_finish_range"}, null, null, null);
        assertTrue(c.moveToFirst());
        // A value of 1 records that the finish-range message was queued for this task.
        assertEquals(1, c.getInt(0));
        c.close();
    }

    /** Task 5002 on its way, its user sends a message on the finish range, and a fix about 15 m from its destination. */
    static Context nearTheDestinationOf5002() throws Exception {
        JobQueue.reset();
        StubServer.reset();
        JSONObject state = StubServer.state();
        StubServer.user(state, "joao").getJSONObject("user").put("send_message_on_finish_range", 1);
        // TIME_O is set 600 seconds in the past, in epoch seconds.
        StubServer.task(state, "joao", 5002).put("TIME_O", System.currentTimeMillis() / 1000 - 600);
        StubServer.setState(state);
        assertTrue(StubServer.login("joao", "senha123"));
        Context context = RuntimeEnvironment.getApplication();
        new TaskUtils(context).downloadLastTasks();
        // About 15 m from the task's destination (-23.5701, -46.6395).
        LocationWrapper.saveLastCoordinate(context, LocationReceiver_v26Test.fix(-23.5702, -46.6396));
        return context;
    }
}

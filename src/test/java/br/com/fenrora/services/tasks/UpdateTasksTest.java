/*
 * Each test takes a task step either through the app's screens or by writing it into the tasks
 * content provider. It checks the stored row, runs UpdateTasks or UpdateTasks_v26, and then checks
 * the task that StubServer holds. Local columns map to server fields: timeA, timeI, timeO, timeD
 * and timeF go to TIME_A, TIME_I, TIME_O, TIME_D and TIME_F, pStatusMobile goes to PStatusMobile,
 * pLicense goes to PLicence, and KMI, KMF and KMT go to string fields of the same names. Tests
 * that need a later step first seed the server task with setServerTask, then log in and open the
 * main screen so that the matching step fragment appears.
 */
package br.com.fenrora.services.tasks;

import static br.com.fenrora.TaskScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ContentValues;
import android.net.Uri;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import br.com.fenrora.JobQueue;
import br.com.fenrora.TaskScreens;
import br.com.fenrora.StubServer;
import br.com.fenrora.activities.MainActivity;
import br.com.fenrora.contentprovider.BaseContentProvider;
import br.com.fenrora.fragments.DeliverCar;
import br.com.fenrora.fragments.FinishTask;
import br.com.fenrora.fragments.InformLicense;
import br.com.fenrora.fragments.InitTask;
import br.com.fenrora.fragments.OriginCheckpoint;
import br.com.fenrora.fragments.TaskDetails;
import br.com.fenrora.fragments.TasksList;
import br.com.fenrora.services.R;

/**
 * Each task step the driver takes is stored locally with its sync flag cleared, and UpdateTasks
 * then pushes it to the server's step endpoint.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTasksTest {

    @After
    public void closeMain() {
        // Closes the main screen the helpers opened, so the next test does not start with it still
        // open.
        TaskScreens.closeMain();
    }

    @Test
    public void acceptInTheRowIsStoredAndReachesTheServer() throws Exception {
        MainActivity activity = openMainWithTasks();

        row(activity, 5001).findViewById(R.id.accept_button).performClick();

        ContentValues local = localTask(5001);
        assertEquals("ACEITO", local.getAsString("pStatusMobile"));
        assertEquals("EA", local.getAsString("pStatus"));
        // A sync flag of 0 marks the step as stored but not yet sent; the check after updateTasks
        // shows the push sets it to 1.
        assertEquals(0, (int) local.getAsInteger("pStatusMobileSync"));

        updateTasks();
        JSONObject server = serverTask(5001);
        assertEquals("ACEITO", server.getString("PStatusMobile"));
        // The server receives the timestamp stored when the task was accepted, so the push copies
        // the local value rather than taking a new time.
        assertEquals((long) local.getAsLong("timeA"), server.getLong("TIME_A"));
        assertEquals(1, (int) localTask(5001).getAsInteger("pStatusMobileSync"));
    }

    @Test
    public void rejectInTheRowIsStoredAndReachesTheServer() throws Exception {
        MainActivity activity = openMainWithTasks();

        row(activity, 5001).findViewById(R.id.reject_button).performClick();

        assertEquals("RECUSADO", localTask(5001).getAsString("pStatusMobile"));
        assertEquals("Serviço recusado", ShadowToast.getTextOfLatestToast());
        // The rejected row leaves the list later, so the test polls, and a position below 0 means
        // the task is no longer in the list.
        waitUntil("rejected task off the list", () -> position(activity, 5001) < 0);

        updateTasks();
        assertEquals("RECUSADO", serverTask(5001).getString("PStatusMobile"));
    }

    @Test
    public void initTaskStoresTimeIAndReachesTheServer() throws Exception {
        StubServer.reset();
        MainActivity activity = loginAndOpenMain();
        downloadChecklists();   // 5002 has one checklist; starting waits for it

        TaskDetails details = (TaskDetails) openTask(activity, 5002);
        assertTrue(details.getChildFragmentManager().findFragmentById(R.id.detail_fragment) instanceof InitTask);
        activity.findViewById(R.id.button_init_task).performClick();
        idle();

        long timeI = localTask(5002).getAsLong("timeI");
        assertTrue(timeI > 0);
        // Once the task has started, the screen returns to the task list.
        assertTrue(container(activity) instanceof TasksList);

        updateTasks();
        assertEquals(timeI, serverTask(5002).getLong("TIME_I"));
    }

    @Test
    public void plateAtTheOriginIsStoredUpperCasedWithoutSpacesAndReachesTheServer() throws Exception {
        StubServer.reset();
        // With TIME_I set on the server, the task counts as started, so opening it shows
        // InformLicense instead of InitTask.
        setServerTask(5002, "TIME_I", 1797471000);
        MainActivity activity = loginAndOpenMain();

        TaskDetails details = (TaskDetails) openTask(activity, 5002);
        assertTrue(details.getChildFragmentManager().findFragmentById(R.id.detail_fragment) instanceof InformLicense);
        ((EditText) activity.findViewById(R.id.textview_license)).setText("abc 1d23");
        // The typed text "abc 1d23" should be stored as "ABC1D23": the space is removed and the
        // letters are upper-cased.
        activity.findViewById(R.id.button_inform_license).performClick();
        idle();

        ContentValues local = localTask(5002);
        assertEquals("ABC1D23", local.getAsString("pLicense"));
        assertTrue(local.getAsLong("timeO") > 0);

        updateTasks();
        JSONObject server = serverTask(5002);
        // The server field is spelled PLicence, while the local column is pLicense.
        assertEquals("ABC1D23", server.getString("PLicence"));
        assertEquals((long) local.getAsLong("timeO"), server.getLong("TIME_O"));
    }

    @Test
    public void originCheckpointWithoutPlateCheckAndDeliveryReachTheServer() throws Exception {
        StubServer.reset();
        setServerTask(5002, "TIME_I", 1797471000, "PStatus", "AC");
        JSONObject state = StubServer.state();
        // With license_validation_type NONE and PStatus AC, the origin step shows OriginCheckpoint
        // instead of asking for a plate.
        StubServer.user(state, "joao").getJSONObject("user").put("license_validation_type", "NONE");
        StubServer.setState(state);
        // The queue is cleared so the pending check below sees only jobs queued by the checkpoint
        // click.
        JobQueue.reset();
        MainActivity activity = loginAndOpenMain();

        TaskDetails details = (TaskDetails) openTask(activity, 5002);
        assertTrue(details.getChildFragmentManager().findFragmentById(R.id.detail_fragment) instanceof OriginCheckpoint);
        activity.findViewById(R.id.button_origin_checkpoint).performClick();
        idle();
        // The checkpoint click only queues UpdateTasks_v26, so the test runs that job itself
        // before it reads the server.
        assertTrue(JobQueue.pending().contains(UpdateTasks_v26.class.getName()));
        JobQueue.run(UpdateTasks_v26.class);
        assertEquals("EA", serverTask(5002).getString("PStatus"));

        // Reopening the task now shows the delivery step, and that push must carry both timeO and
        // timeD.
        openTask(activity, 5002);
        activity.findViewById(R.id.button_deliver_car).performClick();
        idle();
        JobQueue.run(UpdateTasks_v26.class);
        ContentValues local = localTask(5002);
        JSONObject server = serverTask(5002);
        assertEquals((long) local.getAsLong("timeO"), server.getLong("TIME_O"));
        assertEquals((long) local.getAsLong("timeD"), server.getLong("TIME_D"));
    }

    @Test
    public void deliverStoresTimeDAndReachesTheServer() throws Exception {
        StubServer.reset();
        setServerTask(5002, "TIME_I", 1797471000, "TIME_O", 1797472000);
        MainActivity activity = loginAndOpenMain();

        TaskDetails details = (TaskDetails) openTask(activity, 5002);
        assertTrue(details.getChildFragmentManager().findFragmentById(R.id.detail_fragment) instanceof DeliverCar);
        activity.findViewById(R.id.button_deliver_car).performClick();
        idle();

        long timeD = localTask(5002).getAsLong("timeD");
        assertTrue(timeD > 0);

        updateTasks();
        assertEquals(timeD, serverTask(5002).getLong("TIME_D"));
    }

    @Test
    public void finishStoresTimeFAndReachesTheServer() throws Exception {
        StubServer.reset();
        // All three earlier times are set on the server, so opening the task shows FinishTask.
        setServerTask(5002, "TIME_I", 1797471000, "TIME_O", 1797472000, "TIME_D", 1797473000);
        MainActivity activity = loginAndOpenMain();

        TaskDetails details = (TaskDetails) openTask(activity, 5002);
        assertTrue(details.getChildFragmentManager().findFragmentById(R.id.detail_fragment) instanceof FinishTask);
        activity.findViewById(R.id.button_finish_task).performClick();
        idle();

        ContentValues local = localTask(5002);
        // Finishing sets pStatus to JL locally, and the same value is expected on the server.
        assertEquals("JL", local.getAsString("pStatus"));
        assertTrue(local.getAsLong("timeF") > 0);

        updateTasks();
        JSONObject server = serverTask(5002);
        assertEquals((long) local.getAsLong("timeF"), server.getLong("TIME_F"));
        assertEquals("JL", server.getString("PStatus"));
    }

    @Test
    public void stepsPendingOnTwoTasksAreEachSentOnce() throws Exception {
        openMainWithTasks();
        // The same scenario runs twice, first through updateTasks() and then through a queued
        // UpdateTasks_v26 job.
        for (boolean v26 : new boolean[] {false, true}) {
            // The server is reset and the user logged in again inside the loop, so the second pass
            // starts from fresh server data.
            StubServer.reset();
            assertTrue(StubServer.login("joao", "senha123"));
            // Each task is given two unsent steps: delivery at 1797473000 and finish at 1797474000
            // with pStatus JL, and every sync flag is 0.
            ContentValues pending = new ContentValues();
            pending.put("timeD", 1797473000L);
            pending.put("timeDSync", 0);
            pending.put("timeF", 1797474000L);
            pending.put("timeFSync", 0);
            pending.put("pStatus", "JL");
            pending.put("pStatusSync", 0);
            for (long id = 5001; id <= 5002; id++) {
                setServerTask(id, "PStatusMobile", "ACEITO", "TIME_I", 1797471000, "TIME_O", 1797472000);
                refreshTasks();
                // The row for each task id is addressed by appending the id to CONTENT_TASKS_URI,
                // after a refresh has loaded the server's accepted task with TIME_I and TIME_O.
                context().getContentResolver().update(Uri.parse(BaseContentProvider.CONTENT_TASKS_URI + "/" + id), pending, null, null);
            }
            // Each task goes to /destiny, then to /finish in a follow-up pass; a second /destiny would be refused.
            if (v26) {
                JobQueue.run(UpdateTasks_v26.class);
            } else {
                updateTasks();
            }
            // TIME_F 1797474000 on task 5002 shows that the follow-up /finish pass reached the
            // second task as well.
            assertEquals(1797474000L, serverTask(5002).getLong("TIME_F"));
            // This toast reports a step the server refused as out of date. If it does not appear,
            // no step was sent twice.
            assertNotEquals("A etapa do serviço não está atualizada. Estamos atualizando para você.", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void stepRefusedWhileNoScreenIsOpenIsSetAsideWithoutACrash() throws Exception {
        StubServer.reset();
        assertTrue(StubServer.login("joao", "senha123"));
        refreshTasks();
        ContentValues reject = new ContentValues();
        reject.put("pStatusMobile", "RECUSADO");
        reject.put("pStatusMobileSync", 0);
        Uri uri = Uri.parse(BaseContentProvider.CONTENT_TASKS_URI + "/5002");
        for (boolean v26 : new boolean[] {false, true}) {
            // The reject is written again at the start of each pass, because the previous pass
            // left pStatusMobileSync at 1.
            context().getContentResolver().update(uri, reject, null, null);
            if (v26) {
                JobQueue.run(UpdateTasks_v26.class);
            } else {
                updateTasks();   // 5002 is accepted on the server, which refuses the reject
            }
            // No screen is open here. The refused reject still ends with its flag at 1, so it is
            // set aside rather than left waiting to be resent.
            assertEquals(1, (int) localTask(5002).getAsInteger("pStatusMobileSync"));
        }
    }

    @Test
    public void kmControlStoresKmsAndReachesTheServer() throws Exception {
        MainActivity activity = openMainWithTasks();
        openTask(activity, 5002);

        activity.findViewById(R.id.button_km_control).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextInitialKm)).setText("1000");
        ((EditText) dialog.findViewById(R.id.editTextFinalKm)).setText("1250");
        // Saving derives KMT as KMF minus KMI: 1250 - 1000 = 250.
        dialog.findViewById(R.id.save_button).performClick();

        ContentValues local = localTask(5002);
        assertEquals(1000, (int) local.getAsInteger("KMI"));
        assertEquals(1250, (int) local.getAsInteger("KMF"));
        assertEquals(250, (int) local.getAsInteger("KMT"));

        updateTasks();
        JSONObject server = serverTask(5002);
        // The server holds the km values as strings, while the local row holds them as integers.
        assertEquals("1000", server.getString("KMI"));
        assertEquals("1250", server.getString("KMF"));
        assertEquals("250", server.getString("KMT"));
    }
}

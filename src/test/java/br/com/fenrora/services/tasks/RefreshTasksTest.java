/*
 * Exercises task refresh against the stub server through MainActivity's task lists. The tests
 * check that a server task appears after a refresh and that tasks removed on the server disappear
 * locally along with their attributions. A task whose data cannot be read, or whose image the
 * store lacks, must not stop the others. Dropping the open task must schedule
 * SwapTasksService_v26, which restarts MainActivity. Other tests bind one row holder to two
 * positions to check that header, hour, icon label and dash visibility are reset on recycling, and
 * that the scheduled list dates tasks with no shown time by their day.
 */
package br.com.fenrora.services.tasks;

import static br.com.fenrora.TaskScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import br.com.fenrora.JobQueue;
import br.com.fenrora.TaskScreens;
import br.com.fenrora.StubServer;
import br.com.fenrora.activities.MainActivity;
import br.com.fenrora.contentprovider.BaseContentProvider;
import br.com.fenrora.database.helpers.AttributionHelper;
import br.com.fenrora.fragments.ScheduledTasksList;
import br.com.fenrora.services.R;

/**
 * RefreshTasks downloads the server's tasks into the provider, which the lists show, and drops
 * the local tasks the server no longer holds.
 */
@RunWith(RobolectricTestRunner.class)
public class RefreshTasksTest {

    /**
     * TaskScreens.closeMain runs after every test, whether it passed or failed.
     */
    @After
    public void closeMain() {
        TaskScreens.closeMain();
    }

    @Test
    public void taskHeldByTheServerShowsInTheListAfterRefresh() throws Exception {
        StubServer.reset();
        assertTrue(StubServer.login("joao", "senha123"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waiting for the empty-state container first ensures the row found later comes from this
        // refresh.
        waitUntil("empty list", () -> activity.findViewById(R.id.container_task_not_found).getVisibility() == View.VISIBLE);

        refreshTasks();

        View row = row(activity, 5001);
        assertEquals("Avenida Paulista, 1000", ((TextView) row.findViewById(R.id.address)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.container_task_not_found).getVisibility());
    }

    @Test
    public void taskDroppedByTheServerIsRemovedByTheNextDownload() throws Exception {
        // JobQueue is reset first because the test later inspects the scheduler's pending jobs.
        JobQueue.reset();
        MainActivity activity = openMainWithTasks();
        openTask(activity, 5001);   // the open task is the one dropped

        JSONObject state = StubServer.state();
        JSONArray tasks = StubServer.user(state, "joao").getJSONArray("tasks");
        for (int i = 0; i < tasks.length(); i++) {
            if (tasks.getJSONObject(i).getLong("ID") == 5001) {
                tasks.remove(i);
            }
        }
        // The task is removed from the state object, and the whole state is written back before
        // the refresh reads it.
        StubServer.setState(state);
        refreshTasks();

        assertNull(localTask(5001));
        assertTrue(localTask(5002) != null);
        JobScheduler scheduler = (JobScheduler) context().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        boolean swapScheduled = false;
        // A single pending job whose service is SwapTasksService_v26 is enough to set the flag.
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            swapScheduled |= job.getService().getClassName().equals(SwapTasksService_v26.class.getName());
        }
        assertTrue(swapScheduled);

        // Draining the activities started so far makes the next one read the restart caused by the
        // swap service.
        while (shadowOf(activity).getNextStartedActivity() != null) { }
        // The swap service runs with an empty intent, and the activity it starts must be
        // MainActivity.
        handle(Robolectric.buildService(SwapTasksService_v26.class).create().get(), new Intent());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void recycledRowsShowTheHeaderAndHourOfTheirNewTask() throws Exception {
        StubServer.reset();
        // 5001 is made accepted on the server, with an icon, before login, so the first download
        // already carries that status.
        setServerTask(5001, "PStatusMobile", "ACEITO", "icon", "f0d1");
        MainActivity activity = loginAndOpenMain();
        row(activity, 5002);   // both accepted, on the same day
        // The order of 5001 and 5002 is not assumed. The lower position and the one after it are
        // bound in turn, and the second must not show a header of its own.
        int first = Math.min(position(activity, 5001), position(activity, 5002));
        assertEquals(View.GONE, recycled(activity, first, first + 1).findViewById(R.id.header).getVisibility());
        // A row bound first to 5001 and then to 5002 must not keep 5001's icon label.
        assertEquals(View.GONE, recycled(activity, position(activity, 5001), position(activity, 5002)).findViewById(R.id.icon_label).getVisibility());

        // Clearing pStatusMobile locally makes both tasks new. The wait ends when 5002's view type
        // equals that of 5003, which is already new.
        setLocalTask(5001, "pStatusMobile", "");
        setLocalTask(5002, "pStatusMobile", "");
        RecyclerView.Adapter<?> adapter = list(activity).getAdapter();
        waitUntil("both tasks new, as 5003 is", () -> adapter.getItemViewType(position(activity, 5002)) == adapter.getItemViewType(position(activity, 5003)));
        first = Math.min(position(activity, 5001), position(activity, 5002));
        assertEquals(View.GONE, recycled(activity, first, first + 1).findViewById(R.id.header).getVisibility());

        // setLocalTask stores the value as the string "0". 5002 then shows no hour, and a row
        // bound to 5002 and then to 5001 must show 5001's hour again.
        setLocalTask(5002, "timeS", 0);
        waitUntil("5002 without an hour", () -> list(activity).findViewHolderForItemId(5002) != null
                && list(activity).findViewHolderForItemId(5002).itemView.findViewById(R.id.hour).getVisibility() == View.GONE);
        View hour = recycled(activity, position(activity, 5002), position(activity, 5001)).findViewById(R.id.hour);
        assertEquals(View.VISIBLE, hour.getVisibility());
    }

    @Test
    public void scheduledNewTaskWithNoTimeShownIsDatedByItsDay() throws Exception {
        StubServer.reset();
        JSONObject state = StubServer.state();
        // SHOW_NOTHING hides the hour, so the row must instead start its day text with the day of
        // month from the local timeS, which is in seconds and is therefore multiplied by 1000.
        StubServer.user(state, "joao").getJSONObject("user").put("scheduled_time_format", "SHOW_NOTHING");
        StubServer.setState(state);
        setServerTask(5001, "Deadline", "AGENDAMENTO");
        MainActivity activity = loginAndOpenMain();

        View row = row(activity, 5001);
        assertEquals(View.GONE, row.findViewById(R.id.hour).getVisibility());
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(localTask(5001).getAsLong("timeS") * 1000);
        String shown = ((TextView) row.findViewById(R.id.day_and_month)).getText().toString();
        assertTrue(shown, shown.startsWith(" " + day.get(Calendar.DAY_OF_MONTH) + " de "));
    }

    @Test
    public void tasksDroppedTogetherTakeTheirAttributionsWithThem() throws Exception {
        StubServer.reset();
        assertTrue(StubServer.login("joao", "senha123"));
        refreshTasks();

        JSONObject state = StubServer.state();
        JSONArray tasks = StubServer.user(state, "joao").getJSONArray("tasks");
        // Removing index 0 twice takes the first two entries, because later entries shift down
        // after each removal.
        tasks.remove(0);   // 5001
        tasks.remove(0);   // 5002
        StubServer.setState(state);
        refreshTasks();

        assertNull(localTask(5001));
        assertNull(localTask(5002));
        // Dropping 5001 must also remove its attribution for user 101.
        assertNull(new AttributionHelper(context()).findByTaskIdAndUserId(5001, 101));
        assertTrue(localTask(5003) != null);
    }

    @Test
    public void taskTheResponseCannotBeReadForCancelsNoOtherTask() throws Exception {
        StubServer.reset();
        assertTrue(StubServer.login("joao", "senha123"));
        refreshTasks();

        JSONObject state = StubServer.state();
        // Without ServiceDescription, 5001's entry cannot be read. The other two tasks must still
        // be present after the second refresh.
        StubServer.task(state, "joao", 5001).remove("ServiceDescription");
        StubServer.setState(state);
        refreshTasks();

        assertTrue(localTask(5002) != null);
        assertTrue(localTask(5003) != null);
    }

    @Test
    public void taskImageTheStoreDoesNotHoldLeavesTheOtherTasksToTheRefresh() throws Exception {
        StubServer.reset();
        // 5001's image points at an object the stub store does not hold, but the refresh must
        // still store 5003.
        setServerTask(5001, "images", new JSONArray().put(new JSONObject().put("externalPath", "s3://autem-files/mobile-photos/absent.jpg")));
        assertTrue(StubServer.login("joao", "senha123"));
        refreshTasks();

        assertTrue(localTask(5003) != null);
    }

    @Test
    public void scheduledTaskShowsInTheScheduledList() throws Exception {
        MainActivity activity = openMainWithTasks();
        row(activity, 5001);

        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_schedule);
        idle();

        assertTrue(container(activity) instanceof ScheduledTasksList);
        row(activity, 5003);
        RecyclerView list = activity.findViewById(R.id.list_task_items);
        // 5003 must be the only scheduled task, so the scheduled list must not include the tasks
        // from the main list.
        assertEquals(2, list.getAdapter().getItemCount());   // header + 5003 only
    }

    @Test
    public void recycledScheduledRowsShowTheHeaderAndDashOfTheirNewTask() throws Exception {
        StubServer.reset();
        // 5002 is scheduled on 5003's day, with TIME_S and Time set to the same value, so both
        // rows fall under one day header.
        setServerTask(5002, "Deadline", "AGENDAMENTO", "TIME_S", 1798027800L, "Time", 1798027800L);   // 5003's day
        MainActivity activity = loginAndOpenMain();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_schedule);
        row(activity, 5002);
        row(activity, 5003);

        // Positions 1 and 2 are the two tasks below the day header. Bound after position 1,
        // position 2 must hide its header; bound after position 2, position 1 must show last_dash.
        assertEquals(View.GONE, recycled(activity, 1, 2).findViewById(R.id.header).getVisibility());
        assertEquals(View.VISIBLE, recycled(activity, 2, 1).findViewById(R.id.last_dash).getVisibility());
    }

    private static RecyclerView list(MainActivity activity) {
        return activity.findViewById(R.id.list_task_items);
    }

    /** A new row view of the list, bound to one position and then, as when recycled, to another. */
    @SuppressWarnings("unchecked")
    private static View recycled(MainActivity activity, int from, int to) {
        RecyclerView.Adapter adapter = list(activity).getAdapter();
        // The new holder uses the view type of from, and binding it twice reproduces recycling
        // without scrolling. The to position must accept that view type.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list(activity), adapter.getItemViewType(from));
        adapter.bindViewHolder(holder, from);
        adapter.bindViewHolder(holder, to);
        return holder.itemView;
    }

    private static void setLocalTask(long id, String column, Object value) {
        ContentValues values = new ContentValues();
        // Every value is written as a string, and the row is addressed by appending the task id to
        // CONTENT_TASKS_URI.
        values.put(column, String.valueOf(value));
        context().getContentResolver().update(Uri.parse(BaseContentProvider.CONTENT_TASKS_URI + "/" + id), values, null, null);
    }
}

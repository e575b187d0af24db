package br.com.fenrora;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import br.com.fenrora.activities.MainActivity;
import br.com.fenrora.contentprovider.BaseContentProvider;
import br.com.fenrora.services.R;
import br.com.fenrora.services.checklists.DownloadChecklist;
import br.com.fenrora.services.tasks.RefreshTasks;
import br.com.fenrora.services.tasks.UpdateTasks;

/**
 * Test helper for the task screens: runs the task services by their own entry points, opens
 * MainActivity, finds list rows and opens TaskDetails by a row click, and reads the local task row.
 */
public final class TaskScreens {

    private TaskScreens() { }

    private static ActivityController<MainActivity> main;

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Seed state, joao logged in, tasks downloaded, MainActivity showing TasksList. */
    public static MainActivity openMainWithTasks() throws Exception {
        StubServer.reset();
        return loginAndOpenMain();
    }

    /** As openMainWithTasks, on whatever state the server holds now. */
    public static MainActivity loginAndOpenMain() throws Exception {
        if (!StubServer.login("joao", "senha123")) {
            throw new AssertionError("login failed");
        }
        refreshTasks();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return main.get();
    }

    /** Opens the task chat as a notification of a new message does. */
    public static MainActivity openTaskMessages(long taskId) {
        Intent intent = new Intent(context(), MainActivity.class)
                .putExtra(MainActivity.ACTION, MainActivity.ACTION_NAVIGATE_TASK_MESSAGES)
                .putExtra(MainActivity.TASK_ID, taskId);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Destroys the MainActivity opened here, so its loaders deliver nothing into a later test. */
    public static void closeMain() {
        if (main != null && !main.get().isDestroyed()) {
            main.pause().stop().destroy();
        }
        main = null;
    }

    /** Sets fields of one of joao's tasks on the server ("KEY", value, ...). */
    public static void setServerTask(long id, Object... keyValues) throws Exception {
        JSONObject state = StubServer.state();
        JSONObject task = StubServer.task(state, "joao", id);
        for (int i = 0; i < keyValues.length; i += 2) {
            task.put((String) keyValues[i], keyValues[i + 1]);
        }
        StubServer.setState(state);
    }

    public static JSONObject serverTask(long id) throws Exception {
        return StubServer.task(StubServer.state(), "joao", id);
    }

    public static void refreshTasks() throws Exception {
        handle(Robolectric.buildIntentService(RefreshTasks.class).create().get(), new Intent());
    }

    public static void updateTasks() throws Exception {
        handle(Robolectric.buildIntentService(UpdateTasks.class).create().get(), new Intent());
    }

    /** Runs DownloadChecklist's download-all work (what startDownloadAllChecklistsAction enqueues). */
    public static void downloadChecklists() throws Exception {
        Field action = DownloadChecklist.class.getDeclaredField("DOWNLOAD_ALL_CHECKLIST");
        action.setAccessible(true);
        Intent intent = new Intent(context(), DownloadChecklist.class).setAction((String) action.get(null));
        handle(Robolectric.buildService(DownloadChecklist.class).create().get(), intent);
    }

    /** Calls the service's protected onHandleIntent / onHandleWork. */
    public static void handle(Object service, Intent intent) throws Exception {
        for (Class<?> c = service.getClass(); c != null; c = c.getSuperclass()) {
            for (String name : new String[]{"onHandleIntent", "onHandleWork"}) {
                try {
                    Method m = c.getDeclaredMethod(name, Intent.class);
                    m.setAccessible(true);
                    m.invoke(service, intent);
                    return;
                } catch (NoSuchMethodException ignored) {
                    // look further up
                }
            }
        }
        throw new AssertionError("no handler in " + service.getClass());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Idles the main looper until the condition holds (loaders run on background threads). */
    public static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    public static Fragment container(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Adapter position of the task in the list shown in the container, or -1. */
    public static int position(MainActivity activity, long taskId) {
        RecyclerView list = activity.findViewById(R.id.list_task_items);
        if (list == null || list.getAdapter() == null) {
            return -1;
        }
        for (int p = 1; p < list.getAdapter().getItemCount(); p++) {
            if (list.getAdapter().getItemId(p) == taskId) {
                return p;
            }
        }
        return -1;
    }

    /** The list row showing the task, once the list's loader has delivered it. */
    public static View row(MainActivity activity, long taskId) throws InterruptedException {
        waitUntil("task " + taskId + " in the list", () -> position(activity, taskId) > 0);
        RecyclerView list = activity.findViewById(R.id.list_task_items);
        int p = position(activity, taskId);
        list.scrollToPosition(p);
        waitUntil("row " + p + " laid out", () -> list.findViewHolderForAdapterPosition(p) != null);
        return list.findViewHolderForAdapterPosition(p).itemView;
    }

    /** Opens TaskDetails as the app does: a click on the task's row. */
    public static Fragment openTask(MainActivity activity, long taskId) throws InterruptedException {
        row(activity, taskId).findViewById(R.id.container_task_item).performClick();
        idle();
        return container(activity);
    }

    /** The local task row (all columns), or null when there is none. */
    public static ContentValues localTask(long id) {
        Uri uri = Uri.parse(BaseContentProvider.CONTENT_TASKS_URI + "/" + id);
        try (Cursor c = context().getContentResolver().query(uri, null, null, null, null)) {
            if (!c.moveToFirst()) {
                return null;
            }
            ContentValues values = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(c, values);
            return values;
        }
    }
}

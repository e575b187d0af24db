package br.com.fenrora;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Shadow of JobIntentService.enqueueWork for tests (@Config(shadows = EnqueuedWork.class)): keeps
 * the work the app enqueues instead of scheduling a job that Robolectric would never run, so a
 * test runs it with run(), as JobScheduler would. No job is left pending.
 */
@Implements(JobIntentService.class)
public class EnqueuedWork {

    private static final List<Intent> WORK = new ArrayList<>();

    @Implementation
    protected static void enqueueWork(Context context, ComponentName component, int jobId, Intent work) {
        synchronized (WORK) {
            WORK.add(new Intent(work).setComponent(component));
        }
    }

    public static void clear() {
        synchronized (WORK) {
            WORK.clear();
        }
    }

    /** Takes the oldest work enqueued for that service, or null. */
    public static Intent take(Class<? extends JobIntentService> service) {
        synchronized (WORK) {
            for (Iterator<Intent> it = WORK.iterator(); it.hasNext(); ) {
                Intent work = it.next();
                if (work.getComponent().getClassName().equals(service.getName())) {
                    it.remove();
                    return work;
                }
            }
        }
        return null;
    }

    /** Runs the oldest work enqueued for that service through its onHandleWork; fails if none. */
    public static void run(Class<? extends JobIntentService> service) throws Exception {
        Intent work = take(service);
        if (work == null) {
            throw new AssertionError("no work enqueued for " + service.getSimpleName());
        }
        JobIntentService instance = Robolectric.buildService(service).create().get();
        Method onHandleWork = service.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        try {
            onHandleWork.invoke(instance, work);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : new RuntimeException(e.getCause());
        }
    }
}

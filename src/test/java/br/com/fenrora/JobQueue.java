package br.com.fenrora;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Test helper for JobIntentService work: enqueueWork only hands a job to the JobScheduler under
 * Robolectric, so tests read what is pending and run a job's work themselves.
 */
public final class JobQueue {

    private JobQueue() { }

    /**
     * JobIntentService keeps one enqueuer per service class for the whole process, bound to the
     * JobScheduler of the first test that used it; forgetting them binds the next ones to this test's.
     */
    public static void reset() throws Exception {
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
    }

    /** Class names of the services with a pending job. */
    public static Set<String> pending() {
        JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        Set<String> services = new HashSet<>();
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            services.add(job.getService().getClassName());
        }
        return services;
    }

    /** Runs the service's work as the job scheduler would (onHandleWork on a created service). */
    public static void run(Class<? extends JobIntentService> service) throws Exception {
        JobIntentService instance = Robolectric.buildService(service).create().get();
        Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        onHandleWork.invoke(instance, new Intent());
    }
}

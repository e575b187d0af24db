/*
 * Checks, under Robolectric, the sync cycle that AlarmReceiver drives. Arming and firing the alarm
 * should queue the resource check and the task and message update jobs and leave no alarm
 * scheduled. Running the resource-check job should then schedule a new alarm aimed at
 * AlarmReceiver. JobQueue and StubServer keep static state, so both are reset and a user is logged
 * in before anything runs.
 */
package br.com.fenrora.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;

import br.com.fenrora.JobQueue;
import br.com.fenrora.StubServer;
import br.com.fenrora.services.ResourceManager_v26;
import br.com.fenrora.services.messages.UpdateMessages_v26;
import br.com.fenrora.services.tasks.UpdateTasks_v26;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    @Test
    public void alarmQueuesTheSyncJobsAndTheResourceCheckArmsTheNextAlarm() throws Exception {
        JobQueue.reset();
        StubServer.reset();
        assertTrue(StubServer.login("joao", "senha123"));
        Context context = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

        AlarmReceiver.setAlarm(context, false);
        // Firing delivers the alarm's PendingIntent, and idling the main looper lets that
        // broadcast reach the receiver before the queue is inspected.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(JobQueue.pending().containsAll(Arrays.asList(ResourceManager_v26.class.getName(),
                UpdateTasks_v26.class.getName(), UpdateMessages_v26.class.getName())));
        // A null next alarm shows that firing does not re-arm the alarm by itself; only the
        // resource check below does.
        assertNull(alarms.peekNextScheduledAlarm());

        // The resource check re-arms the alarm, which keeps the cycle going.
        JobQueue.run(ResourceManager_v26.class);
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        // The new alarm is identified by the component of the intent saved inside its
        // PendingIntent.
        assertEquals(AlarmReceiver.class.getName(), shadowOf(next.operation).getSavedIntent().getComponent().getClassName());
    }
}

/*
 * Sends BOOT_COMPLETED through the application and inspects what the alarm manager and the
 * started-service record hold afterwards. With no login yet, boot must schedule nothing. After a
 * login, the same broadcast must schedule alarms for exactly the six named receivers and start the
 * location service. Receivers are compared as a set of class names, so their order and any
 * duplicates do not matter.
 */
package br.com.fenrora.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import br.com.fenrora.StubServer;
import br.com.fenrora.services.gps.LocationReceiver_v26;

@RunWith(RobolectricTestRunner.class)
public class StartUpReceiverTest {

    @Test
    public void bootSchedulesTheAlarmsOfALoggedInUserOnly() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        // This first boot runs before any login in this test, so the alarm manager is expected to
        // stay empty.
        boot(app);
        assertTrue(alarmReceivers(app).isEmpty());

        StubServer.reset();
        assertTrue(StubServer.login("joao", "senha123"));
        boot(app);

        assertEquals(new HashSet<>(Arrays.asList(
                AlarmReceiver.class.getName(), BeeperAlarmReceiver.class.getName(), HDAlarmReceiver.class.getName(),
                FcmHeartbeatAlarmReceiver.class.getName(), AutoUpdateTaskAlarmReceiver.class.getName(),
                AuthenticationManagerReceiver.class.getName())), alarmReceivers(app));
        // getNextStartedService returns the earliest start request still recorded, so the location
        // service has to be the first service started.
        assertEquals(LocationReceiver_v26.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /** Delivered as the system does, to the receiver the manifest registers for BOOT_COMPLETED. */
    private static void boot(Application app) {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling runs the broadcast delivery queued on the main looper; without it no receiver
        // would have run by the time the assertions check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Set<String> alarmReceivers(Context context) {
        Set<String> receivers = new HashSet<>();
        // Each alarm's receiver is read from the component of the intent that its PendingIntent
        // wraps.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            receivers.add(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        }
        return receivers;
    }
}

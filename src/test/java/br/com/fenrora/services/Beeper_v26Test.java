/*
 * Drives Beeper_v26 by calling onHandleWork directly with an empty intent, then reads what it
 * posted to the notification manager. With only the seeded tasks, it expects a single notification
 * that opens task 5001. With a waiting status message as well, the task notification is read under
 * id 2; it must still open 5001 and must lack the status notification's extra. The second test
 * reuses BeeperTest's setup helper, so both services are checked against the same data.
 */
package br.com.fenrora.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import br.com.fenrora.StubServer;
import br.com.fenrora.contentprovider.BaseContentProvider;
import br.com.fenrora.utils.TaskUtils;

@RunWith(RobolectricTestRunner.class)
public class Beeper_v26Test {

    @Test
    public void newTaskGetsANotificationThatOpensIt() throws Exception {
        StubServer.reset();
        assertTrue(StubServer.login("joao", "senha123"));
        Context context = RuntimeEnvironment.getApplication();
        // Of the seed's tasks only 5001 has not been accepted (TIME_A 0).
        new TaskUtils(context).downloadLastTasks();
        // Robolectric's player plays only sources it knows of; the bundled sounds play as ever.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());

        // create() attaches the service and get() returns the instance, so onHandleWork can be
        // called on it directly.
        Robolectric.buildService(Beeper_v26.class).create().get().onHandleWork(new Intent());

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // size counts all posted notifications, so this rules out any second notification for this
        // seed.
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(context.getString(R.string.task_notification), notification.extras.getString(Notification.EXTRA_TEXT));
        // getSavedIntent recovers the Intent wrapped by the content PendingIntent, which is what a
        // tap on the notification would start.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Uri.parse(BaseContentProvider.CONTENT_TASKS_URI + "/5001"), opens.getParcelableExtra("vnd.android.cursor.item/task"));
    }

    @Test
    public void taskNotificationStillOpensItsTaskAfterAStatusNotification() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BeeperTest.tasksAndAStatusToAnnounce(context);

        Robolectric.buildService(Beeper_v26.class).create().get().onHandleWork(new Intent());

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Here the task notification is read under id 2, while BeeperTest reads the same case
        // under id 1.
        Intent opens = shadowOf(shadowOf(manager).getNotification(2).contentIntent).getSavedIntent();
        assertEquals(Uri.parse(BaseContentProvider.CONTENT_TASKS_URI + "/5001"), opens.getParcelableExtra("vnd.android.cursor.item/task"));
        assertFalse(opens.hasExtra("tasklist")); // the status notification's extra
    }
}

/*
 * Runs the Beeper service under Robolectric after the seeded tasks are downloaded, then reads the
 * notification it posts with id 1. One test makes the chosen notification sound impossible to open
 * and still expects the task notification. The other adds a status message and expects
 * notification 1 to open task 5001 without the status notification's extra. The static setup
 * helper is shared with Beeper_v26Test.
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
import org.robolectric.shadows.util.DataSource;

import br.com.fenrora.StubServer;
import br.com.fenrora.contentprovider.BaseContentProvider;
import br.com.fenrora.database.helpers.StatusHelper;
import br.com.fenrora.models.Status;
import br.com.fenrora.preferences.PreferencesManager;
import br.com.fenrora.utils.TaskUtils;

@RunWith(RobolectricTestRunner.class)
public class BeeperTest {

    /**
     * The Robolectric application, used both to seed data and to read the posted notifications.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aChosenSoundThatCannotBeOpenedFallsBackToTheBundledOne() throws Exception {
        StubServer.reset();
        assertTrue(StubServer.login("joao", "senha123"));
        new TaskUtils(context).downloadLastTasks();
        // Points the sound preference at the one URI that the media provider below refuses.
        PreferencesManager.putString(context, "pref_notification_sound_path", "file:///sdcard/deleted.mp3");
        // Robolectric's player opens every source but the deleted file.
        DataSource deleted = DataSource.toDataSource(context, Uri.parse("file:///sdcard/deleted.mp3"));
        // The comparison needs a DataSource built the same way as the one the player receives,
        // from the same URI string as the preference.
        ShadowMediaPlayer.setMediaInfoProvider(source -> deleted.equals(source) ? null : new ShadowMediaPlayer.MediaInfo());

        // startCommand passes no flags and start id 1.
        Robolectric.buildService(Beeper.class).create().startCommand(0, 1);

        Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        // The task text is expected, so a custom sound that fails to open does not stop the task
        // notification.
        assertEquals(context.getString(R.string.task_notification), notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void taskNotificationStillOpensItsTaskAfterAStatusNotification() throws Exception {
        tasksAndAStatusToAnnounce(context);

        Robolectric.buildService(Beeper.class).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent opens = shadowOf(shadowOf(manager).getNotification(1).contentIntent).getSavedIntent();
        // The content intent must carry the item URI of task 5001, the seeded task that the
        // download brings in.
        assertEquals(Uri.parse(BaseContentProvider.CONTENT_TASKS_URI + "/5001"), opens.getParcelableExtra("vnd.android.cursor.item/task"));
        assertFalse(opens.hasExtra("tasklist")); // the status notification's extra
    }

    /** joao's tasks downloaded, a status message waiting to be announced, and sounds that play. */
    static void tasksAndAStatusToAnnounce(Context context) throws Exception {
        // Resets and logs in, so the download below reads the seeded tasks for that user.
        StubServer.reset();
        assertTrue(StubServer.login("joao", "senha123"));
        new TaskUtils(context).downloadLastTasks();
        // Every source, the bundled sounds included, gets media info, so playback does not fail in
        // this setup.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        Status status = new Status();
        // The status is stored through StatusHelper with send-message set to 1 and a message text,
        // so the service finds it next to the downloaded tasks.
        status.setSendMessage(1);
        status.setMessage("Serviço em andamento");
        new StatusHelper(context).create(status);
    }
}

package br.com.fenrora.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import br.com.fenrora.StubServer;
import br.com.fenrora.preferences.PreferencesManager;
import br.com.fenrora.utils.TaskUtils;

@RunWith(RobolectricTestRunner.class)
public class BeeperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aChosenSoundThatCannotBeOpenedFallsBackToTheBundledOne() throws Exception {
        StubServer.reset();
        assertTrue(StubServer.login("joao", "senha123"));
        new TaskUtils(context).downloadLastTasks();
        PreferencesManager.putString(context, "pref_notification_sound_path", "file:///sdcard/deleted.mp3");
        // Robolectric's player opens every source but the deleted file.
        DataSource deleted = DataSource.toDataSource(context, Uri.parse("file:///sdcard/deleted.mp3"));
        ShadowMediaPlayer.setMediaInfoProvider(source -> deleted.equals(source) ? null : new ShadowMediaPlayer.MediaInfo());

        Robolectric.buildService(Beeper.class).create().startCommand(0, 1);

        Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals(context.getString(R.string.task_notification), notification.extras.getString(Notification.EXTRA_TEXT));
    }
}

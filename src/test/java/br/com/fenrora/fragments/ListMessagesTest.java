/*
 * Covers three cases on the task message screen. Attachments are refused when the client's storage
 * is over its limit. The refresh receiver keeps working after pause and resume. An audio's play
 * icon stays as it is when the player cannot prepare the file. Each test resets and logs into the
 * stub server, then opens MainActivity on task 5001's messages through the ACTION and TASK_ID
 * extras. waitForToast polls with real sleeps between looper idles, giving work off the main
 * looper time to post its toast.
 */
package br.com.fenrora.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.io.IOException;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import br.com.fenrora.StubServer;
import br.com.fenrora.TaskScreens;
import br.com.fenrora.database.helpers.AudioMessagesHelper;
import br.com.fenrora.models.AudioMessage;
import br.com.fenrora.activities.MainActivity;
import br.com.fenrora.receivers.DownloadMessageCompleted;
import br.com.fenrora.services.R;

@RunWith(RobolectricTestRunner.class)
public class ListMessagesTest {

    @Test
    public void attachingIsRefusedWhenTheClientsStorageIsFull() throws Exception {
        StubServer.reset();
        JSONObject state = StubServer.state();
        // With blocking on, usage 101 against size 100 puts client C100 one over its limit.
        state.getJSONObject("storage_info").put("C100",
                new JSONObject().put("storage_blocking_enabled", true).put("size", 100).put("usage", 101));
        StubServer.setState(state);
        assertTrue(StubServer.login("joao", "senha123"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.ACTION, MainActivity.ACTION_NAVIGATE_TASK_MESSAGES)
                .putExtra(MainActivity.TASK_ID, 5001L);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Drops toasts from startup, so the one read later comes from the attachment attempt.
        ShadowToast.reset();

        activity.findViewById(R.id.icon_paperclip).performClick();
        // The gallery icon is clicked after the paperclip, in that order.
        activity.findViewById(R.id.icon_gallery).performClick();

        assertEquals("Limite para armazenamento de arquivos excedido!\nEntre em contato para mais informações.",
                waitForToast());
        ShadowActivity.IntentForResult started;
        // Drains every intent started for a result. None may be a pick intent, which shows the
        // gallery was never opened.
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            assertNotEquals(Intent.ACTION_PICK, started.intent.getAction());
        }
    }

    @Test
    public void downloadedMessagesStillRefreshTheScreenAfterPauseAndResume() throws Exception {
        StubServer.reset();
        assertTrue(StubServer.login("joao", "senha123"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.ACTION, MainActivity.ACTION_NAVIGATE_TASK_MESSAGES)
                .putExtra(MainActivity.TASK_ID, 5001L);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // The pause and resume come before any broadcast, so the receiver must still work after
        // resume, not only right after creation.
        main.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = main.get().findViewById(R.id.list_messages_fragment);
        // The adapter is kept to compare identity. A refresh installs a new adapter, so a
        // different object shows the broadcast was handled.
        Object adapter = list.getAdapter();

        main.get().sendBroadcast(new Intent(DownloadMessageCompleted.DOWNLOAD_MESSAGE_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertNotSame(adapter, list.getAdapter());
        main.pause().stop().destroy();
    }

    @Test
    public void tappingAnAudioThatCannotBePreparedKeepsItsPlayIcon() throws Exception {
        StubServer.reset();
        assertTrue(StubServer.login("joao", "senha123"));
        Context ctx = RuntimeEnvironment.getApplication();
        String path = ctx.getExternalFilesDir(null) + "/lost.3gp";
        // Any media player given this path throws IOException on setDataSource, so preparing the
        // audio fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(path), new IOException("no such file"));
        AudioMessage audio = new AudioMessage();
        audio.setClientId("C100");
        audio.setServiceId(5001);
        audio.setNickname("Motorista");
        audio.setSender("MOTORISTA");
        audio.setTimestamp(1700000000L);
        audio.setPath(path);
        audio.setUuid("lost-audio");
        // The audio row is inserted into the local database before the screen opens, so the list
        // shows it from the start.
        new AudioMessagesHelper(ctx).insert(audio);
        MainActivity activity = TaskScreens.openTaskMessages(5001);

        TextView play = activity.findViewById(R.id.icon);
        play.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // After the failed prepare, the icon text must still be the play glyph.
        assertEquals(activity.getString(R.string.fa_play), play.getText().toString());
    }

    /** Waits (bounded) for the storage check to end in a toast. */
    private static String waitForToast() throws Exception {
        // Runs up to 100 rounds of idling plus a 100 ms sleep, about ten seconds, then fails with
        // no toast.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Returns the first non-null latest toast. The reset in the test keeps startup toasts
            // from counting.
            if (ShadowToast.getTextOfLatestToast() != null) {
                return ShadowToast.getTextOfLatestToast();
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no toast");
    }
}

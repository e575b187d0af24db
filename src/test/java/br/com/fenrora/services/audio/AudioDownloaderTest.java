/*
 * Exercises AudioDownloader and AudioDownloader_v26 against StubServer and StubS3. The first test
 * adds an audio message to task 5001 in the server state, logs in and downloads the tasks. It then
 * replays the AudioDownloader start request that the download made and checks that the stored file
 * holds the S3 object's bytes. The other tests insert messages straight through
 * AudioMessagesHelper. One runs both download paths with no logged-in user and only requires that
 * nothing throws; the other checks that a message whose S3 object is absent stays untransmitted
 * while the next message is still fetched.
 */
package br.com.fenrora.services.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

import br.com.fenrora.StubS3;
import br.com.fenrora.StubServer;
import br.com.fenrora.database.helpers.AudioMessagesHelper;
import br.com.fenrora.models.AudioMessage;
import br.com.fenrora.utils.TaskUtils;

@RunWith(RobolectricTestRunner.class)
public class AudioDownloaderTest {

    @Test
    public void incomingAudioMessageIsDownloadedFromS3() throws Exception {
        byte[] clip = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'};
        StubServer.reset();
        StubS3.put("autem-files/mobile-audios/aud-5001-1.mp4", clip);
        JSONObject state = StubServer.state();
        StubServer.task(state, "joao", 5001).getJSONArray("audio_messages").put(new JSONObject()
                .put("uuid", "aud-5001-1").put("client_id", "C100").put("service_id", 5001)
                .put("nickname", "Central").put("sender", "CENTRAL").put("timestamp", 1797470200L)
                .put("path", "s3://autem-files/mobile-audios/aud-5001-1.mp4").put("mobile_user_id", 0));
        // The server state is read, edited and written back as a whole; it has to be written
        // before the task download for the new message to be served.
        StubServer.setState(state);
        assertTrue(StubServer.login("joao", "senha123"));

        Application app = RuntimeEnvironment.getApplication();
        new TaskUtils(app).downloadLastTasks();
        // Fails the test if the task download never asked for AudioDownloader; otherwise the
        // recorded intent is run by hand on the next line.
        Intent download = startedService(app, AudioDownloader.class);
        Robolectric.buildIntentService(AudioDownloader.class, download).create().get().onHandleIntent(download);

        AudioMessage message = new AudioMessagesHelper(app).getByUuid("aud-5001-1");
        assertTrue(message.isTransmitted());
        // The downloaded file's bytes must match the S3 object byte for byte.
        assertArrayEquals(clip, Files.readAllBytes(Paths.get(message.getPath())));
    }

    @Test
    public void downloadAllWithNoStoredUserDoesNothing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // No StubServer reset or login happens in this test, so the helper holds a message but no
        // user is stored.
        new AudioMessagesHelper(app).insert(incoming("aud-5001-1"));

        // Both the JobIntentService pass and the DOWNLOAD_ALL action of the IntentService run;
        // with no assertions, the test passes as long as neither call throws.
        Robolectric.buildService(AudioDownloader_v26.class).create().get().onHandleWork(new Intent());
        Intent all = new Intent(app, AudioDownloader.class).setAction("br.com.fenrora.services.audio.action.DOWNLOAD_ALL");
        Robolectric.buildIntentService(AudioDownloader.class, all).create().get().onHandleIntent(all);
    }

    @Test
    public void aMissingObjectIsSkippedAndTheNextMessageIsStillDownloaded() throws Exception {
        byte[] clip = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'};
        StubServer.reset();
        StubS3.put("autem-files/mobile-audios/aud-5001-2.mp4", clip);
        assertTrue(StubServer.login("joao", "senha123"));
        Application app = RuntimeEnvironment.getApplication();
        AudioMessagesHelper helper = new AudioMessagesHelper(app);
        // Only the second uuid has an object in StubS3; the first has none.
        helper.insert(incoming("aud-5001-missing"));
        helper.insert(incoming("aud-5001-2"));

        Robolectric.buildService(AudioDownloader_v26.class).create().get().onHandleWork(new Intent());

        assertFalse(helper.getByUuid("aud-5001-missing").isTransmitted());
        assertArrayEquals(clip, Files.readAllBytes(Paths.get(helper.getByUuid("aud-5001-2").getPath())));
    }

    /** An audio message from another user of the task, not yet downloaded. */
    private static AudioMessage incoming(String uuid) {
        AudioMessage message = new AudioMessage();
        message.setUuid(uuid);
        message.setServiceId(5001);
        message.setUserId(7);
        message.setClientId("C100");
        message.setNickname("Central");
        message.setPath("s3://autem-files/mobile-audios/" + uuid + ".mp4");
        return message;
    }

    /** The start request the app made for that service (Robolectric only records it). */
    private static Intent startedService(Application app, Class<?> service) {
        Intent intent;
        // Each call consumes one recorded start, so any other services found before the match are
        // dropped for later lookups.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Starts without a component are skipped.
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        // Running out of recorded starts means the service was never requested.
        throw new AssertionError(service.getSimpleName() + " was not started");
    }
}

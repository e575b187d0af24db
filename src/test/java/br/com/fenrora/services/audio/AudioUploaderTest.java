/*
 * Records an audio message through the task messages screen, uploads it with AudioUploader, and
 * then checks the server and StubS3. Holding the mic button plays a cue and starts the recorder.
 * The test writes the recorder's output file itself before releasing the button, and the bytes it
 * expects to reach S3 are the ones in that file. A second test runs both upload paths with a
 * stored message but no logged-in user and only requires that neither throws.
 */
package br.com.fenrora.services.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import br.com.fenrora.StubS3;
import br.com.fenrora.StubServer;
import br.com.fenrora.TaskScreens;
import br.com.fenrora.activities.MainActivity;
import br.com.fenrora.database.helpers.AudioMessagesHelper;
import br.com.fenrora.models.AudioMessage;
import br.com.fenrora.services.R;

@RunWith(RobolectricTestRunner.class)
public class AudioUploaderTest {

    @Test
    public void recordedAudioIsUploadedToS3AndAnnouncedToTheApi() throws Exception {
        StubServer.reset();
        assertTrue(StubServer.login("joao", "senha123"));
        // Every sound (the cues and the recorded clip) plays for two seconds
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        Context ctx = RuntimeEnvironment.getApplication();
        MainActivity activity = TaskScreens.openTaskMessages(5001);

        // Hold the mic: the cue plays, then the recorder starts
        View mic = activity.findViewById(R.id.icon_mic);
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Three seconds of looper time covers the two-second cue, so the recorder has started
        // before its file is written.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // What the microphone recorded, in the recorder's output file
        byte[] clip = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2', 7, 7, 7};
        Files.write(new File(ctx.getExternalFilesDir(null), "audiorecordtest.mp4").toPath(), clip);
        // Releasing the mic ends the recording; idling lets the main-looper work that follows it
        // finish.
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();

        // The upload runs by hand with the UPLOAD_ALL action once the message has been saved.
        Intent intent = new Intent(ctx, AudioUploader.class).setAction("br.com.fenrora.services.action.UPLOAD_ALL");
        Robolectric.buildIntentService(AudioUploader.class, intent).create().get().onHandleIntent(intent);

        JSONArray audios = StubServer.task(StubServer.state(), "joao", 5001).getJSONArray("audio_messages");
        // Exactly one audio message on the server task means the clip was announced once.
        assertEquals(1, audios.length());
        JSONObject audio = audios.getJSONObject(0);
        assertEquals("MOTORISTA", audio.getString("sender"));
        String path = audio.getString("path");
        // The path must start with the task id followed by an underscore; the assertion message
        // shows the actual path when it fails.
        assertTrue(path, path.startsWith("s3://autem-files/mobile-audios/5001_"));
        assertArrayEquals(clip, StubS3.get(path.substring("s3://".length())));
    }

    @Test
    public void uploadPassesWithNoStoredUserDoNothing() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        AudioMessage own = new AudioMessage();
        own.setUuid("5001_1");
        own.setUserId(101);
        own.setClientId("C100");
        own.setNickname("Motorista");
        // The uuid uses the same task-id-and-underscore form as uploaded paths; the file at this
        // path is never created.
        own.setPath(new File(ctx.getExternalFilesDir(null), "5001_1.mp4").getPath());
        new AudioMessagesHelper(ctx).insert(own);

        // No login is made, so both passes run with no stored user; the test passes as long as
        // neither call throws.
        Intent intent = new Intent(ctx, AudioUploader.class).setAction("br.com.fenrora.services.action.UPLOAD_ALL");
        Robolectric.buildIntentService(AudioUploader.class, intent).create().get().onHandleIntent(intent);
        Robolectric.buildService(AudioUploader_v26.class).create().get().onHandleWork(new Intent());
    }

}

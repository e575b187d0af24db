/*
 * Drives the profile-photo flow and checks the result both on StubServer and in StubS3. The first
 * test opens MainActivity and clicks through to the change-picture button. It picks out the
 * capture intent, writes bytes where EXTRA_OUTPUT points and returns RESULT_OK. It then runs
 * UserPhotoUploader's work handler and compares the user's photo_url and the stored object. The
 * second test runs the uploader with no photo taken and expects photo_url to stay the same.
 * installCamera runs before the activity is built, so a capture intent has something to resolve
 * to.
 */
package br.com.fenrora.services.authentication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

import br.com.fenrora.StubS3;
import br.com.fenrora.StubServer;
import br.com.fenrora.activities.MainActivity;
import br.com.fenrora.services.R;

@RunWith(RobolectricTestRunner.class)
public class UserPhotoUploaderTest {

    @Test
    public void profilePhotoTakenIsUploadedAndTheUsersPhotoUrlChanges() throws Exception {
        StubServer.reset();
        assertTrue(StubServer.login("joao", "senha123"));
        installCamera();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling the main looper lets work posted during activity setup run before the first
        // click.
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.img_driver).performClick();
        // Each click is followed by an idle, so work the click posted to the main looper runs
        // before the next findViewById.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.button_change_user_picture).performClick();
        // The capture intent is found by its action because other activities may have been started
        // for a result first. The helper consumes queue entries as it scans.
        ShadowActivity.IntentForResult capture = startedForResult(activity, MediaStore.ACTION_IMAGE_CAPTURE);

        // The camera writes its picture where the app asked (a file of its external files dir)
        byte[] photo = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        // The last path segment of the output Uri is both the file name written here and the end
        // of the expected S3 key. For example, a segment abc.jpg must come back as a key ending in
        // mobile-user-photos/abc.jpg.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(activity.getExternalFilesDir(null), output.getLastPathSegment()).toPath(), photo);
        // An empty result Intent is returned, so the app has to read the picture from the file it
        // named, not from result extras.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();

        // The uploader gets an empty Intent, so anything it uploads must come from state that the
        // result handling above left behind.
        Robolectric.buildService(UserPhotoUploader.class).create().get().onHandleWork(new Intent());

        String photoUrl = StubServer.user(StubServer.state(), "joao").getJSONObject("user").getString("photo_url");
        assertEquals("s3://autem-files/mobile-user-photos/" + output.getLastPathSegment(), photoUrl);
        assertArrayEquals(photo, StubS3.get(photoUrl.substring("s3://".length())));
    }

    @Test
    public void withNoPhotoTakenNothingIsUploaded() throws Exception {
        StubServer.reset();
        assertTrue(StubServer.login("joao", "senha123"));
        // optString is used because the user may not have a photo_url yet, and getString would
        // throw in that case.
        String photoUrl = StubServer.user(StubServer.state(), "joao").getJSONObject("user").optString("photo_url");

        Robolectric.buildService(UserPhotoUploader.class).create().get().onHandleWork(new Intent());

        assertEquals(photoUrl, StubServer.user(StubServer.state(), "joao").getJSONObject("user").optString("photo_url"));
    }

    /** A camera app on the device, so the profile screen can ask for a picture. */
    private static void installCamera() {
        Context ctx = RuntimeEnvironment.getApplication();
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        // Robolectric's package manager returns this ResolveInfo for queries matching a plain
        // ACTION_IMAGE_CAPTURE intent, so a check for an available camera app succeeds.
        shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    private static ShadowActivity.IntentForResult startedForResult(Activity activity, String action) {
        ShadowActivity.IntentForResult started;
        // Pops started-for-result entries in order until one carries the wanted action. Entries
        // that don't match are discarded, and an exhausted queue ends in an AssertionError that
        // names the action.
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (action.equals(started.intent.getAction())) {
                return started;
            }
        }
        throw new AssertionError("no " + action + " started for a result");
    }
}

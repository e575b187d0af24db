/*
 * Covers attaching an image on a task's message screen. A gallery pick is stored as a local image
 * not yet uploaded, and the PhotoGallery fragment marks its card in a colour other than primary.
 * Running ImageUploader with the UPLOAD_ALL action then puts the bytes in the stub S3 store,
 * registers the image on the stub server's task and turns the mark primary. The second test binds
 * the card of one image to the other image's position to check that the mark is reset. Helpers
 * mount the gallery fragment, wait for the pick intent and find the first card's mark.
 */
package br.com.fenrora.services.images;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import br.com.fenrora.StubS3;
import br.com.fenrora.StubServer;
import br.com.fenrora.TaskScreens;
import br.com.fenrora.activities.MainActivity;
import br.com.fenrora.database.helpers.ImagesHelper;
import br.com.fenrora.fragments.PhotoGallery;
import br.com.fenrora.models.Image;
import br.com.fenrora.services.R;

@RunWith(RobolectricTestRunner.class)
public class ImageUploaderTest {

    @Test
    public void galleryImageIsStoredUploadedAndShownUploadedInThePhotoGallery() throws Exception {
        StubServer.reset();
        // The login is asserted so that a failed login stops the test here instead of surfacing
        // later as a missing upload.
        assertTrue(StubServer.login("joao", "senha123"));
        Context ctx = RuntimeEnvironment.getApplication();
        MainActivity activity = TaskScreens.openTaskMessages(5001);

        // Attach from the gallery: the storage check runs, then the picker opens
        activity.findViewById(R.id.icon_paperclip).performClick();
        activity.findViewById(R.id.icon_gallery).performClick();
        ShadowActivity.IntentForResult pick = waitForStartedActivityForResult(activity, Intent.ACTION_PICK);

        File picked = new File(ctx.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // The picked file is a 40x30 JPEG in the cache directory, handed back to the activity
            // as a file URI.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // Idling the main looper lets the result handling posted to it finish before the database
        // is read.
        shadowOf(Looper.getMainLooper()).idle();

        List<Image> images = new ImagesHelper(ctx).getAllByTaskWhichIsNotChecklistPhoto(5001);
        assertEquals(1, images.size());
        // Exactly one image that is not a checklist photo must exist for task 5001, and it is not
        // uploaded yet.
        assertFalse(images.get(0).isUploaded());

        openGallery(activity);
        int primary = ctx.getColor(R.color.primary);
        // The mark's text colour is the only upload indicator checked: anything but primary counts
        // as not uploaded.
        assertNotEquals(primary, uploadedMark(activity).getCurrentTextColor());

        Intent intent = new Intent(ctx, ImageUploader.class).setAction("br.com.fenrora.services.action.UPLOAD_ALL");
        // Calling onHandleIntent directly finishes the upload on the test thread. Idling
        // afterwards lets the gallery redraw before its mark is read again.
        Robolectric.buildIntentService(ImageUploader.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();

        String name = new File(images.get(0).getPath()).getName();
        // The S3 object must equal the local file at the stored path, keyed by its name under
        // autem-files/mobile-photos/.
        assertArrayEquals(Files.readAllBytes(new File(images.get(0).getPath()).toPath()),
                StubS3.get("autem-files/mobile-photos/" + name));
        JSONArray files = StubServer.task(StubServer.state(), "joao", 5001).getJSONArray("images");
        assertEquals(1, files.length());
        assertEquals("s3://autem-files/mobile-photos/" + name, files.getJSONObject(0).getString("Name"));
        // The first card's mark must now be primary without the gallery being reopened.
        assertEquals(primary, uploadedMark(activity).getCurrentTextColor());
    }

    @Test
    public void aRecycledCardOfAnUploadedImageShowsAnotherAsNotUploaded() throws Exception {
        StubServer.reset();
        assertTrue(StubServer.login("joao", "senha123"));
        Context ctx = RuntimeEnvironment.getApplication();
        File photo = new File(ctx.getExternalFilesDir(null), "card.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        new ImagesHelper(ctx).insert(new Image(0, 5001, true, photo.getAbsolutePath(), true, false, "C100", 1700000000L));
        // The two rows share one file and differ in their boolean flags and time. The test works
        // out which card shows as uploaded instead of assuming an order.
        new ImagesHelper(ctx).insert(new Image(0, 5001, false, photo.getAbsolutePath(), false, false, "C100", 1700000060L));
        MainActivity activity = TaskScreens.openTaskMessages(5001);
        openGallery(activity);
        RecyclerView list = activity.findViewById(R.id.list_photo_gallery);
        int primary = ctx.getColor(R.color.primary);
        // Position 0 is taken as the uploaded card when the first card's mark is primary, and
        // position 1 otherwise.
        int uploaded = uploadedMark(activity).getCurrentTextColor() == primary ? 0 : 1;
        RecyclerView.ViewHolder card = list.findViewHolderForAdapterPosition(uploaded);

        // Binding the uploaded card's holder to the other position mimics recycling, so its mark
        // must lose the primary colour.
        list.getAdapter().bindViewHolder(card, 1 - uploaded);

        assertNotEquals(primary, ((TextView) card.itemView.findViewById(R.id.card_uploaded)).getCurrentTextColor());
    }

    /** Shows the task's photo gallery, opened as TaskDetails does. */
    private static void openGallery(MainActivity activity) {
        PhotoGallery gallery = new PhotoGallery();
        Bundle args = new Bundle();
        args.putLong("task_id", 5001);
        args.putString("client_id", "C100");
        gallery.setArguments(args);
        // Idling after the commit lets the fragment create its list before uploadedMark looks for
        // it.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, gallery).commit();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (bounded) for the activity to start one for a result with that action. */
    private static ShadowActivity.IntentForResult waitForStartedActivityForResult(Activity activity, String action)
            throws Exception {
        // Runs up to 100 rounds of idling, draining and sleeping 100 ms, which is about ten
        // seconds. Started intents with other actions are consumed and dropped.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult started;
            while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
                if (action.equals(started.intent.getAction())) {
                    return started;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + action + " started for a result");
    }

    /** The uploaded mark of the gallery's first card. */
    private static TextView uploadedMark(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.list_photo_gallery);
        // getChildAt(0) is the first attached child. It is the first card only while the list has
        // not scrolled.
        TextView mark = list.getChildAt(0).findViewById(R.id.card_uploaded);
        assertNotNull(mark);
        return mark;
    }
}

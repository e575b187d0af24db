/*
 * Drives the checklist photo flow through MainActivity under Robolectric, with EnqueuedWork
 * installed as a shadow. The first test answers a photo card's gallery pick with a 640x480 JPEG
 * and runs ImageCompressor by hand on the intent the activity started. It checks that the stored
 * file shrank to half its size, then runs ImageUploader and compares the file's bytes with the
 * stub S3 object and the image registered on the stub server. The second test checks that a card
 * shows a tall image without squaring it, and that rebinding the card to a photo with no image
 * clears the picture and its click. Helpers skip unrelated started services, read image bounds and
 * write blank JPEGs.
 */
package br.com.fenrora.services.images;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import br.com.fenrora.ChecklistScreens;
import br.com.fenrora.TaskScreens;
import br.com.fenrora.EnqueuedWork;
import br.com.fenrora.StubServer;
import br.com.fenrora.activities.FullscreenImageActivity;
import br.com.fenrora.activities.MainActivity;
import br.com.fenrora.database.helpers.ChecklistHelper;
import br.com.fenrora.database.helpers.ChecklistPhotoHelper;
import br.com.fenrora.database.helpers.ImagesHelper;
import br.com.fenrora.models.ChecklistPhoto;
import br.com.fenrora.models.Image;
import br.com.fenrora.services.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EnqueuedWork.class)
public class ChecklistPhotoTest {

    @Test
    public void photoFromAFileIsStoredCompressedAndUploaded() throws Throwable {
        StubServer.reset();
        ChecklistScreens.downloadChecklist();
        // The checklist is downloaded before the screen opens because the test later looks up its
        // row by CHECKLIST_ID.
        MainActivity activity = ChecklistScreens.openChecklist();

        // the photo card's gallery choice, after the server's storage check
        RecyclerView cards = ChecklistScreens.rowView(activity, ChecklistScreens.PHOTOS, R.id.checklist_photo_items);
        cards.getChildAt(0).performClick();
        activity.findViewById(R.id.icon_gallery).performClick();
        // The one-element array lets the waitUntil lambda hand out the matched intent, since a
        // lambda cannot assign a local variable.
        ShadowActivity.IntentForResult[] pick = new ShadowActivity.IntentForResult[1];
        TaskScreens.waitUntil("the gallery to be asked",
                () -> (pick[0] = ChecklistScreens.nextStartedForResult(activity, Intent.ACTION_PICK)) != null);
        // Replies to the pick as a gallery would, with RESULT_OK and the temp file's URI.
        shadowOf(activity).receiveResult(pick[0].intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg(640, 480))));

        TaskScreens.waitUntil("the compressor to be started", () -> started(activity, ImageCompressor.class));
        long checklistId = new ChecklistHelper(activity).get(ChecklistScreens.CHECKLIST_ID).getId();
        ChecklistPhoto photo = new ChecklistPhotoHelper(activity).getAllByChecklist(checklistId).get(0);
        File file = new File(new ImagesHelper(activity).get(photo.getImageId()).getPath());
        // The bounds are read after the compressor is started but before it runs, so they hold the
        // file's size before compression.
        BitmapFactory.Options stored = bounds(file);

        // started() only peeks at the matching intent, so it is still next here. Passing it to
        // onHandleIntent runs the compression on the test thread.
        Intent compress = shadowOf(activity.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(ImageCompressor.class).create().get().onHandleIntent(compress);

        // decoded at half size (under the pixel ceiling, so not shrunk further) and written back
        BitmapFactory.Options compressed = bounds(file);
        // A file stored at 640x480 must become 320x240; integer division drops an odd pixel.
        assertEquals(stored.outWidth / 2, compressed.outWidth);
        assertEquals(stored.outHeight / 2, compressed.outHeight);

        // uploadAll only starts the service. The test waits for its intent and runs it by hand, as
        // it did for the compressor.
        ImageUploader.uploadAll(activity);
        TaskScreens.waitUntil("the uploader to be started", () -> started(activity, ImageUploader.class));
        Robolectric.buildIntentService(ImageUploader.class).create().get()
                .onHandleIntent(shadowOf(activity.getApplication()).getNextStartedService());

        // The uploaded object must match the compressed file byte for byte, keyed by the file name
        // under autem-files/mobile-photos/.
        assertArrayEquals(Files.readAllBytes(file.toPath()), ChecklistScreens.s3Object("autem-files/mobile-photos/" + file.getName()));
        JSONObject registered = StubServer.task(StubServer.state(), "joao", ChecklistScreens.TASK_ID).getJSONArray("images").getJSONObject(0);
        assertEquals("s3://autem-files/mobile-photos/" + file.getName(), registered.getString("Name"));
        assertEquals(ChecklistScreens.CHECKLIST_ID, registered.getString("checklist_id"));
    }

    @Test
    public void photoCardsShowTheirOwnImageUndistortedAndNothingOfARecycledCard() throws Throwable {
        StubServer.reset();
        ChecklistScreens.downloadChecklist();
        Context ctx = ChecklistScreens.context();
        // Android creates the manifest's providers at start; Robolectric only when first resolved.
        ctx.getContentResolver().acquireContentProviderClient("br.com.fenrora.services.com.squareup.picasso").close();
        long checklistId = new ChecklistHelper(ctx).get(ChecklistScreens.CHECKLIST_ID).getId();
        ChecklistPhotoHelper photos = new ChecklistPhotoHelper(ctx);
        ChecklistPhoto taken = photos.getAllByChecklist(checklistId).get(0);
        // The first photo gets a new 100x1700 image. The second photo is created with no image, so
        // adapter position 1 is a card with nothing to show.
        taken.setImageId(new ImagesHelper(ctx).insert(new Image(0, (int) ChecklistScreens.TASK_ID, true,
                jpeg(100, 1700).getPath(), true, false, "C100", 1700000000L)));
        photos.update(taken);
        ChecklistPhoto untaken = new ChecklistPhoto();
        untaken.setChecklistId(checklistId);
        untaken.setLabel("Traseira");
        photos.create(untaken);
        MainActivity activity = ChecklistScreens.openChecklist();
        RecyclerView cards = ChecklistScreens.rowView(activity, ChecklistScreens.PHOTOS, R.id.checklist_photo_items);
        ImageView image = cards.getChildAt(0).findViewById(R.id.checklist_photo_card_image);
        TaskScreens.waitUntil("Picasso's image", () -> image.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // A 100x1700 source is 17 times taller than wide. Requiring more than 10 times allows for
        // scaling but fails if the card crops or squares it. The message reports the size actually
        // shown.
        assertTrue(shown.getWidth() + "x" + shown.getHeight(), shown.getHeight() > 10 * shown.getWidth());

        RecyclerView.ViewHolder card = cards.findViewHolderForAdapterPosition(0);
        // Rebinding the holder to position 1 mimics recycling. The card must drop the earlier
        // bitmap, and clicking its image must not start FullscreenImageActivity.
        cards.getAdapter().bindViewHolder(card, 1);
        assertNull(image.getDrawable());
        image.performClick();
        assertNull(ChecklistScreens.nextStarted(activity, FullscreenImageActivity.class));

        cards.getAdapter().bindViewHolder(card, 0);
        // Once the card is bound back to the photo that has an image, clicking it must leave the
        // attach container hidden.
        card.itemView.performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.container_attach).getVisibility());
    }

    /** Whether the next started service is that one, passing over others started before it. */
    private static boolean started(Activity activity, Class<?> service) {
        // The loop peeks first and consumes only services that do not match. On true, the wanted
        // intent stays queued for getNextStartedService. It returns false once the queue is empty,
        // and waitUntil then tries again.
        for (Intent intent; (intent = shadowOf(activity.getApplication()).peekNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return true;
            }
            shadowOf(activity.getApplication()).getNextStartedService();
        }
        return false;
    }

    private static BitmapFactory.Options bounds(File image) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile fills outWidth and outHeight without allocating
        // pixels. A width of zero or less means the file could not be read as an image.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(image.getPath(), options);
        assertTrue(options.outWidth > 0);
        return options;
    }

    private static File jpeg(int width, int height) throws Exception {
        File file = File.createTempFile("gallery", ".jpg");
        file.deleteOnExit();
        // A new BufferedImage is all zero pixels, so the file is a black RGB JPEG of the requested
        // size. deleteOnExit leaves its removal to JVM shutdown.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }
}

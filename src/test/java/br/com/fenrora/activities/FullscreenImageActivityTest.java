/*
 * Checks that tapping a photo in the gallery opens the fullscreen viewer with that photo's path,
 * and that the viewer ends up drawing the decoded picture. The test logs in through the stub
 * server and writes a 40x30 JPEG to the app's external files directory. It then stores an Image
 * row pointing at that file and hosts a PhotoGallery inside MainActivity with the same task and
 * client ids. The intent recorded by the row click is replayed into a freshly built
 * FullscreenImageActivity, and the test polls until the ImageView holds a bitmap before checking
 * its size.
 */
package br.com.fenrora.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import br.com.fenrora.StubServer;
import br.com.fenrora.TaskScreens;
import br.com.fenrora.database.helpers.ImagesHelper;
import br.com.fenrora.fragments.PhotoGallery;
import br.com.fenrora.models.Image;
import br.com.fenrora.services.R;

@RunWith(RobolectricTestRunner.class)
public class FullscreenImageActivityTest {

    @Test
    public void galleryImageOpensFullScreen() throws Exception {
        StubServer.reset();
        assertTrue(StubServer.login("joao", "senha123"));
        Context ctx = RuntimeEnvironment.getApplication();
        // Android creates the manifest's providers at start; Robolectric only when first resolved.
        ctx.getContentResolver().acquireContentProviderClient("br.com.fenrora.services.com.squareup.picasso").close();
        // The picture is 40 by 30 pixels, and the viewer's bitmap is expected to keep exactly
        // those dimensions at the end of the test.
        File photo = new File(ctx.getExternalFilesDir(null), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Task 5001 and client C100 are the same values later passed as the gallery's arguments,
        // and the click below expects this row to be the list's first child.
        new ImagesHelper(ctx).insert(new Image(0, 5001, false, photo.getAbsolutePath(), false, false, "C100", 1700000000L));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PhotoGallery gallery = new PhotoGallery();
        Bundle args = new Bundle();
        args.putLong("task_id", 5001);
        args.putString("client_id", "C100");
        gallery.setArguments(args);
        main.getSupportFragmentManager().beginTransaction().replace(R.id.container, gallery).commit();
        // Idling the main looper runs the pending fragment commit and its layout pass, so the
        // RecyclerView and its first row exist before they are looked up.
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = main.findViewById(R.id.list_photo_gallery);
        list.getChildAt(0).findViewById(R.id.top_layout).performClick();
        // getNextStartedActivity pops the intent the click recorded without launching anything,
        // which is why the fullscreen activity is built by hand from it.
        Intent shown = shadowOf(main).getNextStartedActivity();
        assertEquals(FullscreenImageActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals(photo.getAbsolutePath(), shown.getStringExtra("imageUri"));

        FullscreenImageActivity fullscreen = Robolectric.buildActivity(FullscreenImageActivity.class, shown).setup().get();
        ImageView image = fullscreen.findViewById(R.id.fullscreen_image);
        // The image is loaded asynchronously, so the drawable is polled rather than read once, and
        // anything that is not yet a BitmapDrawable, including null, keeps the wait going.
        TaskScreens.waitUntil("Picasso's image", () -> image.getDrawable() instanceof BitmapDrawable);
        Bitmap shownBitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(40, shownBitmap.getWidth());
        assertEquals(30, shownBitmap.getHeight());
    }
}

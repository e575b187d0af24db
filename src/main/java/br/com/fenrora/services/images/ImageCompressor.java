/*
 * Background service that shrinks a stored image in place. compress() queues an intent carrying
 * the image id; the handler looks up the record through ImagesHelper and decodes the file at half
 * resolution on each axis. It then lowers both sides by 5% steps until the pixel count is at most
 * 1024×1024, and writes the result back over the same path as a JPEG at quality 98. Lookup, file
 * and null-pointer errors are logged and otherwise ignored.
 */
package br.com.fenrora.services.images;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import br.com.fenrora.database.helpers.ImagesHelper;
import br.com.fenrora.exceptions.ImageNotFoundException;
import br.com.fenrora.models.Image;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class ImageCompressor extends IntentService {

    private static final String TAG = ImageCompressor.class.getName();

    /**
     * Pixel-count ceiling, the area of a 1024×1024 image, compared against width × height.
     */
    private static final int PHOTO_RESOLUTION = 1024*1024;
    /**
     * Multiplier applied to each side per shrink step.
     */
    private static final double PHOTO_DECREASE_FACTOR = 0.95;
    /**
     * The decoder keeps every second pixel on each axis, so a 4000×3000 file decodes to 2000×1500.
     */
    private static final int SAMPLE_SIZE = 2;

    public static final String ACTION_COMPRESS = "br.com.fenrora.services.action.COMPRESS_IMAGE";

    public static final String EXTRA_IMAGE_ID = "br.com.fenrora.services.extra.IMAGE_ID";

    public ImageCompressor() {
        super("ImageCompressor");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_COMPRESS.equals(action)) {
                // A missing extra becomes id 0, which is passed on to the database lookup.
                final int image_id = intent.getIntExtra(EXTRA_IMAGE_ID, 0);
                Log.d(TAG, "Compressor service called with image id: " + image_id);
                handleActionCompress(image_id);
            }
        }
    }

    /**
     * Entry point for callers. Requests are queued and handled one at a time on the service's
     * worker thread.
     */
    public static void compress(Context context, int image_id) {
        Intent intent = new Intent(context, ImageCompressor.class);
        intent.setAction(ACTION_COMPRESS);

        intent.putExtra(EXTRA_IMAGE_ID, image_id);
        context.startService(intent);
    }

    /**
     * Handle action Compress in the provided background thread with the provided
     * parameters.
     */
    private void handleActionCompress(int image_id) {
        Log.d(TAG, "Compressing image");

        ImagesHelper imagesHelper = new ImagesHelper(getBaseContext());

        Image img = null;

        try {
            // Throws ImageNotFoundException when no record matches, which is logged by the handler
            // below.
            img = imagesHelper.get(image_id);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = SAMPLE_SIZE;

            Bitmap b = BitmapFactory.decodeFile(img.getPath(), options);
            Bitmap bmpResized = null;

            int width = b.getWidth();
            int height = b.getHeight();

            Log.i(TAG, "Image width: " + width);
            Log.i(TAG, "Image height: " + height);
            Log.i(TAG, "Real image width: " + (width*SAMPLE_SIZE));
            Log.i(TAG, "Real image height: " + (height*SAMPLE_SIZE));

            if (width > 0 && height > 0) {

                int destwidth = width;
                int destheight = height;

                // Each compound assignment truncates to int. For 1210×1010 (1,222,100 px):
                // 1149×959 (1,101,891 px) is still over the limit, and 1091×911 (993,901 px) stops
                // the loop.
                while ((destwidth * destheight) > PHOTO_RESOLUTION) {
                    destwidth *= PHOTO_DECREASE_FACTOR;
                    destheight *= PHOTO_DECREASE_FACTOR;
                }

                Log.i(TAG, "Image dest width: " + width);
                Log.i(TAG, "Image dest height: " + height);
                // Scaling without bilinear filtering. When the loop never ran, the size equals the
                // half-resolution decode.
                bmpResized = Bitmap.createScaledBitmap(b, destwidth, destheight, false);
            }

            if (b == null) {
                bmpResized = b;
            }

            // The compressed output replaces the original file at the same path, so later readers
            // of this path see the smaller JPEG.
            File file = new File(img.getPath());
            FileOutputStream fos = new FileOutputStream(file);

            bmpResized.compress(Bitmap.CompressFormat.JPEG, 98, fos);
            fos.close();

            // Both bitmaps are recycled once written, releasing their pixel memory.
            if(b != null && !b.isRecycled()) {
                b.recycle();
            }
            if (bmpResized != null && !bmpResized.isRecycled()) {
                bmpResized.recycle();
            }

        } catch (ImageNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (FileNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (NullPointerException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }
}

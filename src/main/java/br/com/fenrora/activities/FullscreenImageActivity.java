package br.com.fenrora.activities;

import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;

import br.com.fenrora.services.R;

import java.io.File;

/**
 * Shows one image file full screen. The extra "imageUri" holds the file's absolute path (not a
 * Uri). Back just finishes, returning to the caller.
 */
public class FullscreenImageActivity extends AppCompatActivity {

    private static final String TAG = FullscreenImageActivity.class.getName();

    public static final String IMAGE_URI = "imageUri";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen_image);

        String path = getIntent().getStringExtra(IMAGE_URI);
        Log.d(TAG, "Image path: " + path);

        ImageView imageView = (ImageView) findViewById(R.id.fullscreen_image);
        if (path != null) {
            // Same size limit as the message image cards
            Picasso.get().load(new File(path)).resize(2048, 1600).onlyScaleDown().centerInside().into(imageView);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}

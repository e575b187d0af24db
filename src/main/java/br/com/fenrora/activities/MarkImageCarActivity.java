/*
 * Lets the user draw marks over a vehicle image and stores the result. onCreate reads the image,
 * checklist and task ids from the launching intent, loads the CarImage record and picks a layout
 * and window setup from its type. The save button opens a confirmation dialog. Confirming renders
 * the view with id full_image into a bitmap, writes it as a PNG in the app's external files
 * directory, marks the record answered with that path, then opens MainActivity with the checklist
 * and task ids. Back also returns to MainActivity with the same ids.
 */
package br.com.fenrora.activities;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import br.com.fenrora.components.MarkImageView;
import br.com.fenrora.database.helpers.CarImageHelper;
import br.com.fenrora.models.CarImage;
import br.com.fenrora.services.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 *
 * Activity for mark a car image
 */
public class MarkImageCarActivity extends AppCompatActivity {

    private static final String TAG = MarkImageCarActivity.class.getName();

    /**
     * Intent extra keys read in onCreate; callers must use these names for the ids to arrive.
     */
    public static final String CAR_IMAGE_ID = "car_image_id";
    public static final String TASK_ID = "task_id";
    public static final String CHECKLIST_EXTERNAL_ID = "checklist_external_id";

    /**
     * Set only in onCreate; if the bundle is absent or a key is missing they keep 0 or null,
     * because Bundle.getLong returns 0 for a missing key.
     */
    private long carImageId;
    private String checklistExternalId;
    private long taskId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            carImageId = extras.getLong(CAR_IMAGE_ID);
            checklistExternalId = extras.getString(CHECKLIST_EXTERNAL_ID);
            taskId = extras.getLong(TASK_ID);
        }

        Log.d(TAG, "Car Image ID: " + carImageId);
        Log.d(TAG, "Checklist External ID: " + checklistExternalId);
        Log.d(TAG, "Task ID: " + taskId);

        CarImageHelper helper = new CarImageHelper(this);
        // The record's type decides the layout below, so it is loaded before any content view is
        // set.
        CarImage carImage = helper.get(this.carImageId);

        // Every landscape case calls requestWindowFeature before setContentView, which Android
        // requires; reversing that order throws. FRONT and BACK keep the title bar and the default
        // orientation, while LEFT, RIGHT and UPPER also go fullscreen. A type with no case here
        // sets no layout.
        switch (carImage.getType()) {
            case FRONT:
                setContentView(R.layout.activity_mark_car_front);
                break;
            case BACK:
                setContentView(R.layout.activity_mark_car_back);
                break;
            case SIDE_1:
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                setContentView(R.layout.activity_mark_car_side_1);
                break;
            case SIDE_2:
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                setContentView(R.layout.activity_mark_car_side_2);
                break;
            case LEFT:
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                setContentView(R.layout.activity_mark_car_left);
                break;
            case RIGHT:
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                setContentView(R.layout.activity_mark_car_right);
                break;
            case UPPER:
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                setContentView(R.layout.activity_mark_car_upper);
                break;
            case BIKE_SIDE_1:
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                setContentView(R.layout.activity_mark_bike_side_1);
                break;
            case BIKE_SIDE_2:
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                setContentView(R.layout.activity_mark_bike_side_2);
                break;
            case TRUCK_SIDE_1:
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                setContentView(R.layout.activity_mark_truck_side_1);
                break;
            case TRUCK_SIDE_2:
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                setContentView(R.layout.activity_mark_truck_side_2);
                break;
            case SUV_SIDE_1:
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                setContentView(R.layout.activity_mark_suv_side_1);
                break;
            case SUV_SIDE_2:
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                setContentView(R.layout.activity_mark_suv_side_2);
                break;


        }

        // Titles the screen with the record's description so the user sees which view is being
        // marked.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(carImage.getDescription());
    }

    /**
     * Handler for the save button; it only asks for confirmation, and the actual work happens in
     * save(String, long) from the dialog's save listener. The View parameter is unused.
     */
    public void save(View view) {

        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_save);

        TextView questionTitle = (TextView) dialog.findViewById(R.id.question_title);
        questionTitle.setText("Tem certeza que deseja salvar a marcação?");

        TextView saveButton = (TextView) dialog.findViewById(R.id.save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.d(TAG, "Calling save car image marks");

                // save(String, long) reports nothing back, so the navigation below runs whether
                // the image was stored or the failure was only logged or toasted.
                save(checklistExternalId, carImageId);

                // Returns to MainActivity with the checklist and task ids, the same three extras
                // that onBackPressed sends.
                Intent intent = new Intent(dialog.getContext(), MainActivity.class);
                intent.putExtra("action", "action_navigate_checklist");
                intent.putExtra("checklist_id", checklistExternalId);
                intent.putExtra("task_id", taskId);
                dialog.getContext().startActivity(intent);
                dialog.dismiss();
            }
        });

        TextView cancelButton = (TextView) dialog.findViewById(R.id.cancel_button_save);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    /**
     * Renders the marked view into a PNG and links that file to the CarImage record. The whole
     * view with id full_image is drawn, so everything it contains ends up in one file. Errors are
     * caught here: an IOException shows a toast, and anything else is only logged.
     */
    public void save(String checkListExternalId, long carImageId) {
        View markView = findViewById(R.id.full_image);

        try {
            // If the view has not been laid out, its width or height is 0 and createBitmap throws
            // IllegalArgumentException, which falls to the generic catch and is only logged.
            Log.d(TAG, "Calling save with [HEIGHT] " + markView.getHeight() + ", [WIDTH] " + markView.getWidth());

            // From API 26 on, each pixel takes 4 bytes (ARGB_8888); below that, ARGB_4444 uses 2
            // bytes. A 1000 x 500 view thus needs 2,000,000 bytes versus 1,000,000 bytes.
            Bitmap.Config conf = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? Bitmap.Config.ARGB_8888 : Bitmap.Config.ARGB_4444;

            // Create the bitmap
            Bitmap myBitmap = Bitmap.createBitmap(markView.getWidth(), markView.getHeight(), conf);
            Canvas canvas = new Canvas(myBitmap);

            // Draw the view on the canvas
            markView.draw(canvas);

            // Save to external storage
            File file = new File(getExternalFilesDir(null) + "/mark_" + checkListExternalId + "_"+ carImageId +".png");
            // The name combines both ids: checklist abc and image 7 give mark_abc_7.png, and
            // saving the same pair again overwrites that file. This path string is what the record
            // stores.
            String path = file.getPath();
            try (FileOutputStream os = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value 100 has no effect. Try-with-resources
                // closes the stream even if compress fails.
                myBitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            }

            // Storing the image in database
            CarImageHelper helper = new CarImageHelper(this);
            // The record is loaded fresh by id, and only its answered flag and path are changed
            // before update.
            CarImage carImage = helper.get(carImageId);
            carImage.setAnswered(true);
            carImage.setPath(path);

            helper.update(carImage);

            // Frees the bitmap's pixel memory once the file and the record are written.
            if(myBitmap != null && !myBitmap.isRecycled()) {
                myBitmap.recycle();
            }

        } catch (IOException e) {
            // The message asks the user to check storage and try again; it is shown only for file
            // I/O failures.
            Toast.makeText(this, "Não foi possível salvar a imagem. \n" +
                            "Verifique o armazenamento e tente novamente!", Toast.LENGTH_LONG)
                    .show();

            Log.e(TAG, "Error during car image file saving: " + e.getMessage(), e);
        } catch (Exception e) {
            Log.e(TAG, "Error during car image compression: " + e.getMessage(), e);
        }

    }

    /**
     * Method for clear the marks
     */
    public void clear(View view) {
        // Resets the drawing held by the view with id marks. That view must be a MarkImageView or
        // the cast throws.
        MarkImageView markImageView = (MarkImageView) findViewById(R.id.marks);
        Log.d(TAG, "Calling clear marks");
        markImageView.clear();
    }

    @Override
    public void onBackPressed() {

        // super.onBackPressed finishes this activity first. The intent then opens MainActivity on
        // the checklist with the ids from onCreate, the same extras the save path sends.
        super.onBackPressed();

        // go back to the checklist
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("action", "action_navigate_checklist");
        intent.putExtra("checklist_id", checklistExternalId);
        intent.putExtra("task_id", taskId);
        startActivity(intent);
    }
}

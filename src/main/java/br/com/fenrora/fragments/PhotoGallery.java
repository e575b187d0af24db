package br.com.fenrora.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.fenrora.adapters.ImagesAdapter;
import br.com.fenrora.application.AutemApplication;
import br.com.fenrora.contentprovider.BaseContentProvider;
import br.com.fenrora.database.helpers.ImagesHelper;
import br.com.fenrora.events.OnBackPressedListener;
import br.com.fenrora.events.OnTakeSnapshotListener;
import br.com.fenrora.models.Image;
import br.com.fenrora.models.User;
import br.com.fenrora.preferences.PreferencesManager;
import br.com.fenrora.receivers.UploadImageCompleted;
import br.com.fenrora.services.R;
import br.com.fenrora.services.images.ImageCompressor;
import br.com.fenrora.utils.SessionUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Shows the photos of one task (not the checklist photos) in a grid, with a trailing card that
 * takes a new photo with the camera.
 */
public class PhotoGallery extends Fragment implements OnTakeSnapshotListener, OnBackPressedListener {

    private static final String TAG = PhotoGallery.class.getName();

    public static final String TASK_ID = "task_id";
    public static final String CLIENT_ID = "client_id";

    private static final int REQUEST_TAKE_PHOTO = 1;
    private static final String IMAGE_EXTENSION = ".jpg";
    private static final int GRID_COLUMNS = 2;

    private long taskId;
    private String clientId;
    private User user;

    private RecyclerView mRecyclerView;

    IntentFilter intentFilter;
    UploadImageCompleted receiver;

    public PhotoGallery() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView called");
        View view = inflater.inflate(R.layout.fragment_photo_gallery, container, false);

        // Requires the arguments put by TaskDetails.navigatePhotoGallery
        Bundle extras = getArguments();
        taskId = extras.getLong(TASK_ID);
        clientId = extras.getString(CLIENT_ID);

        user = SessionUtils.loadUser(getActivity());

        mRecyclerView = (RecyclerView) view.findViewById(R.id.list_photo_gallery);
        mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), GRID_COLUMNS));

        // The uploader broadcast names no package, so the receiver is registered here rather than
        // in the manifest
        receiver = new UploadImageCompleted();
        intentFilter = new IntentFilter(UploadImageCompleted.UPLOAD_IMAGE_COMPLETED);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        AutemApplication autemApp = (AutemApplication) getActivity().getApplicationContext();
        autemApp.photoGallery = this;

        // Registered here and unregistered in onPause, so uploads refresh the grid only while the
        // fragment is resumed.
        getActivity().registerReceiver(receiver, intentFilter);
        refreshUI();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause() invoked");
        super.onPause();
        getActivity().unregisterReceiver(receiver);

        AutemApplication autemApp = (AutemApplication) getActivity().getApplicationContext();
        // Clears the reference that onResume stored.
        autemApp.photoGallery = null;
    }

    public void refreshUI() {
        Log.d(TAG, "refreshUI() called.");
        // Called from delayed handlers and from UploadImageCompleted, so it must return quietly
        // once the fragment is detached.
        if (getActivity() == null) {
            Log.d(TAG, "refreshUI() called but there is no context activity attached.");
            return;
        }

        ImagesHelper imagesHelper = new ImagesHelper(getActivity());
        List<Image> imageList = imagesHelper.getAllByTaskWhichIsNotChecklistPhoto((int) taskId);

        // The adapter appends the "take snapshot" placeholder to this (mutable) list
        mRecyclerView.setAdapter(new ImagesAdapter(getActivity(), imageList, this));
    }

    @Override
    public void onTakeSnapshot() {
        Log.d(TAG, "onTakeSnapshot() called.");
        takeSnapshot();
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getFragmentManager();
        Fragment fragment = new TaskDetails();
        Bundle bundle = new Bundle();
        // Same task Uri argument as ListMessages' back
        bundle.putParcelable("vnd.android.cursor.item/task", Uri.parse(BaseContentProvider.CONTENT_TASKS_URI + "/" + taskId));
        fragment.setArguments(bundle);
        fragmentManager.beginTransaction().replace(R.id.container, fragment).commit();
    }

    private void takeSnapshot() {
        Log.d(TAG, "takeSnapshot() called.");

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile;
            try {

                photoFile = createImageFile();

                String AUTEM_CURRENT_PHOTO_PATH = "pref_current_photo_path";
                PreferencesManager.putString(getActivity(), AUTEM_CURRENT_PHOTO_PATH, photoFile.getPath());

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                } else {
                    Uri photoUri = FileProvider.getUriForFile(getActivity(), "br.com.fenrora.services.provider", photoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                }

                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    private File createImageFile() throws IOException {
        // Same naming as ListMessages: <task>_<user>_<yyyyMMdd_HHmmss>.jpg
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageName = "";
        if (user != null) {
            imageName = taskId + "_" + user.getId() + "_" + timestamp;
        } else {
            imageName = taskId + "_" + timestamp;
        }

        String imageFileName = imageName + IMAGE_EXTENSION;
        return new File(getActivity().getApplicationContext().getExternalFilesDir(null), imageFileName);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        //Method gets the result of an image capture from a camera
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            Log.i(TAG, "Snapshot taken successfully");

            // Read back from preferences, which survive the fragment being recreated while the
            // camera app is in front
            String imageFilePath = PreferencesManager.getString(getActivity(), "pref_current_photo_path");
            Log.d(TAG, "Saving image to " + imageFilePath);

            if (imageFilePath != null) {
                Log.i(TAG, "Image successfully saved to: " + imageFilePath);

                long timestamp = new Date().getTime() / 1000;
                Image image = new Image(0, (int) taskId, false, imageFilePath, false, false, clientId, timestamp);
                ImagesHelper imagesHelper = new ImagesHelper(getActivity());
                int imageId = imagesHelper.insert(image);

                ImageCompressor.compress(getActivity().getApplicationContext(), imageId);

            } else {
                Log.d(TAG, "Image could not be saved.");
            }

            //delay refreshUI()
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshUI();
                }
            }, 1500);
        }
    }
}

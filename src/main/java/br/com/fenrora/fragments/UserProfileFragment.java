/*
 * Shows the logged-in user's license, name and picture, lets the user replace the picture with a
 * camera shot, and signs the user out after confirmation. The picture path moves through two
 * preference keys: takeSnapshot writes the pending path, onActivityResult copies it to the
 * committed key on success, and loadUserPicture reads only the committed one. Logout runs a
 * confirmation dialog, a network check and channel cleanup, then a background thread that flags
 * the logout, starts the logout action and opens the login screen.
 */
package br.com.fenrora.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import br.com.fenrora.activities.LoginActivity;
import br.com.fenrora.components.CircleTransform;
import br.com.fenrora.events.OnBackPressedListener;
import br.com.fenrora.models.User;
import br.com.fenrora.preferences.PreferencesManager;
import br.com.fenrora.services.R;
import br.com.fenrora.services.authentication.Logout;
import br.com.fenrora.services.authentication.UserPhotoUploader;
import br.com.fenrora.utils.NetworkUtils;
import br.com.fenrora.utils.SessionUtils;
import br.com.fenrora.utils.StringUtils;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UserProfileFragment extends Fragment implements OnBackPressedListener{

    private static final String IMAGE_EXTENSION = ".jpg";
    private static final String TAG = UserProfileFragment.class.getName();
    /**
     * Request code matched in onActivityResult to pick out the camera result.
     */
    private static final int REQUEST_TAKE_PHOTO = 1;

    /**
     * Loaded in onActivityCreated; createImageFile reads it, so a snapshot must come after that
     * callback.
     */
    private User user;
    /**
     * File handed to the camera as output; its path is also saved to preferences as the pending
     * picture.
     */
    private File currentFile;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are looked up through the activity, so this fragment's layout must already be
        // attached.
        user = SessionUtils.loadUser(getActivity());
        loadUserPicture();
        TextView messageView = getActivity().findViewById(R.id.user_license);
        messageView.setText(user.getLicense());
        messageView = getActivity().findViewById(R.id.user_name);
        if(!TextUtils.isEmpty(user.getEmployeeName())){

            // A multi-word employee name shows only its first word, lowercased and then passed to
            // capitalizeInitials; for example, "FIRST SECOND" splits into two parts and "first" is
            // passed. A single-word or empty employee name falls back to getName().
            String names[] = user.getEmployeeName().split(" ");
            Log.d(TAG, "length: " + names.length);
            if(names.length > 1 ){
                messageView.setText(StringUtils.capitalizeInitials(names[0].toLowerCase()));
            }else{
                messageView.setText(user.getName());
            }
        }else{
            messageView.setText(user.getName());
        }

        TextView logout = getActivity().findViewById(R.id.button_logout);
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              callLogout();
            }
        });

        TextView buttonChangeUserPicture = getActivity().findViewById(R.id.button_change_user_picture);
        buttonChangeUserPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                takeSnapshot();

            }
        });
    }

    private void loadUserPicture() {
        try {
            // Only the committed key is read, so a pending path from an unfinished capture is
            // never shown.
            String imagePathLocal = PreferencesManager.getString(getActivity(), "pref_user_photo_url_local");
            if(!TextUtils.isEmpty(imagePathLocal)){
                ImageView userPicture = getActivity().findViewById(R.id.user_picture);
                File file = new File(imagePathLocal);
                // Picasso decodes asynchronously; resize with onlyScaleDown shrinks only images
                // larger than 2048x1600, centerInside keeps the whole image inside those bounds,
                // and CircleTransform is applied last.
                Picasso.get()
                        .load(file)
                        .resize(2048, 1600)
                        .onlyScaleDown()
                        .transform(new CircleTransform())
                        .centerInside()
                        .into(userPicture);

            }
        } catch (RuntimeException e) {
            // Catches only exceptions thrown while building and starting the request, not load
            // failures reported later.
            e.printStackTrace();
            Toast.makeText(getActivity(), "N\u00e3o foi poss\u00edvel carregar a imagem.", Toast.LENGTH_SHORT).show();
        }
    }

    public UserProfileFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_profile, container, false);
    }

    @Override
    public void onBackPressed() {
        // Replaces this screen with a new ConfigsFragment without adding a back-stack entry.
        final FragmentManager fragmentManager = getFragmentManager();
        Fragment configsFragment = new ConfigsFragment();
        fragmentManager.beginTransaction()
                .replace(R.id.container, configsFragment)
                .commit();
    }

    private void takeSnapshot(){
        Log.d(TAG, "takeSnapshot() called.");
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With no app able to handle the capture intent, nothing happens and no file or preference
        // is written. The pending path is stored in preferences as well as in currentFile, so
        // onActivityResult can still find it if the fragment is recreated while the camera is
        // open.
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go.
            currentFile = createImageFile();

            //Guarda temporariamente o path da nova imagem
            PreferencesManager.putString(getActivity(),
                    "pref_user_photo_url_local_new",
                    currentFile.getPath());

            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(currentFile));
            } else {
                Uri uri = FileProvider.getUriForFile(getActivity(),
                        "br.com.fenrora.services.provider",
                        currentFile);

                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            }
            // Started from the fragment, so the result comes back to this fragment's
            // onActivityResult.
            startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
        }
    }


    /**
     * When take snapshot activity finishes it return to here and get the file path
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed capture leaves the committed picture unchanged.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            Log.i(TAG, "Snapshot taken successfully");
            String filePath = PreferencesManager.getString(getActivity(), "pref_user_photo_url_local_new");
            Log.d(TAG, "Saving image to " + filePath);
            if (filePath != null) {
                Log.i(TAG, "Image successfully saved to: " + filePath);
                // Promotes the pending path to the committed key before reloading, since
                // loadUserPicture reads only the committed one.
                PreferencesManager.putString(getActivity(), "pref_user_photo_url_local", filePath);
                loadUserPicture(); //make local change effective
                // An empty Intent is enqueued, so the uploader gets no path from it.
                UserPhotoUploader.enqueueWork(getActivity(), new Intent());

                //Update header
                Fragment fragment = getFragmentManager().findFragmentById(R.id.app_header);
                // The header is refreshed only when a fragment with that id is present, and it is
                // then cast to AppHeader.
                if(fragment != null){
                    AppHeader appHeader = (AppHeader) fragment;
                    appHeader.loadUserPicture();
                }

            }else{
                Log.d(TAG, "Image could not be saved."); //TODO: Examinar qual causa aqui
            }
        }
    }


    /**
     * Creates the jpeg file for the new user picture
     */
    private File createImageFile() {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyy_MM_dd-HH_mm_ss").format(new Date());
        // The name is clientId_name_timestamp.jpg, with the timestamp formatted as
        // yyyy_MM_dd-HH_mm_ss, so shots taken in different seconds get different files.
        String imageFileName = user.getClientId() + "_" + user.getName() + "_" + timeStamp + IMAGE_EXTENSION;
        // The app-specific external files directory needs no storage permission from API 19.
        final File storageDir = getActivity().getApplicationContext().getExternalFilesDir(null);
        return new File(storageDir, imageFileName);
    }

    private void callLogout(){
        // Exit runs logout and then dismisses the dialog; cancel only dismisses it.
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.dialog_exit_app);

        TextView exitButton = (TextView) dialog.findViewById(R.id.exit_button);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
                dialog.dismiss();
            }
        });

        TextView cancelButton = (TextView) dialog.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void logout() {
        // Without a network, nothing is cleared and only a toast is shown.
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            cleanupNotificationChannel();
            doLogout();
        } else {
            Toast.makeText(getActivity(), getString(R.string.error_network_not_available), Toast.LENGTH_SHORT).show();
        }
    }

    private void cleanupNotificationChannel() {
        // Notification channels exist only from Android O, so older versions skip this.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
            NotificationManager mNotificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.deleteNotificationChannel("autem_channel_02");
        }
    }

    /**
     * Takes a Context because it runs on the logout thread, where the fragment may already be
     * detached.
     */
    private void cleanupMainExecutionChannel(Context context) {
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.deleteNotificationChannel("autem_channel_01");
        }
    }

    private void doLogout() {
        final ProgressDialog dialog = ProgressDialog.show(getActivity(), "Sair", "Saindo. Aguarde...", false, true);
        dialog.setIcon(R.drawable.ic_launcher);
        // setCancelable(false) overrides the cancelable value of true passed to show, so the user
        // cannot dismiss the dialog.
        dialog.setCancelable(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The thread keeps the application context, as the fragment may be detached before it ends.
        final Context context = getActivity().getApplicationContext();

        new Thread() {
            @Override
            public void run() {
                try {
                    //Inform service we are closing the app
                    PreferencesManager.putBoolean(context, "pref_logout_called", true);

                    // The flag is written before the logout action starts, so anything reading it
                    // then already sees it set.
                    Logout.startActionLogout(context);

                    dialog.dismiss();
                    Intent loginActivity = new Intent(context, LoginActivity.class);
                    // NEW_TASK is set because the login screen is started from the application
                    // context.
                    loginActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(loginActivity);

                    // This channel is deleted only after the login screen has been started.
                    cleanupMainExecutionChannel(context);

                } catch (Exception e) {
                    // On failure the dialog closes, but no login screen opens and this channel is
                    // kept.
                    Log.e(TAG, e.getMessage(), e);
                    dialog.dismiss();
                }
            }
        }.start();
    }
}

/*
 * Fills the header with the session user's photo, display name and license, and opens the settings
 * screen when its icon is tapped. onActivityCreated paints the header first and then attaches the
 * listener; both find their views through the host activity after the layout is inflated. User
 * data comes from the session store and the photo path from preferences.
 */
package br.com.fenrora.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import br.com.fenrora.components.CircleTransform;
import br.com.fenrora.models.User;
import br.com.fenrora.preferences.PreferencesManager;
import br.com.fenrora.services.R;
import br.com.fenrora.utils.SessionUtils;
import br.com.fenrora.utils.StringUtils;

import com.squareup.picasso.Picasso;

import java.io.File;

public class AppHeader extends Fragment {

    private static final String TAG = AppHeader.class.getName();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        paintHeader();
        assignListeners();
    }

    private void paintHeader() {

        User user = SessionUtils.loadUser(getActivity());

        // Driver
        loadUserPicture();

        Log.d(TAG, "user.getEmployeeName: " + user.getEmployeeName());
        TextView name = (TextView)getActivity().findViewById(R.id.driver_name);
        // An employee name with at least two space-separated parts shows only the first part,
        // lowercased before capitalizeInitials; for example, ALPHA BETA passes alpha. An empty or
        // one-word employee name falls back to getName.
        if (!TextUtils.isEmpty(user.getEmployeeName())) {

            String[] names = user.getEmployeeName().split(" ");
            Log.d(TAG, "length: " + names.length);
            if (names.length > 1) {

                String name1 = names[0].toLowerCase();
                name.setText(StringUtils.capitalizeInitials(name1));
            }
            else {
                name.setText(user.getName());
            }
        }
        else {
            name.setText(user.getName());
        }

        // license
        TextView license = (TextView)getActivity().findViewById(R.id.license);
        license.setText(user.getLicense());
    }

    public void loadUserPicture() {

        try {

            // Path of a locally stored photo file; an empty value leaves the image view as the
            // layout defines it.
            String photoUrl = PreferencesManager.getString(getActivity(), "pref_user_photo_url_local");
            if (!TextUtils.isEmpty(photoUrl)) {

                ImageView imgDriver = (ImageView)getActivity().findViewById(R.id.img_driver);

                File imgFile = new File(photoUrl);
                // Picasso loads asynchronously. The image is shrunk only when larger than
                // 2048x1600, kept inside those bounds by centerInside, and passed through
                // CircleTransform.
                Picasso.get().load(imgFile)
                        .resize(2048, 1600)
                        .onlyScaleDown()
                        .transform(new CircleTransform())
                        .centerInside()
                        .into(imgDriver);
            }
        }
        catch (RuntimeException e) {
            // Only exceptions thrown while setting up the request are caught here; failures during
            // the asynchronous load happen later inside Picasso.
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView called");

        return inflater.inflate(R.layout.app_header, container, false);
    }

    private void assignListeners() {

        View settingsIcon = getActivity().findViewById(R.id.settings);

        settingsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Settings selected");

                // Each tap replaces the container with a new ConfigsFragment.
                FragmentManager fragmentManager = getFragmentManager();
                Fragment fragment = new ConfigsFragment();
                fragmentManager.beginTransaction().replace(R.id.container, fragment).commit();
            }
        });
    }
}

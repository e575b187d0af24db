/*
 * Shows the app's version on an about screen and, when the session store holds a newer version
 * code, shows a warning and an update button. onCreateView inflates the layout, then
 * onActivityCreated fills views it looks up through the host activity, so those lookups depend on
 * the fragment's view already being attached. Back presses arrive through OnBackPressedListener
 * and put ConfigsFragment back in the container.
 */
package br.com.fenrora.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import br.com.fenrora.events.OnBackPressedListener;
import br.com.fenrora.services.R;
import br.com.fenrora.utils.SessionUtils;

public class AboutAppFragment extends Fragment implements OnBackPressedListener {

    private static final String TAG = AboutAppFragment.class.getName();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_about_app, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The newest version values are read from the session store, not queried live, so the
        // check below only compares against whatever was saved there.
        String newestVersionName = SessionUtils.loadAppVersionName(getActivity());
        int newestVersionCode = SessionUtils.loadAppVersionCode(getActivity());

        Log.d(TAG, "Newest version name: " + newestVersionName);
        Log.d(TAG, "Newest version code: " + newestVersionCode);
        Log.d(TAG,  "Version name: " + "1.0.117");
        Log.d(TAG,  "Version code: " + 133);

        TextView versionName = (TextView)getActivity().findViewById(R.id.version_name);
        versionName.setText("1.0.117");

        // The stored code is compared with the fixed 133 that goes with the displayed name: a
        // stored 134 shows the warning icon, the not-updated text and the update button, while 133
        // or lower leaves the layout's default status untouched.
        if (newestVersionCode > 133) {

            ImageView imgView = (ImageView)getActivity().findViewById(R.id.icon_status);
            imgView.setImageResource(R.drawable.ic_warning);

            TextView appStatus = (TextView)getActivity().findViewById(R.id.app_status);
            appStatus.setText(R.string.app_not_updated);

            Button updateBtn = (Button)getActivity().findViewById(R.id.update_button);
            updateBtn.setVisibility(View.VISIBLE);
            updateBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Opens the store listing with ACTION_VIEW, leaving it to whichever app
                    // handles that URI.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=br.com.fenrora.services"));
                    getActivity().startActivity(intent);
                }
            });
        }
    }

    @Override
    public void onBackPressed() {

        // This replaces the fragment instead of popping the back stack, so every back press builds
        // a new ConfigsFragment.
        FragmentManager fragmentManager = getFragmentManager();
        Fragment fragment = new ConfigsFragment();
        fragmentManager.beginTransaction().replace(R.id.container, fragment).commit();
    }
}

/*
 * Settings menu. Once the view exists, assignListeners wires click handlers on five containers.
 * Four of them replace R.id.container with RequiredSettings, AboutAppFragment, AudioConfigFragment
 * or UserProfileFragment, and the fifth opens a dialog that stores the preferred map app as an int
 * preference, 1 for Google Maps and 2 for Waze. None of the transactions is added to the back
 * stack, so returning depends on each fragment's onBackPressed; this one goes to TasksList.
 */
package br.com.fenrora.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import br.com.fenrora.events.OnBackPressedListener;
import br.com.fenrora.preferences.PreferencesManager;
import br.com.fenrora.services.R;

import java.util.List;

public class ConfigsFragment extends Fragment implements OnBackPressedListener {
    private static final String TAG = ConfigsFragment.class.getName();

    public ConfigsFragment() {}

    @Override
    public View onCreateView (
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_configs, container, false);
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The containers are looked up through the activity, so listeners are attached only when
        // this fragment's view has actually been inflated.
        if (getView() != null) assignListeners();
    }


    private void assignListeners () {
        getActivity().findViewById(R.id.status_container)
            .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "Settings selected");
                    FragmentManager fManager = getFragmentManager();
                    Fragment mFragment = new RequiredSettings();
                    fManager.beginTransaction().replace(R.id.container, mFragment).commit();
                }
        });

        getActivity().findViewById(R.id.card_about_container)
                .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "About selected");
                FragmentManager fManager = getFragmentManager();
                Fragment mFragment = new AboutAppFragment();
                fManager.beginTransaction().replace(R.id.container, mFragment).commit();
            }
        });

        getActivity().findViewById(R.id.sound_container)
            .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "Sounds selected");
                    FragmentManager fManager = getFragmentManager();
                    Fragment mFragment = new AudioConfigFragment();
                    fManager.beginTransaction().replace(R.id.container, mFragment).commit();
                }
        });

        getActivity().findViewById(R.id.card_user_container)
            .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "Profile selected");
                    // Before opening the profile, every visible fragment is checked, and a new
                    // UserProfileFragment is created only if none is already showing, so repeated
                    // taps do not rebuild it.
                    boolean hasUserProfileFragment = false;

                    // This uses the activity's support fragment manager rather than
                    // getFragmentManager(), so the visibility check covers the activity's
                    // fragments.
                    FragmentManager fManager = getActivity().getSupportFragmentManager();
                    List<Fragment> mFragments = fManager.getFragments();

                    for(Fragment mFragment : mFragments){
                        if(mFragment != null && mFragment.isVisible()) {
                            if (mFragment instanceof UserProfileFragment) hasUserProfileFragment = true;
                        }
                    }

                    if (!hasUserProfileFragment) {
                        fManager.beginTransaction()
                                .replace(R.id.container, new UserProfileFragment())
                                .commit();
                    }
                }
        });

        getActivity().findViewById(R.id.map_default_container)
                .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new dialog is built on every click, and its radio buttons are fetched from the
                // dialog's own layout.
                Dialog dialog = new Dialog(getActivity());
                dialog.setContentView(R.layout.dialog_choose_map_app);
                dialog.show();

                RadioGroup radioGroup = dialog.findViewById(R.id.radio_group_map_app);
                RadioButton googleMapsButton = dialog.findViewById(R.id.radio_button_google_maps);
                RadioButton wazeButton = dialog.findViewById(R.id.radio_button_waze);


                // The stored value picks the pre-checked button. 1 checks Google Maps, 2 checks
                // Waze, and any other value, including an unset one, also checks Google Maps
                // without saving it.
                int chosenAppId = PreferencesManager.getInt(getActivity(),
                        "pref_chosen_map_app");


                switch(chosenAppId) {
                    case 1:
                        googleMapsButton.setChecked(true);
                        break;

                    case 2:
                        wazeButton.setChecked(true);
                        break;

                    default:
                        googleMapsButton.setChecked(true);
                        break;
                }

                // The change listener is attached after the pre-check, so showing the current
                // choice does not write the preference again. Only an actual change by the user
                // stores 1 or 2.
                radioGroup.setOnCheckedChangeListener(
                        new RadioGroup.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                                Log.d(TAG, "Checked id: "+ checkedId);

                                switch (checkedId) {
                                    case R.id.radio_button_google_maps:
                                        PreferencesManager.putInt(getActivity(),
                                                "pref_chosen_map_app",
                                                1);
                                        break;

                                    case R.id.radio_button_waze:
                                        PreferencesManager.putInt(getActivity(),
                                                "pref_chosen_map_app",
                                                2);
                                        break;

                                    // A checked id that is neither button leaves the stored
                                    // preference unchanged.
                                    default:
                                        break;
                                }
                            }
                        });
                }
        });
    }

    @Override
    public void onBackPressed() {
        // Back always replaces the container with a new TasksList, without a back stack entry.
        FragmentManager fManager = getFragmentManager();
        Fragment mFragment = new TasksList();
        fManager.beginTransaction().replace(R.id.container, mFragment).commit();
    }
}

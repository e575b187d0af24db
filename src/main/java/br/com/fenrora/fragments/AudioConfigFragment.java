/*
 * Lets the user pick the notification sound and the message sound from two spinners, saves each
 * choice to preferences and plays it. onActivityCreated builds two parallel lists. Each starts
 * with a "Default" entry pointing at an app raw resource, followed by every notification sound the
 * RingtoneManager cursor returns. Both spinners share one adapter over the notification list, and
 * their listeners store the chosen path and name and restart the matching MediaPlayer. The stored
 * names are then matched to preselect each spinner. onDetach releases both players, and back
 * navigation returns to ConfigsFragment.
 */
package br.com.fenrora.fragments;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import br.com.fenrora.adapters.RingtoneAdapter;
import br.com.fenrora.events.OnBackPressedListener;
import br.com.fenrora.models.Ringtone;
import br.com.fenrora.preferences.PreferencesManager;
import br.com.fenrora.services.R;

import java.util.ArrayList;

public class AudioConfigFragment extends Fragment implements OnBackPressedListener {
    private static final String TAG = AudioConfigFragment.class.getName();
    private OnFragmentInteractionListener mListener;

    /**
     * ringtones backs the adapter for both spinners. messages holds the same entries in the same
     * order except slot 0, which is the message default, so a position picked in the message
     * spinner indexes this list instead.
     */
    private final ArrayList<Ringtone> ringtones = new ArrayList<>();
    private final ArrayList<Ringtone> messages = new ArrayList<>();

    private MediaPlayer notificationPlayer = null;
    private MediaPlayer messagePlayer = null;
    /**
     * Count onItemSelected calls per spinner so the first one, which the Spinner delivers for its
     * initial selection rather than a user choice, neither plays a sound nor overwrites
     * preferences. They are never reset during the fragment's life.
     */
    int notificationPlayerCheck = 0, messagePlayerCheck = 0;


    public AudioConfigFragment() {}


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String notificationSound, messageSound;
        RingtoneAdapter soundsAdapter;

        // The cursor lists the device's notification-type sounds. The same sounds feed both lists,
        // including the message list.
        RingtoneManager manager = new RingtoneManager(getContext());
        manager.setType(RingtoneManager.TYPE_NOTIFICATION);
        final Cursor cursor = manager.getCursor();

        Resources resources = getContext().getResources();

//        always add the default sounds to the list
        Uri defaultNotificationSoundsUri = new Uri.Builder()
                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(resources.getResourcePackageName(R.raw.new_service))
                .appendPath(resources.getResourceTypeName(R.raw.new_service))
                .appendPath(resources.getResourceEntryName(R.raw.new_service))
                .build();

        Ringtone defaultNotificationSound = new Ringtone("Default",
                defaultNotificationSoundsUri.toString());


        // Same URI construction, but for the message default, so position 0 of the message list
        // plays a different file than position 0 of the notification list.
        Uri messagesSoundsUri = new Uri.Builder()
                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(resources.getResourcePackageName(R.raw.new_message))
                .appendPath(resources.getResourceTypeName(R.raw.new_message))
                .appendPath(resources.getResourceEntryName(R.raw.new_message))
                .build();

        Ringtone defaultMessagesSound = new Ringtone("Default", messagesSoundsUri.toString());

        // Adding the defaults first keeps them at position 0, which is also where getIndex falls
        // back when no stored name matches.
        ringtones.add(defaultNotificationSound);
        messages.add(defaultMessagesSound);


        while (cursor.moveToNext()) {
            String title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
            String location = cursor.getString(RingtoneManager.URI_COLUMN_INDEX) + "/" +
                    cursor.getString(RingtoneManager.ID_COLUMN_INDEX);

            Ringtone ringtone = new Ringtone(title, location);
            // The same Ringtone object goes into both lists, so positions 1..n refer to the same
            // sound in either spinner.
            ringtones.add(ringtone);
            messages.add(ringtone);
        }
        cursor.close();

        // One adapter serves both spinners, so the message spinner shows the ringtones entries
        // while its listener reads paths from messages.
        soundsAdapter = new RingtoneAdapter(getContext(), ringtones);
        // The spinners are looked up through the activity, which works because onActivityCreated
        // runs after onCreateView has inflated this fragment's layout.
        Spinner notificationSoundSpinner = getActivity().findViewById(R.id.custom_spinner);
        Spinner messageSpinner = getActivity().findViewById(R.id.custom_spinner_2);

        notificationSoundSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        ++notificationPlayerCheck;

                        // Only the second and later selections count as user choices.
                        if (notificationPlayerCheck > 1) {
                            Uri notificationSoundUri = Uri.parse(ringtones.get(position).getPath());

                            // Both branches save the same two preferences. This one first stops
                            // and releases the previous player so only one notification sound
                            // plays at a time.
                            if (notificationPlayer != null) {
                                Log.d(TAG, "Setting notification audio: "+ ringtones.get(position).getPath());

                                PreferencesManager.putString(getContext(),
                                        "pref_notification_sound_path",
                                        ringtones.get(position).getPath());
                                PreferencesManager.putString(getContext(),
                                        "pref_notification_sound",
                                        ringtones.get(position).getName());

                                notificationPlayer.stop();
                                notificationPlayer.release();
                                notificationPlayer = MediaPlayer.create(getContext(), notificationSoundUri);
                                notificationPlayer.start();
                            }

                            else if (notificationPlayer == null) {
                                Log.d(TAG, "[2] Setting notification audio: "+ ringtones.get(position).getPath());

                                PreferencesManager.putString(getContext(),
                                        "pref_notification_sound_path",
                                        ringtones.get(position).getPath());
                                PreferencesManager.putString(getContext(),
                                        "pref_notification_sound",
                                        ringtones.get(position).getName());

                                // No earlier player exists, either on the first real selection or
                                // after onDetach cleared it, so a fresh one is created directly.
                                notificationPlayer = MediaPlayer.create(getContext(), notificationSoundUri);
                                notificationPlayer.start();
                            }

                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {}
                });

        messageSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        ++messagePlayerCheck;

                        if (messagePlayerCheck > 1) {
                            // The index goes into messages, not the adapter's list, so choosing
                            // "Default" here yields the message resource URI.
                            Uri messageSoundUri = Uri.parse(messages.get(position).getPath());

                            if (messagePlayer != null) {
                                Log.d(TAG, "Setting message audio: "+ messages.get(position).getPath());

                                PreferencesManager.putString(getContext(),
                                        "pref_message_sound_path",
                                        messages.get(position).getPath());
                                PreferencesManager.putString(getContext(),
                                        "pref_message_sound",
                                        messages.get(position).getName());

                                // The old player is stopped and released before it is replaced,
                                // which frees its resources before MediaPlayer.create allocates a
                                // new one.
                                messagePlayer.stop();
                                messagePlayer.release();
                                messagePlayer = MediaPlayer.create(getContext(), messageSoundUri);
                                messagePlayer.start();
                            }

                            else if (messagePlayer == null) {
                                Log.d(TAG, "[2] Setting message audio: "+ messages.get(position).getPath());

                                PreferencesManager.putString(getContext(),
                                        "pref_message_sound_path",
                                        messages.get(position).getPath());
                                PreferencesManager.putString(getContext(),
                                        "pref_message_sound",
                                        messages.get(position).getName());

                                messagePlayer = MediaPlayer.create(getContext(), messageSoundUri);
                                messagePlayer.start();
                            }

                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {}
                });

        // Listeners are attached before the adapters and selections are set, so the counters
        // already see the initial callbacks.
        notificationSoundSpinner.setAdapter(soundsAdapter);
        messageSpinner.setAdapter(soundsAdapter);

        // Names, not paths, are read back because getIndex matches against the spinner items'
        // text.
        notificationSound = PreferencesManager.getString(getContext(),
                "pref_notification_sound");

        messageSound = PreferencesManager.getString(getContext(),
                "pref_message_sound");

        Log.d(TAG, "Notification Sound = "+ notificationSound);

        // If the stored name matches no item, for example when nothing was saved yet, getIndex
        // returns 0 and the default sound is shown.
        notificationSoundSpinner.setSelection(getIndex(notificationSoundSpinner,
                notificationSound));

        Log.d(TAG, "Messages Sound = "+ messageSound);

        messageSpinner.setSelection(getIndex(messageSpinner, messageSound));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_audio_config, container, false);
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        // Releasing and nulling both players here means a later selection takes the branch that
        // creates a new player instead of touching a released one.
        super.onDetach();
        mListener = null;
        if (notificationPlayer != null) {
            notificationPlayer.release();
            notificationPlayer = null;
        }
        if (messagePlayer != null) {
            messagePlayer.release();
            messagePlayer = null;
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager fManager = getFragmentManager();
        // Back replaces the container content with a fresh ConfigsFragment without adding to the
        // back stack.
        Fragment mFragment = new ConfigsFragment();
        fManager.beginTransaction().replace(R.id.container, mFragment).commit();
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Linear scan comparing each item's toString() with the given name, ignoring case. The first
     * match wins, so among duplicate titles the earliest position is chosen, and 0 is returned
     * when nothing matches.
     */
    private int getIndex(Spinner spinner, String string) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equalsIgnoreCase(string)) {
                Log.d(TAG, "Found index for spinner: "+ i);
                return i;
            }
        }

        return 0;
    }
}

/*
 * Checks that choosing Waze in the default-map dialog of the settings screen writes its code to
 * preferences. The dialog is reached from the settings tab and read through the latest-dialog
 * shadow. The radio click alone stores the choice, with no confirm step.
 */
package br.com.fenrora.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import br.com.fenrora.StubServer;
import br.com.fenrora.activities.MainActivity;
import br.com.fenrora.preferences.PreferencesManager;
import br.com.fenrora.services.R;

@RunWith(RobolectricTestRunner.class)
public class ConfigsFragmentTest {

    @Test
    public void choosingWazeIsStored() throws Exception {
        StubServer.reset();
        assertTrue(StubServer.login("joao", "senha123"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.map_default_container).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.radio_button_waze).performClick();

        // Waze is stored as 2, while TaskDetailsTest uses 1 for the Google Maps route form.
        assertEquals(2, PreferencesManager.getInt(activity, "pref_chosen_map_app"));
    }
}

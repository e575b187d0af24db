/*
 * Checks that the About screen, reached from the settings tab, shows the update button and the
 * not-updated status text when the stub server's app info reports a newer version than the running
 * build. The server state is reset and edited before logging in and starting the activity. The
 * main looper is idled after each click so fragment transactions commit before the next view
 * lookup.
 */
package br.com.fenrora.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import br.com.fenrora.StubServer;
import br.com.fenrora.activities.MainActivity;
import br.com.fenrora.services.R;

@RunWith(RobolectricTestRunner.class)
public class AboutAppFragmentTest {

    @Test
    public void newerVersionFromLoginShowsTheUpdateNotice() throws Exception {
        StubServer.reset();
        JSONObject state = StubServer.state();
        // Both the version name and the version code are raised, so the code is one above the
        // build's.
        state.getJSONObject("app_info").put("versionName", "1.0.118").put("versionCode", 134);   // this build is 133
        StubServer.setState(state);
        assertTrue(StubServer.login("joao", "senha123"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.card_about_container).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // A visible button alone is not enough: the status text must also be the not-updated
        // string.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.update_button).getVisibility());
        assertEquals(activity.getString(R.string.app_not_updated),
                ((TextView) activity.findViewById(R.id.app_status)).getText().toString());
    }
}

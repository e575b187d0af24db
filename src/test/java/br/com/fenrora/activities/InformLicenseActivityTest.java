package br.com.fenrora.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import br.com.fenrora.StubServer;
import br.com.fenrora.services.R;
import br.com.fenrora.utils.SessionUtils;

@RunWith(RobolectricTestRunner.class)
public class InformLicenseActivityTest {

    @Test
    public void plateEnteredIsStoredAndTheTaskListOpens() throws Exception {
        StubServer.reset();
        assertTrue(StubServer.login("maria", "segredo"));
        InformLicenseActivity activity = Robolectric.buildActivity(InformLicenseActivity.class).setup().get();
        EditText license = activity.findViewById(R.id.edittext_license);

        // An empty plate is refused on the field.
        activity.findViewById(R.id.button_save_license).performClick();
        assertEquals(activity.getString(R.string.error_license_required), license.getError().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());

        license.setText(" ABC1D23 ");
        activity.findViewById(R.id.button_save_license).performClick();

        assertEquals("ABC1D23", SessionUtils.loadUser(RuntimeEnvironment.getApplication()).getLicense());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("tasklist", 0));
        assertTrue(activity.isFinishing());
    }
}

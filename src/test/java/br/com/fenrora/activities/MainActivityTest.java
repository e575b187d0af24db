package br.com.fenrora.activities;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import br.com.fenrora.StubServer;
import br.com.fenrora.fragments.TasksList;
import br.com.fenrora.services.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void loggedInUserSeesTheTaskList() throws Exception {
        StubServer.reset();
        assertTrue(StubServer.login("joao", "senha123"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof TasksList);
    }
}

/*
 * Checks where the splash screen leads. With no session it shows its image and starts login once
 * the main looper is advanced ten seconds. With a logged-in stub user it starts the task list at
 * once and finishes.
 */
package br.com.fenrora.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import br.com.fenrora.StubServer;
import br.com.fenrora.services.R;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void newUserIsSentToLoginAfterTheSplash() {
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNotNull(((ImageView) activity.findViewById(R.id.imageView)).getDrawable());

        // idleFor moves the paused looper's clock ahead ten seconds and runs every delayed post
        // due within that time, so the delayed move to login fires without a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void loggedInUserGoesStraightToTheTaskList() throws Exception {
        StubServer.reset();
        assertTrue(StubServer.login("joao", "senha123"));

        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();

        // There is no idling here: the intent is already recorded right after setup, so a
        // logged-in user skips the splash delay.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("tasklist", 0));
        assertTrue(activity.isFinishing());
    }
}

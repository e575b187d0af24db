/*
 * Drives the required-settings screen, opened through MainActivity's configurations action, and
 * checks the marks its rows show for server reachability, network state and recent coordinate
 * sending. Row checks end asynchronously. waitForMark therefore idles the main looper and sleeps
 * until an icon is visible with a drawable, then returns the resource id that drawable came from.
 * Each test waits for every started check to finish before it ends. One test reads the fragment's
 * coordinate task by reflection, to see that stopping the activity ends it.
 */
package br.com.fenrora.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Date;

import br.com.fenrora.StubServer;
import br.com.fenrora.activities.MainActivity;
import br.com.fenrora.preferences.PreferencesManager;
import br.com.fenrora.services.R;

@RunWith(RobolectricTestRunner.class)
public class RequiredSettingsTest {

    @Test
    public void pingToTheServerShowsGreen() throws Exception {
        MainActivity activity = openRequiredSettings();

        assertEquals(R.drawable.ic_checked, waitForMark(activity, R.id.icon_server_online_check));
        assertEquals(R.drawable.ic_checked, waitForMark(activity, R.id.icon_network_enabled));
        waitForMark(activity, R.id.icon_coordinate_synced_check);   // its task ends within this test
    }

    @Test
    public void networkOffShowsRed() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // With no active network info the network row must show the wrong mark.
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity activity = openRequiredSettings();

        assertEquals(R.drawable.ic_wrong, waitForMark(activity, R.id.icon_network_enabled));
        // The ping itself goes over real sockets, which the shadow's network state does not stop;
        // its task and the coordinate one are let end within this test
        waitForMark(activity, R.id.icon_server_online_check);
        waitForMark(activity, R.id.icon_coordinate_synced_check);
    }

    @Test
    public void stoppingTheScreenEndsTheCoordinateWait() throws Exception {
        StubServer.reset();
        assertTrue(StubServer.login("joao", "senha123"));
        Context ctx = RuntimeEnvironment.getApplication();
        // A last-sent time of zero means no recent location, so the coordinate task does not end
        // at once; stopping the screen has to end it.
        PreferencesManager.putLong(ctx, "pref_last_location_sent_at", 0);   // no location sent lately
        Intent intent = new Intent(ctx, MainActivity.class)
                .putExtra(MainActivity.ACTION, MainActivity.ACTION_NAVIGATE_CONFIGURATIONS);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // The task field is private to RequiredSettings. Reflection reads the instance held by the
        // fragment in the container.
        Field field = RequiredSettings.class.getDeclaredField("mInspectCoordinateTask");
        field.setAccessible(true);
        AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) field.get(
                main.get().getSupportFragmentManager().findFragmentById(R.id.container));

        main.pause().stop();
        // Waits up to 50 rounds of 100 ms for the task to reach FINISHED after the stop.
        for (int i = 0; i < 50 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
        main.destroy();
    }

    /** The settings check screen, as the app opens it from a notification. */
    private MainActivity openRequiredSettings() throws Exception {
        StubServer.reset();
        assertTrue(StubServer.login("joao", "senha123"));
        // A location went out just now, so the coordinate check ends at once
        Context ctx = RuntimeEnvironment.getApplication();
        // The time is stored in seconds since the epoch, taken from the current time in
        // milliseconds divided by 1000.
        PreferencesManager.putLong(ctx, "pref_last_location_sent_at", new Date().getTime() / 1000);
        Intent intent = new Intent(ctx, MainActivity.class)
                .putExtra(MainActivity.ACTION, MainActivity.ACTION_NAVIGATE_CONFIGURATIONS);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Waits (bounded) for the row's check to end and returns the drawable it shows. */
    private static int waitForMark(MainActivity activity, int iconId) throws Exception {
        // Makes up to 100 tries, 100 ms apart. If the row is still hidden or has no drawable by
        // then, the test fails.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ImageView icon = activity.findViewById(iconId);
            if (icon.getVisibility() == View.VISIBLE && icon.getDrawable() != null) {
                // The shadow records which resource the drawable was created from, so ic_checked
                // and ic_wrong can be compared by id.
                return shadowOf(icon.getDrawable()).getCreatedFromResId();
            }
            Thread.sleep(100);
        }
        throw new AssertionError("row check did not end");
    }
}

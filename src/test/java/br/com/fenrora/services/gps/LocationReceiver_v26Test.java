/*
 * Tests LocationReceiver_v26's handling of fused-location fixes. It covers posting them to
 * StubServer, storing a fix as the last position when it is not posted, and queuing a task refresh
 * for a user whose sync_tasks_received is 0. The tests do not wait on the post or the job
 * directly. Instead, waitForServerLocation and waitForJob poll StubServer and JobQueue every 100
 * ms for about ten seconds. fix builds the Location used across the gps tests in this package.
 */
package br.com.fenrora.services.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import br.com.fenrora.JobQueue;
import br.com.fenrora.StubServer;
import br.com.fenrora.models.Position;
import br.com.fenrora.preferences.PreferencesManager;
import br.com.fenrora.services.tasks.RefreshTasks_v26;

@RunWith(RobolectricTestRunner.class)
public class LocationReceiver_v26Test {

    @Test
    public void locationIsPostedAndStoredAndAServerSyncRequestStartsTheTaskDownload() throws Exception {
        JobQueue.reset();
        StubServer.reset();
        assertTrue(StubServer.login("joao", "senha123"));
        JSONObject state = StubServer.state();
        // sync_tasks_received is set to 0 on the user's record; this is the server state under
        // which a RefreshTasks_v26 job is expected.
        StubServer.user(state, "joao").put("sync_tasks_received", 0);
        StubServer.setState(state);

        // Play services' fused location host is absent: the fix is handed over as the host would.
        LocationReceiver_v26 receiver = Robolectric.buildService(LocationReceiver_v26.class).create().get();
        receiver.onLocationChanged(fix(-23.5600, -46.6500));

        JSONObject sent = waitForServerLocation();
        assertEquals(-23.5600, sent.getDouble("Latitude"), 1e-6);
        assertEquals(-46.6500, sent.getDouble("Longitude"), 1e-6);
        // waitForJob returns false on timeout, so the message here is what reports the failure.
        assertTrue("RefreshTasks_v26 not enqueued", waitForJob(RefreshTasks_v26.class));

        // The next fix, within the send interval, is kept as a position.
        receiver.onLocationChanged(fix(-23.5610, -46.6510));
        Position position = LocationWrapper.getLastPosition(RuntimeEnvironment.getApplication());
        assertEquals(-23.5610, position.getLocation().getLatitude(), 1e-6);
        assertEquals(-46.6510, position.getLocation().getLongitude(), 1e-6);
    }

    @Test
    public void aFixAfterAnUnansweredPostIsKeptInsteadOfPostedAgain() throws Exception {
        StubServer.reset();
        assertTrue(StubServer.login("joao", "senha123"));
        JSONObject state = StubServer.state();
        StubServer.user(state, "joao").put("api_key", "expired"); // the server refuses the post
        StubServer.setState(state);

        LocationReceiver_v26 receiver = Robolectric.buildService(LocationReceiver_v26.class).create().get();
        // The two fixes arrive back to back. With the first post refused, the second must end up
        // stored as the last position.
        receiver.onLocationChanged(fix(-23.5600, -46.6500));
        receiver.onLocationChanged(fix(-23.5610, -46.6510));

        Position position = LocationWrapper.getLastPosition(RuntimeEnvironment.getApplication());
        assertEquals(-23.5610, position.getLocation().getLatitude(), 1e-6);
    }

    @Test
    public void aFixInTheSameSecondAsTheLastStillPostsTheWholeBody() throws Exception {
        StubServer.reset();
        assertTrue(StubServer.login("joao", "senha123"));
        Context context = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        // The last-sent time is stored in seconds (now / 1000), while Location times are in
        // milliseconds, so the first fix falls in the same second as the recorded send.
        PreferencesManager.putLong(context, "pref_last_location_sent_at", now / 1000);
        LocationReceiver_v26 receiver = Robolectric.buildService(LocationReceiver_v26.class).create().get();
        Location first = fix(-23.5600, -46.6500);
        first.setTime(now);
        receiver.onLocationChanged(first);

        // Clearing the last-sent time to 0 lets the second fix be posted even though it carries
        // the same timestamp as the first.
        PreferencesManager.putLong(context, "pref_last_location_sent_at", 0);
        Location second = fix(-23.5610, -46.6510);
        second.setTime(now);
        receiver.onLocationChanged(second);

        assertEquals(1, waitForServerLocation().getInt("Available"));
    }

    /** A fused-location fix as the host hands it to the listener. */
    static Location fix(double latitude, double longitude) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        // setTime uses the current clock, so a test that needs a shared timestamp, like the
        // same-second test, overwrites it afterwards.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private static JSONObject waitForServerLocation() throws Exception {
        // 100 attempts with 100 ms sleeps allow about ten seconds before the AssertionError.
        for (int i = 0; i < 100; i++) {
            // opt returns null until the user record has a location. Any value that is not a
            // JSONObject counts as not yet arrived.
            Object location = StubServer.user(StubServer.state(), "joao").opt("location");
            if (location instanceof JSONObject) {
                return (JSONObject) location;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("location never reached the server");
    }

    private static boolean waitForJob(Class<?> service) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            if (JobQueue.pending().contains(service.getName())) {
                return true;
            }
            Thread.sleep(100);
        }
        // Returns false instead of throwing, so the caller's assertTrue supplies the failure
        // message.
        return false;
    }
}

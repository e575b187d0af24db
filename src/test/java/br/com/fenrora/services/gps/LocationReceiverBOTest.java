/*
 * Follows a location from LocationReceiverBO to LocationSender and on to StubServer. The
 * receiver's first fix starts LocationSender with the Location in its location extra. The test
 * takes that intent from Robolectric's started-service queue and runs the sender by hand. A second
 * fix within the send interval must be kept as the last position instead. The second test posts a
 * fix in the same second as the stored coordinate and expects Available 1.
 */
package br.com.fenrora.services.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import br.com.fenrora.StubServer;
import br.com.fenrora.models.Position;

@RunWith(RobolectricTestRunner.class)
public class LocationReceiverBOTest {

    @Test
    public void locationIsHandedToLocationSenderWhichPostsItAndTheNextOneIsStored() throws Exception {
        StubServer.reset();
        assertTrue(StubServer.login("joao", "senha123"));

        // Play services' fused location host is absent: the fix is handed over as the host would.
        LocationReceiverBO receiver = Robolectric.buildService(LocationReceiverBO.class).create().get();
        receiver.onLocationChanged(LocationReceiver_v26Test.fix(-23.5600, -46.6500));

        // Robolectric records startService calls without running them, so the intent is taken from
        // the queue and LocationSender is invoked below.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(LocationSender.class.getName(), started.getComponent().getClassName());
        Location handed = started.getParcelableExtra("location");
        assertEquals(-23.5600, handed.getLatitude(), 1e-6);

        // The captured intent is passed on unchanged, so the sender reads the same location extra
        // the receiver wrote.
        Robolectric.buildIntentService(LocationSender.class).create().get().onHandleIntent(started);
        JSONObject sent = StubServer.user(StubServer.state(), "joao").getJSONObject("location");
        // The server's location record uses the capitalised keys Latitude and Longitude.
        assertEquals(-23.5600, sent.getDouble("Latitude"), 1e-6);
        assertEquals(-46.6500, sent.getDouble("Longitude"), 1e-6);

        // The next fix, within the send interval, is kept as a position.
        receiver.onLocationChanged(LocationReceiver_v26Test.fix(-23.5610, -46.6510));
        Position position = LocationWrapper.getLastPosition(RuntimeEnvironment.getApplication());
        assertEquals(-23.5610, position.getLocation().getLatitude(), 1e-6);
        assertEquals(-46.6510, position.getLocation().getLongitude(), 1e-6);
    }

    @Test
    public void aLocationInTheSameSecondAsTheStoredOneIsPostedWhole() throws Exception {
        StubServer.reset();
        assertTrue(StubServer.login("joao", "senha123"));
        Context context = RuntimeEnvironment.getApplication();
        // fix stamps both the stored coordinate and the new one with the current time, so they
        // share a second unless the clock ticks over between the calls.
        LocationWrapper.saveLastCoordinate(context, LocationReceiver_v26Test.fix(-23.5600, -46.6500));

        Intent send = new Intent(context, LocationSender.class).putExtra("location", LocationReceiver_v26Test.fix(-23.5610, -46.6510));
        Robolectric.buildIntentService(LocationSender.class).create().get().onHandleIntent(send);

        // Available is one of the fields of the full location body, so its presence with value 1
        // shows the whole body was posted.
        assertEquals(1, StubServer.user(StubServer.state(), "joao").getJSONObject("location").getInt("Available"));
    }

}

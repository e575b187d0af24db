/*
 * Feeds ten location fixes while GPS is enabled and permission is granted but there is no active
 * network. It then runs ResourceManager_v26 once and expects exactly one notification, whose text
 * is the network-unavailable error. The fixes go straight into
 * LocationReceiver_v26.onLocationChanged, and the resource check reads what those calls left
 * behind, so the receiver has to run before the manager.
 */
package br.com.fenrora.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import br.com.fenrora.StubServer;
import br.com.fenrora.services.gps.LocationReceiver_v26;

@RunWith(RobolectricTestRunner.class)
public class ResourceManager_v26Test {

    @Test
    public void noticeIsPostedAfterTenLocationsFoundNoNetwork() throws Exception {
        StubServer.reset();
        assertTrue(StubServer.login("joao", "senha123"));
        Application app = RuntimeEnvironment.getApplication();
        // Location permission and an enabled GPS provider are set, so the missing network is the
        // only condition left failing.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A null active network info makes the connectivity manager report no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        // Each fix that is due to be sent while there is no network counts one miss.
        LocationReceiver_v26 receiver = Robolectric.buildService(LocationReceiver_v26.class).create().get();
        // Ten fixes, the count in the test's name; each has the same coordinates and an accuracy
        // of 10 metres.
        for (int i = 0; i < 10; i++) {
            Location fix = new Location("fused");
            fix.setLatitude(-23.56);
            fix.setLongitude(-46.65);
            fix.setAccuracy(10);
            receiver.onLocationChanged(fix);
        }
        ResourceManager_v26 manager = Robolectric.buildService(ResourceManager_v26.class).create().get();
        // One pass of the resource check with an empty intent, after all ten misses have been
        // counted.
        manager.onHandleWork(new Intent());

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A single notice is expected even though ten misses were counted.
        assertEquals(1, shadowOf(notifications).size());
        Notification notice = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.error_network_not_available), notice.extras.getString(Notification.EXTRA_TEXT));
    }
}

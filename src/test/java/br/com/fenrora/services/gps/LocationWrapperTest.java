/*
 * Checks that LocationWrapper reports the last stored position. Before any row exists the lookup
 * throws PositionNotFound. After two inserts through PositionsHelper, it returns the second row's
 * latitude, longitude and time. The test relies on the Robolectric application starting with an
 * empty positions store.
 */
package br.com.fenrora.services.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import br.com.fenrora.database.helpers.PositionsHelper;
import br.com.fenrora.exceptions.PositionNotFound;
import br.com.fenrora.models.Position;

@RunWith(RobolectricTestRunner.class)
public class LocationWrapperTest {

    @Test
    public void lastStoredPositionIsReadBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertThrows(PositionNotFound.class, () -> LocationWrapper.getLastPosition(context));

        PositionsHelper positions = new PositionsHelper(context);
        positions.insertPosition(1797470100, -23.5505, -46.6333);
        // The last row stored wins, even with an older time.
        positions.insertPosition(1797470000, -23.5614, -46.6559);

        // Coordinates are doubles, so they are compared within 1e-9. The time is a long and must
        // match exactly.
        Position last = LocationWrapper.getLastPosition(context);
        assertEquals(-23.5614, last.getLatitude(), 1e-9);
        assertEquals(-46.6559, last.getLongitude(), 1e-9);
        assertEquals(1797470000L, last.getTime());
    }
}

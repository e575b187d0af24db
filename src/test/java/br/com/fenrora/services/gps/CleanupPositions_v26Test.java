/*
 * Checks that CleanupPositions_v26 removes stored positions older than fourteen days. Positions
 * are inserted at 15 days, 13 days and zero before now, in epoch seconds. The work handler runs
 * once, and the remaining rows are read back ordered by timestamp.
 */
package br.com.fenrora.services.gps;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import br.com.fenrora.contentprovider.BaseContentProvider;
import br.com.fenrora.database.helpers.PositionsHelper;

@RunWith(RobolectricTestRunner.class)
public class CleanupPositions_v26Test {

    @Test
    public void positionsOlderThanFourteenDaysAreRemoved() {
        Context context = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis() / 1000;
        PositionsHelper positions = new PositionsHelper(context);
        // One day is 86400 seconds, so the 15-day row is a day past the cutoff and the 13-day row
        // a day inside it. That margin keeps the outcome independent of the exact boundary.
        positions.insertPosition(now - 15 * 86400, -23.50, -46.60);
        positions.insertPosition(now - 13 * 86400, -23.51, -46.61);
        positions.insertPosition(now, -23.52, -46.62);

        Robolectric.buildService(CleanupPositions_v26.class).create().get().onHandleWork(new Intent());

        Cursor left = context.getContentResolver().query(BaseContentProvider.CONTENT_POSITIONS_URI,
                new String[]{"latitude"}, null, null, "timestamp");
        // Two rows remain, and the oldest by timestamp is the 13-day one at latitude -23.51, which
        // shows the 15-day row was removed.
        assertEquals(2, left.getCount());
        left.moveToFirst();
        assertEquals(-23.51, left.getDouble(0), 1e-9);
        left.close();
    }
}

/*
 * Checks that the stock tab downloads and lists the stub server's items by name. waitForList polls
 * until the list is present, visible and has children. The test then collects the name text of
 * each shown row.
 */
package br.com.fenrora.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import br.com.fenrora.StubServer;
import br.com.fenrora.activities.MainActivity;
import br.com.fenrora.services.R;

@RunWith(RobolectricTestRunner.class)
public class StockListTest {

    @Test
    public void stockTabShowsTheServersItems() throws Exception {
        StubServer.reset();
        assertTrue(StubServer.login("joao", "senha123"));   // stock_enabled 1 in the seed
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.nav_stock).performClick();
        RecyclerView list = waitForList(activity);

        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.name);
            // Children without a name view are skipped, so only item rows count.
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        // The names must come in exactly this order, with no others.
        assertEquals(List.of("CINTA DE REBOQUE", "ÓLEO 1L"), names);
    }

    /** Waits (bounded) for the stock download to show its list. */
    private static RecyclerView waitForList(MainActivity activity) throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView list = activity.findViewById(R.id.list_stock_items);
            // While the download runs, the list may be missing, hidden or empty. All three
            // conditions must pass before it is returned.
            if (list != null && list.getVisibility() == View.VISIBLE && list.getChildCount() > 0) {
                return list;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("stock list not shown");
    }
}

/*
 * Confirms that the More tab lists the custom pages from the stub server after login, and that
 * tapping one starts a view intent for its URL. The tab's RecyclerView is read by child position.
 * The card is then clicked and the next started activity is taken from the activity shadow.
 */
package br.com.fenrora.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import br.com.fenrora.StubServer;
import br.com.fenrora.activities.MainActivity;
import br.com.fenrora.services.R;

@RunWith(RobolectricTestRunner.class)
public class CustomActionsListTest {

    @Test
    public void moreTabListsThePagesFromLoginAndATapOpensThePageUrl() throws Exception {
        StubServer.reset();
        assertTrue(StubServer.login("joao", "senha123"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.nav_more).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = activity.findViewById(R.id.list_custom_actions);
        View page = list.getChildAt(1);   // row 0 is the header
        assertEquals("Manual", ((TextView) page.findViewById(R.id.title)).getText().toString());
        // Both the title and the description of the page are bound to the card.
        assertEquals("Manual do motorista", ((TextView) page.findViewById(R.id.description)).getText().toString());

        // Clears intents started during setup, so the next one read is the tap's.
        shadowOf(activity).clearNextStartedActivities();
        page.findViewById(R.id.card_view).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The intent data must be the page's address exactly as the stub server gives it.
        assertEquals("https://example.com/manual", opened.getDataString());
    }
}

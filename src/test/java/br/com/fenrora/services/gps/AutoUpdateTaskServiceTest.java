/*
 * Runs AutoUpdateTaskService's intent handler once per test, with a last coordinate already
 * stored. In the first test no login is made, and the tick only has to finish without throwing;
 * there is no other assertion. In the second, the shared setup from AutoUpdateTaskService_v26Test
 * places the fix near task 5002's destination, and UpdateMessages_v26 must be enqueued.
 */
package br.com.fenrora.services.gps;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import br.com.fenrora.JobQueue;
import br.com.fenrora.preferences.PreferencesManager;
import br.com.fenrora.services.messages.UpdateMessages_v26;

@RunWith(RobolectricTestRunner.class)
public class AutoUpdateTaskServiceTest {

    @Test
    public void aTickWithNoStoredUserDoesNothing() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Auto-update is enabled and a coordinate is saved, so the lack of a login is what sets
        // this tick apart from the next test.
        PreferencesManager.putInt(context, "pref_auto_update_enabled", 1);
        LocationWrapper.saveLastCoordinate(context, LocationReceiver_v26Test.fix(-23.5615, -46.6560));

        Robolectric.buildIntentService(AutoUpdateTaskService.class).create().get().onHandleIntent(new Intent());
    }

    @Test
    public void enteringTheDestinationRadiusQueuesTheMessageSendFromO() throws Exception {
        // This helper resets JobQueue and StubServer, logs in and downloads tasks. The pending
        // check below therefore sees only what this tick enqueues.
        AutoUpdateTaskService_v26Test.nearTheDestinationOf5002();

        Robolectric.buildIntentService(AutoUpdateTaskService.class).create().get().onHandleIntent(new Intent());

        assertTrue(JobQueue.pending().contains(UpdateMessages_v26.class.getName()));
    }
}

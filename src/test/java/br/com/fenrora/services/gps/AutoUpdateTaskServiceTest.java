package br.com.fenrora.services.gps;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import br.com.fenrora.JobQueue;
import br.com.fenrora.StubServer;
import br.com.fenrora.preferences.PreferencesManager;
import br.com.fenrora.services.messages.UpdateMessages_v26;
import br.com.fenrora.utils.TaskUtils;

@RunWith(RobolectricTestRunner.class)
public class AutoUpdateTaskServiceTest {

    @Test
    public void aTickWithNoStoredUserDoesNothing() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PreferencesManager.putInt(context, "pref_auto_update_enabled", 1);
        LocationWrapper.saveLastCoordinate(context, LocationReceiver_v26Test.fix(-23.5615, -46.6560));

        Robolectric.buildIntentService(AutoUpdateTaskService.class).create().get().onHandleIntent(new Intent());
    }

    @Test
    public void enteringTheDestinationRadiusQueuesTheMessageSendFromO() throws Exception {
        JobQueue.reset();
        StubServer.reset();
        JSONObject state = StubServer.state();
        StubServer.user(state, "joao").getJSONObject("user").put("send_message_on_finish_range", 1);
        StubServer.task(state, "joao", 5002).put("TIME_O", System.currentTimeMillis() / 1000 - 600);
        StubServer.setState(state);
        assertTrue(StubServer.login("joao", "senha123"));
        Context context = RuntimeEnvironment.getApplication();
        new TaskUtils(context).downloadLastTasks();
        // About 15 m from the task's destination (-23.5701, -46.6395); the user's radius is 200 m.
        LocationWrapper.saveLastCoordinate(context, LocationReceiver_v26Test.fix(-23.5702, -46.6396));

        Robolectric.buildIntentService(AutoUpdateTaskService.class).create().get().onHandleIntent(new Intent());

        assertTrue(JobQueue.pending().contains(UpdateMessages_v26.class.getName()));
    }
}

/*
 * Checks that a message held by the stub server appears on the task's message screen after a task
 * download. SyncMessages must then report it as viewed, which the test reads as a positive
 * viewed_at in the server state. The second download sits between showing and syncing, so the
 * local viewed state has to survive it. hasText walks the view tree depth first, looking for an
 * exact text match.
 */
package br.com.fenrora.services.messages;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import br.com.fenrora.StubServer;
import br.com.fenrora.TaskScreens;
import br.com.fenrora.activities.MainActivity;
import br.com.fenrora.services.R;
import br.com.fenrora.utils.TaskUtils;

@RunWith(RobolectricTestRunner.class)
public class SyncMessagesTest {

    @Test
    public void serverMessageIsListedAfterTheTasksDownloadAndMarkedViewedOnceShown() throws Exception {
        StubServer.reset();
        assertTrue(StubServer.login("joao", "senha123"));
        new TaskUtils(RuntimeEnvironment.getApplication()).downloadLastTasks();

        MainActivity activity = TaskScreens.openTaskMessages(5001);
        assertTrue(hasText(activity.findViewById(R.id.list_messages_fragment), "Cliente aguarda no local."));
        // A download before the sync keeps the local view
        new TaskUtils(RuntimeEnvironment.getApplication()).downloadLastTasks();

        // Building the service and calling onHandleWork with an empty intent runs the sync on the
        // test thread, so the server state is final before it is read.
        Robolectric.buildService(SyncMessages.class).create().get().onHandleWork(new Intent());

        long viewedAt = StubServer.task(StubServer.state(), "joao", 5001)
                .getJSONArray("messages").getJSONObject(0).getLong("viewed_at");
        assertTrue("viewed_at on the server: " + viewedAt, viewedAt > 0);
    }


    private static boolean hasText(View view, String text) {
        // Only an exact match counts; partial or differently spaced text does not.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}

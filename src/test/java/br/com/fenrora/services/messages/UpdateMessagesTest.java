/*
 * Checks the send button on the task message screen. With the box empty, nothing is stored. Typed
 * text is stored as one driver message and the box is cleared. UpdateMessages is then run by hand,
 * after which the stub server's task must hold two messages, the new one last with its text,
 * sender and mobile user id. driverMessages counts the local rows through the content provider.
 */
package br.com.fenrora.services.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import br.com.fenrora.StubServer;
import br.com.fenrora.TaskScreens;
import br.com.fenrora.activities.MainActivity;
import br.com.fenrora.contentprovider.BaseContentProvider;
import br.com.fenrora.services.R;

@RunWith(RobolectricTestRunner.class)
public class UpdateMessagesTest {

    @Test
    public void typedMessageIsStoredAndReachesTheServerButAnEmptyOneIsNotSent() throws Exception {
        StubServer.reset();
        assertTrue(StubServer.login("joao", "senha123"));
        MainActivity activity = TaskScreens.openTaskMessages(5001);
        EditText text = activity.findViewById(R.id.edit_text_message);

        activity.findViewById(R.id.send_button).performClick();
        assertEquals(0, driverMessages());

        text.setText("Chego em 10 minutos");
        activity.findViewById(R.id.send_button).performClick();
        assertEquals(1, driverMessages());
        // After a send the box must be emptied, so pressing the button again would send nothing.
        assertEquals("", text.getText().toString());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpdateMessages.class);
        // Calling onHandleIntent directly finishes the send before the server state is read.
        Robolectric.buildIntentService(UpdateMessages.class, intent).create().get().onHandleIntent(intent);

        JSONArray messages = StubServer.task(StubServer.state(), "joao", 5001).getJSONArray("messages");
        assertEquals(2, messages.length());
        // Index 1, the second entry, must be the message just sent.
        JSONObject sent = messages.getJSONObject(1);
        assertEquals("Chego em 10 minutos", sent.getString("message"));
        assertEquals("MOTORISTA", sent.getString("sender"));
        // 101 is the mobile user id the stub server's logged-in user is expected to carry;
        // RefreshTasksTest looks up attributions with the same id.
        assertEquals(101, sent.getLong("mobile_user_id"));
    }


    private int driverMessages() {
        Context ctx = RuntimeEnvironment.getApplication();
        // The query filters by sender and service id as bound arguments. Try-with-resources closes
        // the cursor after counting.
        try (Cursor c = ctx.getContentResolver().query(BaseContentProvider.CONTENT_MESSAGES_URI, null,
                "sender=? AND service_id=?", new String[]{"MOTORISTA", "5001"}, null)) {
            return c.getCount();
        }
    }
}

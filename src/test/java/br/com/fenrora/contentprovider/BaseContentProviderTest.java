/*
 * Inserts, reads, updates and deletes rows through the app's content provider using the
 * application's ContentResolver. It covers the tasks, messages and notifications URIs and a joined
 * task-messages URI. The task and message helpers build rows for user 101 with status ACEITO and
 * timeF 0, and unread messages whose sender doubles as nickname. The column helper queries a URI
 * ordered by _id and collects one column as strings, so lists compare in insertion order. A
 * content observer records the URI that each update and delete reported.
 */
package br.com.fenrora.contentprovider;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseContentProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void storedRowsComeBackThroughTheirUris() {
        // The row supplies its own _id, so the returned URI ends in 5001, as checked below.
        Uri task = resolver.insert(BaseContentProvider.CONTENT_TASKS_URI, task(5001, "SRV-5001"));
        resolver.insert(BaseContentProvider.CONTENT_TASKS_URI, task(5002, "SRV-5002"));
        Uri message = resolver.insert(BaseContentProvider.CONTENT_MESSAGES_URI, message("msg-1", 5001, "CENTRAL", "Cliente aguarda"));
        resolver.insert(BaseContentProvider.CONTENT_MESSAGES_URI, message("msg-2", 5001, "MOTORISTA", "A caminho"));
        ContentValues notification = new ContentValues();
        notification.put("mobile_user_id", 101);
        notification.put("title", "Aviso");
        notification.put("_text", "Reunião amanhã");
        notification.put("viewedAt", 0);
        Uri stored = resolver.insert(BaseContentProvider.CONTENT_NOTIFICATIONS_URI, notification);

        assertEquals(Uri.parse(BaseContentProvider.CONTENT_TASKS_URI + "/5001"), task);
        assertEquals(Arrays.asList("SRV-5001", "SRV-5002"), column(BaseContentProvider.CONTENT_TASKS_URI, "number"));
        assertEquals(Collections.singletonList("SRV-5002"),
                column(Uri.parse(BaseContentProvider.CONTENT_TASKS_URI + "/5002"), "number"));
        assertEquals(Arrays.asList("Cliente aguarda", "A caminho"), column(BaseContentProvider.CONTENT_MESSAGES_URI, "message"));
        // This URI came back from insert, so it names the first message's generated id.
        assertEquals(Collections.singletonList("Cliente aguarda"), column(message, "message"));
        assertEquals(Collections.singletonList("Reunião amanhã"), column(BaseContentProvider.CONTENT_NOTIFICATIONS_URI, "_text"));
        assertEquals(Collections.singletonList("Aviso"), column(stored, "title"));

        // Beeper.checkForNewMessages: unread incoming messages of the user's open tasks.
        String[] projection = {"t._id as taskId", "m._id as messageId"};
        // Keeps unread messages from senders other than MOTORISTA on tasks of user 101 that are
        // not RECUSADO and have timeF zero or within the last 8 * 3600 = 28800 seconds. Of the two
        // messages, msg-1 from CENTRAL passes and msg-2 from MOTORISTA is dropped, leaving one
        // row.
        String selection = "t.mobile_user_id = ? AND t.pStatusMobile <> ? AND (t.timeF = 0 OR t.timeF > "
                + ((new Date()).getTime() / 1000 - 3600 * 8) + ") AND m.viewed = 0 AND m.sender<> ?";
        Cursor joined = resolver.query(BaseContentProvider.CONTENT_TASK_MESSAGES_URI, projection, selection,
                new String[]{"101", "RECUSADO", "MOTORISTA"}, "m._id DESC");
        assertEquals(1, joined.getCount());
        joined.moveToFirst();
        assertEquals(5001, joined.getLong(joined.getColumnIndex("taskId")));
        // The joined messageId must be the id parsed from the first message's URI.
        assertEquals(ContentUris.parseId(message), joined.getLong(joined.getColumnIndex("messageId")));
        joined.close();
    }

    @Test
    public void updateAndDeleteReturnTheirCountsAndNotifyObservers() {
        Uri first = resolver.insert(BaseContentProvider.CONTENT_MESSAGES_URI, message("msg-1", 5001, "CENTRAL", "Um"));
        Uri second = resolver.insert(BaseContentProvider.CONTENT_MESSAGES_URI, message("msg-2", 5001, "CENTRAL", "Dois"));
        final List<Uri> changes = new ArrayList<>();
        // With notifyForDescendants set to true, changes reported on single-row URIs under the
        // messages URI also reach this observer.
        resolver.registerContentObserver(BaseContentProvider.CONTENT_MESSAGES_URI, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                changes.add(uri);
            }
        });
        ContentValues viewed = new ContentValues();
        viewed.put("viewed", 1);

        // Updating by row URI touches one row, and the service_id update then matches both
        // messages, giving 2.
        assertEquals(1, resolver.update(first, viewed, null, null));
        assertEquals(2, resolver.update(BaseContentProvider.CONTENT_MESSAGES_URI, viewed, "service_id=?", new String[]{"5001"}));
        assertEquals(1, resolver.delete(second, null, null));
        // Deleting the same row a second time finds nothing and returns 0.
        assertEquals(0, resolver.delete(second, null, null));

        // Each call reports the URI it was given, including the delete that removed nothing, so
        // four entries arrive: first, the base URI, second, second.
        assertEquals(Arrays.asList(first, BaseContentProvider.CONTENT_MESSAGES_URI, second, second), changes);
        // Only the first message is left after the delete.
        assertEquals(Collections.singletonList("Um"), column(BaseContentProvider.CONTENT_MESSAGES_URI, "message"));
    }

    private static ContentValues task(long id, String number) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("mobile_user_id", 101);
        values.put("number", number);
        values.put("pStatusMobile", "ACEITO");
        values.put("timeF", 0);
        return values;
    }

    private static ContentValues message(String uuid, long taskId, String sender, String text) {
        ContentValues values = new ContentValues();
        values.put("uuid", uuid);
        values.put("service_id", taskId);
        values.put("sender", sender);
        values.put("nickname", sender);
        values.put("message", text);
        values.put("viewed", 0);
        return values;
    }

    /** The column's values in row order, read back through the provider. */
    private List<String> column(Uri uri, String name) {
        List<String> values = new ArrayList<>();
        // A null projection returns every column, and sorting on _id fixes the row order.
        Cursor cursor = resolver.query(uri, null, null, null, "_id");
        while (cursor.moveToNext()) {
            // getColumnIndexOrThrow makes a missing column fail loudly instead of returning -1.
            values.add(cursor.getString(cursor.getColumnIndexOrThrow(name)));
        }
        cursor.close();
        return values;
    }
}

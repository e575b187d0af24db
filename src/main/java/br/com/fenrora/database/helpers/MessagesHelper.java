/*
 * Reads and updates chat messages through the messages content provider, scoped to a task by the
 * service_id column. Two methods share one selection for unviewed messages whose sender is not
 * "MOTORISTA": one counts them and one tests for any. Two update methods mark messages as viewed.
 * Only the one that stamps viewed_at resets sync and queues SyncMessages. The list methods load
 * all messages, map each row through one cursor mapper and filter by task in Java.
 */
package br.com.fenrora.database.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import br.com.fenrora.contentprovider.BaseContentProvider;
import br.com.fenrora.models.Message;
import br.com.fenrora.services.messages.SyncMessages;

import java.util.ArrayList;
import java.util.List;

public class MessagesHelper {
    private static final String TAG = MessagesHelper.class.getName();
    /**
     * Used for getContentResolver() and for queueing sync work. The two mark methods check it for
     * null; the query methods do not.
     */
    private Context context;

    public MessagesHelper(Context context) {
        this.context = context;
    }

    /**
     * Counts messages of the task with viewed = 0 whose sender is not "MOTORISTA". Under SQL
     * comparison rules a row with a null sender fails sender <> ? and is not counted.
     */
    public int getMessagesNumberForTask(Long id) {
        Cursor cursor = context.getContentResolver().query(
                BaseContentProvider.CONTENT_MESSAGES_URI,
                null,
                "service_id=? AND viewed=? AND sender<> ?",
                new String[]{String.valueOf(id), String.valueOf(0), "MOTORISTA"},
                null
        );

        if (cursor.moveToFirst()) {
            cursor.getCount();
        }

        // getCount is the total number of rows in the result, so an empty result gives 0.
        final int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Uses the same selection as getMessagesNumberForTask and returns true when at least one such
     * message exists.
     */
    public boolean hasNewMessagesForTask(Long id) {
        Cursor cursor = context.getContentResolver().query(
                BaseContentProvider.CONTENT_MESSAGES_URI,
                null,
                "service_id=? AND viewed=? AND sender<> ?",
                new String[]{String.valueOf(id), String.valueOf(0), "MOTORISTA"},
                null
        );

        boolean hasMessages = false;

        if (cursor.moveToFirst()) {
            if (cursor.getCount() != 0) {
                hasMessages = true;
            }
        }

        cursor.close();

        return hasMessages;
    }

    /**
     * Stamps viewed_at on the task's messages from senders other than "MOTORISTA" that still have
     * viewed_at = 0. The viewed column is not changed here.
     */
    public void markOthersTaskMessagesAsViewedAt(long taskId, long viewedAt) {
        Log.d(TAG, "markOthersTaskMessagesAsViewedAt() method called for taskId: " + taskId);

        ContentValues values = new ContentValues();
        values.put("viewed_at", viewedAt);
        values.put("sync", 0); // Important to force sync

        // The viewed_at = 0 condition makes repeat calls cheap. A second call for the same task
        // matches no rows, so rowsChanged is 0 and no further sync is queued.
        String where = "service_id=? AND sender <> ? AND viewed_at = ?";

        String[] whereArgs = {String.valueOf(taskId), "MOTORISTA", String.valueOf(0)};

        if (context != null) {
            int rowsChanged = context.getContentResolver().update(BaseContentProvider.CONTENT_MESSAGES_URI,
                    values, where,
                    whereArgs);

            // SyncMessages is queued, with an empty Intent, only when at least one row actually
            // changed.
            if (rowsChanged > 0) {
                Log.i(TAG, "Calling SyncMessages from markOthersTaskMessagesAsViewedAt");
                SyncMessages.enqueueWork(context, new Intent());
            }

            Log.d(TAG, "markOthersTaskMessagesAsViewedAt(): number of rows changed: " + rowsChanged);
        } else {
            Log.d(TAG, "markOthersTaskMessagesAsViewedAt(): context is null, skipping it...");
        }
    }

    /**
     * The task id is matched against service_id, so every message of that task, from any sender,
     * gets viewed = 1. viewed_at and sync are left as they are, so no sync is queued.
     */
    public void markTaskMessagesAsViewed(long taskId) {
        Log.d(TAG, "markTaskMessagesAsViewed() method called for taskId: " + taskId);

        ContentValues values = new ContentValues();
        values.put("viewed", 1);

        String where = "service_id=?";

        String[] whereArgs = {String.valueOf(taskId)};

        if (context != null) {
            int rowsChanged = context.getContentResolver().update(BaseContentProvider.CONTENT_MESSAGES_URI,
                    values, where,
                    whereArgs);

            Log.d(TAG, "markTaskMessagesAsViewed(): number of rows changed: " + rowsChanged);
        } else {
            Log.d(TAG, "markTaskMessagesAsViewed(): context is null, skipping it...");
        }
    }

    /**
     * Filters the full message list in memory by task id, keeping the provider's order. An unknown
     * task gives an empty list.
     */
    public List<Message> getMessages(long serviceId) {
        Log.i(TAG, "getMessagess() called for taskId: " + serviceId);
        List<Message> serviceMessages = new ArrayList<>();
        List<Message> allMessages = this.getAllMessages();

        for (Message message : allMessages) {
            if (message.getTaskId() == serviceId)
                serviceMessages.add(message);
        }

        return serviceMessages;
    }

    /**
     * No selection, projection or sort order is passed, so every message row is mapped.
     */
    public List<Message> getAllMessages() {
        List<Message> messages = new ArrayList<>();

        Cursor cursor = context.getContentResolver().query(
                BaseContentProvider.CONTENT_MESSAGES_URI,
                null, null, null, null);

        if (cursor.moveToFirst()) {
            messages.clear();
            while (!cursor.isAfterLast()) {
                Message message = this.cursorToMessage(cursor);

                messages.add(message);
                cursor.moveToNext();
            }
        }

        cursor.close();
        return messages;
    }

    /**
     * Maps the current row by column name. The Long fields are autoboxed from getLong, so they are
     * never null here.
     */
    private Message cursorToMessage(Cursor cursor) {
        final int id = cursor.getInt(cursor.getColumnIndex("_id"));
        final int serviceId = cursor.getInt(cursor.getColumnIndex("service_id"));
        final String sender = cursor.getString(cursor.getColumnIndex("sender"));
        final String nickname = cursor.getString(cursor.getColumnIndex("nickname"));
        final String message = cursor.getString(cursor.getColumnIndex("message"));
        final Long viewedAt = cursor.getLong(cursor.getColumnIndex("viewed_at"));
        final Long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
        final Long mobileUserId = cursor.getLong(cursor.getColumnIndex("mobile_user_id"));

        return new Message(id, serviceId, sender, nickname, message, viewedAt, timestamp, mobileUserId);
    }
}

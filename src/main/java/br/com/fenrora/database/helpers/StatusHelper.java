/*
 * Stores status entries for tasks in the status table and finds them again either by task and
 * status value or by the send_message flag. create and update write the same columns from a
 * Status, and the two lookups read rows through cursorToStatus. Each public method wraps its work
 * in open() and close() on the shared database field.
 */
package br.com.fenrora.database.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import br.com.fenrora.models.Status;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class StatusHelper {

    private static final String TAG = StatusHelper.class.getName();

    private SQLiteDatabase database;
    private final AutemDatabaseHelper dbHelper;

    public StatusHelper(Context context) {
        dbHelper = new AutemDatabaseHelper(context);
    }

    private void open(boolean readable) throws SQLException {
        if (readable) {
            database = dbHelper.getReadableDatabase();
        } else {
            database = dbHelper.getWritableDatabase();
        }
    }

    private void close() {
        dbHelper.close();
    }

    /**
     * Returns the row id chosen by insert, or -1 if the row is not stored.
     */
    public long create(Status status) {

        long id;
        open(false);

        ContentValues values = new ContentValues();
        values.put("task_id", status.getTaskId());
        values.put("comments", status.getComments());
        values.put("user_id", status.getUserId());
        values.put("status", status.getStatus());
        values.put("system_id", status.getSystemId());
        values.put("timestamp", status.getTimestamp());
        values.put("timestamp", status.getTimestamp());
        values.put("send_message", status.getSendMessage());
        values.put("message", status.getMessage());

        id = database.insert("status", null, values);
        close();

        return id;
    }

    /**
     * Picks the row by status.getId() and rewrites every data column, including timestamp and
     * send_message.
     */
    public void update(Status status) {
        open(false);
        ContentValues values = new ContentValues();
        values.put("task_id", status.getTaskId());
        values.put("comments", status.getComments());
        values.put("user_id", status.getUserId());
        values.put("status", status.getStatus());
        values.put("system_id", status.getSystemId());
        values.put("timestamp", status.getTimestamp());
        values.put("send_message", status.getSendMessage());
        values.put("message", status.getMessage());

        String[] where = {String.valueOf(status.getId())};
        database.update("status", values, "_id" + "=?", where);

        close();
    }

    /**
     * Builds a Status from one row by reading each column by name; _id is read here even though
     * create and update never write it.
     */
    private Status cursorToStatus(Cursor cursor) {
        Status status = new Status();

        status.setId(cursor.getLong(cursor.getColumnIndex(
                "_id")));
        status.setTaskId(cursor.getLong(cursor.getColumnIndex(
                "task_id")));
        status.setComments(cursor.getString(cursor.getColumnIndex(
                "comments")));
        status.setUserId(cursor.getLong(cursor.getColumnIndex(
                "user_id")));
        status.setStatus(cursor.getString(cursor.getColumnIndex(
                "status")));
        status.setSystemId(cursor.getLong(cursor.getColumnIndex(
                "system_id")));
        status.setTimestamp(cursor.getLong(cursor.getColumnIndex(
                "timestamp")));
        status.setSendMessage(cursor.getLong(cursor.getColumnIndex(
                "send_message")));
        status.setMessage(cursor.getString(cursor.getColumnIndex(
                "message")));

        return status;
    }

    /**
     * Returns the first row whose task_id and status both match, or null if none does; if several
     * rows match, which one comes first is not fixed, because the query has no ordering.
     */
    public Status findByTaskIdAndStatus(long taskId, String status) {
        Status savedStatus = null;

        open(true);
        String where = "task_id" + "=? AND " + "status" + "=?";

        String[] selectionArgs = {String.valueOf(taskId), status};
        Cursor cursor = database.query("status", null, where, selectionArgs,
                null, null, null);

        if (cursor.moveToFirst()) {
            savedStatus = cursorToStatus(cursor);

            Log.i(TAG, "Status found: " + savedStatus.getId());
        }

        cursor.close();
        close();

        return savedStatus;
    }

    /**
     * Collects every entry whose send_message is 1 and returns an empty list, not null, when no
     * entry has that flag.
     */
    public List<Status> getStatusListToSendMessage() {
        open(true);

        List<Status> statusList = new ArrayList<>();
        String where = "send_message" + "=?";

        String[] selectionArgs = {"1"};
        Cursor cursor = database.query("status", null, where, selectionArgs,
                null, null, null);

        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                statusList.add(cursorToStatus(cursor));
                cursor.moveToNext();
            }
        }
        cursor.close();
        close();

        return statusList;
    }
}

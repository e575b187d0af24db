/*
 * Stores and reads attribution rows, each linking a task to a mobile user with team, utility, name
 * and nickname values, and counts a task's rows that carry a team. Every public method opens a
 * connection through its own AutemDatabaseHelper, runs one statement and closes it again. The
 * shared database field is only valid between those two steps. Lookups return null rather than
 * throwing when nothing matches.
 */
package br.com.fenrora.database.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import br.com.fenrora.models.Attribution;

/**
 * Attribution helper
 */
public class AttributionHelper {

    private static final String TAG = AttributionHelper.class.getName();
    private final AutemDatabaseHelper dbHelper;
    private SQLiteDatabase database;

    public AttributionHelper(Context context) {
        dbHelper = new AutemDatabaseHelper(context);
    }

    /**
     * readOnly chooses getReadableDatabase, otherwise getWritableDatabase; either can throw
     * SQLException if the file cannot be opened.
     */
    private void open(boolean readOnly) throws SQLException {
        if (readOnly) {
            database = dbHelper.getReadableDatabase();
        } else {
            database = dbHelper.getWritableDatabase();
        }
    }

    private void close() {
        dbHelper.close();
    }

    /**
     * Writes every field except the id and returns the new row id, or -1 if SQLiteDatabase.insert
     * fails.
     */
    public long create(Attribution attribution) {
        open(false);
        ContentValues values = new ContentValues();
        values.put("task_id", attribution.getTaskId());
        values.put("mobile_user_id", attribution.getUserId());
        values.put("team_id", attribution.getTeamId());
        values.put("utility_id", attribution.getUtilityId());
        values.put("name", attribution.getName());
        values.put("nickname", attribution.getNickname());
        long id = database.insert("attribution", null, values);
        close();
        return id;
    }

    /**
     * Overwrites all six columns of the row whose _id equals attribution.getId(); an unknown id
     * changes nothing and reports nothing.
     */
    public void update(Attribution attribution) {
        open(false);
        ContentValues values = new ContentValues();
        values.put("task_id", attribution.getTaskId());
        values.put("mobile_user_id", attribution.getUserId());
        values.put("team_id", attribution.getTeamId());
        values.put("utility_id", attribution.getUtilityId());
        values.put("name", attribution.getName());
        values.put("nickname", attribution.getNickname());
        String whereClause = "_id=?";
        String[] whereArgs = {String.valueOf(attribution.getId())};
        database.update("attribution", values, whereClause, whereArgs);
        close();
    }

    /**
     * Only the first matching row is mapped, so other rows with the same task and user pair are
     * ignored; returns null when none match.
     */
    public Attribution findByTaskIdAndUserId(long taskId, long userId) {
        Attribution attribution = null;

        open(true);
        String whereClause = "task_id=? AND mobile_user_id=?";
        String[] whereArgs = {String.valueOf(taskId), String.valueOf(userId)};
        Cursor cursor = database.query("attribution", null, whereClause, whereArgs, null, null, null);
        if (cursor.moveToFirst()) {
            attribution = cursorToAttribution(cursor);
            Log.i(TAG, "Checklist Photo found: " + attribution.getId());
        }

        cursor.close();
        close();

        return attribution;
    }

    /**
     * Counts the task's rows whose team_id is above zero, leaving out 0 and NULL. Example: rows
     * for task 7 with team_id 4, 0 and 9 give 2.
     */
    public int findTeamUsersQuantity(long taskId) {
        open(true);
        String whereClause = "task_id=? AND team_id > 0";
        String[] whereArgs = {String.valueOf(taskId)};
        Cursor cursor = database.query("attribution", null, whereClause, whereArgs, null, null, null);

        int number = cursor.getCount();

        cursor.close();
        close();

        return number;
    }

    /**
     * Reads the current row by column name; each name must appear in the query result, or
     * getColumnIndex yields -1 and the getter fails.
     */
    private Attribution cursorToAttribution(Cursor cursor) {
        Attribution attribution = new Attribution();
        attribution.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        attribution.setTaskId(cursor.getLong(cursor.getColumnIndex("task_id")));
        attribution.setUserId(cursor.getLong(cursor.getColumnIndex("mobile_user_id")));
        attribution.setTeamId(cursor.getLong(cursor.getColumnIndex("team_id")));
        attribution.setUtilityId(cursor.getLong(cursor.getColumnIndex("utility_id")));
        attribution.setName(cursor.getString(cursor.getColumnIndex("name")));
        attribution.setNickname(cursor.getString(cursor.getColumnIndex("nickname")));
        return attribution;
    }

}

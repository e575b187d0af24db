/*
 * Keeps question checks in the _check table, each row holding a question id, a text and an answer,
 * and turns rows back into Check objects. Every public method opens a connection, readable for
 * reads and writable for changes, runs one statement and closes it. The shared database field is
 * valid only between those two steps. Checks are created from raw values rather than a model
 * object, and are looked up singly by _id or as a list per question.
 */
package br.com.fenrora.database.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import br.com.fenrora.models.Check;

import java.util.ArrayList;
import java.util.List;

public class CheckHelper {

    private static final String TAG = CheckHelper.class.getName();
    private final AutemDatabaseHelper dbHelper;
    private SQLiteDatabase database;

    public CheckHelper(Context context) {
        dbHelper = new AutemDatabaseHelper(context);
    }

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
     * Returns the new row id, or -1 if SQLiteDatabase.insert fails.
     */
    public long create(long questionId, String text, String answer) {
        open(false);
        ContentValues values = new ContentValues();
        values.put("question_id", questionId);
        values.put("_text", text);
        values.put("answer", answer);

        long id = database.insert("_check", null, values);
        close();
        return id;
    }

    /**
     * Returns an empty list when the question has no checks; rows come back in query order.
     */
    public List<Check> getAllByQuestion(long questionId) {
        Log.d(TAG, "getAllByChecklist() called with id: " + questionId);
        open(true);

        List<Check> checks = new ArrayList<>();
        String whereClause = "question_id=?";
        String[] whereArgs = {String.valueOf(questionId)};
        Cursor cursor = database.query("_check", null, whereClause, whereArgs, null, null, null);
        if (cursor.moveToFirst()) {
            checks.clear();
            while (!cursor.isAfterLast()) {
                Check check = cursorToCheck(cursor);
                checks.add(check);
                cursor.moveToNext();
            }
        }
        cursor.close();
        close();

        return checks;
    }

    /**
     * Each column name must be present in the query result, or getColumnIndex yields -1 and the
     * getter fails.
     */
    private Check cursorToCheck(Cursor cursor) {
        long checkId = cursor.getLong(cursor.getColumnIndex("_id"));
        long questionId = cursor.getLong(cursor.getColumnIndex("question_id"));
        String text = cursor.getString(cursor.getColumnIndex("_text"));
        String answer = cursor.getString(cursor.getColumnIndex("answer"));
        return new Check(checkId, questionId, text, answer);
    }

    /**
     * Returns null when no row has this id.
     */
    public Check get(long id) {
        open(true);

        Check check = null;
        Log.d(TAG, "get() called with id: " + id);

        String whereClause = "_id=?";
        String[] whereArgs = {String.valueOf(id)};
        Cursor cursor = database.query("_check", null, whereClause, whereArgs, null, null, null);
        if (cursor.moveToFirst()) {
            check = cursorToCheck(cursor);
        }
        cursor.close();
        close();

        return check;
    }

    public void update(Check check) {
        open(false);
        ContentValues values = new ContentValues();
        // Writes _id with the same value the where clause matches on, so the row keeps its id; an
        // unknown id updates nothing.
        values.put("_id", check.getId());
        values.put("question_id", check.getQuestionId());
        values.put("_text", check.getText());
        values.put("answer", check.getAnswer());

        String whereClause = "_id=?";
        String[] whereArgs = {String.valueOf(check.getId())};
        database.update("_check", values, whereClause, whereArgs);
        close();
    }

}

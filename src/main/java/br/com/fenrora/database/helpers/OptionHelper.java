/*
 * Stores and loads answer options in the options table, each option tied to a question through
 * question_id. Writes go through update and two create overloads that put the same two columns,
 * and reads go through get and getAllByQuestion. cursorToOption builds every Option from a row.
 * Each public method calls open() to fill the shared database field, runs one statement and then
 * calls close().
 */
package br.com.fenrora.database.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import br.com.fenrora.models.Option;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class OptionHelper {

    private static final String TAG = OptionHelper.class.getName();

    private SQLiteDatabase database;
    private AutemDatabaseHelper dbHelper;

    public OptionHelper(Context context) {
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
     * Rewrites question_id and _text in the row whose _id equals option.getId(); if no row has
     * that id, the table stays unchanged.
     */
    public void update(Option option) {
        open(false);
        ContentValues values = new ContentValues();
        values.put("question_id", option.getQuestionId());
        values.put("_text", option.getText());

        String[] where = {String.valueOf(option.getId())};
        database.update("options", values, "_id" +
                "=?", where);

        close();
    }

    /**
     * Returns the id SQLite assigns to the new row, or -1 when the insert fails.
     */
    public long create(Option option) {
        long id;
        open(false);

        ContentValues values = new ContentValues();
        values.put("question_id", option.getQuestionId());
        values.put("_text", option.getText());

        id = database.insert("options", null, values);
        close();

        return id;
    }

    /**
     * Runs the same insert as create(Option) but from plain values, so the caller needs no Option
     * object.
     */
    public long create(long questionId, String text) {
        long id;
        open(false);

        ContentValues values = new ContentValues();
        values.put("question_id", questionId);
        values.put("_text", text);

        id = database.insert("options", null, values);
        close();

        return id;
    }

    /**
     * Returns null when no option has this id.
     */
    public Option get(long id) {
        Option mOption = null;
        open(true);
        Log.d(TAG, "get() called with id: " + id);

        String[] where = {String.valueOf(id)};
        Cursor cursor = database.query("options", null, "_id=?", where, null, null, null);

        if (cursor.moveToFirst()) {
            mOption = cursorToOption(cursor);
        }

        cursor.close();
        close();

        return mOption;
    }

    /**
     * Collects every option of one question; when nothing matches, the list is empty, never null.
     */
    public List<Option> getAllByQuestion(long questionId) {
        Log.d(TAG, "getAllByChecklist() called with id: " + questionId);

        open(true);
        List<Option> options = new ArrayList<>();
        String[] where = {String.valueOf(questionId)};

        Cursor cursor = database.query("options", null,
                "question_id" + "=?",
                where, null, null, null);

        if (cursor.moveToFirst()) {
            options.clear();
            while (!cursor.isAfterLast()) {
                options.add(cursorToOption(cursor));
                cursor.moveToNext();
            }
        }
        cursor.close();
        close();
        return options;
    }

    /**
     * Reads each column by name and passes the values to the Option constructor in the order id,
     * question id, text.
     */
    private Option cursorToOption(Cursor cursor) {
        final long id = cursor.getLong(
                cursor.getColumnIndex("_id"));

        final long questionId = cursor.getLong(
                cursor.getColumnIndex("question_id"));

        final String text = cursor.getString(
                cursor.getColumnIndex("_text"));

        return new Option(id, questionId, text);
    }
}

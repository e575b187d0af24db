/*
 * Persists checklist questions in the questions table and loads them back as Question objects.
 * update and the two create overloads write the same five columns, get and getAllByChecklist read
 * rows through cursorToQuestion, and delete removes every question of one checklist. Each public
 * method calls open() to set the shared database field before touching it and close() afterwards,
 * so each call uses its own short-lived connection.
 */
package br.com.fenrora.database.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import br.com.fenrora.models.Question;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class QuestionHelper {

    private static final String TAG = QuestionHelper.class.getName();

    private SQLiteDatabase database;
    private AutemDatabaseHelper dbHelper;

    public QuestionHelper(Context context) {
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
     * Overwrites all five data columns of the row whose _id matches question.getId(); rows of
     * other questions are not touched.
     */
    public void update(Question question) {
        open(false);
        ContentValues values = new ContentValues();
        values.put("checklist_id", question.getChecklistId());
        values.put("answer", question.getAnswer());
        values.put("_text", question.getText());
        values.put("type", question.getType());
        values.put("mandatory", question.getMandatory());

        String[] where = {String.valueOf(question.getId())};
        database.update("questions", values, "_id" + "=?", where);

        close();
    }

    /**
     * Returns the new row id from insert, or -1 when the row cannot be stored.
     */
    public long create(Question question) {
        long id;
        open(false);

        ContentValues values = new ContentValues();
        values.put("checklist_id", question.getChecklistId());
        values.put("answer", question.getAnswer());
        values.put("_text", question.getText());
        values.put("type", question.getType());
        values.put("mandatory", question.getMandatory());

        id = database.insert("questions", null, values);
        close();

        return id;
    }

    /**
     * Takes the same fields as create(Question) as plain values and stores mandatory as the int it
     * is given.
     */
    public long create(long checklistId, String answer, String text, String type, int mandatory) {
        long id;
        open(false);

        ContentValues values = new ContentValues();
        values.put("checklist_id", checklistId);
        values.put("answer", answer);
        values.put("_text", text);
        values.put("type", type);
        values.put("mandatory", mandatory);

        id = database.insert("questions", null, values);
        close();

        return id;
    }

    /**
     * Returns null when no question has this id.
     */
    public Question get(long id) {
        Question question = null;
        open(true);
        Log.d(TAG, "get() called with id: " + id);

        String[] where = {String.valueOf(id)};
        Cursor cursor = database.query("questions", null, "_id" + "=?", where,
                null, null, null);

        if (cursor.moveToFirst()) {
            question = cursorToQuestion(cursor);
        }

        cursor.close();
        close();

        return question;
    }

    /**
     * Returns the questions of one checklist in whatever order the query yields them, and an empty
     * list when there are none.
     */
    public List<Question> getAllByChecklist(long checklistId) {
        Log.d(TAG, "getAllByChecklist() called with id: " + checklistId);

        open(false);
        List<Question> questions = new ArrayList<>();
        String[] where = {String.valueOf(checklistId)};

        Cursor cursor = database.query("questions", null,
                "checklist_id" + "=?",
                where, null, null, null);

        if (cursor.moveToFirst()) {
            questions.clear();
            while (!cursor.isAfterLast()) {
                questions.add(cursorToQuestion(cursor));
                cursor.moveToNext();
            }
        }
        cursor.close();
        close();
        return questions;
    }

    /**
     * Reads each column by name; note that the Question constructor takes text before answer,
     * which is the opposite of the order the writers put those columns in.
     */
    private Question cursorToQuestion(Cursor cursor) {
        final long id = cursor.getLong(
                cursor.getColumnIndex("_id"));

        final long checklistId = cursor.getLong(
                cursor.getColumnIndex("checklist_id"));

        final String text = cursor.getString(
                cursor.getColumnIndex("_text"));

        final String answer = cursor.getString(
                cursor.getColumnIndex("answer"));

        final String type = cursor.getString(
                cursor.getColumnIndex("type"));

        final int mandatory = cursor.getInt(
                cursor.getColumnIndex("mandatory"));

        return new Question(id, checklistId, text, answer, type, mandatory);
    }

    /**
     * Although it takes a single id, this deletes every question whose checklist_id matches, not
     * one question; delete(7) clears all questions of checklist 7.
     */
    public void delete(long checklistId) {
        String[] args = new String[]{String.valueOf(checklistId)};
        open(false);
        database.delete("questions",
                "checklist_id" + " = ?", args);
        close();
    }
}

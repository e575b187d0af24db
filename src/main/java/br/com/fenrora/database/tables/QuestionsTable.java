/*
 * Names the questions table, whose rows hold the text, answer, type and mandatory flag of a
 * question within a checklist_id, and holds the create and drop-recreate statements.
 */
package br.com.fenrora.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class QuestionsTable {

    // Database table
    public static final String TABLE_QUESTIONS    = "questions";
    public static final String COLUMN_ID          = "_id";
    public static final String COLUMN_CHECKLIST_ID = "checklist_id";
    public static final String COLUMN_TEXT        = "_text";
    public static final String COLUMN_ANSWER      = "answer";
    public static final String COLUMN_TYPE        = "type";
    public static final String COLUMN_MANDATORY   = "mandatory";

    /**
     * Only _id is constrained. checklist_id has no foreign key. type and mandatory are integers,
     * while the text and answer are text.
     */
    private static final String DATABASE_CREATE   = "create table "
        + TABLE_QUESTIONS + " (" + COLUMN_ID + " integer primary key autoincrement, "
        + COLUMN_CHECKLIST_ID + " integer, "
        + COLUMN_TEXT + " text, "
        + COLUMN_ANSWER + " text, "
        + COLUMN_TYPE + " integer, "
        + COLUMN_MANDATORY + " integer);";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Logged under TaskTable's class name as its tag.
        Log.w(TaskTable.class.getName(), "Upgrading database from version "
                + oldVersion + " to " + newVersion
                + ", which will destroy all old data");

        // Drops every question, answers included, before onCreate rebuilds the table.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_QUESTIONS);

        onCreate(database);
    }

}

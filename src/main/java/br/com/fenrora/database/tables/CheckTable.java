/*
 * Names the _check table, whose rows hold a text and an answer for a question_id, and holds the
 * create and drop-recreate statements for setup and upgrade.
 */
package br.com.fenrora.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class CheckTable {

    // Database table
    public static final String TABLE_CHECK       = "_check";
    public static final String COLUMN_ID         = "_id";
    public static final String COLUMN_TEXT       = "_text";
    public static final String COLUMN_ANSWER     = "answer";
    public static final String COLUMN_QUESTION_ID= "question_id";

    /**
     * question_id is a plain integer with no foreign key, and all columns but _id accept null.
     */
    private static final String DATABASE_CREATE  = "create table "
        + TABLE_CHECK + " (" + COLUMN_ID + " integer primary key autoincrement, "
        + COLUMN_QUESTION_ID + " integer, "
        + COLUMN_TEXT + " text, "
        + COLUMN_ANSWER + " text );";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.w(TaskTable.class.getName(), "Upgrading database from version "
                + oldVersion + " to " + newVersion
                + ", which will destroy all old data");

        // Every row is dropped on upgrade; nothing is carried over.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_CHECK);

        onCreate(database);
    }

}

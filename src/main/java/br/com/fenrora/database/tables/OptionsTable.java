/*
 * Names the options table, which holds a _text per question_id, and holds its create and
 * drop-recreate statements.
 */
package br.com.fenrora.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class OptionsTable {

    // Database table
    public static final String TABLE_OPTIONS      = "options";
    public static final String COLUMN_ID          = "_id";
    public static final String COLUMN_TEXT        = "_text";
    public static final String COLUMN_QUESTION_ID = "question_id";

    /**
     * question_id is a plain integer with no foreign key, so deleting a question leaves its
     * options in place.
     */
    private static final String DATABASE_CREATE   = "create table "
        + TABLE_OPTIONS + " (" + COLUMN_ID + " integer primary key autoincrement, "
        + COLUMN_QUESTION_ID + " integer, "
        + COLUMN_TEXT + " text );";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.w(TaskTable.class.getName(), "Upgrading database from version "
                + oldVersion + " to " + newVersion
                + ", which will destroy all old data");

        // All option rows are lost on upgrade.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_OPTIONS);

        onCreate(database);
    }

}

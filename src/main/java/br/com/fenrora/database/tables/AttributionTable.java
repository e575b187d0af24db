/*
 * Defines the attribution table: its name, the column names that queries use (TaskHelper deletes
 * by task_id), and the statements that create it and rebuild it on upgrade.
 */
package br.com.fenrora.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class AttributionTable {

    // Database table
    public static final String TABLE_ATTRIBUTION  = "attribution";
    public static final String COLUMN_ID          = "_id";
    public static final String COLUMN_TASK_ID     = "task_id";
    public static final String COLUMN_USER_ID     = "mobile_user_id";
    public static final String COLUMN_TEAM_ID     = "team_id";
    public static final String COLUMN_UTILITY_ID  = "utility_id";
    public static final String COLUMN_NAME        = "name";
    public static final String COLUMN_NICKNAME    = "nickname";

    /**
     * Only _id has a constraint; every other column accepts null. task_id has no foreign key, so
     * attribution rows go only when code deletes them.
     */
    private static final String DATABASE_CREATE   = "create table "
        + TABLE_ATTRIBUTION + " (" + COLUMN_ID + " integer primary key autoincrement, "
        + COLUMN_TASK_ID + " integer, "
        + COLUMN_USER_ID + " integer, "
        + COLUMN_TEAM_ID + " integer, "
        + COLUMN_UTILITY_ID + " integer, "
        + COLUMN_NAME + " text, "
        + COLUMN_NICKNAME + " text);";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // The warning is logged under SignaturesTable's class name as its tag.
        Log.w(SignaturesTable.class.getName(), "Upgrading database from version "
                + oldVersion + " to " + newVersion
                + ", which will destroy all old data");

        // Drops the table and all its rows whatever the two version numbers are, then onCreate
        // rebuilds it empty.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_ATTRIBUTION);

        onCreate(database);
    }

}

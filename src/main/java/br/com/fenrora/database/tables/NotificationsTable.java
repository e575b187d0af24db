/*
 * Names the notifications table and its columns, and holds the create and drop-recreate
 * statements, logging both under its own class name. Several SQL names differ in form from their
 * constants, so queries should use the constants.
 */
package br.com.fenrora.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class NotificationsTable {

    private static final String TAG = NotificationsTable.class.getName();

    public static final String TABLE_NOTIFICATIONS  = "notifications";
    public static final String COLUMN_ID            = "_id";
    public static final String COLUMN_SENDER        = "sender";
    public static final String COLUMN_USER_ID       = "mobile_user_id";
    public static final String COLUMN_TITLE         = "title";
    /**
     * Stored as _text, with a leading underscore.
     */
    public static final String COLUMN_TEXT          = "_text";
    public static final String COLUMN_ICON          = "icon";
    /**
     * Stored in camel case as viewedAt.
     */
    public static final String COLUMN_VIEWED_AT     = "viewedAt";
    public static final String COLUMN_LOOP          = "loop";
    public static final String COLUMN_PLAYED_ONCE   = "playedOnce";
    /**
     * Stored as _sync.
     */
    public static final String COLUMN_SYNC          = "_sync";
    public static final String COLUMN_TIMESTAMP     = "timestamp";

    /**
     * No column but _id is constrained, so any field may be null. viewedAt, loop, playedOnce,
     * _sync and timestamp are integers.
     */
    private static final String DATABASE_CREATE     = "create table "
            + TABLE_NOTIFICATIONS + " ("
            + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_USER_ID + " integer, "
            + COLUMN_SENDER + " text, "
            + COLUMN_TITLE + " text, "
            + COLUMN_TEXT + " text, "
            + COLUMN_ICON + " text, "
            + COLUMN_VIEWED_AT + " integer, "
            + COLUMN_LOOP + " integer, "
            + COLUMN_PLAYED_ONCE + " integer, "
            + COLUMN_SYNC + " integer, "
            + COLUMN_TIMESTAMP + " integer);";

    public static void onCreate(SQLiteDatabase database) {
        Log.w(TAG, "Creating database table " + TABLE_NOTIFICATIONS);
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading database from version "
                + oldVersion + " to " + newVersion
                + ", which will destroy all old data");

        // Drops every notification row before onCreate rebuilds the table.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NOTIFICATIONS);
        onCreate(database);
    }

}

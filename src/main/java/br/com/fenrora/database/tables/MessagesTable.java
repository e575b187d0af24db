/*
 * Names the messages table and its columns, and holds the create and drop-recreate statements,
 * logging both under its own class name.
 */
package br.com.fenrora.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class MessagesTable {

    private static final String TAG = MessagesTable.class.getName();

    public static final String TABLE_MESSAGES = "messages";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_MESSAGE = "message";
    public static final String COLUMN_UUID = "uuid";
    public static final String COLUMN_SENDER = "sender";
    public static final String COLUMN_SERVICE_ID = "service_id";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_NICKNAME = "nickname";
    /**
     * Stored as isSyncronized.
     */
    public static final String COLUMN_SYNC = "isSyncronized";
    public static final String COLUMN_VIEWED = "viewed";
    public static final String COLUMN_VIEWED_AT = "viewed_at";
    public static final String COLUMN_USER_ID = "mobile_user_id";
    /**
     * The SQL name is sync, not viewed_at; a row inserted without it gets 1 from the column
     * default.
     */
    public static final String COLUMN_SYNC_VIEWED_AT = "sync";
    public static final String COLUMN_TIMESTAMP = "timestamp";

    /**
     * message, uuid and nickname are not null, so inserts without them fail. Only the sync column
     * has a default; every other nullable column is null when an insert leaves it out.
     */
    private static final String DATABASE_CREATE = "create table "
            + TABLE_MESSAGES + " ("
            + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_MESSAGE + " text not null, "
            + COLUMN_UUID + " text not null, "
            + COLUMN_SENDER + " text, "
            + COLUMN_SERVICE_ID + " integer, "
            + COLUMN_STATUS + " integer, "
            + COLUMN_NICKNAME + " text not null, "
            + COLUMN_SYNC + " integer, "
            + COLUMN_VIEWED + " integer, "
            + COLUMN_VIEWED_AT + " integer, "
            + COLUMN_USER_ID + " integer, "
            + COLUMN_SYNC_VIEWED_AT + " integer default 1, "
            + COLUMN_TIMESTAMP + " integer);";


    public static void onCreate(SQLiteDatabase database) {
        Log.w(TAG, "Creating database table " + TABLE_MESSAGES);
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading database from version "
                + oldVersion + " to " + newVersion
                + ", which will destroy all old data");

        // Every stored message is lost on upgrade; onCreate rebuilds the table empty.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGES);
        onCreate(database);
    }

}

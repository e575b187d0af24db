/*
 * Names the audio_messages table and its columns, and holds the statements that create it and, on
 * upgrade, drop it and recreate it empty. Some stored SQL column names differ from the Java
 * constant names, so queries should go through the constants.
 */
package br.com.fenrora.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class AudioMessagesTable {

    public static final String TABLE_AUDIO_MESSAGES = "audio_messages";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_PATH = "path";
    public static final String COLUMN_UUID = "uuid";
    public static final String COLUMN_CLIENTID = "client_id";
    public static final String COLUMN_SENDER = "sender";
    public static final String COLUMN_SERVICE_ID = "service_id";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_NICKNAME = "nickname";
    /**
     * Stored as isSyncronized; use the constant rather than typing the name.
     */
    public static final String COLUMN_SYNC = "isSyncronized";
    public static final String COLUMN_VIEWED = "viewed";
    public static final String COLUMN_SENDING = "sending";
    /**
     * The SQL column name is the string held here, which differs from the constant's own name.
     */
    public static final String COLUMN_TRANSMITTED = "tranmitted";
    public static final String COLUMN_USER_ID = "mobile_user_id";
    public static final String COLUMN_TIMESTAMP = "timestamp";

    /**
     * path, uuid, client_id and nickname are not null, so an insert missing any of them fails;
     * every other column may be null. _id is autoincrement, so ids are never reused.
     */
    private static final String DATABASE_CREATE = "create table "
            + TABLE_AUDIO_MESSAGES + " ("
            + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_PATH + " text not null, "
            + COLUMN_UUID + " text not null, "
            + COLUMN_CLIENTID + " text not null, "
            + COLUMN_SENDER + " text, "
            + COLUMN_SERVICE_ID + " integer, "
            + COLUMN_STATUS + " integer, "
            + COLUMN_NICKNAME + " text not null, "
            + COLUMN_SYNC + " integer, "
            + COLUMN_VIEWED + " integer, "
            + COLUMN_SENDING + " integer, "
            + COLUMN_TRANSMITTED + " integer, "
            + COLUMN_USER_ID + " integer, "
            + COLUMN_TIMESTAMP + " integer);";


    public static void onCreate(SQLiteDatabase database) {
        // Logged under TaskTable's class name as its tag.
        Log.w(TaskTable.class.getName(), "Creating database table " + TABLE_AUDIO_MESSAGES);
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.w(TaskTable.class.getName(), "Upgrading database from version "
                + oldVersion + " to " + newVersion
                + ", which will destroy all old data");

        // Every stored audio message row is lost on any upgrade routed here.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_AUDIO_MESSAGES);
        onCreate(database);
    }

}

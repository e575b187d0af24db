/*
 * Names the images table, keyed by _id with a required path and an integer service_id, and holds
 * the create and drop-recreate statements used at setup and upgrade.
 */
package br.com.fenrora.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class ImagesTable {

    public static final String TABLE_IMAGES = "images";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_SERVICE_ID = "service_id";
    public static final String COLUMN_PATH = "path";
    public static final String COLUMN_CLIENT_ID = "client_id";
    public static final String COLUMN_SYNCHRONIZED = "synchronized";
    public static final String COLUMN_SENDING = "sending";
    public static final String COLUMN_CREATED_AT = "created_at";
    public static final String COLUMN_UPLOADED = "uploaded";

    /**
     * Only path is not null. client_id is text, while service_id, synchronized, sending,
     * created_at and uploaded are integers.
     */
    private static final String DATABASE_CREATE = "create table "
            + TABLE_IMAGES + " ("
            + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_PATH + " text not null, "
            + COLUMN_SERVICE_ID + " integer, "
            + COLUMN_SYNCHRONIZED + " integer, "
            + COLUMN_SENDING + " integer, "
            + COLUMN_CLIENT_ID + " text, "
            + COLUMN_CREATED_AT + " integer, "
            + COLUMN_UPLOADED + " integer);";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Logged under TaskTable's class name as its tag.
        Log.w(TaskTable.class.getName(), "Upgrading database from version "
                + oldVersion + " to " + newVersion
                + ", which will destroy all old data");

        // All image rows are dropped; onCreate then recreates the empty table.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_IMAGES);
        onCreate(database);
    }
}

package br.com.fenrora.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Positions saved by the location services. timestamp is in seconds, and the last position is the
 * row with the highest _id, so _id uses autoincrement to keep growing.
 */
public class PositionsTable {

    private static final String TAG = PositionsTable.class.getName();

    public static final String TABLE_POSITIONS  = "positions";
    public static final String COLUMN_ID        = "_id";
    public static final String COLUMN_LATITUDE  = "latitude";
    public static final String COLUMN_LONGITUDE = "longitude";
    public static final String COLUMN_TIMESTAMP = "timestamp";

    private static final String DATABASE_CREATE = "create table "
            + TABLE_POSITIONS + " ("
            + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_LATITUDE + " real, "
            + COLUMN_LONGITUDE + " real, "
            + COLUMN_TIMESTAMP + " integer);";

    public static void onCreate(SQLiteDatabase database) {
        Log.w(TAG, "Creating database table " + TABLE_POSITIONS);
        database.execSQL(DATABASE_CREATE);
    }

    /**
     * Drops the table and recreates it on any upgrade. Every stored position is discarded.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading database from version "
                + oldVersion + " to " + newVersion
                + ", which will destroy all old data");

        database.execSQL("DROP TABLE IF EXISTS " + TABLE_POSITIONS);
        onCreate(database);
    }
}

/*
 * Names the car_images table and its columns, and holds the create statement plus an upgrade that
 * drops and recreates the table.
 */
package br.com.fenrora.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class CarImagesTable {

    // Database table
    public static final String TABLE_CAR_IMAGES   = "car_images";
    public static final String COLUMN_ID          = "_id";
    public static final String COLUMN_CHECKLIST_ID = "checklist_id";
    /**
     * Stored as _type, with a leading underscore.
     */
    public static final String COLUMN_TYPE        = "_type";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_PATH        = "path";
    public static final String COLUMN_EXTERNAL_URL= "external_url";
    public static final String COLUMN_ANSWERED    = "answered";
    public static final String COLUMN_UPLOADED    = "uploaded";

    /**
     * No column but _id has a constraint. checklist_id has no foreign key, so removing a checklist
     * leaves its rows here in place. answered and uploaded are stored as integers.
     */
    private static final String DATABASE_CREATE   = "create table "
        + TABLE_CAR_IMAGES + " (" + COLUMN_ID + " integer primary key autoincrement, "
        + COLUMN_CHECKLIST_ID + " integer, "
        + COLUMN_TYPE + " text, "
        + COLUMN_DESCRIPTION + " text, "
        + COLUMN_PATH + " text, "
        + COLUMN_EXTERNAL_URL + " text, "
        + COLUMN_ANSWERED + " integer, "
        + COLUMN_UPLOADED + " integer);";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.w(CarImagesTable.class.getName(), "Upgrading database from version "
                + oldVersion + " to " + newVersion
                + ", which will destroy all old data");

        // Drops every stored row before onCreate rebuilds the table empty.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_CAR_IMAGES);

        onCreate(database);
    }
}

/*
 * Names the checklist_photos table, which pairs a checklist_id with an image_id and a label, and
 * holds its create and drop-recreate statements.
 */
package br.com.fenrora.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class ChecklistPhotosTable {

    // Database table
    public static final String TABLE_CHECKLIST_PHOTOS   = "checklist_photos";
    public static final String COLUMN_ID                = "_id";
    public static final String COLUMN_IMAGE_ID          = "image_id";
    public static final String COLUMN_CHECKLIST_ID      = "checklist_id";
    public static final String COLUMN_LABEL             = "label";

    /**
     * The table's column order after _id is checklist_id, label, image_id, which is not the order
     * of the constants above; read columns by name, not by position.
     */
    private static final String DATABASE_CREATE  = "create table "
        + TABLE_CHECKLIST_PHOTOS + " (" + COLUMN_ID + " integer primary key autoincrement, "
        + COLUMN_CHECKLIST_ID + " integer, "
        + COLUMN_LABEL + " text, "
        + COLUMN_IMAGE_ID + " integer );";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // The warning is logged under SignaturesTable's class name as its tag.
        Log.w(SignaturesTable.class.getName(), "Upgrading database from version "
                + oldVersion + " to " + newVersion
                + ", which will destroy all old data");

        // Drops all photo rows before rebuilding the table empty.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_CHECKLIST_PHOTOS);

        onCreate(database);
    }
}

/*
 * Names the mobile_pages table, whose rows hold a url, title, client_id, icon and optional
 * description, and holds its create and drop-recreate statements.
 */
package br.com.fenrora.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class MobilePagesTable {

    public static final String TABLE_MOBILE_PAGES   = "mobile_pages";
    public static final String COLUMN_ID            = "_id";
    public static final String COLUMN_URL           = "url";
    public static final String COLUMN_TITLE         = "title";
    public static final String COLUMN_CLIENTID      = "client_id";
    public static final String COLUMN_ICON          = "icon";
    public static final String COLUMN_DESCRIPTION   = "description";

    /**
     * _id is integer primary key without autoincrement, so inserts may supply their own ids and
     * SQLite may reuse the ids of deleted rows. Every column but description is required.
     */
    private static final String DATABASE_CREATE    = "create table "
            + TABLE_MOBILE_PAGES + " ("
            + COLUMN_ID + " integer primary key, "
            + COLUMN_URL + " text not null, "
            + COLUMN_TITLE + " text not null, "
            + COLUMN_CLIENTID + " text not null, "
            + COLUMN_ICON + " text not null, "
            + COLUMN_DESCRIPTION + " text );";

    public static void onCreate(SQLiteDatabase database) {
        // Logged under TaskTable's class name as its tag.
        Log.w(TaskTable.class.getName(), "Creating database table " + TABLE_MOBILE_PAGES);
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.w(TaskTable.class.getName(), "Upgrading database from version "
                + oldVersion + " to " + newVersion
                + ", which will destroy all old data");

        // All pages are dropped on upgrade, then the table is recreated empty.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_MOBILE_PAGES);
        onCreate(database);
    }
}

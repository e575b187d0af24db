/*
 * Names the checklists table and its columns, and holds the create and drop-recreate statements.
 * service_id holds the _id of the owning task row: TaskHelper deletes a task's checklists by
 * matching this column to the task id. The answered and uploaded states each have a separate sync
 * column beside them, and all four are stored as integers.
 */
package br.com.fenrora.database.tables;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class ChecklistsTable {

    // Database table
    public static final String TABLE_CHECKLISTS   = "checklists";
    public static final String COLUMN_ID          = "_id";
    /**
     * Matched against task._id when a task and its checklists are deleted.
     */
    public static final String COLUMN_SERVICE_ID  = "service_id";
    public static final String COLUMN_BODY        = "body";
    public static final String COLUMN_ANSWERED    = "answered";
    /**
     * The SQL name is checklist_answered_sync, unlike the other columns, which match their
     * constant names.
     */
    public static final String COLUMN_ANSWERED_SYNC    = "checklist_answered_sync";
    public static final String COLUMN_UPLOADED    = "uploaded";
    /**
     * The SQL name is uploaded_sync.
     */
    public static final String COLUMN_UPLOADED_SYNC    = "uploaded_sync";
    public static final String COLUMN_EXTERNAL_ID = "external_id";
    public static final String COLUMN_MOBILE_USER_ID = "mobile_user_id";
    public static final String COLUMN_TITLE       = "title";
    public static final String COLUMN_REVISION    = "revision";
    public static final String COLUMN_ACTIVE      = "active";
    public static final String COLUMN_ANSWERED_AT = "answered_at";
    public static final String COLUMN_CREATED_AT  = "created_at";
    public static final String COLUMN_SHARE_MANDATORY = "share_mandatory";
    public static final String COLUMN_SHARED      = "shared";
    public static final String COLUMN_ANSWER_BEFORE = "answer_before";
    public static final String COLUMN_ANSWER_MANDATORY = "answer_mandatory";

    /**
     * Every column except _id accepts null. Flags and the answered_at and created_at times are
     * integer columns; external_id and revision are text.
     */
    private static final String DATABASE_CREATE   = "create table "
        + TABLE_CHECKLISTS + " (" + COLUMN_ID + " integer primary key autoincrement, "
        + COLUMN_SERVICE_ID + " integer, "
        + COLUMN_EXTERNAL_ID + " text, "
        + COLUMN_REVISION + " text, "
        + COLUMN_BODY + " text, "
        + COLUMN_ANSWERED + " integer, "
        + COLUMN_UPLOADED + " integer,"
        + COLUMN_UPLOADED_SYNC + " integer, "
        + COLUMN_ANSWERED_SYNC + " integer, "
        + COLUMN_MOBILE_USER_ID + " integer, "
        + COLUMN_TITLE + " text, "
        + COLUMN_ACTIVE + " integer, "
        + COLUMN_ANSWERED_AT + " integer, "
        + COLUMN_CREATED_AT + " integer, "
        + COLUMN_SHARE_MANDATORY + " integer, "
        + COLUMN_SHARED + " integer, "
        + COLUMN_ANSWER_BEFORE + " integer, "
        + COLUMN_ANSWER_MANDATORY + " integer );";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Logged under TaskTable's class name as its tag.
        Log.w(TaskTable.class.getName(), "Upgrading database from version "
                + oldVersion + " to " + newVersion
                + ", which will destroy all old data");

        // Drops every checklist, including answered ones whose sync flags are still unset.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_CHECKLISTS);

        onCreate(database);
    }
}

/*
 * Deletes flagged tasks and their dependent rows from the local SQLite database, and answers
 * yes-or-no lookups on the task table, through one AutemDatabaseHelper. markAllTaskToSwap sets the
 * swap flag on every task. swapTasksAndReturnCanceled then removes flagged tasks one at a time.
 * For each one it first asks ChecklistHelper whether the task's checklists are synced, and only
 * then deletes its checklists, attributions and status rows and finally the task itself. All
 * methods share the database field, which open or read sets. Each public operation opens, works
 * and closes on its own, so callers never open first.
 */
package br.com.fenrora.database.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.List;

import br.com.fenrora.contentprovider.BaseContentProvider;
import br.com.fenrora.database.tables.AttributionTable;
import br.com.fenrora.database.tables.ChecklistsTable;
import br.com.fenrora.models.Checklist;

public class TaskHelper {

    private static final String TAG                 = TaskHelper.class.getName();
    /**
     * Handle used by every query and delete; each open or read call replaces it, and close leaves
     * it set.
     */
    private SQLiteDatabase      database;
    private final AutemDatabaseHelper dbHelper;
    private final Context context;

    public TaskHelper(Context context) {
        this.context = context;
        this.dbHelper = new AutemDatabaseHelper(context);
    }

    /**
     * Writable handle for the update and delete paths.
     */
    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Readable handle for the lookups.
     */
    public void read() throws SQLException {
        database = dbHelper.getReadableDatabase();
    }

    /**
     * Closes through dbHelper only; the database field keeps its old value, so every method calls
     * open or read again before using it.
     */
    public void close() {
        dbHelper.close();
    }

    /**
     * Removes the marked tasks one at a time, from the last row back, until one is blocked or none
     * is left. Returns "name&&&number&&&address" for the last task removed, or an empty string when
     * nothing was deleted.
     */
    public String swapTasksAndReturnCanceled() {
        Log.i(TAG, "Deleting all tasks marked as unasynced");
        String canceled = "";
        // Each pass removes at most one task, and canceled keeps the string of the last task
        // removed. A removed task always yields a string holding the two separators, so a pass
        // returns empty only when no row was flagged or the task was blocked.
        for (String removed; !(removed = deleteTaskAndReturnSwaped()).equals(""); ) canceled = removed;
        return canceled;
    }

    private String deleteTaskAndReturnSwaped() {
        String[] swapArgs = {"1"};
        String where    = "swap = ?";
        // Starts true, so a task with no checklists counts as synced and is deleted.
        boolean allSynced = true;
        // Stays 0 when no row is flagged; the checklist lookup and the task delete below then run
        // with id 0.
        long id = 0;
        String canceledTask = "";
        // These stay null when no row is flagged, which makes the three child-table deletes return
        // without touching the database.
        String checklistsWhere = null;
        String[] taskIdArgs = null;
        String taskIdWhere = null;

        read();

        // No ordering is given, so moveToLast takes whichever flagged row SQLite returns last.
        Cursor c = database.query("task", null,
                where, swapArgs, null, null, null);

        if (c.moveToLast()) {
            id              = c.getLong(c.getColumnIndexOrThrow("_id"));
            String product  = c.getString(c.getColumnIndexOrThrow("product"));
            String company  = c.getString(c.getColumnIndexOrThrow("company"));
            // Falls back to company when product is null or empty; e.g. product "" with company
            // "X" gives "X".
            String name = (product == null || product.equals("")) ? company : product;
            String number   = c.getString(c.getColumnIndexOrThrow("number"));
            String address  = c.getString(c.getColumnIndexOrThrow("pOAddress"));
            // A null field appears as the text null inside the joined string.
            canceledTask = name + "&&&" + number + "&&&" + address;

            // Checklists are matched by their service_id column against this task id; attributions
            // and status rows by task_id.
            checklistsWhere = ChecklistsTable.COLUMN_SERVICE_ID + " = ?";
            taskIdArgs      = new String[] {String.valueOf(id)};
            taskIdWhere     = AttributionTable.COLUMN_TASK_ID + " = ?";
        }

        c.close();
        // The handle is closed before ChecklistHelper runs its own lookup, so this helper holds no
        // open connection meanwhile.
        close();

        List<Checklist> checklists = new ChecklistHelper(context).getListByServiceId(String.valueOf(id));
        for (Checklist checklist : checklists) {
            // A single checklist missing either sync flag blocks the whole task: nothing is
            // deleted and an empty string is returned, which ends the outer loop.
            if (!checklist.isUploadedSync() || !checklist.isAnsweredSync()) {
                allSynced = false;
                break;
            }
        }

        if (allSynced) {
            // Child rows go first and the task row last, each delete on its own open and close.
            deleteChecklistsFromTask(checklistsWhere, taskIdArgs);
            deleteAttributionsFromTask(taskIdWhere, taskIdArgs);
            deleteStatusFromTask(taskIdWhere, taskIdArgs);
            deleteTask("_id = ?", new String[] {String.valueOf(id)});

            // Also fires when no flagged row was found, because allSynced stays true when no
            // checklist for id 0 is unsynced.
            context.getContentResolver().notifyChange(BaseContentProvider.CONTENT_TASKS_URI, null);
        } else {
            canceledTask = "";
        }

        return canceledTask;
    }

    private void deleteTask(String where, String[] taskId) {
        open();
        int count = database.delete("task", where, taskId);
        Log.d(TAG, "deleteTask: " + count);
        close();
    }

    private void deleteChecklistsFromTask(String where, String[] taskId) {
        // Returns early in the no-flagged-row case, where both arguments are still null.
        if (where == null || taskId == null || where.equals("") || taskId.length <= 0) return;

        open();
        database.delete(ChecklistsTable.TABLE_CHECKLISTS, where, taskId);
        close();
    }

    private void deleteAttributionsFromTask(String where, String[] taskId) {
        if (where == null || taskId == null || where.equals("") || taskId.length <= 0) return;

        open();
        database.delete(AttributionTable.TABLE_ATTRIBUTION, where, taskId);
        close();
    }

    private void deleteStatusFromTask(String where, String[] taskId) {
        if (where == null || taskId == null || where.equals("") || taskId.length <= 0) return;

        open();
        // The status table is named by a literal and matched on the task_id column name taken from
        // AttributionTable.
        database.delete("status", where, taskId);
        close();
    }

    public void markAllTaskToSwap() {
        Log.i(TAG, "Marking all tasks to swap");

        ContentValues values = new ContentValues();
        values.put("swap", 1);

        open();
        // A null where clause updates every row of task.
        database.update("task", values, null, null);
        close();
    }

    public boolean isSwappedTaskSelectedOnActivity(long taskId) {
        Log.d(TAG, "Check if task is swapped by id: " + taskId);
        boolean continueAction = false;

        // Ids of 0 or below are answered false without a query.
        if(taskId > 0) {
            read();

            String whereClause = "_id=?";
            String[] whereArgs = new String[]{String.valueOf(taskId)};

            Cursor c = database.query("task", null, whereClause, whereArgs, null, null, null);

            if (c.moveToFirst()) {
                // True only when swap is exactly 1; e.g. a task with swap 0 gives false.
                continueAction = c.getInt(c.getColumnIndex("swap")) == 1;
            }
            else {
                // Task no longer present
                continueAction = true;
            }

            c.close();
            close();
        }
        return continueAction;
    }

    public boolean taskExists(long taskId) {
        Log.d(TAG, "Check if task exists: " + taskId);
        boolean exists = false;

        if(taskId > 0) {
            read();

            String whereClause = "_id=?";
            String[] whereArgs = new String[]{String.valueOf(taskId)};

            Cursor c = database.query("task", null, whereClause, whereArgs, null, null, null);
            // True when at least one row has this _id.
            exists = c.moveToFirst();

            c.close();
            close();
        }

        return exists;
    }

}

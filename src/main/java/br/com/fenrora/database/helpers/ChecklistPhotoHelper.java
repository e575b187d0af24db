/*
 * Stores and reads checklist photo rows in SQLite, each linking a checklist id to an image id and
 * a label. It works through AutemDatabaseHelper directly instead of a content provider. Every
 * public method that touches the table opens the database (readable for queries, writable for
 * changes), runs one statement, then closes the helper. The database field is therefore only
 * meaningful between those two calls. Cursor rows are mapped through one shared method.
 */
package br.com.fenrora.database.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import br.com.fenrora.models.ChecklistPhoto;

import java.util.ArrayList;
import java.util.List;

public class ChecklistPhotoHelper {
    private static final String TAG = ChecklistPhotoHelper.class.getName();

    /**
     * Set by each open call, and only read between open and close within the same method.
     */
    private SQLiteDatabase database;
    private final AutemDatabaseHelper dbHelper;

    public ChecklistPhotoHelper(Context context) {
        dbHelper = new AutemDatabaseHelper(context);
    }

    private void open(boolean readOnly) throws SQLException {
        if (readOnly) {
            this.database = dbHelper.getReadableDatabase();
        } else {
            this.database = dbHelper.getWritableDatabase();
        }
    }

    private void close() {
        dbHelper.close();
    }

    /**
     * Inserts one row and returns its new row id. SQLiteDatabase.insert returns -1 when the insert
     * fails, and that value is passed through unchanged.
     */
    public long create(ChecklistPhoto checklistPhoto) {
        this.open(false);

        ContentValues values = new ContentValues();
        values.put("checklist_id", checklistPhoto.getChecklistId());
        values.put("label", checklistPhoto.getLabel());
        values.put("image_id", checklistPhoto.getImageId());

        long insertId = database.insert("checklist_photos", null, values);

        this.close();

        return insertId;
    }

    /**
     * Returns every photo of the given checklist, or an empty list when none match.
     */
    public List<ChecklistPhoto> getAllByChecklist(long checklistId) {
        Log.d(TAG, "getAllByChecklist() called with id: " + checklistId);
        this.open(true);

        List<ChecklistPhoto> checklistPhotos = new ArrayList<>();
        String[] args = {String.valueOf(checklistId)};
        String where = "checklist_id=?";
        Cursor cursor = database.query("checklist_photos", null, where, args, null, null, null);

        if (cursor.moveToFirst()) {
            checklistPhotos.clear();
            while (!cursor.isAfterLast()) {
                ChecklistPhoto checklistPhoto = this.cursorToChecklistPhoto(cursor);
                checklistPhotos.add(checklistPhoto);
                cursor.moveToNext();
            }
        }

        cursor.close();
        this.close();
        return checklistPhotos;
    }

    /**
     * Reads the current row by column name. Every column is available because the queries pass a
     * null column list.
     */
    private ChecklistPhoto cursorToChecklistPhoto(Cursor cursor) {
        ChecklistPhoto checklistPhoto = new ChecklistPhoto();
        checklistPhoto.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        checklistPhoto.setChecklistId(cursor.getLong(cursor.getColumnIndex("checklist_id")));
        checklistPhoto.setLabel(cursor.getString(cursor.getColumnIndex("label")));
        checklistPhoto.setImageId(cursor.getInt(cursor.getColumnIndex("image_id")));

        return checklistPhoto;
    }

    /**
     * Rewrites image_id, label and checklist_id of the row whose _id is getId(). An id with no
     * matching row updates nothing.
     */
    public void update(ChecklistPhoto checklistPhoto) {
        this.open(false);
        ContentValues values = new ContentValues();
        values.put("image_id", checklistPhoto.getImageId());
        values.put("label", checklistPhoto.getLabel());
        values.put("checklist_id", checklistPhoto.getChecklistId());
        String[] args = {String.valueOf(checklistPhoto.getId())};
        String where = "_id=?";
        database.update("checklist_photos", values, where, args);
        this.close();
    }

    /**
     * Returns the first photo whose image_id equals id, or null when no row has it.
     */
    public ChecklistPhoto getByImageId(int id) {
        Log.d(TAG, "getByImageId() called with id: " + id);
        this.open(true);
        ChecklistPhoto checklistPhoto = null;
        String[] args = {String.valueOf(id)};
        String where = "image_id=?";
        Cursor cursor = database.query("checklist_photos", null, where, args, null, null, null);
        if (cursor.moveToFirst()) {
            checklistPhoto = this.cursorToChecklistPhoto(cursor);
            Log.i(TAG, "Checklist Photo found: " + checklistPhoto.getId());
        }

        cursor.close();
        this.close();

        return checklistPhoto;
    }

    /**
     * Runs the same query as getByImageId but only reports whether any row exists. An image linked
     * to two photos still gives true.
     */
    public boolean imageIsFromChecklistPhoto(int id) {
        Log.d(TAG, "getByImageId() called with id: " + id);
        this.open(true);
        String[] args = {String.valueOf(id)};
        String where = "image_id=?";
        Cursor cursor = database.query("checklist_photos", null, where, args, null, null, null);

        boolean result = false;
        if (cursor.moveToFirst()) {
            result = true;
        }

        cursor.close();
        this.close();

        return result;
    }

    /**
     * The id is matched against checklist_id, not _id, so this removes all photos of one
     * checklist: delete(5) drops every row with checklist_id 5.
     */
    public void delete(long id) {
        String[] whereArgs = {String.valueOf(id)};
        String where = "checklist_id = ?";
        this.open(false);
        database.delete("checklist_photos", where, whereArgs);
        this.close();
    }
}

/*
 * Manages the images table in SQLite: it inserts, updates and deletes image records and reads them
 * back as Image objects. Each public method opens a readable or writable database through
 * AutemDatabaseHelper at its start and closes it before returning. Filtering by task is done in
 * Java after loading every row. The variant that excludes checklist photos asks
 * ChecklistPhotoHelper about each candidate image. Lookup by id throws when nothing matches, while
 * the list methods return empty lists.
 */
package br.com.fenrora.database.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import br.com.fenrora.exceptions.ImageNotFoundException;
import br.com.fenrora.models.Image;

import java.util.ArrayList;
import java.util.List;

public class ImagesHelper {
    private static final String TAG = ImagesHelper.class.getName();

    private SQLiteDatabase database;
    private AutemDatabaseHelper dbHelper;
    /**
     * Kept only to build ChecklistPhotoHelper instances in getAllByTaskWhichIsNotChecklistPhoto.
     */
    private final Context context;

    public ImagesHelper(Context context) {
        this.dbHelper = new AutemDatabaseHelper(context);
        this.context = context;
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
     * Loads every image row; an empty table gives an empty list.
     */
    public List<Image> getAll() {
        List<Image> images = new ArrayList<>();
        this.open(true);
        Cursor cursor = database.query("images", null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            images.clear();
            while (!cursor.isAfterLast()) {
                Image image = this.cursorToImage(cursor);

                images.add(image);
                cursor.moveToNext();
            }
        }

        cursor.close();
        this.close();
        return images;
    }

    /**
     * The id is compared with each image's service id after the whole table has been read, not in
     * the SQL. The cost therefore grows with the table size rather than with the task's image
     * count.
     */
    public List<Image> getAllByTask(int id) {
        List<Image> images = new ArrayList<>();
        this.open(true);
        Cursor cursor = database.query("images", null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            images.clear();
            while (!cursor.isAfterLast()) {
                Image image = this.cursorToImage(cursor);

                if (image.getServiceId() == id) {
                    images.add(image);
                }

                cursor.moveToNext();
            }
        }

        cursor.close();
        this.close();
        return images;
    }

    /**
     * Keeps images of the given service id that no checklist photo references through image_id.
     * The service id check comes first and && short-circuits, so the per-image
     * ChecklistPhotoHelper query runs only for images of that task.
     */
    public List<Image> getAllByTaskWhichIsNotChecklistPhoto(int id) {
        List<Image> images = new ArrayList<>();
        this.open(true);
        Cursor cursor = database.query("images", null, null, null, null, null, null);

        if (cursor.moveToFirst()) {
            images.clear();
            while (!cursor.isAfterLast()) {
                Image image = this.cursorToImage(cursor);

                if (image.getServiceId() == id
                        && !new ChecklistPhotoHelper(this.context).imageIsFromChecklistPhoto(image.getId())) {
                    images.add(image);
                }

                cursor.moveToNext();
            }
        }

        cursor.close();
        this.close();
        return images;
    }

    /**
     * Unlike the list methods, this reports a missing row by throwing ImageNotFoundException
     * instead of returning null.
     */
    public Image get(int id) throws ImageNotFoundException {

        this.open(true);

        Log.d(TAG, "get() called with id: " + id);

        Image image = null;
        String[] args = {String.valueOf(id)};
        String where = "_id=?";

        Cursor cursor = database.query("images", null, where, args, null, null, null);
        if (cursor.moveToFirst()) {
            image = this.cursorToImage(cursor);

            Log.i(TAG, "Image found: " + image.getPath());
        }

        // The cursor and database are closed before the throw below, so the failure path leaves
        // nothing open.
        cursor.close();
        this.close();

        if (image == null) {
            throw new ImageNotFoundException("Image not found for id: " + id);
        }

        return image;
    }

    /**
     * Booleans are stored as 1 or 0. The long row id is cast to int, so -1 from a failed insert
     * stays -1, while an id beyond the int range would wrap.
     */
    public int insert(Image image) {
        this.open(false);

        ContentValues values = new ContentValues();
        values.put("path", image.getPath());
        values.put("service_id", image.getServiceId());
        values.put("client_id", image.getClientId());
        values.put("created_at", image.getCreatedAt());
        values.put("uploaded", image.isUploaded() ? 1 : 0);
        values.put("sending", image.isSending() ? 1 : 0);
        values.put("synchronized", image.isSynchronized() ? 1 : 0);
        long insertId = database.insert("images", null, values);

        this.close();

        return (int) insertId;
    }

    /**
     * Overwrites all stored fields of the row whose _id is image.getId(); only the id is used to
     * find the row.
     */
    public void update(Image image) {
        this.open(false);
        ContentValues values = new ContentValues();
        values.put("path", image.getPath());
        values.put("service_id", image.getServiceId());
        values.put("client_id", image.getClientId());
        values.put("created_at", image.getCreatedAt());
        values.put("uploaded", image.isUploaded() ? 1 : 0);
        values.put("sending", image.isSending() ? 1 : 0);
        values.put("synchronized", image.isSynchronized() ? 1 : 0);

        String[] args = {String.valueOf(image.getId())};
        String where = "_id=?";
        database.update("images", values, where, args);
        this.close();
    }

    /**
     * Only image.getId() is used; the argument's other fields are ignored.
     */
    public void delete(Image image) {
        this.open(false);
        String[] args = {String.valueOf(image.getId())};
        String where = "_id=?";
        database.delete("images", where, args);
        this.close();
    }

    /**
     * Any nonzero value in the three flag columns counts as true, matching the 1 or 0 written by
     * insert and update.
     */
    private Image cursorToImage(Cursor cursor) {
        String path = cursor.getString(cursor.getColumnIndex("path"));
        boolean uploaded = cursor.getInt(cursor.getColumnIndex("uploaded")) != 0;
        boolean synchronised = cursor.getInt(cursor.getColumnIndex("synchronized")) != 0;
        boolean sending = cursor.getInt(cursor.getColumnIndex("sending")) != 0;
        int id = cursor.getInt(cursor.getColumnIndex("_id"));
        int serviceId = cursor.getInt(cursor.getColumnIndex("service_id"));
        String clientId = cursor.getString(cursor.getColumnIndex("client_id"));
        long createdAt = cursor.getLong(cursor.getColumnIndex("created_at"));

        return new Image(id, serviceId, uploaded, path, synchronised, sending, clientId, createdAt);
    }

    /**
     * Returns true when at least one row has exactly this path string. The trailing space in the
     * selection does not affect the match.
     */
    public boolean fileExists(String path) {
        this.open(true);
        String[] args = {path};
        String where = "path =? ";

        Cursor cursor = database.query("images", null, where, args, null, null, null);
        boolean fileExists = cursor.moveToFirst();
        cursor.close();
        this.close();
        return fileExists;
    }
}

/*
 * Saves and loads car image records in the car_images table, grouped by checklist. The image type
 * is kept as the enum constant's name, and the answered and uploaded flags as 1 or 0. Each public
 * method opens a connection, readable for lookups and writable for changes, runs one statement and
 * closes it. The shared database field is valid only between those steps. Rows are fetched singly
 * by _id or as a list per checklist, and delete removes all of a checklist's images at once.
 */
package br.com.fenrora.database.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import br.com.fenrora.models.CarImage;
import br.com.fenrora.models.CarImageType;

import java.util.ArrayList;
import java.util.List;

/**
 * Car images helper
 *
 */
public class CarImageHelper {

    private final static String TAG = CarImageHelper.class.getName();
    private AutemDatabaseHelper dbHelper;
    private SQLiteDatabase database;

    public CarImageHelper(Context context) {
        dbHelper = new AutemDatabaseHelper(context);
    }

    private void open(boolean readOnly) throws SQLException {
        if (readOnly) {
            database = dbHelper.getReadableDatabase();
        } else {
            database = dbHelper.getWritableDatabase();
        }
    }

    private void close() {
        dbHelper.close();
    }

    /**
     * Overwrites every column of the row whose _id equals carImage.getId(); nothing changes if no
     * row has that id.
     */
    public void update(CarImage carImage) {
        open(false);

        // Stored as 1 or 0; cursorToCarImage treats any nonzero value as true.
        int answered = carImage.isAnswered() ? 1 : 0;
        int uploaded = carImage.isUploaded() ? 1 : 0;

        ContentValues values = new ContentValues();
        values.put("checklist_id", carImage.getChecklistId());
        values.put("description", carImage.getDescription());
        // Stores the constant's name, so getType() must not be null, and renaming a CarImageType
        // constant leaves older rows unreadable through valueOf.
        values.put("_type", carImage.getType().name());
        values.put("external_url", carImage.getExternalUrl());
        values.put("path", carImage.getPath());
        values.put("answered", answered);
        values.put("uploaded", uploaded);

        String whereClause = "_id=?";
        String[] whereArgs = {String.valueOf(carImage.getId())};
        database.update("car_images", values, whereClause, whereArgs);
        close();
    }

    /**
     * Returns the new row id, or -1 if the insert fails; the model's own id is not written.
     */
    public long create(CarImage carImage) {
        open(false);

        int answered = carImage.isAnswered() ? 1 : 0;
        int uploaded = carImage.isUploaded() ? 1 : 0;

        ContentValues values = new ContentValues();
        values.put("checklist_id", carImage.getChecklistId());
        values.put("description", carImage.getDescription());
        values.put("_type", carImage.getType().name());
        values.put("external_url", carImage.getExternalUrl());
        values.put("path", carImage.getPath());
        values.put("answered", answered);
        values.put("uploaded", uploaded);

        long id = database.insert("car_images", null, values);
        close();
        return id;
    }

    /**
     * Returns null when no row has this id.
     */
    public CarImage get(long carImageId) {
        open(true);
        CarImage carImage = null;

        Log.d(TAG, "get() called with id: " + carImageId);

        String whereClause = "_id=?";
        String[] whereArgs = {String.valueOf(carImageId)};
        Cursor cursor = database.query("car_images", null, whereClause, whereArgs, null, null, null);
        if (cursor.moveToFirst()) {
            carImage = cursorToCarImage(cursor);
        }
        cursor.close();
        close();

        return carImage;
    }

    /**
     * Returns an empty list when the checklist has no images.
     */
    public List<CarImage> getAllByChecklist(long checklistId) {
        Log.d(TAG, "getAllByChecklist() called with id: " + checklistId);
        open(true);

        List<CarImage> carImages = new ArrayList<>();
        String whereClause = "checklist_id=?";
        String[] whereArgs = {String.valueOf(checklistId)};
        Cursor cursor = database.query("car_images", null, whereClause, whereArgs, null, null, null);
        if (cursor.moveToFirst()) {
            carImages.clear();
            while (!cursor.isAfterLast()) {
                CarImage carImage = cursorToCarImage(cursor);
                carImages.add(carImage);
                cursor.moveToNext();
            }
        }
        cursor.close();
        close();

        return carImages;
    }

    private CarImage cursorToCarImage(Cursor cursor) {
        CarImage carImage = new CarImage();
        carImage.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        carImage.setChecklistId(cursor.getLong(cursor.getColumnIndex("checklist_id")));
        carImage.setDescription(cursor.getString(cursor.getColumnIndex("description")));
        carImage.setExternalUrl(cursor.getString(cursor.getColumnIndex("external_url")));
        carImage.setPath(cursor.getString(cursor.getColumnIndex("path")));

        boolean answered = cursor.getInt(cursor.getColumnIndex("answered")) != 0;
        boolean uploaded = cursor.getInt(cursor.getColumnIndex("uploaded")) != 0;

        carImage.setUploaded(uploaded);
        carImage.setAnswered(answered);

        // CarImageType.valueOf throws IllegalArgumentException for a stored string that names no
        // constant, and NullPointerException when the column is NULL.
        String type = cursor.getString(cursor.getColumnIndex("_type"));
        carImage.setType(CarImageType.valueOf(type));
        return carImage;
    }

    /**
     * Delete all image for a checklist id
     */
    public void delete(long checklistId) {
        // Removes every row with this checklist_id, not a single image by _id; a checklist with no
        // images deletes nothing.
        String[] args = {String.valueOf(checklistId)};
        open(false);
        database.delete("car_images", "checklist_id = ?", args);
        close();
    }
}

/*
 * Records device positions and reads them back, partly through the positions content provider and
 * partly by querying the positions table directly. insertPosition, dropPositionsBefore and
 * getLastPosition go through the content resolver with the provider URI, so they need no open() or
 * close(). getAllFromTimeRange instead opens the shared helper, queries the table and closes it.
 * Both paths use the column names timestamp, latitude and longitude.
 */
package br.com.fenrora.database.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import br.com.fenrora.contentprovider.BaseContentProvider;
import br.com.fenrora.exceptions.PositionNotFound;
import br.com.fenrora.models.Position;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class PositionsHelper {

    private static final String TAG = PositionsHelper.class.getName();

    private SQLiteDatabase database;
    /**
     * Kept so the provider-based methods can reach the content resolver.
     */
    private final Context context;
    private final AutemDatabaseHelper dbHelper;

    public PositionsHelper(Context context) {
        this.context = context;
        dbHelper = new AutemDatabaseHelper(context);
    }

    private void open(boolean readable) throws SQLException {
        if (readable) {
            database = dbHelper.getReadableDatabase();
        } else {
            database = dbHelper.getWritableDatabase();
        }
    }

    private void close() {
        dbHelper.close();
    }

    /**
     * Deletes every position strictly older than the given timestamp, so a position stamped
     * exactly at that time is kept; with 1000, rows at 999 are removed and rows at 1000 stay.
     */
    public void dropPositionsBefore(Long timestamp) {
        Log.i(TAG, "Cleaning up positions before " + timestamp);
        String where = "timestamp" + "< ?";
        String[] selectionArgs = { String.valueOf(timestamp)};
        context.getContentResolver().delete(BaseContentProvider.CONTENT_POSITIONS_URI, where, selectionArgs);
    }

    /**
     * Insert a new position through the positions content provider.
     */
    public void insertPosition(long timestamp, double latitude, double longitude) {

        ContentValues values = new ContentValues();
        values.put("latitude", latitude);
        values.put("longitude", longitude);
        values.put("timestamp", timestamp);

        context.getContentResolver()
                .insert(BaseContentProvider.CONTENT_POSITIONS_URI, values);
    }

    /**
     * Throws PositionNotFound instead of returning null when the provider returns no rows.
     */
    public Position getLastPosition() throws PositionNotFound {
        Log.d(TAG, "getLastPosition() called");

        // The sort order puts the highest _id first and limits the result to one row, and only
        // that first row is read, so the result is chosen by _id, not by timestamp.
        Cursor cursor = context.getContentResolver()
                .query(BaseContentProvider.CONTENT_POSITIONS_URI,
                        null, null, null, "_id DESC LIMIT 1");

        Log.d(TAG, "nRows " + cursor.getCount());
        // The cursor is closed before the throw so that an empty result does not leave it open.
        if (!cursor.moveToFirst()) {
            cursor.close();
            throw new PositionNotFound();
        }

        // Time
        long time = cursor.getLong(cursor.getColumnIndex("timestamp"));
        Log.i(TAG, "Time " + time);

        // Lat
        double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));

        // Lon
        double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));

        Position position = new Position(latitude, longitude, time);

        cursor.close();

        return position;
    }

    /**
     * Both bounds are inclusive: with 100 and 200, positions at 100, 150 and 200 are all returned,
     * while a start after the finish matches nothing and gives an empty list.
     */
    public List<Position> getAllFromTimeRange(long startTime, long finishTime) {
        open(true);
        List<Position> positions = new ArrayList<>();
        String where = "timestamp" + ">=? AND "
                + "timestamp" + "<=?";

        String[] selectionArgs = {String.valueOf(startTime), String.valueOf(finishTime)};
        Cursor cursor = database.query("positions", null, where, selectionArgs,
                null, null, null);

        if (cursor.moveToFirst()) {
            positions.clear();
            while (!cursor.isAfterLast()) {
                positions.add(cursorToPosition(cursor));
                cursor.moveToNext();
            }
        }

        cursor.close();
        close();

        return positions;
    }

    /**
     * Unlike getLastPosition, this mapping also fills in the row id.
     */
    private Position cursorToPosition(Cursor cursor) {
        Position position = new Position();

        position.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        position.setTime(cursor.getLong(cursor.getColumnIndex("timestamp")));
        position.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
        position.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));

        return position;
    }
}

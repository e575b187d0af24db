/*
 * Reads and writes rows of the mobile_pages table, mapping each row to a MobilePage and back.
 * Every public method follows the same order: open() stores a readable or writable handle in the
 * database field, one query, insert, update or delete runs on it, any cursor is closed, and then
 * close() shuts the helper. The database field is shared state, so each public method must call
 * open() before it uses that field. cursorToMobilePage is the one place that turns a cursor row
 * into an object.
 */
package br.com.fenrora.database.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import br.com.fenrora.models.MobilePage;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class MobilePagesHelper {

    private static final String TAG = MobilePagesHelper.class.getName();

    /**
     * Holds the handle from the latest open() call and is reused until close() runs in the same
     * method.
     */
    private SQLiteDatabase database;
    private AutemDatabaseHelper dbHelper;

    public MobilePagesHelper(Context context) {
        dbHelper = new AutemDatabaseHelper(context);
    }

    /**
     * True selects getReadableDatabase and false selects getWritableDatabase; an SQLException
     * raised while opening goes straight to the caller.
     */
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

    public List<MobilePage> getAll() {
        List<MobilePage> mobilePages = new ArrayList<>();
        open(true);

        // Null columns, selection and ordering read every column of every row, in no set order.
        Cursor cursor = database.query("mobile_pages", null,
                null, null, null, null, null);

        // On an empty table the loop is skipped, and the method returns an empty list rather than
        // null.
        if (cursor.moveToFirst()) {
            mobilePages.clear();
            while (!cursor.isAfterLast()) {
                mobilePages.add(cursorToMobilePage(cursor));
                cursor.moveToNext();
            }
        }

        cursor.close();
        close();

        return mobilePages;
    }

    /**
     * Counts by loading the whole query result and reading its row count; for example, three
     * stored pages give 3.
     */
    public int getNumberOfMobilePages() {
        open(true);
        Cursor cursor = database.query("mobile_pages", null,
                null, null, null, null, null);

        int size = cursor.getCount();
        cursor.close();
        close();
        return size;
    }

    /**
     * Returns null when no row has this _id; the id is bound as an argument, so 42 becomes the
     * string "42".
     */
    public MobilePage get(long id) {
        MobilePage mobilePage = null;
        open(true);

        String[] where = {String.valueOf(id)};
        Cursor cursor = database.query("mobile_pages", null,
                "_id" + "=?", where, null, null, null);
        if (cursor.moveToFirst()) {
            mobilePage = cursorToMobilePage(cursor);
        }
        cursor.close();
        close();

        return mobilePage;
    }

    public long insert(MobilePage mobilePage) {
        open(false);

        long id;
        ContentValues values = new ContentValues();
        values.put("url", mobilePage.getUrl());
        values.put("title", mobilePage.getTitle());
        values.put("description", mobilePage.getDescription());
        values.put("client_id", mobilePage.getClientId());
        values.put("icon", mobilePage.getIcon());

        // insert returns the new row id, or -1 when SQLite rejects the row, and that value goes
        // back to the caller as is.
        id = database.insert("mobile_pages", null, values);

        close();

        return id;
    }

    /**
     * Picks the row by mobilePage.getId() and overwrites all five data columns; an id with no
     * matching row changes nothing.
     */
    public void update(MobilePage mobilePage) {
        open(false);
        ContentValues values = new ContentValues();
        values.put("url", mobilePage.getUrl());
        values.put("title", mobilePage.getTitle());
        values.put("description", mobilePage.getDescription());
        values.put("client_id", mobilePage.getClientId());
        values.put("icon", mobilePage.getIcon());

        String[] where = {String.valueOf(mobilePage.getId())};
        database.update("mobile_pages", values, "_id" + "=?", where);

        close();
    }

    public void deleteAll() {
        open(false);
        database.delete("mobile_pages", null, null);
        close();
    }

    /**
     * Only the id of the given page is used to choose the row to delete.
     */
    public void delete(MobilePage mobilePage) {
        open(false);
        String[] where = {String.valueOf(mobilePage.getId())};
        database.delete("mobile_pages", "_id" + "=?", where);
        close();
    }

    /**
     * Each column is looked up by name, so the column order in the table does not matter; _id is
     * read here even though insert never writes it.
     */
    private MobilePage cursorToMobilePage(Cursor cursor) {
        final MobilePage mobilePage;

        long id = cursor.getLong(
                cursor.getColumnIndex("_id"));
        String url = cursor.getString(
                cursor.getColumnIndex("url"));
        String title = cursor.getString(
                cursor.getColumnIndex("title"));
        String description = cursor.getString(
                cursor.getColumnIndex("description"));
        String clientId = cursor.getString(
                cursor.getColumnIndex("client_id"));
        String icon = cursor.getString(
                cursor.getColumnIndex("icon"));

        mobilePage = new MobilePage();
        mobilePage.setId(id);
        mobilePage.setClientId(clientId);
        mobilePage.setUrl(url);
        mobilePage.setTitle(title);
        mobilePage.setDescription(description);
        mobilePage.setIcon(icon);

        return mobilePage;
    }
}

/*
 * Keeps the signatures a checklist needs in the signatures table, converting between Signature
 * objects and rows. update and create store the booleans signed and uploaded as 1 or 0, and
 * cursorToSignature turns them back into booleans, so the two sides must stay in step. Each public
 * method runs open() to fill the shared database field, executes one statement and ends with
 * close(). delete removes rows by checklist rather than by signature.
 */
package br.com.fenrora.database.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import br.com.fenrora.models.Signature;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class SignatureHelper {

    private static final String TAG = SignatureHelper.class.getName();

    private SQLiteDatabase database;
    private AutemDatabaseHelper dbHelper;

    public SignatureHelper(Context context) {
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

    public void update(Signature signature) {
        open(false);

        // True becomes 1 and false becomes 0, so cursorToSignature can read the flags back with
        // getInt.
        final int signed = signature.isSigned() ? 1 : 0;
        final int uploaded = signature.isUploaded() ? 1 : 0;

        ContentValues values = new ContentValues();
        values.put("checklist_id", signature.getChecklistId());
        values.put("signee", signature.getSignee());
        values.put("description", signature.getDescription());
        values.put("_order", signature.getOrder());
        values.put("external_url", signature.getExternalUrl());
        values.put("path", signature.getPath());
        values.put("signed", signed);
        values.put("uploaded", uploaded);

        String[] where = {String.valueOf(signature.getId())};
        // The row is chosen by signature id, and checklist_id is rewritten along with the other
        // columns, so this call can also move a signature to another checklist.
        database.update("signatures", values, "_id" + "=?", where);

        close();
    }

    /**
     * Uses the same 1/0 mapping as update and returns the new row id, or -1 if the insert fails.
     */
    public long create(Signature signature) {
        long id;
        open(false);

        final int signed = signature.isSigned() ? 1 : 0;
        final int uploaded = signature.isUploaded() ? 1 : 0;

        ContentValues values = new ContentValues();
        values.put("checklist_id", signature.getChecklistId());
        values.put("signee", signature.getSignee());
        values.put("description", signature.getDescription());
        values.put("_order", signature.getOrder());
        values.put("external_url", signature.getExternalUrl());
        values.put("path", signature.getPath());
        values.put("signed", signed);
        values.put("uploaded", uploaded);

        id = database.insert("signatures", null, values);
        close();

        return id;
    }

    /**
     * Returns null when no signature has this id.
     */
    public Signature get(long id) {
        Signature signature = null;
        open(true);
        Log.d(TAG, "get() called with id: " + id);

        String[] where = {String.valueOf(id)};
        Cursor cursor = database.query("signatures", null, "_id" + "=?", where,
                null, null, null);

        if (cursor.moveToFirst()) {
            signature = cursorToSignature(cursor);
        }

        cursor.close();
        close();

        return signature;
    }

    /**
     * Returns an empty list when the checklist has no signatures; the rows are not sorted by
     * _order here.
     */
    public List<Signature> getAllByChecklist(long checklistId) {
        Log.d(TAG, "getAllByChecklist() called with id: " + checklistId);

        open(true);
        List<Signature> signatures = new ArrayList<>();
        String[] where = {String.valueOf(checklistId)};

        Cursor cursor = database.query("signatures", null,
                "checklist_id" + "=?",
                where, null, null, null);

        if (cursor.moveToFirst()) {
            signatures.clear();
            while (!cursor.isAfterLast()) {
                signatures.add(cursorToSignature(cursor));
                cursor.moveToNext();
            }
        }
        cursor.close();
        close();
        return signatures;
    }

    private Signature cursorToSignature(Cursor cursor) {
        Signature signature = new Signature();
        boolean signed;
        boolean uploaded;

        signature.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        signature.setChecklistId(cursor.getLong(cursor.getColumnIndex(
                "checklist_id")));
        signature.setSignee(cursor.getString(cursor.getColumnIndex(
                "signee")));
        signature.setDescription(cursor.getString(cursor.getColumnIndex(
                "description")));
        signature.setOrder(cursor.getInt(cursor.getColumnIndex(
                "_order")));
        signature.setExternalUrl(cursor.getString(cursor.getColumnIndex(
                "external_url")));
        signature.setPath(cursor.getString(cursor.getColumnIndex(
                "path")));

        // Any nonzero value counts as true, so 1 reads as true and 0 as false; a stored 2 would
        // also read as true.
        signed = cursor.getInt(cursor.getColumnIndex("signed")) != 0;
        uploaded = cursor.getInt(cursor.getColumnIndex("uploaded")) != 0;

        signature.setUploaded(uploaded);
        signature.setSigned(signed);

        return signature;
    }

    /**
     * Removes all signatures of the checklist; delete(7) deletes every row with checklist_id 7.
     */
    public void delete(long checklistId) {
        String[] args = new String[]{String.valueOf(checklistId)};
        open(false);
        database.delete("signatures",
                "checklist_id" + " = ?", args);
        close();
    }
}

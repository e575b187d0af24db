/*
 * Maps Checklist objects to and from rows of the checklists content provider, going through the
 * ContentResolver rather than opening the database directly. Writes build a ContentValues with one
 * entry per column. They then either insert at the base checklists URI or update the URI with the
 * row id appended. Reads query the base URI with a selection and turn each cursor row into a
 * Checklist through one shared mapper. All boolean fields are read back through intToBoolean, and
 * every query closes its cursor before returning.
 */
package br.com.fenrora.database.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import br.com.fenrora.contentprovider.BaseContentProvider;
import br.com.fenrora.models.Checklist;

import java.util.ArrayList;
import java.util.List;

public class ChecklistHelper {
    private static final String TAG = ChecklistHelper.class.getName();
    /**
     * Used only to reach getContentResolver(), and held for the helper's whole lifetime.
     */
    private final Context context;

    public ChecklistHelper(Context context) {
        this.context = context;
    }

    /**
     * Overwrites every mapped column of the row whose _id is checklist.getId(). The row is chosen
     * by the id-suffixed URI rather than by a selection. The resolver's row count is not returned,
     * so callers cannot tell whether any row matched.
     */
    public void update(Checklist checklist) {
        ContentValues values = new ContentValues();

        values.put("service_id", checklist.getServiceId());
        values.put("external_id", checklist.getExternalId());
        values.put("revision", checklist.getRevision());
        values.put("body", checklist.getBody());
        values.put("uploaded", this.booleanToInt(checklist.isUploaded()));
        values.put("uploaded_sync", this.booleanToInt(checklist.isUploadedSync()));
        values.put("answered", this.booleanToInt(checklist.isAnswered()));
        values.put("checklist_answered_sync", this.booleanToInt(checklist.isAnsweredSync()));
        values.put("mobile_user_id", checklist.getMobileUserId());
        values.put("title", checklist.getTitle());
        values.put("active", this.booleanToInt(checklist.isActive()));
        values.put("answered_at", checklist.getAnsweredAt());
        values.put("created_at", checklist.getCreatedAt());
        // share_mandatory, shared and answer_before are put here as Boolean values rather than
        // through booleanToInt. cursorToChecklist reads them back with getInt and treats any
        // nonzero value as true.
        values.put("share_mandatory", checklist.isShareMandatory());
        values.put("shared", checklist.isShared());
        values.put("answer_mandatory", checklist.getAnswerMandatory());
        values.put("answer_before", checklist.isAnswerBefore());

        // For getId() 7 the URI ends in "/7". That id segment is the only row filter passed, since
        // the selection is null.
        Uri checklistUri = Uri.parse(BaseContentProvider.CONTENT_CHECKLISTS_URI + "/" + checklist.getId());
        context.getContentResolver().update(checklistUri, values, null, null);
    }

    /**
     * Inserts a new row from the model and returns its row id. The model's own id is never
     * written.
     */
    public long create(Checklist checklist) {
        ContentValues values = new ContentValues();

        values.put("service_id", checklist.getServiceId());
        values.put("external_id", checklist.getExternalId());
        values.put("revision", checklist.getRevision());
        values.put("body", checklist.getBody());
        values.put("uploaded", this.booleanToInt(checklist.isUploaded()));
        values.put("uploaded_sync", this.booleanToInt(checklist.isUploadedSync()));
        values.put("answered", this.booleanToInt(checklist.isAnswered()));
        values.put("checklist_answered_sync", this.booleanToInt(checklist.isAnsweredSync()));
        values.put("mobile_user_id", checklist.getMobileUserId());
        values.put("title", checklist.getTitle());
        values.put("active", this.booleanToInt(checklist.isActive()));
        values.put("answered_at", checklist.getAnsweredAt());
        values.put("created_at", checklist.getCreatedAt());
        // In this method only share_mandatory and shared go in as Boolean values; answer_before
        // below is converted with booleanToInt.
        values.put("share_mandatory", checklist.isShareMandatory());
        values.put("shared", checklist.isShared());
        values.put("answer_mandatory", checklist.getAnswerMandatory());
        values.put("answer_before", this.booleanToInt(checklist.isAnswerBefore()));

        Uri insertedRow = context.getContentResolver().insert(BaseContentProvider.CONTENT_CHECKLISTS_URI, values);

        // The new id is the last path segment of the URI the provider returns. It is parsed with
        // Integer.parseInt and widened to long, so it must be a decimal that fits in an int, or
        // NumberFormatException is thrown.
        return Integer.parseInt(insertedRow.getLastPathSegment());
    }

    /**
     * Performs the same insert as create(Checklist), but from loose values. The parameter order
     * differs from the column order: uploadedSync comes last, as in the Checklist constructor call
     * in cursorToChecklist. Swapping two of the many boolean arguments still compiles.
     */
    public long create(long serviceId,
                       String externalId,
                       String revision,
                       String body,
                       boolean uploaded,
                       boolean answered,
                       boolean checklistAnsweredSync,
                       long mobileUserId,
                       String title,
                       boolean active,
                       long answeredAt,
                       long createdAt,
                       boolean shareMandatory,
                       boolean shared,
                       String answerMandatory,
                       boolean answerBefore,
                       boolean uploadedSync) {
        ContentValues values = new ContentValues();

        values.put("service_id", serviceId);
        values.put("external_id", externalId);
        values.put("revision", revision);
        values.put("body", body);
        values.put("uploaded", this.booleanToInt(uploaded));
        values.put("uploaded_sync", this.booleanToInt(uploadedSync));
        values.put("answered", this.booleanToInt(answered));
        values.put("checklist_answered_sync", this.booleanToInt(checklistAnsweredSync));
        values.put("mobile_user_id", mobileUserId);
        values.put("title", title);
        values.put("active", this.booleanToInt(active));
        values.put("answered_at", answeredAt);
        values.put("created_at", createdAt);
        values.put("share_mandatory", shareMandatory);
        values.put("shared", shared);
        values.put("answer_mandatory", answerMandatory);
        values.put("answer_before", this.booleanToInt(answerBefore));

        Uri insertedRow = context.getContentResolver().insert(BaseContentProvider.CONTENT_CHECKLISTS_URI, values);

        return Integer.parseInt(insertedRow.getLastPathSegment());
    }

    /**
     * Looks up one row by its primary key _id. The id is bound as a selection argument rather than
     * concatenated into the SQL, and the method returns null when no row matches.
     */
    public Checklist get(long id) {
        Log.d(TAG, "get() called with id: " + id);
        String[] projection = getProjection();
        String[] selectionArgs = {String.valueOf(id)};
        Cursor cursor = context.getContentResolver().query(BaseContentProvider.CONTENT_CHECKLISTS_URI,
                projection,
                "_id=?",
                selectionArgs, null);
        Checklist checklist = null;

        // Only the first row is mapped. On an empty result moveToFirst is false, so checklist
        // stays null.
        if (cursor.moveToFirst()) {
            checklist = this.cursorToChecklist(cursor);
        }

        cursor.close();
        return checklist;
    }

    /**
     * Performs the same lookup keyed on external_id. If several rows share that external id, the
     * first row the provider returns wins; null means none matched.
     */
    public Checklist get(String externalId) {
        Log.d(TAG, "get() called with externalId: " + externalId);
        String[] projection = getProjection();
        String[] selectionArgs = {externalId};
        Cursor cursor = context.getContentResolver().query(BaseContentProvider.CONTENT_CHECKLISTS_URI,
                projection,
                "external_id=?",
                selectionArgs, null);
        Checklist checklist = null;

        if (cursor.moveToFirst()) {
            checklist = this.cursorToChecklist(cursor);
        }

        cursor.close();
        return checklist;
    }

    /**
     * The argument is compared against the service_id column. The result is an empty list, never
     * null, when nothing matches.
     */
    public List<Checklist> getListByServiceId(String serviceId) {
        List<Checklist> checklists = new ArrayList<>();
        Log.d(TAG, "getByServiceId() called with externalId: " + serviceId);
        String[] projection = getProjection();
        String[] selectionArgs = {serviceId};
        Cursor cursor = context.getContentResolver().query(BaseContentProvider.CONTENT_CHECKLISTS_URI,
                projection,
                "service_id=?",
                selectionArgs, null);

        // moveToFirst guards the empty case. The loop then maps rows until the cursor passes the
        // last one, so a three-row result adds three Checklists in provider order.
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                checklists.add(this.cursorToChecklist(cursor));
                cursor.moveToNext();
            }
        }

        cursor.close();
        return checklists;
    }

    /**
     * Builds a Checklist from the cursor's current row without moving the cursor. Each column is
     * looked up by name, so the cursor must contain all of them. getProjection lists every column
     * read here, and getAll passes a null projection, which asks for all columns.
     */
    private Checklist cursorToChecklist(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        String externalId = cursor.getString(cursor.getColumnIndex("external_id"));
        String revision = cursor.getString(cursor.getColumnIndex("revision"));
        String body = cursor.getString(cursor.getColumnIndex("body"));
        long serviceId = cursor.getLong(cursor.getColumnIndex("service_id"));
        boolean uploaded = this.intToBoolean(cursor.getInt(cursor.getColumnIndex("uploaded")));
        boolean uploadedSync = this.intToBoolean(cursor.getInt(cursor.getColumnIndex("uploaded_sync")));
        boolean answered = this.intToBoolean(cursor.getInt(cursor.getColumnIndex("answered")));
        boolean checklistAnsweredSync = this.intToBoolean(cursor.getInt(cursor.getColumnIndex("checklist_answered_sync")));
        long mobileUserId = cursor.getLong(cursor.getColumnIndex("mobile_user_id"));
        String title = cursor.getString(cursor.getColumnIndex("title"));
        boolean active = this.intToBoolean(cursor.getInt(cursor.getColumnIndex("active")));
        long answeredAt = cursor.getLong(cursor.getColumnIndex("answered_at"));
        long createdAt = cursor.getLong(cursor.getColumnIndex("created_at"));
        boolean shareMandatory = this.intToBoolean(cursor.getInt(cursor.getColumnIndex("share_mandatory")));
        boolean shared = this.intToBoolean(cursor.getInt(cursor.getColumnIndex("shared")));
        String answerMandatory = cursor.getString(cursor.getColumnIndex("answer_mandatory"));
        boolean answerBefore = this.intToBoolean(cursor.getInt(cursor.getColumnIndex("answer_before")));

        // Argument order follows the Checklist constructor, with uploadedSync last rather than
        // next to uploaded.
        return new Checklist(id, serviceId, externalId, revision, body, uploaded, answered, checklistAnsweredSync, mobileUserId, title, active, answeredAt, createdAt, shareMandatory, shared, answerMandatory, answerBefore, uploadedSync);
    }

    /**
     * Returns every checklist row, or an empty list when the provider has none. No selection or
     * sort order is passed, so rows come in whatever order the provider returns.
     */
    public List<Checklist> getAll() {
        List<Checklist> checklists = new ArrayList<>();

        Cursor cursor = context.getContentResolver().query(BaseContentProvider.CONTENT_CHECKLISTS_URI,
                null, null, null, null);

        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                checklists.add(this.cursorToChecklist(cursor));
                cursor.moveToNext();
            }
        }

        cursor.close();
        return checklists;
    }

    /**
     * Deletes by selection on the base URI, not through the id-suffixed URI that update uses. An
     * id with no row simply deletes nothing.
     */
    public void deleteChecklist(long checklistId) {
        String[] whereArgs = {String.valueOf(checklistId)};
        String where = "_id = ?";
        context.getContentResolver().delete(BaseContentProvider.CONTENT_CHECKLISTS_URI, where, whereArgs);
    }

    private int booleanToInt(final boolean value) {
        return value ? 1 : 0;
    }

    /**
     * Builds a new array on each call. It must stay in step with the columns cursorToChecklist
     * reads: a column left out here makes getColumnIndex return -1 for get and getListByServiceId.
     */
    private String[] getProjection() {
        return new String[]{
                "_id",
                "service_id",
                "external_id",
                "revision",
                "body",
                "answered",
                "uploaded",
                "uploaded_sync",
                "checklist_answered_sync",
                "mobile_user_id",
                "title",
                "active",
                "answered_at",
                "created_at",
                "share_mandatory",
                "shared",
                "answer_before",
                "answer_mandatory"
        };
    }

    /**
     * Any nonzero value counts as true, so 1 and 2 both give true and only 0 gives false.
     */
    private boolean intToBoolean(final int number) {
        return number != 0;
    }
}

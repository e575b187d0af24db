package br.com.fenrora.contentprovider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

import br.com.fenrora.database.helpers.AutemDatabaseHelper;
import br.com.fenrora.database.tables.ChecklistsTable;
import br.com.fenrora.database.tables.MessagesTable;
import br.com.fenrora.database.tables.NotificationsTable;
import br.com.fenrora.database.tables.PositionsTable;
import br.com.fenrora.database.tables.TaskTable;

/**
 * Gives the app's tables to ContentResolver and CursorLoader callers. Every table has a URI for
 * all rows and &lt;uri&gt;/&lt;_id&gt; for one row; CONTENT_TASK_MESSAGES_URI is a read-only join of
 * tasks and their messages. Projections, selections and sort orders are passed to SQLite as given,
 * so callers may use aliases and "LIMIT" in the sort order.
 */
public class BaseContentProvider extends ContentProvider {

    public static final String AUTHORITY = "br.com.fenrora.services.contentprovider";

    public static final Uri CONTENT_TASKS_URI = Uri.parse("content://" + AUTHORITY + "/tasks");
    public static final Uri CONTENT_MESSAGES_URI = Uri.parse("content://" + AUTHORITY + "/messages");
    public static final Uri CONTENT_NOTIFICATIONS_URI = Uri.parse("content://" + AUTHORITY + "/notifications");
    public static final Uri CONTENT_CHECKLISTS_URI = Uri.parse("content://" + AUTHORITY + "/checklists");
    public static final Uri CONTENT_POSITIONS_URI = Uri.parse("content://" + AUTHORITY + "/positions");
    /**
     * Query only. Columns must be qualified with t (task) or m (messages), e.g. "t._id as taskId".
     */
    public static final Uri CONTENT_TASK_MESSAGES_URI = Uri.parse("content://" + AUTHORITY + "/task_messages");

    /**
     * BASE_URIS[i] maps to TABLES[i]. Its UriMatcher code is 2 * i for all rows and 2 * i + 1 for
     * one row, so code / 2 is the table index and an odd code is an item URI.
     */
    private static final Uri[] BASE_URIS = {CONTENT_TASKS_URI, CONTENT_MESSAGES_URI,
            CONTENT_NOTIFICATIONS_URI, CONTENT_CHECKLISTS_URI, CONTENT_POSITIONS_URI};
    private static final String[] TABLES = {TaskTable.TABLE_TASK, MessagesTable.TABLE_MESSAGES,
            NotificationsTable.TABLE_NOTIFICATIONS, ChecklistsTable.TABLE_CHECKLISTS, PositionsTable.TABLE_POSITIONS};

    private static final int TASK_MESSAGES = 2 * TABLES.length;
    private static final String TASK_MESSAGES_TABLES = TaskTable.TABLE_TASK + " t INNER JOIN "
            + MessagesTable.TABLE_MESSAGES + " m ON (m." + MessagesTable.COLUMN_SERVICE_ID
            + " = t." + TaskTable.COLUMN_ID + ")";

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        for (int i = 0; i < BASE_URIS.length; i++) {
            String path = BASE_URIS[i].getLastPathSegment();
            URI_MATCHER.addURI(AUTHORITY, path, 2 * i);
            URI_MATCHER.addURI(AUTHORITY, path + "/#", 2 * i + 1);
        }
        URI_MATCHER.addURI(AUTHORITY, CONTENT_TASK_MESSAGES_URI.getLastPathSegment(), TASK_MESSAGES);
    }

    private AutemDatabaseHelper dbHelper;

    @Override
    public boolean onCreate() {
        dbHelper = new AutemDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        if (URI_MATCHER.match(uri) == TASK_MESSAGES) {
            queryBuilder.setTables(TASK_MESSAGES_TABLES);
        } else {
            int match = matchTable(uri);
            queryBuilder.setTables(TABLES[match / 2]);
            selection = withId(uri, match, selection);
        }

        Cursor cursor = queryBuilder.query(dbHelper.getReadableDatabase(), projection, selection,
                selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        int match = URI_MATCHER.match(uri);
        if (match < 0 || match == TASK_MESSAGES) {
            return null;
        }
        String baseType = match % 2 == 0 ? ContentResolver.CURSOR_DIR_BASE_TYPE : ContentResolver.CURSOR_ITEM_BASE_TYPE;
        return baseType + "/" + TABLES[match / 2];
    }

    /**
     * An explicit _id in values is kept. Returns &lt;base uri&gt;/&lt;new row id&gt;, with -1 as
     * the id when SQLite rejects the row.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = matchTable(uri);
        long rowId = dbHelper.getWritableDatabase().insert(TABLES[match / 2], null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(BASE_URIS[match / 2], rowId);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = matchTable(uri);
        int count = dbHelper.getWritableDatabase().update(TABLES[match / 2], values,
                withId(uri, match, selection), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = matchTable(uri);
        int count = dbHelper.getWritableDatabase().delete(TABLES[match / 2],
                withId(uri, match, selection), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Returns the UriMatcher code of a table URI. The join URI and unknown URIs are rejected.
     */
    private static int matchTable(Uri uri) {
        int match = URI_MATCHER.match(uri);
        if (match < 0 || match == TASK_MESSAGES) {
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        return match;
    }

    /**
     * For an item URI, ANDs "_id=&lt;id&gt;" into the caller's selection. Other URIs keep it as is.
     */
    private static String withId(Uri uri, int match, String selection) {
        if (match % 2 == 0) {
            return selection;
        }
        return DatabaseUtils.concatenateWhere(BaseColumns._ID + "=" + ContentUris.parseId(uri), selection);
    }
}

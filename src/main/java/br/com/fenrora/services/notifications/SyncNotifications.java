/*
 * Uploads locally recorded view times for the logged-in user's notifications.
 * handleSyncNotifications checks the session and queries rows with _sync = 0. It posts each row's
 * viewedAt to the server through syncNotifications. A row is flipped to _sync = 1 only when the
 * server answers 2xx, so failed rows stay pending for the next run. One OkHttpClient serves every
 * request in a run.
 */
package br.com.fenrora.services.notifications;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.JobIntentService;

import br.com.fenrora.contentprovider.BaseContentProvider;
import br.com.fenrora.models.User;
import br.com.fenrora.services.R;
import br.com.fenrora.utils.Jobs;
import br.com.fenrora.utils.SessionUtils;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncNotifications extends JobIntentService {

    private final static String TAG = SyncNotifications.class.getName();

    /**
     * Unique job ID for this service.
     */
    private static final int JOB_ID = Jobs.SYNC_NOTIFICATIONS.getValue();

    /**
     * Content type for the request body: JSON in UTF-8.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Convenience method for enqueuing work in to this service.
     */
    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, SyncNotifications.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {

        Log.i(TAG, "onHandleWork called");

        handleSyncNotifications();
    }

    private void handleSyncNotifications() {
        long id, viewedAt;
        Uri contentUri;
        ContentValues values;
        String where;
        boolean synced;
        User user;
        String apiKey, selection;

        user = SessionUtils.loadUser(getBaseContext());
        apiKey = SessionUtils.loadApiKey(getBaseContext());

        // Each guard returns before any query or request, leaving every pending row unchanged.
        if (user == null) {
            Log.w(TAG, "User not found");
            return;
        }

        if (!SessionUtils.isUserLogged(getBaseContext())) {
            Log.w(TAG, "User is not logged");
            return;
        }

        if (TextUtils.isEmpty(apiKey)) {
            Log.w(TAG, "API Key is empty");
            return;
        }

        // Check if there is any change to be sync
        String[] projection = new String[]{"_id", "viewedAt"};
        String[] selectionArgs = new String[]{String.valueOf(user.getId())};
        // Pending rows have _sync = 0. DownloadNotifications inserts rows with 1 and its updates
        // leave the flag as it was.
        selection = "mobile_user_id=? AND _sync = 0";

        Cursor cursor = getContentResolver().query(BaseContentProvider.CONTENT_NOTIFICATIONS_URI, projection, selection, selectionArgs, null);

        // A single client is reused for every pending row in this pass.
        OkHttpClient client = new OkHttpClient();

        // moveToFirst returns false on an empty result, which means there is nothing to upload.
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                id = cursor.getLong(cursor.getColumnIndex("_id"));
                viewedAt = cursor.getLong(cursor.getColumnIndex("viewedAt"));

                try {
                    // syncNotifications returns true only for a 2xx status code.
                    synced = syncNotifications(user, apiKey, client, id, viewedAt);

                    // Updates local record w/ new state (synced = 1)
                    if (synced) {
                        values = new ContentValues();
                        values.put("_sync", 1);

                        where = id + "";
                        contentUri = Uri.parse(BaseContentProvider.CONTENT_NOTIFICATIONS_URI + "/" + where);
                        getContentResolver().update(contentUri, values, null, null);
                    }
                } catch (JSONException | IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }

                // The cursor advances whatever the outcome, so every pending row is tried exactly
                // once per run.
                cursor.moveToNext();
            }
        } else {
            Log.d(TAG, "There is no notification to be synced");
        }

        cursor.close();
    }

    private boolean syncNotifications(User user, String apiKey, OkHttpClient client, long notificationId, long viewedAt) throws JSONException, IOException {
        String protocol = getString(R.string.protocol);
        String host = getString(R.string.host);

        // For example, notification 15 gives ".../notifications/15/markAsViewed" under the same
        // client and user path used for downloads.
        String endpointURL = "/autem/api/v4.2/clients/" + user.getClientId() + "/mobile_users/" + user.getId() + "/notifications/" + notificationId + "/markAsViewed";

        String url = protocol + "://" + host + endpointURL;
        Log.i(TAG, url);

        String json = createJsonPayload(viewedAt);

        Log.d(TAG, "URL: " + url);
        Log.d(TAG, "BODY: " + json);

        RequestBody body = RequestBody.create(JSON, json);

        Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", apiKey)
                .post(body)
                .build();

        // The call is synchronous; an IOException propagates to handleSyncNotifications.
        Response response = client.newCall(request).execute();

        // Integer division keeps the status class: 204 / 100 = 2 gives true, 304 / 100 = 3 gives
        // false.
        boolean synced = (response.code() / 100) == 2;
        // The response is closed without reading its body, which releases the connection.
        response.close();

        return synced;
    }

    /**
     * For example, viewedAt 1234 produces {"viewed_at":1234}.
     */
    private String createJsonPayload(long viewedAt) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("viewed_at", viewedAt);

        return jsonObject.toString();
    }
}

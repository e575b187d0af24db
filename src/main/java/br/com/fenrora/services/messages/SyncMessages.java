/*
 * Tells the API when received messages were viewed, running as queued background work.
 * handleSyncMessages checks for a user, a logged-in session and an API key. It then reads the
 * local messages whose sync column is 0 and whose sender is not "MOTORISTA", and calls syncMessage
 * for each. syncMessage posts the row's viewed_at to that message's markAsViewed endpoint. On a
 * 2xx reply the row's sync column is set to 1 through the content provider; otherwise the row
 * stays at 0 and is picked up again on a later run.
 */
package br.com.fenrora.services.messages;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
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

public class SyncMessages extends JobIntentService {

    private static final String TAG = SyncMessages.class.getName();

    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public static void enqueueWork(Context context, Intent intent) {

        // The job id comes from the Jobs enum so that every service's id is kept in one place.
        enqueueWork(context, SyncMessages.class, Jobs.SYNC_MESSAGES.getValue(), intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {

        Log.i(TAG, "onHandleWork called");

        handleSyncMessages();
    }

    private void handleSyncMessages() {

        final User loadedUser = SessionUtils.loadUser(getBaseContext());
        final String apiKey = SessionUtils.loadApiKey(getBaseContext());

        if (loadedUser == null) {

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

        final String[] projection = {
                "_id",
                "uuid",
                "viewed_at"
        };

        // Values follow the order of the ? placeholders: "0" for sync, then "MOTORISTA" for
        // sender.
        final String[] selectionArgs = {String.valueOf(0), "MOTORISTA"};

        final String selection = "sync = ? AND sender <> ?";

        final Cursor messagesCursor = getContentResolver().query(
                BaseContentProvider.CONTENT_MESSAGES_URI,
                projection,
                selection,
                selectionArgs,
                null);

        // A single client is reused for every message in this run.
        final OkHttpClient okHttpClient = new OkHttpClient();

        // moveToFirst returns false when the query matched no rows.
        if (!messagesCursor.moveToFirst()) {

            Log.d(TAG, "There is no message to be synced");

        } else {

            while (!messagesCursor.isAfterLast()) {

                final long idMessage = messagesCursor.getLong(messagesCursor.getColumnIndex("_id"));
                final String uuid = messagesCursor.getString(messagesCursor.getColumnIndex("uuid"));
                final long viewedAt = messagesCursor.getLong(messagesCursor.getColumnIndex("viewed_at"));

                // A failure on one message is logged and the loop moves on; that row keeps sync 0
                // and is retried later.
                try {

                    final boolean synced = this.syncMessage(
                            loadedUser,
                            apiKey,
                            okHttpClient,
                            uuid,
                            viewedAt);

                    if (synced) {

                        ContentValues values = new ContentValues();
                        values.put("sync", 1);

                        // The row URI is the messages URI plus "/" and the row id; for example, id
                        // 15 appends "/15".
                        final Uri messageUri = Uri.parse(BaseContentProvider.CONTENT_MESSAGES_URI + "/" + idMessage);

                        getContentResolver().update(messageUri, values, null, null);
                    }

                } catch (JSONException | IOException exception) {
                    Log.e(TAG, exception.getMessage(), exception);
                }

                messagesCursor.moveToNext();

            }

        }

        messagesCursor.close();
    }

    private boolean syncMessage(
            User user,
            String apiKey,
            OkHttpClient okHttpClient,
            String uuid,
            long viewedAt) throws JSONException, IOException {

        final String protocol = getString(R.string.protocol);
        final String host = getString(R.string.host);

        // For example, client 7, user 3 and uuid "ab" give
        // /autem/api/v4.2/clients/7/mobile_users/3/messages/ab/markAsViewed.
        final String urlParam = "/autem/api/v4.2/clients/" + user.getClientId()
                + "/mobile_users/" + user.getId()
                + "/messages/" + uuid + "/markAsViewed";

        final String url = protocol + "://" + host + urlParam;

        Log.i(TAG, url);

        final String json = this.createJsonPayload(viewedAt);

        Log.d(TAG, "URL: " + url);
        Log.d(TAG, "BODY: " + json);

        final RequestBody body = RequestBody.create(JSON, json);

        final Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", apiKey)
                .post(body)
                .build();

        final Response response = okHttpClient.newCall(request).execute();

        // Integer division maps any 2xx code to 2: 204 / 100 = 2 counts as success, while 301 /
        // 100 = 3 does not.
        return (response.code() / 100 == 2);
    }

    /**
     * Produces a body like {"viewed_at":1234}, carrying the stored value unchanged.
     */
    private String createJsonPayload(long viewedAt) throws JSONException {

        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("viewed_at", viewedAt);
        return jsonObject.toString();
    }

}

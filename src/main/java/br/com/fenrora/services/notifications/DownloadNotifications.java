/*
 * Fetches the logged-in user's notifications from the server with an HTTP GET and mirrors them
 * into the notifications content provider. downloadNotifications checks the session, builds the
 * request and hands the response to parseHttpResponse. parseHttpResponse reads the body,
 * gunzipping it when the server says it is gzip, and walks the "notifications" array. It updates
 * the row whose _id matches each server id, or inserts a new row. Each insert also triggers the
 * beeper: through BeeperAlarmReceiver on API 26 and above, otherwise by starting the Beeper
 * service directly.
 */
package br.com.fenrora.services.notifications;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.JobIntentService;

import br.com.fenrora.contentprovider.BaseContentProvider;
import br.com.fenrora.models.User;
import br.com.fenrora.receivers.BeeperAlarmReceiver;
import br.com.fenrora.services.Beeper;
import br.com.fenrora.services.R;
import br.com.fenrora.utils.GZIP;
import br.com.fenrora.utils.Jobs;
import br.com.fenrora.utils.SessionUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadNotifications extends JobIntentService {

    private final static String TAG = DownloadNotifications.class.getName();

    /**
     * Unique job ID for this service.
     */
    private static final int JOB_ID = Jobs.DOWNLOAD_NOTIFICATIONS.getValue();

    /**
     * Convenience method for enqueuing work in to this service.
     */
    public static void enqueueWork(Context context, Intent intent) {
        // Goes through JobIntentService with this class and a fixed job id; onHandleWork then runs
        // on a background thread.
        enqueueWork(context, DownloadNotifications.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {

        Log.i(TAG, "onHandleWork called");

        // The whole fetch and database write run synchronously inside the job, so the job only
        // ends once this returns.
        downloadNotifications();
    }

    private void downloadNotifications() {
        // Preparing variables
        User user = SessionUtils.loadUser(getBaseContext());
        // Session values and resource strings are read before the guards, but nothing is sent
        // until all three guards pass.
        String apiKey = SessionUtils.loadApiKey(getBaseContext());
        String protocol = getString(R.string.protocol);
        String host = getString(R.string.host);

        // The user is checked first because its client id and id are needed to build the URL
        // below.
        if (user == null) {
            Log.w(TAG, "User not found");
            return;
        }

        if (!SessionUtils.isUserLogged(getBaseContext())) {
            Log.w(TAG, "User is not logged");
            return;
        }

        // An empty or null key stops here, so no request ever goes out without an Authorization
        // header.
        if (TextUtils.isEmpty(apiKey)) {
            Log.w(TAG, "API Key is empty");
            return;
        }

        // For example, client id 7 and user id 42 give
        // "/autem/api/v4.2/clients/7/mobile_users/42/notifications".
        String endpointURL = "/autem/api/v4.2/clients/" + user.getClientId() + "/mobile_users/" + user.getId() + "/notifications";

        String url = protocol + "://" + host + endpointURL;
        Log.i(TAG, url);

        // Preparing HTTP REQUEST info.
        HttpGet httpGet = new HttpGet(url);
        httpGet.addHeader("Accept", "application/json");
        // Asking for gzip is why parseHttpResponse inspects Content-Encoding before reading the
        // body.
        httpGet.addHeader("Accept-Encoding", "gzip");
        // The key is sent as the raw header value, with no scheme prefix.
        httpGet.addHeader("Authorization", apiKey);

        // create http client object to send request to server
        DefaultHttpClient httpClient = new DefaultHttpClient();

        // Network failures are only logged; nothing is written and there is no retry within this
        // job.
        try {

            // send the request and wait for response
            HttpResponse response = httpClient.execute(httpGet);

            // Read errors thrown while parseHttpResponse consumes the body are caught by the
            // handlers below, and JSON errors are handled inside it.
            parseHttpResponse(response, user);

        } catch (ClientProtocolException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }

    }

    /**
     * Only a 200 response writes anything. A 404, a 304 or any other code is just logged.
     */
    public void parseHttpResponse(HttpResponse response, User user) throws IllegalStateException, IOException {
        // get response from server and get its http response code
        int responseCode = response.getStatusLine().getStatusCode();

        if (responseCode == HttpStatus.SC_OK) /* 200 */ {
            String jsonString;
            HttpEntity entity = response.getEntity();

            // The gzip check ignores case. A response with no Content-Encoding header takes the
            // plain-text branch.
            if (response.getClass() != null && response.getEntity().getContentEncoding() != null && response.getEntity().getContentEncoding().getValue().equalsIgnoreCase("gzip")) {
                Log.i(TAG, "Response is encoded");
                InputStream inputStream = entity.getContent();
                // The GZIP helper turns the whole compressed stream into one String.
                jsonString = new GZIP().decompress(inputStream);
                Log.i(TAG, "Decompressed HTTP Response Size: " + jsonString.length());
            } else {
                Log.i(TAG, "Response is not encoded");
                // read the whole response body
                StringBuilder sb = new StringBuilder();
                InputStream inputStream = entity.getContent();

                // The body is decoded with the platform default charset. readLine drops line
                // breaks, which the JSON parser does not need.
                BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }

                jsonString = sb.toString();
            }

            try {
                // parse json string back to object
                JSONObject jsonObject = new JSONObject(jsonString);
                // A body without a "notifications" array throws JSONException, is caught below,
                // and nothing is stored.
                JSONArray jsonArray = jsonObject.getJSONArray("notifications");

                if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // A missing or mistyped field in one item throws JSONException and ends
                        // the loop; rows already written for earlier items stay.
                        JSONObject notificationObject = jsonArray.getJSONObject(i);
                        ContentValues values = new ContentValues();
                        // id of record in the server
                        long notificationId = notificationObject.getLong("id");
                        // The server id doubles as the local primary key, so the same notification
                        // maps to the same row on every download.
                        values.put("_id", notificationId);
                        values.put("mobile_user_id", user.getId());
                        values.put("sender", notificationObject.getString("sender"));
                        values.put("title", notificationObject.getString("title"));
                        values.put("_text", notificationObject.getString("text"));
                        values.put("icon", notificationObject.getString("icon"));
                        values.put("timestamp", notificationObject.getLong("timestamp"));
                        values.put("viewedAt", notificationObject.getLong("viewed_at"));
                        values.put("loop", notificationObject.getInt("_loop"));
                        // playedOnce is reset to 0 on every write, including updates, because only
                        // viewedAt and _sync are stripped before updating.
                        values.put("playedOnce", 0); // false
                        // A value of 1 marks the row as matching the server; SyncNotifications
                        // only uploads rows where _sync = 0.
                        values.put("_sync", 1); // true

                        // The item URI is the collection URI plus "/" plus the id, e.g. id 15
                        // gives CONTENT_NOTIFICATIONS_URI + "/15".
                        Uri itemUri = Uri.parse(BaseContentProvider.CONTENT_NOTIFICATIONS_URI + "/" + notificationId);
                        String[] projection = new String[]{"_id"};

                        // Only _id is projected, because the query just tests whether the row
                        // exists.
                        Cursor cursor = getContentResolver().query(itemUri, projection, null, null, null);

                        if (cursor != null && cursor.getCount() > 0) {
                            // overrides the instance
                            Log.i(TAG, "Updating notification in the db: " + itemUri);
                            // The local viewedAt and _sync are kept, so a view not yet uploaded
                            // stays pending and is not overwritten by the server copy.
                            values.remove("viewedAt");
                            values.remove("_sync");
                            getContentResolver().update(itemUri, values, null, null);
                        } else {
                            // create the instance
                            Uri newUri = getContentResolver().insert(BaseContentProvider.CONTENT_NOTIFICATIONS_URI, values);
                            Log.i(TAG, "New notification inserted: " + newUri);

                            final int sdkVersion = Build.VERSION.SDK_INT;

                            Log.d(TAG, "Android SDK Version: " + sdkVersion);

                            // API Level 26 (8.0 Oreo)
                            if (sdkVersion >= Build.VERSION_CODES.O) {
                                Log.d(TAG, "Android version is greater or equal 'O'");

                                // Beeper will be triggered by an alarm
                                BeeperAlarmReceiver.setAlarm(this, true);
                            } else {
                                // Beeper will be triggered normally
                                startService(new Intent(this, Beeper.class));
                            }
                        }
                        // The cursor is closed once per item on both branches, before the next
                        // query opens a new one.
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            } catch (JSONException e) {
                // Only the message is logged, not the stack trace.
                Log.e(TAG, e.getMessage());
            }
        } else if (responseCode == HttpStatus.SC_NOT_FOUND) /* 404 */ {
            Log.i(TAG, "HTTP GET: Resource not found");
        } else if (responseCode == HttpStatus.SC_NOT_MODIFIED) /* 304 */ {
            Log.i(TAG, "HTTP GET: Resource not changed");
        } else {
            Log.e(TAG, "HTTP GET: Failed to fetch data");
        }
    }
}

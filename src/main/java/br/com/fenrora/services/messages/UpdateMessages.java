/*
 * Pushes messages sent by "MOTORISTA" that are not yet flagged isSyncronized to their task's
 * messages endpoint, running on an IntentService worker thread. setServiceAlarm schedules the
 * service with AlarmManager every REFRESH_INTERVAL, and restart replaces that schedule. Each run
 * reads the matching rows and builds a JSON body per row in onHandleIntent. pushMessage then posts
 * that body and sets the row's isSyncronized to 1 only on a 200 reply. Rows that fail keep 0 and
 * are sent again on the next alarm.
 */
package br.com.fenrora.services.messages;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import br.com.fenrora.contentprovider.BaseContentProvider;
import br.com.fenrora.models.User;
import br.com.fenrora.services.R;
import br.com.fenrora.utils.SessionUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class UpdateMessages extends IntentService {

    private static final String TAG = UpdateMessages.class.getName();

    /**
     * polling interval in milliseconds
     */
    private final static long REFRESH_INTERVAL = 1000 * 60;

    public UpdateMessages() {
        // The name passed to IntentService is used for its worker thread.
        super(TAG);
    }

    /**
     * Pushes the driver's unsynchronized messages to the API.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        Log.i(TAG, "UpdateMessages called");

        String[] projection = new String[]{
                "_id",
                "isSyncronized",
                "message",
                "sender",
                "service_id",
                "status",
                "timestamp",
                "nickname",
                "uuid"
        };
        String selectClause = "isSyncronized=? AND sender=?";
        String[] selectArgs = {"0", "MOTORISTA"};

        Cursor cursor = getContentResolver().query(
                BaseContentProvider.CONTENT_MESSAGES_URI,
                projection,
                selectClause,
                selectArgs, null);

        // A null cursor and an empty result are both treated as having nothing to push.
        if (cursor != null && cursor.getCount() > 0) {

            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {

                JSONObject json = new JSONObject();
                try {

                    String message = cursor.getString(cursor.getColumnIndex("message"));

                    json.put("message", message);
                    json.put("service_id", cursor.getLong(cursor.getColumnIndex("service_id")));
                    json.put("uuid", cursor.getString(cursor.getColumnIndex("uuid")));
                    json.put("nickname", cursor.getString(cursor.getColumnIndex("nickname")));
                    json.put("timestamp", cursor.getLong(cursor.getColumnIndex("timestamp")));
                    json.put("status", cursor.getInt(cursor.getColumnIndex("status")));
                    json.put("sender", cursor.getString(cursor.getColumnIndex("sender")));
                    // The user is loaded again for each row to fill mobile_user_id.
                    json.put("mobile_user_id", SessionUtils.loadUser(getBaseContext()).getId());

                } catch (JSONException e) {
                    // Keys added before a failing put stay in json, so the size check below skips
                    // only rows where nothing was added.
                    Log.e(TAG, e.getMessage(), e);
                }

                if (json.length() > 0) {
                    // The row id and service_id are read as ints here; the service id selects the
                    // URL, while the body keeps its long copy.
                    this.pushMessage(
                            cursor.getInt(cursor.getColumnIndex("_id")),
                            cursor.getInt(cursor.getColumnIndex("service_id")),
                            json);
                }

                cursor.moveToNext();
            }

        } else {
            Log.i(TAG, "None message to push");
        }

        if (cursor != null)
            cursor.close();
    }

    private void pushMessage(
            int localMessageId,
            int serviceId,
            JSONObject json) {

        final User user = SessionUtils.loadUser(getBaseContext());
        final String apiKey = SessionUtils.loadApiKey(getBaseContext());
        final String protocol = getString(R.string.protocol);
        final String host = getString(R.string.host);

        // For example, client 7 and service 42 give
        // <protocol>://<host>/autem/api/v4.2/clients/7/tasks/42/messages.
        final String url = protocol + "://" + host
                + "/autem/api/v4.2/clients/" + user.getClientId()
                + "/tasks/" + serviceId + "/messages";

        Log.i(TAG, url);

        DefaultHttpClient client = new DefaultHttpClient();

        HttpPost post = new HttpPost(url);
        HttpResponse response;
        int statusCode = 0;

        try {

            post.addHeader(new BasicHeader("Content-Type", "application/json"));
            post.addHeader("Accept", "application/json");
            post.addHeader("Authorization", apiKey);

            Log.d(TAG, "BODY: " + json.toString());

            StringEntity stringEntity = new StringEntity(json.toString());
            post.setEntity(stringEntity);

            response = client.execute(post);
            statusCode = response.getStatusLine().getStatusCode();

            Log.i(TAG, response.getStatusLine().toString());

            // Only a 200 reply marks the row; any other code leaves isSyncronized at 0, so the row
            // is selected again on the next run.
            if (statusCode == HttpStatus.SC_OK) {

                Log.i(TAG, "Changes commited. Updating local db.");

                ContentValues message = new ContentValues();
                message.put("isSyncronized", 1);

                Uri messageUri = Uri.parse(BaseContentProvider.CONTENT_MESSAGES_URI + "/" + localMessageId);
                this.getContentResolver().update(messageUri, message, null, null);

            } else {
                Log.i(TAG, "Could not insert message " + localMessageId + " . Retry will happen automatically.");
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Request code 5 and the same intent yield the same PendingIntent each time, which lets the
     * cancel branch match the alarm set by the isOn branch. RTC alarms start now, repeat every
     * REFRESH_INTERVAL, and do not wake the device.
     */
    public static void setServiceAlarm(Context context, boolean isOn) {

        Intent intent = new Intent(context, UpdateMessages.class);
        PendingIntent pendingIntent = PendingIntent.getService(
                context,
                5,
                intent,
                0
        );

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (isOn) {

            alarmManager.setRepeating(
                    AlarmManager.RTC,
                    System.currentTimeMillis(),
                    REFRESH_INTERVAL,
                    pendingIntent);

        } else {

            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }

    }

    /**
     * Cancelling before scheduling replaces any earlier schedule with one whose first run is now.
     */
    public static void restart(Context context) {

        Log.i(TAG, "Restarting service...");
        // Turn the alarm off and schedule it again
        setServiceAlarm(context, false);
        setServiceAlarm(context, true);
    }

}

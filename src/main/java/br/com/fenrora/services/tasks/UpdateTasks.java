/*
 * Pushes locally edited task fields to a REST server and then starts the other sync jobs. Each
 * handled intent runs initUpdateTask, which queries every task row and builds JSON from the fields
 * whose Sync flag is 0. findCallEndpointRoute picks one endpoint per payload, and pushChanges
 * sends an HTTP PUT to it. synchronizeLocalDb, rollbackLocalDb or updateServiceDestinySync then
 * set those flags to 1. The fields hasDestiny, endpointRoute and passes carry state between these
 * calls for the row being handled, and a successful push can re-run initUpdateTask to send the
 * fields still pending.
 */
package br.com.fenrora.services.tasks;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import br.com.fenrora.activities.MainActivity;
import br.com.fenrora.application.AutemApplication;
import br.com.fenrora.contentprovider.BaseContentProvider;
import br.com.fenrora.models.User;
import br.com.fenrora.preferences.PreferencesManager;
import br.com.fenrora.services.R;
import br.com.fenrora.services.audio.AudioDownloader;
import br.com.fenrora.services.audio.AudioUploader;
import br.com.fenrora.services.authentication.UserPhotoUploader;
import br.com.fenrora.services.checklists.DownloadChecklist;
import br.com.fenrora.services.checklists.UploadChecklist;
import br.com.fenrora.services.checklists.UploadChecklistAttachment;
import br.com.fenrora.services.images.ImageUploader;
import br.com.fenrora.services.messages.SyncMessages;
import br.com.fenrora.services.notifications.SyncNotifications;
import br.com.fenrora.utils.SessionUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService handles intents one at a time on a single worker thread, so the blocking HTTP call
 * and the Thread.sleep below never run on the UI thread.
 */
public class UpdateTasks extends IntentService {

    /**
     * Used both as the log tag and, through super(TAG), as the name of the worker thread.
     */
    private static final String TAG = UpdateTasks.class.getName();
    /**
     * 60 * 1000 = 60000 ms, so setServiceAlarm fires the service once a minute.
     */
    private static final long REFRESH_INTERVAL = 60 * 1000;

    /**
     * A sentinel from findCallEndpointRoute that is never appended to a URL; pushChangesByRequest
     * sends it to updateServiceDestinySync instead.
     */
    public static final String SERVICE_HAS_NO_DESTINY = "service_has_no_destiny";
    /**
     * The route constants are appended after /tasks/{id} in pushChanges and serve as the case
     * labels in synchronizeLocalDb, so each value must stay identical in both places.
     */
    public static final String REJECT_ENDPOINT_ROUTE = "/reject";
    public static final String DESTINY_ENDPOINT_ROUTE = "/destiny";
    public static final String ORIGIN_ENDPOINT_ROUTE = "/origin";
    public static final String INIT_ENDPOINT_ROUTE = "/init";
    public static final String FINISH_ENDPOINT_ROUTE = "/finish";
    public static final String ACCEPT_ENDPOINT_ROUTE = "/accept";
    public static final String KMI_ENDPOINT_ROUTE = "/update_initial_km";
    public static final String KMF_ENDPOINT_ROUTE = "/update_finish_km";
    public static final String KMT_ENDPOINT_ROUTE = "/update_total_km";
    /**
     * Set for each row from the has_destiny column, where "SIM" in any letter case means true.
     * findCallEndpointRoute and synchronizeLocalDb read it while they handle that same row.
     */
    private boolean hasDestiny;
    /**
     * Every pushChangesByRequest call overwrites this field, and pushChanges and
     * synchronizeLocalDb read it afterwards, so each KM push of a row uses its own route.
     */
    private String endpointRoute;
    /**
     * Counts the passes started. A pass stops at its current row once a follow-up pass has run,
     * because that pass already pushed the later rows from a fresh query.
     */
    private int passes;

    public UpdateTasks() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent's contents are ignored; every start does the same full sync.
        initUpdateTask();
    }

    /**
     * Can be re-entered from synchronizeLocalDb on the same thread while an outer call is still
     * inside its row loop.
     */
    private void initUpdateTask() {
        Log.i(TAG, "UpdateTasks called");
        // Example: the outer call gets pass 1. A push inside it triggers a nested call, which sets
        // passes to 2. When control returns, the outer loop sees 1 != 2 and stops, although it
        // still runs the uploads and photo check after its loop.
        final int pass = ++passes;

        // Each value column is paired with its Sync flag; a flag of 0 means that value has not yet
        // been accepted by the server.
        String[] PROJECTION = new String[]
                {
                        "_id",
                        "pStatusMobileSync",
                        "pStatusMobile",
                        "pStatusSync",
                        "pStatus",
                        "timeOSync",
                        "timeO",
                        "pLicenseSync",
                        "pLicense",
                        "timeFSync",
                        "timeF",
                        "timeASync",
                        "timeA",
                        "timeI",
                        "timeISync",
                        "timeDSync",
                        "timeD",
                        "KMISync",
                        "KMI",
                        "KMFSync",
                        "KMF",
                        "KMTSync",
                        "KMT",
                        "has_destiny"

                };

        // No selection is given, so every task row is visited on every pass.
        Cursor cursor = getContentResolver().query(BaseContentProvider.CONTENT_TASKS_URI, PROJECTION, null, null, null);

        // A null cursor or an empty table skips straight to the trailing uploads.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast() && pass == passes) {
                // Status and time fields go together in data. Each KM value gets its own object
                // because each one maps to a separate endpoint.
                JSONObject data = new JSONObject();
                JSONObject kiData = new JSONObject();
                JSONObject kfData = new JSONObject();
                JSONObject ktData = new JSONObject();

                try {
                    hasDestiny = cursor.getString(cursor.getColumnIndex("has_destiny")).equalsIgnoreCase("SIM");

                    // A field goes into the payload only while its Sync flag is 0, so fields that
                    // are already synced are not resent.
                    if (cursor.getInt(cursor.getColumnIndex("pStatusMobileSync")) == 0) {
                        data.put("PStatusMobile", cursor.getString(cursor.getColumnIndex("pStatusMobile")));
                    }
                    if (cursor.getInt(cursor.getColumnIndex("pStatusSync")) == 0) {
                        data.put("PStatus", cursor.getString(cursor.getColumnIndex("pStatus")));
                    }
                    if (cursor.getInt(cursor.getColumnIndex("timeOSync")) == 0) {
                        data.put("TIME_O", cursor.getLong(cursor.getColumnIndex("timeO")));
                    }

                    if (cursor.getInt(cursor.getColumnIndex("timeDSync")) == 0) {
                        data.put("TIME_D", cursor.getLong(cursor.getColumnIndex("timeD")));
                    }
                    if (cursor.getInt(cursor.getColumnIndex("timeASync")) == 0) {
                        data.put("TIME_A", cursor.getLong(cursor.getColumnIndex("timeA")));
                    }
                    if (cursor.getInt(cursor.getColumnIndex("timeISync")) == 0) {
                        data.put("TIME_I", cursor.getLong(cursor.getColumnIndex("timeI")));
                    }
                    if (cursor.getInt(cursor.getColumnIndex("pLicenseSync")) == 0) {
                        // The JSON key is spelled "PLicence" although the column is pLicense.
                        // findCallEndpointRoute, synchronizeLocalDb and rollbackLocalDb all test
                        // for this spelling.
                        data.put("PLicence", cursor.getString(cursor.getColumnIndex("pLicense")));
                    }
                    if (cursor.getInt(cursor.getColumnIndex("timeFSync")) == 0) {
                        data.put("TIME_F", cursor.getLong(cursor.getColumnIndex("timeF")));
                    }

                    // KM values are read with getInt, while findCallEndpointRoute reads them back
                    // with getLong.
                    if (cursor.getInt(cursor.getColumnIndex("KMISync")) == 0) {
                        kiData.put("KMI", cursor.getInt(cursor.getColumnIndex("KMI")));
                    }

                    if (cursor.getInt(cursor.getColumnIndex("KMFSync")) == 0) {
                        kfData.put("KMF", cursor.getInt(cursor.getColumnIndex("KMF")));
                    }

                    if (cursor.getInt(cursor.getColumnIndex("KMTSync")) == 0) {
                        ktData.put("KMT", cursor.getInt(cursor.getColumnIndex("KMT")));
                    }
                } catch (JSONException e) {
                    // A failed put only logs the error; the row is still pushed with whatever keys
                    // were added before it.
                    e.printStackTrace();
                }
                int taskId = cursor.getInt(cursor.getColumnIndex("_id"));
                Log.i(TAG, "Calling pushChanges()");
                // KM values are sent only when no status or time field is pending. Example: with
                // timeISync = 0 and KMISync = 0, this pass sends only {TIME_I}, and KMI waits for
                // a later pass once timeISync is 1.
                if (data.length() > 0) {
                    pushChangesByRequest(taskId,data);
                } else {
                    // These three pushes are independent, and each one recomputes endpointRoute
                    // from its own single key.
                    if (kiData.length() > 0) {
                        pushChangesByRequest(taskId,kiData);
                    }
                    if (kfData.length() > 0) {
                        pushChangesByRequest(taskId,kfData);
                    }
                    if (ktData.length() > 0) {
                        pushChangesByRequest(taskId,ktData);
                    }

                }
                cursor.moveToNext();
            }
        } else {
            Log.i(TAG, "None task to update");
        }
        // The cursor is closed only after the loop, so during a nested pass the outer cursor is
        // still open.
        if (cursor != null) cursor.close();

        // These jobs are only started here, not awaited. They are started again by every pass,
        // nested passes included.
        Log.i(TAG, "Calling ImageUploader");
        ImageUploader.uploadAll(getBaseContext());
        Log.i(TAG, "Calling AudioUploader");
        AudioUploader.uploadAll(getBaseContext());
        Log.i(TAG, "Calling AudioDownloader");
        AudioDownloader.startDownloadAll(getBaseContext());
        Log.i(TAG, "Calling UploadChecklist");
        UploadChecklist.startUploadAllChecklistsAction(getBaseContext());
        Log.i(TAG, "Calling UploadAttachments");
        UploadChecklistAttachment.startUploadAllChecklistAttachmentsAction(getBaseContext());
        Log.i(TAG, "Calling DownloadChecklist.startDownloadAllChecklistsAction");
        DownloadChecklist.startDownloadAllChecklistsAction(getBaseContext());
        Log.i(TAG, "Calling SyncNotifications");
        SyncNotifications.enqueueWork(getBaseContext(), new Intent());
        Log.i(TAG, "Calling SyncMessages");
        SyncMessages.enqueueWork(getBaseContext(), new Intent());

        String s3File = PreferencesManager.getString(getBaseContext(), "pref_user_photo_url");
        String localFile = PreferencesManager.getString(getBaseContext(), "pref_user_photo_url_local");

        // Only the last path segments of the two URIs are compared, so the two values may have
        // different hosts or folders and still match.
        Uri localFileUri = Uri.parse(localFile);
        Uri s3FileUri = Uri.parse(s3File);

        Log.d(TAG, "local file: " + localFileUri.getLastPathSegment());
        Log.d(TAG, "s3 File: " + s3FileUri.getLastPathSegment());

        // The photo is uploaded when the local URI has a file name that differs from the remote
        // one. For example, photo_2.jpg locally against photo_1.jpg remotely enqueues an upload,
        // while equal names skip it.
        if (!TextUtils.isEmpty(localFileUri.getLastPathSegment()) &&
                !TextUtils.equals(localFileUri.getLastPathSegment(), s3FileUri.getLastPathSegment())) {
            Log.i(TAG, "Calling UserPhotoUploader.enqueueWork");

            // pass user photo to the server
            UserPhotoUploader.enqueueWork(getBaseContext(), new Intent());
        }
    }

    /**
     * Routes one payload to one of three outcomes, and must set endpointRoute before pushChanges
     * and synchronizeLocalDb read it.
     */
    private void pushChangesByRequest(int taskId, JSONObject dataToSync){

        endpointRoute = findCallEndpointRoute(dataToSync);
        // Any route that is a real endpoint is sent to the server.
        if (endpointRoute != null && !endpointRoute.equals("")) {
            if (endpointRoute.equals(SERVICE_HAS_NO_DESTINY)) {
                updateServiceDestinySync(taskId, dataToSync);
            } else {
                pushChanges(taskId, dataToSync);
            }
        } else {
            // An empty route (no rule matched) or null (JSON error) marks the fields as synced
            // without sending them. For example, a payload holding only KMI = 0 ends with KMISync
            // = 1, and that value is never pushed.
            rollbackLocalDb(taskId, dataToSync);
        }
    }

    /**
     * Sends one payload to the endpoint held in endpointRoute and records the server's answer in
     * the local database.
     */
    private void pushChanges(int taskId, JSONObject dataToSync) {
        User user = SessionUtils.loadUser(getBaseContext());
        String apikey = SessionUtils.loadApiKey(getBaseContext());
        String protocol = getString(R.string.protocol);
        String host = getString(R.string.host);

        // Each early return below leaves the Sync flags at 0, so the next alarm retries the same
        // fields.
        if (user == null) {
            Log.w(TAG, "Utility not found");
            return;
        }

        if (!SessionUtils.isUserLogged(getBaseContext())) {
            Log.w(TAG, "User is not logged");
            return;
        }

        if (TextUtils.isEmpty(apikey)) {
            Log.w(TAG, "API Key is empty.");
            return;
        }

        // The toString/parse round trip makes a separate copy, so the edits below change only the
        // payload. If parsing fails, the backup stays the same object and would see those edits.
        JSONObject dataToSyncBackup = dataToSync;
        try{
            dataToSyncBackup = new JSONObject(dataToSync.toString());
        } catch (JSONException e){
            e.printStackTrace();
        }
        //Adjust the payload for specific endpoints; the local copy above keeps the original values
        if(endpointRoute != null && endpointRoute.equals(ACCEPT_ENDPOINT_ROUTE)){
            // The backup keeps "JL", and the ACCEPT case in synchronizeLocalDb marks pStatusSync
            // only for "EA", so after a JL accept pStatusSync stays 0.
            try{
                //A JL status is sent as EA in the payload
                if(dataToSync.has("PStatus") && dataToSync.getString("PStatus").equals("JL")){
                    dataToSync.put("PStatus", "EA");
                }
            } catch (JSONException e){
                e.printStackTrace();
            }
        }
        // PStatus is left out of the /init payload. The INIT case of synchronizeLocalDb does not
        // mark pStatusSync either, so the status stays pending for a later pass.
        if(endpointRoute != null && endpointRoute.equals(INIT_ENDPOINT_ROUTE)){
            if(dataToSync.has("PStatus")) {
                dataToSync.remove("PStatus");
            }
        }
        // TIME_D is removed from the /origin payload only. The backup still holds it, so
        // synchronizeLocalDb's ORIGIN case sees it and asks for another pass.
        if(endpointRoute != null && endpointRoute.equals(ORIGIN_ENDPOINT_ROUTE)){
            if(dataToSync.has("TIME_D")){
                dataToSync.remove("TIME_D");
            }
            try{
                //A JL status is sent as EA in the payload
                if(dataToSync.has("PStatus") && dataToSync.getString("PStatus").equals("JL")){
                    dataToSync.put("PStatus", "EA");
                }
            } catch (JSONException e){
                e.printStackTrace();
            }
        }

        // The client and user ids come from the stored session, and the route is appended after
        // the task id.
        String path = "/autem/api/v4.2/clients/"
                + user.getClientId()
                + "/mobile_users/"
                + user.getId()
                + "/tasks/" + taskId;

        String url = protocol
                + "://"
                + host
                + path
                + endpointRoute;
        Log.i(TAG, url);

        // A new client is built on every push, so connections are not reused between pushes.
        DefaultHttpClient client = new DefaultHttpClient();
        HttpPut request = new HttpPut(url);
        try {

            request.addHeader(new BasicHeader("Content-Type", "application/json"));
            request.addHeader("Accept", "application/json");
            // The API key is sent as the whole Authorization header value, with no scheme prefix.
            request.addHeader("Authorization", apikey);

            // Set body
            StringEntity entity = new StringEntity(dataToSync.toString());
            request.setEntity(entity);

            // Blocks the worker thread until the response arrives or an IOException is thrown.
            HttpResponse response = client.execute(request);
            int statusCode = response.getStatusLine().getStatusCode();
            Log.i(TAG, response.getStatusLine().toString());

            // Only 200 counts as success. Other 2xx codes fall into the retry branch.
            if (statusCode == 200) {
                Log.i(TAG, "Changes commited. Updating local db.");
                synchronizeLocalDb(taskId, dataToSyncBackup);
            } else if(statusCode == 400) {
                String responseString = EntityUtils.toString(response.getEntity());
                Log.d(TAG, "Error while trying to sync: " + responseString);
                showSyncErrorMessageToUser();
                rollbackTaskToPreviousStatus(taskId, dataToSync);
            } else {
                String responseString = EntityUtils.toString(response.getEntity());
                Log.i(TAG, "Could not update task " + taskId + ". Retry will happen automatically.");
                Log.d(TAG, "Error while trying to sync: " + responseString);
            }
        } catch (UnsupportedEncodingException e) {
            // Network and encoding failures are only logged; the flags stay at 0 and the push is
            // retried.
            Log.e(TAG, e.getMessage(), e);
        } catch (ClientProtocolException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Shows a fixed toast on the main activity, which the application object holds a reference to.
     */
    private void showSyncErrorMessageToUser(){
        MainActivity mainActivity = ((AutemApplication) getApplicationContext()).mainActivity;
        // No screen was opened in this process (as after a boot), so there is nowhere to show it.
        if (mainActivity == null) return;
        // The toast must be posted to the UI thread because this service runs on its worker
        // thread.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mainActivity.showToast("A etapa do serviço não está atualizada. Estamos atualizando para você.");
            }
        });
    }

    /**
     * Marks only the fields the current endpoint handles as synced, reading the original values
     * from the backup, and may start another pass for fields that need a different endpoint.
     */
    private void synchronizeLocalDb(int taskId, JSONObject dataSynked) {
        try {
            ContentValues dataToUpdate = new ContentValues();
            boolean needCallAgain = false;

            // With a null route nothing is written, not even updateTimestamp.
            if (endpointRoute != null) {
                switch (endpointRoute) {
                    case REJECT_ENDPOINT_ROUTE:
                        // A reject only confirms the RECUSADO status; any other field in the
                        // payload stays pending.
                        if (dataSynked.has("PStatusMobile") && dataSynked.getString("PStatusMobile").equals("RECUSADO")) {
                            dataToUpdate.put("pStatusMobileSync", 1);
                        }
                        break;
                    case ACCEPT_ENDPOINT_ROUTE:
                        if (dataSynked.has("TIME_A") && dataSynked.getLong("TIME_A") > 0) {
                            dataToUpdate.put("timeASync", 1);
                        }
                        if (dataSynked.has("PStatusMobile") && dataSynked.getString("PStatusMobile").equals("ACEITO")) {
                            dataToUpdate.put("pStatusMobileSync", 1);
                        }
                        // pStatusSync is set only when the payload holds no TIME_O, so a status
                        // that travelled with an origin time is left for the /origin push.
                        if (dataSynked.has("PStatus") && dataSynked.getString("PStatus").equals("EA") && !dataSynked.has("TIME_O")){
                            dataToUpdate.put("pStatusSync", 1);
                        }
                        // TIME_I is not marked here. The next pass finds it still pending and
                        // sends it to /init.
                        if (dataSynked.has("TIME_I") && dataSynked.getLong("TIME_I") > 0) {
                            Log.i(TAG, "Accept endPoint called sync again");
                            needCallAgain = true; //Pushes the other pending changes
                        }
                        break;
                    case INIT_ENDPOINT_ROUTE:
                        if (dataSynked.has("TIME_I") && dataSynked.getLong("TIME_I") > 0) {
                            dataToUpdate.put("timeISync", 1);
                        }
                        // A pending TIME_O means the origin step still has to be sent, so another
                        // pass follows.
                        if (dataSynked.has("TIME_O") && dataSynked.getLong("TIME_O") > 0) {
                            Log.i(TAG, "Init endPoint called sync again");
                            needCallAgain = true; //Pushes the other pending changes
                        }
                        break;
                    case ORIGIN_ENDPOINT_ROUTE:
                        if (dataSynked.has("TIME_O") && dataSynked.getLong("TIME_O") > 0) {
                            dataToUpdate.put("timeOSync", 1);
                        }
                        if (dataSynked.has("PStatus") && dataSynked.getString("PStatus").equals("EA")){
                            dataToUpdate.put("pStatusSync", 1);
                        }
                        if (dataSynked.has("PLicence")) {
                            dataToUpdate.put("pLicenseSync", 1);
                        }


                        // With a destiny, timeDSync stays 0 so that the next pass sends TIME_D to
                        // /destiny.
                        if (!hasDestiny && dataSynked.has("TIME_D") && dataSynked.getLong("TIME_D") > 0) {
                            dataToUpdate.put("timeDSync", 1);
                        }

                        // Any positive TIME_D triggers a new pass, whether or not it was marked
                        // above.
                        if (dataSynked.has("TIME_D") && dataSynked.getLong("TIME_D") > 0) {
                            Log.i(TAG, "Origin endPoint called sync again");
                            needCallAgain = true;
                        }

                        if (dataSynked.has("TIME_F") && dataSynked.getLong("TIME_F") > 0) {
                            Log.i(TAG, "Origin endPoint called sync again");
                            needCallAgain = true; //Pushes the other pending changes
                        }
                        break;
                    case DESTINY_ENDPOINT_ROUTE:
                        if (dataSynked.has("TIME_D") && dataSynked.getLong("TIME_D") > 0) {
                            dataToUpdate.put("timeDSync", 1);
                        }
                        // TIME_F triggers a pass even when its value is 0, because only has() is
                        // checked.
                        if (dataSynked.has("TIME_F")) {
                            Log.i(TAG, "Destiny endPoint called sync again");
                            needCallAgain = true; //Pushes the other pending changes
                        }
                        break;
                    // /finish is the last step, so every status and time field that was sent is
                    // marked at once.
                    case FINISH_ENDPOINT_ROUTE:
                        if (dataSynked.has("PStatusMobile")) {
                            dataToUpdate.put("pStatusMobileSync", 1);
                        }
                        if (dataSynked.has("PStatus")) {
                            dataToUpdate.put("pStatusSync", 1);
                        }
                        if (dataSynked.has("TIME_O")) {
                            dataToUpdate.put("timeOSync", 1);
                        }
                        if (dataSynked.has("TIME_D")) {
                            dataToUpdate.put("timeDSync", 1);
                        }
                        if (dataSynked.has("TIME_A")) {
                            dataToUpdate.put("timeASync", 1);
                        }
                        if (dataSynked.has("TIME_I")) {
                            dataToUpdate.put("timeISync", 1);
                        }
                        if (dataSynked.has("PLicence")) {
                            dataToUpdate.put("pLicenseSync", 1);
                        }
                        if (dataSynked.has("TIME_F")) {
                            dataToUpdate.put("timeFSync", 1);
                        }
                        break;
                    // These routes are chosen only for a positive value, so the flag is set
                    // without checking the payload.
                    case KMI_ENDPOINT_ROUTE:
                        dataToUpdate.put("KMISync", 1);
                        break;
                    case KMF_ENDPOINT_ROUTE:
                        dataToUpdate.put("KMFSync", 1);
                        break;
                    case KMT_ENDPOINT_ROUTE:
                        dataToUpdate.put("KMTSync", 1);
                        break;
                    // A route with no case here writes only updateTimestamp.
                    default:
                        break;
                }

                // Every outcome stamps updateTimestamp with the current epoch milliseconds.
                dataToUpdate.put("updateTimestamp", new Date().getTime());
                Uri taskUri = Uri.parse(BaseContentProvider.CONTENT_TASKS_URI + "/" + taskId);
                getContentResolver().update(taskUri, dataToUpdate, null, null);

                if(needCallAgain) { //Keeps calling the sync endpoint to push the other changes
                    // Waits one second, then starts a fresh pass that re-queries the table, so the
                    // flags just written are seen. The outer loop stops afterwards because passes
                    // has changed.
                    Thread.sleep(1000);
                    initUpdateTask();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            // An interrupt is only logged, and the nested pass is skipped.
            e.printStackTrace();
        }
    }

    /**
     * Sets the Sync flag to 1 for every key present in the payload and leaves the values
     * themselves untouched, so those fields are no longer sent.
     */
    private void rollbackLocalDb(int taskId, JSONObject dataSynked) {
        ContentValues dataToUpdate = new ContentValues();

        if (dataSynked.has("PStatusMobile")) {
            dataToUpdate.put("pStatusMobileSync", 1);
        }
        if (dataSynked.has("PStatus")) {
            dataToUpdate.put("pStatusSync", 1);
        }
        if (dataSynked.has("TIME_O")) {
            dataToUpdate.put("timeOSync", 1);
        }
        if (dataSynked.has("TIME_D")) {
            dataToUpdate.put("timeDSync", 1);
        }
        if (dataSynked.has("TIME_A")) {
            dataToUpdate.put("timeASync", 1);
        }
        if (dataSynked.has("TIME_I")) {
            dataToUpdate.put("timeISync", 1);
        }
        if (dataSynked.has("PLicence")) {
            dataToUpdate.put("pLicenseSync", 1);
        }
        if (dataSynked.has("TIME_F")) {
            dataToUpdate.put("timeFSync", 1);
        }
        if (dataSynked.has("KMI")) {
            // KM keys are checked here too, because single-key KM payloads can reach this method
            // when their value is 0.
            dataToUpdate.put("KMISync", 1);
        }
        if (dataSynked.has("KMF")) {
            dataToUpdate.put("KMFSync", 1);
        }
        if (dataSynked.has("KMT")) {
            dataToUpdate.put("KMTSync", 1);
        }

        dataToUpdate.put("updateTimestamp",new Date().getTime());
        Uri taskUri = Uri.parse(BaseContentProvider.CONTENT_TASKS_URI + "/" + taskId);
        getContentResolver().update(taskUri, dataToUpdate, null, null);
    }

    /* Marks TIME_D as synced without calling the server when the
     * service has no destiny.
     */
    private void updateServiceDestinySync(int taskId, JSONObject dataToSync){
        // Only timeDSync is set. Other keys in the same payload, such as TIME_F or PStatus, keep
        // flag 0 and are sent on a later pass.
        ContentValues dataToUpdate = new ContentValues();

        if (dataToSync.has("TIME_D")) {
            dataToUpdate.put("timeDSync", 1);
        }
        dataToUpdate.put("updateTimestamp",new Date().getTime());
        Uri taskUri = Uri.parse(BaseContentProvider.CONTENT_TASKS_URI + "/" + taskId);
        getContentResolver().update(taskUri, dataToUpdate, null, null);
    }

    /**
     * Marks the rejected fields as synced, then asks for fresh task data from the server.
     */
    private void rollbackTaskToPreviousStatus(int taskId, JSONObject dataSynked){
        rollbackLocalDb(taskId, dataSynked);
        synchronizeWithExternalDb();
    }

    /**
     * Returns the first route whose rule matches, an empty string when none matches, or null on a
     * JSON error.
     */
    private String findCallEndpointRoute(JSONObject dataToSync){
        try{
            // Missing keys become null for strings and 0 for numbers, so any rule that needs them
            // fails.
            String pStatusMobile = dataToSync.has("PStatusMobile")? dataToSync.getString("PStatusMobile") : null;
            String pStatus = dataToSync.has("PStatus")? dataToSync.getString("PStatus"): null;
            String pLicense = dataToSync.has("PLicence")? dataToSync.getString("PLicence") : null;
            long timeA = dataToSync.has("TIME_A")? dataToSync.getLong("TIME_A") : 0;
            long timeI = dataToSync.has("TIME_I")? dataToSync.getLong("TIME_I") : 0;
            long timeO = dataToSync.has("TIME_O")? dataToSync.getLong("TIME_O") : 0;
            long timeD = dataToSync.has("TIME_D")? dataToSync.getLong("TIME_D") : 0;
            long timeF = dataToSync.has("TIME_F")? dataToSync.getLong("TIME_F") : 0;
            long kmi = dataToSync.has("KMI")? dataToSync.getLong("KMI") : 0;
            long kmf = dataToSync.has("KMF")? dataToSync.getLong("KMF") : 0;
            long kmt = dataToSync.has("KMT")? dataToSync.getLong("KMT") : 0;

            //The checks are ordered by priority; the first match decides the endpoint
            if (pStatusMobile != null && pStatusMobile.equals("RECUSADO")) {
                Log.i(TAG, "Reject endpoint called");
                return REJECT_ENDPOINT_ROUTE;
            } else if (timeA > 0 && pStatus != null && pStatusMobile != null && pStatusMobile.equals("ACEITO")) {
                Log.i(TAG, "Accept endpoint called");
                return ACCEPT_ENDPOINT_ROUTE;
            } else if (timeI > 0) {
                Log.i(TAG, "Init endpoint called");
                return INIT_ENDPOINT_ROUTE;
            } else if (timeO > 0 && pStatus != null && pLicense != null) {
                Log.i(TAG, "Origin endpoint called");
                return ORIGIN_ENDPOINT_ROUTE;
            } else if (timeD > 0) {
                // Example: TIME_D > 0 with has_destiny "NAO" returns the sentinel, and no HTTP
                // call is made.
                if (hasDestiny) {
                    Log.i(TAG, "Destiny endpoint called");
                    return DESTINY_ENDPOINT_ROUTE;
                } else {
                    Log.i(TAG, "Service has no destiny. No endpoint called");
                    return SERVICE_HAS_NO_DESTINY;
                }
            } else if (timeF > 0 && pStatus != null) {
                Log.i(TAG, "Finish endpoint called");
                return FINISH_ENDPOINT_ROUTE;
            } else if (kmi > 0) {
                Log.i(TAG, "Kmi endpoint called");
                return KMI_ENDPOINT_ROUTE;
            }else if (kmf > 0) {
                Log.i(TAG, "Kmf endpoint called");
                return KMF_ENDPOINT_ROUTE;
            } else if (kmt > 0) {
                Log.i(TAG, "Kmt endpoint called");
                return KMT_ENDPOINT_ROUTE;
            } else {
                return "";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Schedules the service to start now and repeat every REFRESH_INTERVAL, or cancels it. RTC
     * alarms do not wake a sleeping device.
     */
    public static void setServiceAlarm(Context context, boolean isOn) {
        Intent i = new Intent(context, UpdateTasks.class);
        // The same component and request code 5 yield a matching PendingIntent, which lets the
        // cancel branch find the one that was scheduled.
        PendingIntent pi = PendingIntent.getService(context, 5, i, 0);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (isOn) {
            alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(),
                    REFRESH_INTERVAL, pi);
        } else {
            alarmManager.cancel(pi);
            // Cancels both the alarm and the PendingIntent itself.
            pi.cancel();
        }
    }

    /**
     * Starts a task refresh after a 400. On API 26 and above it is queued through enqueueWork,
     * since those versions restrict starting services from the background.
     */
    private void synchronizeWithExternalDb() {
        int currentapiVersion = Build.VERSION.SDK_INT;
        Log.d(TAG, "Android SDK Version: " + currentapiVersion);

        if (currentapiVersion >= Build.VERSION_CODES.O) {
            Log.i(TAG, "Starting UpdateTasks");
            Intent intent = new Intent(getBaseContext(), RefreshTasks_v26.class);

            // If version is 26+, then enqueue work
            RefreshTasks_v26.enqueueWork(getBaseContext(), intent);
        } else {
            Log.i(TAG, "Starting UpdateTasks");
            Intent intent = new Intent(getBaseContext(), RefreshTasks.class);
            getBaseContext().startService(intent);
        }
    }
}

/*
 * Keeps the local checklist database in step with checklist documents held on a CouchDB server,
 * running as queued background work. The two static entry points enqueue one of two actions under
 * the same job id, and each reposts itself every second for as long as an upload job is pending.
 * The single-checklist action compares the local revision number with the remote revision_id and,
 * when the local copy is older or absent, fetches the document and passes it to parseResponse. The
 * all-checklists action first prunes local checklists whose task is gone, then reads the task list
 * from the API and runs the same revision check for each listed checklist. parseResponse writes
 * the checklist row, rebuilds its questions, signatures, car images and photos, and downloads the
 * referenced files from S3; it reads summary fields from the checklistBody field, which must be
 * set for the same checklist before handleDownloadAction is called.
 */
package br.com.fenrora.services.checklists;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import br.com.fenrora.database.helpers.CarImageHelper;
import br.com.fenrora.database.helpers.CheckHelper;
import br.com.fenrora.database.helpers.ChecklistHelper;
import br.com.fenrora.database.helpers.ChecklistPhotoHelper;
import br.com.fenrora.database.helpers.ImagesHelper;
import br.com.fenrora.database.helpers.OptionHelper;
import br.com.fenrora.database.helpers.QuestionHelper;
import br.com.fenrora.database.helpers.SignatureHelper;
import br.com.fenrora.database.helpers.TaskHelper;
import br.com.fenrora.models.CarImage;
import br.com.fenrora.models.CarImageType;
import br.com.fenrora.models.Checklist;
import br.com.fenrora.models.ChecklistPhoto;
import br.com.fenrora.models.Image;
import br.com.fenrora.models.Signature;
import br.com.fenrora.models.User;
import br.com.fenrora.preferences.PreferencesManager;
import br.com.fenrora.services.R;
import br.com.fenrora.utils.GZIP;
import br.com.fenrora.utils.SessionUtils;

import com.amazonaws.AmazonClientException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.util.IOUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Work runs one intent at a time on the JobIntentService background thread, so the blocking HTTP,
 * S3 and database calls below do not touch the main thread.
 */
public class DownloadChecklist extends JobIntentService {

    /**
     * Both entry points enqueue with this one id, because JobIntentService expects a single job id
     * per service class.
     */
    public static final int JOB_ID = 1024;
    /**
     * Delay before an entry point checks the upload jobs again.
     */
    public static final int DELAY_MILLIS = 1000;

    /**
     * Intent actions that onHandleWork dispatches on; any other action does nothing but log the
     * timing.
     */
    private static final String DOWNLOAD_CHECKLIST = "br.com.fenrora.tasks.services.action.DOWNLOAD_CHECKLIST";
    private static final String DOWNLOAD_ALL_CHECKLIST = "br.com.fenrora.tasks.services.action.DOWNLOAD_ALL_CHECKLIST";

    /**
     * Extras read back in onHandleWork for the single-checklist action.
     */
    private static final String CHECKLIST_ID = "br.com.fenrora.tasks.services.extra.CHECKLIST_ID";
    private static final String CHECKLIST_BODY = "br.com.fenrora.tasks.services.extra.CHECKLIST_BODY";
    private static final String HOST = "couchdb.example";
    private static final int PORT = 6984;
    private static final String COLLECTION = "checklists";
    private static final String S3_BUCKET = "example-files";
    private static final String PROTOCOL = "https";
    /**
     * Compared with whole seconds: a last run stored at 1000 and a call at 1901 gives 901 > 900
     * and enqueues work, while a call at 1900 gives 900, which is not greater, so nothing is
     * enqueued.
     */
    private static final long DOWNLOAD_ALL_INTERVAL = 900; // in seconds. 15 min

    /**
     * Used with PASSWORD to build the Basic Authorization header for the CouchDB document request
     * in handleDownloadAction.
     */
    private static final String USER = "YOUR_COUCHDB_USER";
    private static final String PASSWORD = "YOUR_COUCHDB_PASSWORD";
    /**
     * S3 key prefixes; downloadFromS3AndReturnPath appends the last path segment of the external
     * URL to one of these.
     */
    private static final String S3_DEST_FOLDER_SIGNATURES = "mobile-signatures/";
    private static final String S3_DEST_FOLDER_CHECKLIST_PHOTOS = "mobile-photos/";
    private static final String S3_DEST_FOLDER_CAR_IMAGES = "mobile-car-images/";
    private static final String TAG = DownloadChecklist.class.getName();
    /**
     * Summary JSON for the checklist being processed, such as answered, title and revision_id.
     * onHandleWork or startDownloadChecklist sets it, and parseResponse reads it later, so every
     * handleDownloadAction call must come right after the assignment for its own checklist.
     */
    private String checklistBody;

    /**
     * If either upload job is pending, nothing is enqueued yet; the same call is posted again
     * after DELAY_MILLIS and repeats every second until no upload job is pending.
     */
    public static void start(final Context context, final String checklistId, final String checklistBody) {

        if (!isUploadChecklistServiceOn(context) && !isUploadChecklistAttachmentServiceOn(context)) {
            Log.d(TAG, "start DownloadChecklist for checklist " + checklistBody + " called");
            Intent intent = new Intent(context, DownloadChecklist.class);
            intent.setAction(DOWNLOAD_CHECKLIST);
            intent.putExtra(CHECKLIST_ID, checklistId);
            intent.putExtra(CHECKLIST_BODY, checklistBody);
            enqueueWork(context, DownloadChecklist.class, JOB_ID, intent);
        } else {
            Log.d(TAG, "UploadChecklist is running. Waiting a while...");
            // A Handler on the main looper lets the retry be posted from any calling thread,
            // including one that has no Looper of its own.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    start(context, checklistId, checklistBody);
                }
            }, DELAY_MILLIS);
        }
    }

    /**
     * Enqueues the full sync only when more than DOWNLOAD_ALL_INTERVAL seconds have passed since
     * the last stored run. Inside that window it returns silently with no retry. The timestamp is
     * written only after a 200 response in checkChecklistsDownloaded, so a failed sync does not
     * hold off the next attempt.
     */
    public static void startDownloadAllChecklistsAction(final Context context) {

        if (!isUploadChecklistServiceOn(context) && !isUploadChecklistAttachmentServiceOn(context)) {
            // Milliseconds divided by 1000, to match the seconds stored under the same key in
            // checkChecklistsDownloaded.
            long nowSec = new Date().getTime() / 1000;
            long prefsLastDownloadAll = PreferencesManager.getLong(context, "pref_last_download_all_checklists_at");
            if (nowSec - prefsLastDownloadAll > DOWNLOAD_ALL_INTERVAL) {
                Log.d(TAG, "startDownloadAllChecklistsAction called");
                Intent intent = new Intent(context, DownloadChecklist.class);
                intent.setAction(DOWNLOAD_ALL_CHECKLIST);
                enqueueWork(context, DownloadChecklist.class, JOB_ID, intent);
            }
        } else {
            Log.d(TAG, "UploadChecklist is running. Waiting a while...");
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    startDownloadAllChecklistsAction(context);
                }
            }, DELAY_MILLIS);
        }
    }

    /**
     * Dispatches on the intent action. An IOException or JSONException from either path is logged
     * and ends this piece of work without a crash, and the elapsed time is logged either way.
     */
    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        final String action = intent.getAction();

        long startAt = System.currentTimeMillis();
        Log.i(TAG, "Starting Checklist Download: " + startAt + "ms");

        try {
            if (DOWNLOAD_CHECKLIST.equals(action)) {

                final String checklist_id = intent.getStringExtra(CHECKLIST_ID);

                this.checklistBody = intent.getStringExtra(CHECKLIST_BODY);
                // Stays 0 when no body was passed. In that case an existing checklist is never
                // refreshed, and only a checklist missing locally is fetched.
                long remoteChecklistRevision = 0;
                if(this.checklistBody != null && !this.checklistBody.equals("")) {
                    JSONObject jsonObject = new JSONObject(this.checklistBody);
                    Log.d(TAG, "checklistBody: " + this.checklistBody);
                    // A body without revision_id makes getLong throw a JSONException, which ends
                    // this work before the local lookup.
                    remoteChecklistRevision = jsonObject.getLong("revision_id");
                }

                ChecklistHelper helper = new ChecklistHelper(getBaseContext());
                Checklist checklist = helper.get(checklist_id);

                if(checklist != null){
                    if(this.checklistBody != null && remoteChecklistRevision > 0) {
                        // The local CouchDB revision "3-abc" gives 3; with a remote revision_id of
                        // 4, 3 < 4 and the document is downloaded again, while 4 or higher leaves
                        // it unchanged.
                        long currentRevision = getRevisionId(checklist.getRevision());

                        if (currentRevision < remoteChecklistRevision) {
                            Log.d(TAG, "Checklist found, but revision is outdated. Updating: " + checklist_id + " current revision: " + currentRevision + " remote revision: " + remoteChecklistRevision);

                            this.handleDownloadAction(checklist_id);
                        }
                    }
                } else {
                    Log.d(TAG, "Checklist not found. Creating: " + checklist_id);

                    this.handleDownloadAction(checklist_id);
                }

            } else if (DOWNLOAD_ALL_CHECKLIST.equals(action)) {
                this.handleDownloadAllChecklistsAction();
            }

        } catch (IOException | JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        final long now = System.currentTimeMillis();
        Log.i(TAG, "Finishing Checklist Download: " + now + "ms. Elapsed: " + (now - startAt) + "ms.");
    }

    /**
     * Fetches one checklist document from CouchDB and hands its body to parseResponse, unless this
     * id was already marked missing.
     */
    private void handleDownloadAction(final String checklist_id) throws IOException, JSONException {

        // The key is "checklist_missing" plus the id. A non-empty value means an earlier 404 or a
        // "missing" reason was recorded, so no request is made; nothing in this class clears that
        // marker.
        String prefsChecklistMissing = PreferencesManager.getString(getBaseContext(),
                "checklist_missing" + checklist_id);

        if(!prefsChecklistMissing.equals("")) {
            Log.i(TAG, "Checklist is missing in couchdb: " + prefsChecklistMissing + ". Skipping...");
            return;
        }

        Log.d(TAG, "handleDownloadAction called for: " + checklist_id);
        String base_url = getString(R.string.couchdb_url);
        // For an id "abc" this gives the couchdb_url resource followed by "/checklists/abc".
        String url = base_url + "/" + COLLECTION + "/" + checklist_id;

        String authToken = Credentials.basic(USER, PASSWORD);

        // A new client per call, with 30 s limits on connecting and on each read.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", authToken)
                .build();

        // Blocking call. A network failure throws an IOException, which is caught by onHandleWork
        // or by startDownloadChecklist, depending on the caller.
        Response response = client.newCall(request).execute();

        int CouchDBStatus = response.code();

        Log.i(TAG, "CouchDB status response: " + CouchDBStatus);

        // Only 404 is handled here. Any other status still passes its body to parseResponse, which
        // checks for the CouchDB error/reason shape.
        if (CouchDBStatus == 404) {
            PreferencesManager.putString(getBaseContext(),
                    "checklist_missing" + checklist_id, checklist_id);
            Log.i(TAG, "Could not get response while downloading from the repository");
            return;
        }

        if (response.body() != null) {
            // string() reads the whole body into memory before parsing.
            String body = response.body().string();

            Log.d(TAG, "URL: " + url);
            Log.d(TAG, "BODY: " + body);

            parseResponse(body, checklist_id);

        } else {
            Log.i(TAG, "Could not get response or body while downloading from the repository");
        }
    }

    /**
     * Requires a stored user, a logged-in session and a non-empty API key, then prunes orphaned
     * checklists and fetches the user's task list.
     */
    private void handleDownloadAllChecklistsAction() {

        User user = SessionUtils.loadUser(getBaseContext());
        String loginKey = SessionUtils.loadApiKey(getBaseContext());
        String protocol = getBaseContext().getString(R.string.protocol);
        String host = getBaseContext().getString(R.string.host);

        if(user == null) {
            Log.w(TAG, "User not found");
            return;
        }

        if (!SessionUtils.isUserLogged(getBaseContext())) {
            Log.w(TAG, "User is not logged");
            return;
        }

        if(TextUtils.isEmpty(loginKey)) {
            Log.w(TAG, "API Key is empty.");
            return;
        }

        // Pruning happens before the request, so it runs even when the request below fails.
        findChecklistsWithoutTasksAndDelete();

        // For client 7 and user 42 this gives "/app/api/v4.2/clients/7/mobile_users/42/tasks" plus
        // the fixed query flags.
        String url = "/app/api/v4.2/clients/" + user.getClientId() + "/mobile_users/" + user.getId() + "/tasks"
                        + "?queryMultipleChecklists=true&getMessages=true&syncTasks=true";

        String sendingURL = protocol + "://" + host + url;
        Log.i(TAG, sendingURL);

        HttpGet httpGet = new HttpGet(sendingURL);
        httpGet.addHeader("Accept", "application/json");
        // The server may answer gzip-compressed. checkChecklistsDownloaded reads the
        // Content-Encoding header to choose between plain reading and GZIP decompression.
        httpGet.addHeader("Accept-Encoding", "gzip");
        // The stored API key is sent as the whole Authorization value, with no scheme prefix.
        httpGet.addHeader("Authorization", loginKey);

        DefaultHttpClient client = new DefaultHttpClient();

        try {

            HttpResponse response = client.execute(httpGet);
            checkChecklistsDownloaded(response);

        } catch (ClientProtocolException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Deletes each checklist whose task no longer exists locally, together with its questions,
     * signatures, car images and photos, keyed by the local row id. It checks for null because
     * findChecklistsWithoutTasks returns null when nothing is found.
     */
    private void findChecklistsWithoutTasksAndDelete() {

        List<Checklist> checklists = this.findChecklistsWithoutTasks();
        if(checklists != null && checklists.size() > 0) {
            for(Checklist checklist : checklists){
                if(checklist != null) {
                    long checklistId = checklist.getId();
                    deleteChecklist(checklistId);
                    deleteQuestions(checklistId);
                    deleteCollectSignatures(checklistId);
                    deleteCarImages(checklistId);
                    deleteChecklistPhotos(checklistId);
                }
            }
        }
    }

    /**
     * Returns null, not an empty list, when every local checklist still has a task. The check uses
     * the checklist's service id as the task key and creates a TaskHelper for each checklist.
     */
    public List<Checklist> findChecklistsWithoutTasks() {

        List<Checklist> checklistsFound = null;
        ChecklistHelper checklistHelper = new ChecklistHelper(getBaseContext());
        List<Checklist> checklists = checklistHelper.getAll();

        for(Checklist checklist : checklists){

            boolean taskExists = new TaskHelper(getBaseContext()).taskExists(checklist.getServiceId());

            if(!taskExists) {
                if(checklistsFound == null) {
                    checklistsFound = new ArrayList<>();
                }
                checklistsFound.add(checklist);
            }
        }

        return checklistsFound;
    }

    /**
     * Only a 200 response is parsed and stamps the last-sync time. A 404, 304 or any other status
     * is only logged, so the throttle in startDownloadAllChecklistsAction lets the next call try
     * again.
     */
    public void checkChecklistsDownloaded(HttpResponse response) throws IllegalStateException, IOException {

        int statusCode = response.getStatusLine().getStatusCode();

        if (statusCode == HttpStatus.SC_OK) {

            HttpEntity entity = response.getEntity();
            String body;

            // A missing Content-Encoding header, or any value other than gzip, is read as plain
            // text.
            if (response.getClass() == null || response.getEntity().getContentEncoding() == null
                    || !response.getEntity().getContentEncoding().getValue().equalsIgnoreCase("gzip")) {
                Log.i(TAG, "Response is not encoded");

                // Lines are joined without separators. This works for JSON because a raw line
                // break there can only be whitespace between tokens.
                StringBuilder out = new StringBuilder();
                InputStream content = entity.getContent();

                final BufferedReader reader = new BufferedReader(new InputStreamReader(content));

                String line;
                while ((line = reader.readLine()) != null) {
                    out.append(line);
                }

                body = out.toString();

            } else {
                Log.i(TAG, "Response is encoded");

                InputStream content = entity.getContent();

                GZIP gzip = new GZIP();
                // The GZIP helper turns the compressed stream into the body string.
                body = gzip.decompress(content);

                Log.i(TAG, "Decompressed HTTP Response Size: " + body.length());
            }

            try {
                // Expects {"tasks":[{..., "checklists":[...]}, ...]}; each task without a
                // checklists entry is skipped.
                JSONObject data = new JSONObject(body);
                JSONArray tasks = data.getJSONArray("tasks");
                Log.d(TAG, "Checking checklists downloaded");

                if (tasks.length() > 0) {
                    for (int i = 0; i < tasks.length(); i++) {
                        JSONObject task = tasks.getJSONObject(i);

                        // getString gives the array's JSON text, so an empty array "[]" passes
                        // this test and the loop in startDownloadChecklist does nothing.
                        if(task.has("checklists") && !task.getString("checklists").isEmpty()) {
                            startDownloadChecklist(task.getJSONArray("checklists"));
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Written on every 200 response, even when the JSON above failed to parse.
            long nowSec = new Date().getTime() / 1000;
            PreferencesManager.putLong(getBaseContext(), "pref_last_download_all_checklists_at", nowSec);

        } else if (statusCode == HttpStatus.SC_NOT_FOUND) {
            Log.i(TAG, "HTTP GET: Resource not found");

        } else if(statusCode == HttpStatus.SC_NOT_MODIFIED) {
            Log.i(TAG, "HTTP GET Response: Resource not changed");

        } else {
            Log.e(TAG, "HTTP GET: Failed to fetch data");
        }
    }

    /**
     * Runs the revision check for each checklist summary in one task. A JSONException or
     * IOException for one element is logged and the loop moves on to the next element.
     */
    private void startDownloadChecklist(JSONArray checklists) {

        if(checklists.length() > 0) {
            for (int i = 0; i < checklists.length(); i++) {

                try {
                    JSONObject checklistObject = checklists.getJSONObject(i);
                    // Set before handleDownloadAction so parseResponse reads this element's
                    // summary fields.
                    this.checklistBody = checklistObject.toString();
                    String checklistId = checklistObject.getString("checklist_id");
                    // A summary without revision_id throws here, and that checklist is skipped.
                    long remoteChecklistRevision = checklistObject.getLong("revision_id");

                    ChecklistHelper checklistHelper = new ChecklistHelper(getBaseContext());
                    Checklist checklist = checklistHelper.get(checklistId);

                    if (checklist != null) {
                        long currentRevision = getRevisionId(checklist.getRevision());

                        if (currentRevision < remoteChecklistRevision) {
                            Log.d(TAG, "Checklist found, but revision is outdated. Updating: " + checklistId);

                            this.handleDownloadAction(checklistId);
                        }
                    } else {
                        Log.d(TAG, "Checklist not found. Creating: " + checklistId);

                        this.handleDownloadAction(checklistId);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Stores one CouchDB checklist document. Ids, revision, service_id and client_id come from the
     * document, while flags, title and timestamps come from the summary in this.checklistBody. A
     * new row is created or a changed one updated, its child rows are rebuilt, and then a
     * completion broadcast is sent.
     */
    private void parseResponse(String body, String checklist_id) throws JSONException {

        ChecklistHelper checklistHelper = new ChecklistHelper(getBaseContext());
        QuestionHelper questionHelper = new QuestionHelper(getBaseContext());
        OptionHelper optionHelper = new OptionHelper(getBaseContext());
        SignatureHelper signatureHelper = new SignatureHelper(getBaseContext());
        CarImageHelper carImageHelper = new CarImageHelper(getBaseContext());
        ChecklistPhotoHelper checklistPhotoHelper = new ChecklistPhotoHelper(getBaseContext());
        CheckHelper checkHelper = new CheckHelper(getBaseContext());

        JSONObject checklistObject = new JSONObject(body);

        // CouchDB reports a missing document as a body like
        // {"error":"not_found","reason":"missing"}. Any other reason falls through, and
        // getString("_id") then throws a JSONException.
        boolean documentHasError = checklistObject.has("error") && checklistObject.has("reason");
        if(documentHasError){
            String checklistReason = checklistObject.getString("reason");

            if(checklistReason.equals("missing")) {
                PreferencesManager.putString(getBaseContext(),
                        "checklist_missing" + checklist_id, checklist_id);
                Log.i(TAG, "Marking checklist to not download because it does not exists: " + checklist_id);
                return;
            }
        }

        final String checklistId = checklistObject.getString("_id");
        final String checklistRevision = checklistObject.getString("_rev");
        final long taskId = checklistObject.getLong("service_id");
        final String clientId = checklistObject.getString("client_id");

        // Stays 0 when an existing checklist already has this revision or has none stored; the
        // child rows are then left untouched.
        long checklistDbId = 0;

        Checklist checklist = checklistHelper.get(checklistId);

        JSONObject checklistBody = null;
        if(this.checklistBody != null && !this.checklistBody.equals("")) {
            checklistBody = new JSONObject(this.checklistBody);
            Log.d(TAG, "checklistBody: " + this.checklistBody);
        }

        // org.json's isNull is true for absent keys as well as JSON null, so each flag is true
        // only for an explicit 1 and defaults to false.
        final boolean answered = checklistBody != null && !checklistBody.isNull("answered")
                && checklistBody.getInt("answered") == 1;

        final boolean uploaded = checklistBody != null && !checklistBody.isNull("uploaded")
                && checklistBody.getInt("uploaded") == 1;

        final long mobileUserId = (checklistBody != null && !checklistBody.isNull("mobile_user_id"))
                ? checklistBody.getLong("mobile_user_id") : 0;

        final String checklistTitle = (checklistBody != null && !checklistBody.isNull("title"))
                ? checklistBody.getString("title") : null;

        final boolean active = checklistBody != null && !checklistBody.isNull("active")
                && checklistBody.getInt("active") == 1;

        final long answeredAt = (checklistBody != null && !checklistBody.isNull("answered_at"))
                ? checklistBody.getLong("answered_at") : 0;

        final long createdAt = (checklistBody != null && !checklistBody.isNull("created_at"))
                ? checklistBody.getLong("created_at") : 0;

        final boolean shareMandatory = checklistBody != null && !checklistBody.isNull("share_mandatory")
                && checklistBody.getInt("share_mandatory") == 1;

        final boolean shared = checklistBody != null && !checklistBody.isNull("shared")
                && checklistBody.getInt("shared") == 1;

        // Falls back to "NONE" when the summary lacks answer_mandatory or sets it to null.
        final String answerMandatory = checklistBody != null && checklistBody.has("answer_mandatory")
                && !checklistBody.isNull("answer_mandatory")
                ? checklistBody.getString("answer_mandatory") : "NONE";

        final boolean answerBefore = (checklistBody != null && !checklistBody.isNull("answer_before"))
                && (checklistBody.getInt("answer_before") == 1);

        if (checklist == null) {
            checklistDbId = checklistHelper.create(taskId, checklistId, checklistRevision, body, uploaded,
                    answered, true, mobileUserId, checklistTitle, active, answeredAt, createdAt, shareMandatory,
                    shared, answerMandatory, answerBefore, true);

        } else if (checklist.getRevision() != null && !checklistRevision.equals("")
                && !checklist.getRevision().equals(checklistRevision)) {

            // Reached only when the stored revision is non-null and differs from the fetched _rev.
            // An equal revision skips both the update and the child rebuild.
            checklist.setRevision(checklistRevision);
            checklist.setBody(body);
            checklist.setAnswered(answered);
            checklist.setUploaded(uploaded);

            checklist.setMobileUserId(mobileUserId);
            checklist.setTitle(checklistTitle);
            checklist.setActive(active);
            checklist.setAnsweredAt(answeredAt);
            checklist.setCreatedAt(createdAt);
            checklist.setShareMandatory(shareMandatory);
            checklist.setShared(shared);
            checklist.setAnswerMandatory(answerMandatory);
            checklist.setAnswerBefore(answerBefore);

            checklistHelper.update(checklist);
            checklistDbId = checklist.getId();

            // Child rows are deleted before the inserts below; without this, each revision update
            // would add a second copy of every question and attachment.
            deleteQuestions(checklistDbId);
            deleteCollectSignatures(checklistDbId);
            deleteCarImages(checklistDbId);
            deleteChecklistPhotos(checklistDbId);
        }

        if (checklistDbId > 0) {

            // getString gives the array's text, so an empty array still enters, and the parse loop
            // does nothing.
            if(checklistObject.has("questions") && !checklistObject.getString("questions").isEmpty()) {

                Log.d(TAG, "Checklist inserted with id: " + checklistDbId);
                JSONArray questionsArray = checklistObject.getJSONArray("questions");

                parseQuestions(checklistDbId, optionHelper, questionHelper, questionsArray, checkHelper);
            }

            if(checklistObject.has("collect_signatures") && !checklistObject.getString("collect_signatures").isEmpty()) {
                Log.d(TAG, "Checklist has collect_signatures tag");
                JSONArray collectSignaturesArray = checklistObject.getJSONArray("collect_signatures");

                parseCollectSignatures(checklistDbId, signatureHelper, collectSignaturesArray);
            }

            if(checklistObject.has("car_images") && !checklistObject.getString("car_images").isEmpty()) {
                Log.d(TAG, "Checklist has car_images tag");
                JSONArray carImagesArray = checklistObject.getJSONArray("car_images");

                parseCarImages(checklistDbId, carImageHelper, carImagesArray);
            }

            if(checklistObject.has("collect_photos") && !checklistObject.getString("collect_photos").isEmpty()) {
                Log.d(TAG, "Checklist has collect_photos tag");
                JSONArray collectPhotosArray = checklistObject.getJSONArray("collect_photos");

                parseCheckListPhotos(checklistDbId, checklistPhotoHelper, collectPhotosArray, taskId, clientId);
            }
        }

        // Sent on every path that gets this far, including an unchanged revision. The "missing"
        // early return and thrown exceptions skip it.
        Intent broadcast = new Intent("br.com.fenrora.receivers.DOWNLOAD_MESSAGE_COMPLETED");
        getBaseContext().sendBroadcast(broadcast);  // send broaadcast to activities
    }

    /**
     * Stores one CarImage per array element. It is marked uploaded and answered only when its file
     * was downloaded to a non-empty local path.
     */
    private void parseCarImages(long checklistId, CarImageHelper carImageHelper, JSONArray carImagesArray) throws JSONException {

        int carImagesLen = carImagesArray.length();

        for (int i = 0; i < carImagesLen; i++) {

            JSONObject carImageObject = carImagesArray.getJSONObject(i);

            final String carImageExternalUrl = getExternalUrl(carImageObject);
            String carImageExternalUri = this.downloadFromS3AndReturnPath(S3_DEST_FOLDER_CAR_IMAGES, carImageExternalUrl);

            CarImage carImage = new CarImage();

            carImage.setChecklistId(checklistId);
            carImage.setDescription(carImageObject.getString("description"));
            // "front" is uppercased to "FRONT" before the enum lookup; valueOf throws
            // IllegalArgumentException for a value with no matching constant.
            carImage.setType(CarImageType.valueOf(carImageObject.getString("type").toUpperCase()));

            if (carImageExternalUri != null && !carImageExternalUri.equals("")) {
                carImage.setUploaded(true);
                carImage.setAnswered(true);

            } else {
                carImage.setUploaded(false);
                carImage.setAnswered(false);
            }

            carImage.setExternalUrl(carImageExternalUrl);
            carImage.setPath(carImageExternalUri);

            long carImageId = carImageHelper.create(carImage);

            Log.d(TAG, "Car image inserted with id: " + carImageId);
        }
    }

    /**
     * Stores one Signature per array element with its signee, description and order. It is marked
     * uploaded and signed only when the image was downloaded.
     */
    private void parseCollectSignatures(long checklistId, SignatureHelper signatureHelper, JSONArray collectSignaturesArray) throws JSONException {

        int collectSignaturesLen = collectSignaturesArray.length();

        for (int i = 0; i < collectSignaturesLen; i++) {

            JSONObject collectSignatureObject = collectSignaturesArray.getJSONObject(i);
            final String signatureExternalUrl = getExternalUrl(collectSignatureObject);
            String signatureUri = this.downloadFromS3AndReturnPath(S3_DEST_FOLDER_SIGNATURES, signatureExternalUrl);

            Signature signature = new Signature();

            signature.setChecklistId(checklistId);
            signature.setSignee(collectSignatureObject.getString("signee"));
            signature.setDescription(collectSignatureObject.getString("description"));
            signature.setOrder(collectSignatureObject.getInt("order"));

            if (signatureUri != null && !signatureUri.equals("")) {
                signature.setUploaded(true);
                signature.setSigned(true);

            } else {
                signature.setUploaded(false);
                signature.setSigned(false);
            }

            signature.setExternalUrl(signatureExternalUrl);
            signature.setPath(signatureUri);

            long signatureId = signatureHelper.create(signature);
            Log.d(TAG, "Signature inserted with id: " + signatureId);
        }
    }

    /**
     * Returns "" when externalUrl is absent or JSON null; downloadFromS3AndReturnPath then skips
     * the download and returns "".
     */
    private String getExternalUrl(JSONObject element) throws JSONException {
        return (element.has("externalUrl") && !element.isNull("externalUrl")) ? element.getString("externalUrl") : "";
    }

    /**
     * Stores one ChecklistPhoto per element with its label. A successful download also inserts an
     * Image row for the task and client and links it by id, while a failed download leaves the
     * photo with no image id.
     */
    private void parseCheckListPhotos(long checklistId, ChecklistPhotoHelper checklistPhotoHelper, JSONArray chklistPhotosArray, long taskId, String clientId) throws JSONException {

        int chkPhotosLen = chklistPhotosArray.length();

        for (int i = 0; i < chkPhotosLen; i++) {

            JSONObject chkPhotoObject = chklistPhotosArray.getJSONObject(i);
            String photoUri = this.downloadFromS3AndReturnPath(S3_DEST_FOLDER_CHECKLIST_PHOTOS, getExternalUrl(chkPhotoObject));

            ChecklistPhoto chkPhoto = new ChecklistPhoto();
            chkPhoto.setChecklistId(checklistId);
            chkPhoto.setLabel(chkPhotoObject.getString("label"));

            if (photoUri != null && !photoUri.equals("")) {
                Log.i(TAG, "Image successfully saved to: " + photoUri);

                // Seconds since the epoch, passed to the Image as its timestamp.
                long now = new Date().getTime() / 1000;
                Image image = new Image(0, (int)taskId, true, photoUri, true, false, clientId, now);

                ImagesHelper imagesHelper = new ImagesHelper(this);
                long imageId = imagesHelper.insert(image);
                chkPhoto.setImageId(imageId);
            }

            long chkPhotoId = checklistPhotoHelper.create(chkPhoto);
            Log.d(TAG, "ChecklistPhoto inserted with id: " + chkPhotoId);
        }
    }

    /**
     * Inserts each question with its answer and a 0/1 required flag. It adds options for
     * "optional" questions and check items for "multi_check" questions, both matched without
     * regard to case.
     */
    private void parseQuestions(long checklistId, OptionHelper optionHelper, QuestionHelper questionHelper, JSONArray questionsArray, CheckHelper checkHelper) throws JSONException {

        int questionsLen = questionsArray.length();
        for (int i = 0; i < questionsLen; i++) {

            JSONObject questionObject = questionsArray.getJSONObject(i);

            String text = questionObject.getString("text");
            String type = questionObject.getString("type");
            // A question without an answer key is stored with "".
            String answer = (questionObject.has("answer")) ? questionObject.getString("answer") : "";
            int required = 0;

            if(questionObject.has("mandatory")) {
                required = (questionObject.getBoolean("mandatory")) ? 1 : 0;
            }

            long questionId = questionHelper.create(checklistId, answer, text, type, required);
            Log.d(TAG, "Question inserted with id: " + questionId);

            if (type.equalsIgnoreCase("optional")) {
                // An "optional" question must carry an options array of strings; a missing array
                // throws JSONException, and a non-string element fails the String cast.
                JSONArray optionsArray = questionObject.getJSONArray("options");
                for (int j = 0; j < optionsArray.length(); j++) {
                    String optionText = (String) optionsArray.get(j);
                    optionHelper.create(questionId, optionText);
                    Log.d(TAG, "Option Text: " + optionText);
                }
            }

            if(type.equalsIgnoreCase("multi_check")) {

                if(questionObject.has("checks")) {

                    JSONArray checksArray = questionObject.getJSONArray("checks");
                    for (int k = 0; k < checksArray.length(); k++) {

                        JSONObject checkObject = checksArray.getJSONObject(k);
                        // Check items without text are skipped.
                        if(checkObject.has("text")) {

                            String checkText = checkObject.getString("text");
                            String checkAnswer = "";

                            // An answer given as "" is stored as "false", while a check with no
                            // answer key keeps "".
                            if(checkObject.has("answer")) {
                                checkAnswer = checkObject.getString("answer");
                                if(checkAnswer.equals("")) {
                                    checkAnswer = "false";
                                }
                            }

                            checkHelper.create(questionId, checkText, checkAnswer);
                        }
                    }
                }
            }
        }
    }

    private String downloadFromS3AndReturnPath(String dest_folder, String externalUrl) {
        String filePath = "";
        S3Object object;

        if (externalUrl != null && !externalUrl.equals("")) {
            try {
                Uri uri = Uri.parse(externalUrl); // url with the file name on the s3 bucket.
                String imageName = uri.getLastPathSegment();

                final AmazonS3Client client = this.getAmazonS3Client();

                String key = dest_folder + imageName;
                Log.d(TAG, "Key: " + key);

                // An AmazonClientException thrown here happens before filePath is assigned, so the
                // method returns "".
                object = client.getObject(S3_BUCKET, key);

                InputStream objectData = object.getObjectContent();

                Context context = getApplicationContext();
                File path = context.getExternalFilesDir(null);

                filePath = path + "/" + imageName;

                // try-with-resources closes both streams even when the copy throws.
                try (InputStream in = objectData; OutputStream outStr = new FileOutputStream(new File(filePath))) {
                    IOUtils.copy(in, outStr);
                }

            } catch (IOException e) {
                e.printStackTrace();
                // A partly written file is not a download.
                filePath = "";
            } catch (AmazonClientException ex) {
                ex.printStackTrace();
            }
        }

        return filePath;
    }

    @NonNull
    private AmazonS3Client getAmazonS3Client() {

        String awsAccessKeyId = SessionUtils.loadAwsAccessKeyId(getBaseContext());
        String awsSecretAccessKey = SessionUtils.loadAwsSecretAccessKey(getBaseContext());

        BasicAWSCredentials credentials = new BasicAWSCredentials(awsAccessKeyId, awsSecretAccessKey);

        ClientConfiguration clientConfiguration = new ClientConfiguration();
        clientConfiguration.setMaxErrorRetry(3);
        clientConfiguration.setConnectionTimeout(50000);
        clientConfiguration.setSocketTimeout(50000);
        clientConfiguration.setProtocol(Protocol.HTTPS);

        return new AmazonS3Client(credentials, Region.getRegion(Regions.SA_EAST_1), clientConfiguration);
    }

    /**
     * Each delete helper below creates its own database helper and removes rows by the local
     * checklist id.
     */
    private void deleteChecklistPhotos(long checklistId) {
        ChecklistPhotoHelper checklistPhotoHelper = new ChecklistPhotoHelper(getBaseContext());
        checklistPhotoHelper.delete(checklistId);
    }

    private void deleteCarImages(long checklistId) {
        CarImageHelper carImageHelper = new CarImageHelper(getBaseContext());
        carImageHelper.delete(checklistId);
    }

    private void deleteCollectSignatures(long checklistId) {
        SignatureHelper signatureHelper = new SignatureHelper(getBaseContext());
        signatureHelper.delete(checklistId);
    }

    private void deleteQuestions(long checklistId) {
        QuestionHelper questionHelper = new QuestionHelper(getBaseContext());
        questionHelper.delete(checklistId);
    }

    /**
     * Removes only the checklist row; callers delete the child rows separately.
     */
    private void deleteChecklist(long checklistId) {
        ChecklistHelper checklistHelper = new ChecklistHelper(getBaseContext());
        checklistHelper.deleteChecklist(checklistId);
    }

    /**
     * Reads the numeric prefix of a CouchDB revision: "12-abcdef" gives 12. A null or empty
     * revision counts as 1, and a non-numeric prefix makes parseLong throw NumberFormatException.
     */
    private long getRevisionId(String revision) {

        if(revision != null && !revision.equals("")) {
            String[] revisionNumber = revision.split("-");
            return Long.parseLong(revisionNumber[0]);
        }

        return 1;
    }

    /**
     * True when the app's pending JobScheduler jobs include UploadChecklist.JOB_ID. It is false
     * for a null context or below Lollipop, and upload work not held as a scheduled job is not
     * seen.
     */
    public static boolean isUploadChecklistServiceOn(Context context) {

        boolean isServiceOn = false;

        if(context == null) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            List<JobInfo> jobInfoList = scheduler.getAllPendingJobs();

            for (JobInfo jobInfo : jobInfoList) {
                if (jobInfo.getId() == UploadChecklist.JOB_ID) {
                    isServiceOn = true;
                    break;
                }
            }
        }

        if(isServiceOn) {
            Log.d(TAG, "isUploadChecklistServiceOn is true");
        }

        return isServiceOn;
    }

    /**
     * The same pending-job scan as isUploadChecklistServiceOn, but for
     * UploadChecklistAttachment.JOB_ID.
     */
    public static boolean isUploadChecklistAttachmentServiceOn(Context context) {

        boolean isServiceOn = false;

        if(context == null) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            List<JobInfo> jobInfoList = scheduler.getAllPendingJobs();

            for (JobInfo jobInfo : jobInfoList) {
                if (jobInfo.getId() == UploadChecklistAttachment.JOB_ID) {
                    isServiceOn = true;
                    break;
                }
            }
        }

        if(isServiceOn) {
            Log.d(TAG, "isUploadChecklistAttachmentServiceOn is true");
        }

        return isServiceOn;
    }
}

/*
 * Pushes locally stored checklists to two servers: first the full checklist document goes to a
 * document database by authenticated PUT, then a small status record (answered flag, answer time,
 * user, revision number) goes to the task API. The static start methods queue an intent under one
 * job id, waiting in one-second steps while the checklist download job is pending. onHandleWork
 * stores the intent's action in a field and dispatches to one of three handlers. After a
 * successful document PUT the returned revision is saved locally and a status sync follows; on a
 * 409 conflict the current revision is fetched and, if it changed, the upload is retried. Flags on
 * the checklist record which sync steps already succeeded, so later runs skip them.
 */
package br.com.fenrora.services.checklists;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.JobIntentService;

import br.com.fenrora.database.helpers.CarImageHelper;
import br.com.fenrora.database.helpers.CheckHelper;
import br.com.fenrora.database.helpers.ChecklistHelper;
import br.com.fenrora.database.helpers.ChecklistPhotoHelper;
import br.com.fenrora.database.helpers.ImagesHelper;
import br.com.fenrora.database.helpers.OptionHelper;
import br.com.fenrora.database.helpers.QuestionHelper;
import br.com.fenrora.database.helpers.SignatureHelper;
import br.com.fenrora.exceptions.ImageNotFoundException;
import br.com.fenrora.models.CarImage;
import br.com.fenrora.models.Check;
import br.com.fenrora.models.Checklist;
import br.com.fenrora.models.ChecklistPhoto;
import br.com.fenrora.models.Image;
import br.com.fenrora.models.Option;
import br.com.fenrora.models.Question;
import br.com.fenrora.models.Signature;
import br.com.fenrora.models.User;
import br.com.fenrora.preferences.PreferencesManager;
import br.com.fenrora.services.R;
import br.com.fenrora.utils.SessionUtils;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An {@link JobIntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class UploadChecklist extends JobIntentService {
    /**
     * All three start methods enqueue under this one id; JobIntentService.enqueueWork expects the
     * same id for every call to a given service class, and the queued intents are then handled one
     * after another.
     */
    public static final int JOB_ID = 1008;
    /**
     * Wait in milliseconds between checks for a pending download job; a start method re-posts
     * itself with this delay for as long as that job stays pending.
     */
    public static final int DELAY_MILLIS = 1000;
    /**
     * Media type for every PUT body, both the database document and the status record.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    public static final String AUTHORIZATION = "Authorization";
    public static final String SLASH = "/";
    public static final String CAR_IMAGES = "car_images";
    public static final String COLLECT_SIGNATURES = "collect_signatures";
    public static final String COLLECT_PHOTOS = "collect_photos";
    public static final String EXTERNAL_URL = "externalUrl";
    public static final String MESSAGE_DOWNLOAD_CHECKLIST_IS_RUNNING = "DownloadChecklist is running. Waiting a while...";
    public static final String BODY = "BODY: ";
    private static final String TAG = UploadChecklist.class.getName();
    /**
     * Basic-auth user name sent, with PASSWORD, in every request to the document database, both
     * the upload PUT and the revision GET.
     */
    private static final String USER = "<COUCHDB_USER>";
    private static final String PASSWORD = "<COUCHDB_PASSWORD>";
    private static final String COUCHDB_HOST = "db-host.example";
    private static final int PORT = 6984;
    private static final String COLLECTION = "checklists";
    private static final String PROTOCOL = "https";
    /**
     * Intent actions dispatched by onHandleWork; the chosen one is also kept in the action field
     * and steers the follow-up sync and retry.
     */
    private static final String UPLOAD_CHECKLIST = "br.com.fenrora.tasks.services.action.UPLOAD_CHECKLIST";
    private static final String UPLOAD_CHECKLIST_PARTIAL = "br.com.fenrora.tasks.services.action.UPLOAD_CHECKLIST_PARTIAL";
    private static final String UPLOAD_ALL_CHECKLIST = "br.com.fenrora.tasks.services.action.UPLOAD_ALL_CHECKLIST";
    /**
     * Bucket and folder used to build each photo's externalUrl in checklistPhotosToJson; only the
     * local file name is appended to them.
     */
    private static final String S3_BUCKET = "example-files";
    private static final String S3_DEST_FOLDER_CHECKLIST_PHOTOS = "mobile-photos/";

    /**
     * Intent extra key carrying the checklist's external id, which is also the document id in the
     * database URL.
     */
    private static final String CHECKLIST_ID = "br.com.fenrora.tasks.services.extra.CHECKLIST_ID";
    /**
     * Set at the start of every onHandleWork call and read later by synchronizeChecklist,
     * reuploadChecklist and the 409 branch of the partial upload, so the same handler behaves
     * differently per action; it is null if the intent had no action.
     */
    private String action;


    /**
     * Starts this service to perform action UploadChecklist in background. If the service is already performing a task this action will
     * be queued.
     */
    public static void startUploadAllChecklistsAction(Context context) {
        // While a download job is pending, this call re-posts itself on the main thread every
        // DELAY_MILLIS, so the upload is queued only after that job has left the pending list.
        if (!isDownloadChecklistServiceOn(context)) {
            Log.d(TAG, "startUploadAllChecklistsAction called");
            Intent intent = new Intent(context, UploadChecklist.class);
            intent.setAction(UPLOAD_ALL_CHECKLIST);
            JobIntentService.enqueueWork(context, UploadChecklist.class, JOB_ID, intent);
        } else {
            Log.d(TAG, MESSAGE_DOWNLOAD_CHECKLIST_IS_RUNNING);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> startUploadAllChecklistsAction(context), DELAY_MILLIS);
        }
    }

    /**
     * Same as the full-upload start but with the partial action; a null context drops the request
     * and nothing is queued.
     */
    public static void startUploadChecklistPartialAction(Context context, String checklistId) {
        if (context != null) {
            if (!isDownloadChecklistServiceOn(context)) {
                Log.d(TAG, "startUploadChecklistAction called");
                Intent intent = new Intent(context, UploadChecklist.class);
                intent.setAction(UPLOAD_CHECKLIST_PARTIAL);
                intent.putExtra(CHECKLIST_ID, checklistId);
                JobIntentService.enqueueWork(context, UploadChecklist.class, JOB_ID, intent);
            } else {
                Log.d(TAG, MESSAGE_DOWNLOAD_CHECKLIST_IS_RUNNING);
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(() -> startUploadChecklistPartialAction(context, checklistId), DELAY_MILLIS);
            }
        }
    }

    /**
     * Starts this service to perform action UploadChecklist with the given parameters. If the service is already
     * performing a task this action will be queued.
     */
    public static void startUploadChecklistAction(Context context, String checklistId) {
        // A null context drops the request; the checklist id itself is not checked and travels as
        // an extra.
        if (context != null) {
            if (!isDownloadChecklistServiceOn(context)) {
                Log.d(TAG, "startUploadChecklistAction called");
                Intent intent = new Intent(context, UploadChecklist.class);
                intent.setAction(UPLOAD_CHECKLIST);
                intent.putExtra(CHECKLIST_ID, checklistId);
                JobIntentService.enqueueWork(context, UploadChecklist.class, JOB_ID, intent);
            } else {
                Log.d(TAG, MESSAGE_DOWNLOAD_CHECKLIST_IS_RUNNING);
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(() -> startUploadChecklistAction(context, checklistId), DELAY_MILLIS);
            }
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Stored in the field before dispatch because methods called deeper in the chain read it;
        // an intent with any other action does nothing.
        action = intent.getAction();
        if (UPLOAD_CHECKLIST.equals(action)) {
            final String checklistId = intent.getStringExtra(CHECKLIST_ID);
            handleUploadChecklistAction(checklistId);
        } else if (UPLOAD_CHECKLIST_PARTIAL.equals(action)) {
            final String checklistId = intent.getStringExtra(CHECKLIST_ID);
            handleUploadPartialChecklistAction(checklistId);
        } else if (UPLOAD_ALL_CHECKLIST.equals(action)) {
            handleUploadAllChecklistsAction();
        }
    }

    /**
     * Handle action UploadChecklist in the provided background thread with the provided
     * parameters.
     */
    private void handleUploadPartialChecklistAction(final String checklistId) {
        Response response = null;
        try {
            // Document URL: base from the couchdb_url resource, then the collection and the
            // checklist's external id, e.g. base/checklists/abc.
            final String url = getString(R.string.couchdb_url) + SLASH + COLLECTION + SLASH + checklistId;
            final String authorization = Credentials.basic(USER, PASSWORD);
            OkHttpClient client = new OkHttpClient();
            ChecklistHelper checklistHelper = new ChecklistHelper(getBaseContext());
            Checklist checklist = checklistHelper.get(checklistId);
            // The body is the stored checklist JSON with local answers merged in; a JSONException
            // here ends the attempt with only a log entry.
            final String body = checklistToJson(checklist);
            Log.d(TAG, "handleUploadPartialChecklistAction URL: " + url);
            Log.d(TAG, BODY + body);
            RequestBody requestBody = RequestBody.create(JSON, body);
            Request putRequest = new Request.Builder()
                    .url(url)
                    .addHeader(AUTHORIZATION, authorization)
                    .put(requestBody)
                    .build();
            response = client.newCall(putRequest).execute();
            int responseCode = response.code();
            Log.d(TAG, "COUCHDB response: " + response);
            // Integer division groups all 2xx codes: 201 / 100 is 2, so both 200 and 201 count as
            // success, while 409 / 100 is 4 and falls to the next branch.
            if (responseCode / 100 == 2) {
                if (response.body() != null) {
                    Log.i(TAG, "Checklist upload partially successfully");
                    // The new revision comes from the ETag header with its quotes stripped, e.g.
                    // "\"2-x\"" becomes 2-x; a missing header throws NullPointerException, which
                    // the generic catch only logs, so no revision is stored.
                    String revision = Objects.requireNonNull(response.headers().get("Etag")).replace("\"","");
                    Log.d(TAG, "handleUploadPartialChecklistAction: Revision to be updated " + revision);
                    checklist.setRevision(revision);
                    // Persisted before the status sync, which reads the revision from this same
                    // object and turns it into revision_id.
                    checklistHelper.update(checklist);
                    Log.i(TAG, "Checklist updated " + checklist.getRevision());
                    // The partial upload always follows with the partial status sync, whatever the
                    // action field says; that sync does nothing if the checklist is already
                    // upload-synced.
                    handleSynchronizePartialChecklistAction(checklist);
                }
            } else if (responseCode == 409) {
                Log.d(TAG, "handleUploadChecklistAction: response is 409, synchronizing couchdb. Action is " + action);
                // Remembered to tell whether the fetch below learned a newer revision;
                // resynchronizeCouchDb changes the object only when it reads a _rev.
                final String oldRevision = checklist.getRevision();
                resynchronizeCouchDb(checklist);
                // Saved locally even when the revision did not change.
                checklistHelper.update(checklist);
                if (Objects.equals(oldRevision, checklist.getRevision())) {
                    // Only a fetched revision can end the conflict; without one the retry waits for a later run.
                } else if (action != null && action.equals(UPLOAD_CHECKLIST)) {
                    // The retry still branches on the action field, so a conflict reached here
                    // from an UPLOAD_CHECKLIST run retries with the full handler; each retry can
                    // meet another 409 and repeat this cycle as long as the fetched revision keeps
                    // changing.
                    Log.d(TAG, "handleUploadChecklistAction: called handleSynchronizeAnsweredChecklistAction");
                    handleUploadChecklistAction(checklist.getExternalId());
                } else if (action != null && action.equals(UPLOAD_CHECKLIST_PARTIAL)) {
                    handleUploadPartialChecklistAction(checklist.getExternalId());
                    Log.d(TAG, "handleUploadChecklistAction: called handleSynchronizePartialChecklistAction");
                } else {
                    handleUploadAllChecklistsAction();
                    Log.d(TAG, "handleUploadChecklistAction: called handleSynchronizeAllChecklistAction");
                }
            } else {
                // Other codes, e.g. 401 or 500, are only logged with their body; no flag changes,
                // so the checklist stays as it was for a later run.
                Log.d(TAG, "HTTP Code: " + responseCode);
                String responseBody;
                if (response.body() != null) {
                    responseBody = response.body().string();
                    Log.d(TAG, responseBody);
                }
            }
        } catch (IOException | JSONException e) {
            // Both catches only log and nothing is rethrown, so onHandleWork returns normally and
            // the work item finishes.
            Log.e(TAG, e.getMessage(), e);
        } catch (Exception e) {
            Log.e(TAG, "handleUploadPartialChecklistAction: " +  e.getMessage(), e);
        } finally {
            // Closes the response on every path; after an early exception it is still null and
            // nothing happens.
            closeResponse(response);
        }
    }

    /**
     * Null-safe so the finally blocks can run before any call returned a response.
     */
    private void closeResponse(Response response) {
        if (response != null) {
            response.close();
        }
    }

    /**
     * Full upload: the same PUT as the partial handler, but success hands off to
     * synchronizeChecklist, which picks the status sync by action, and a conflict retries through
     * reuploadChecklist.
     */
    private void handleUploadChecklistAction(final String checklistId) {
        Response response = null;
        try {
            final String url = getString(R.string.couchdb_url) + SLASH + COLLECTION + SLASH + checklistId;
            final String authorization = Credentials.basic(USER, PASSWORD);
            OkHttpClient client = new OkHttpClient();
            ChecklistHelper checklistHelper = new ChecklistHelper(getBaseContext());
            Checklist checklist = checklistHelper.get(checklistId);
            final String body = checklistToJson(checklist);
            Log.d(TAG, "handleUploadChecklistAction URL: " + url);
            Log.d(TAG, BODY + body);
            RequestBody requestBody = RequestBody.create(JSON, body);
            Request putRequest = new Request.Builder()
                    .url(url)
                    .addHeader(AUTHORIZATION, authorization)
                    .put(requestBody)
                    .build();
            response = client.newCall(putRequest).execute();
            int responseCode = response.code();
            if (responseCode / 100 == 2) {
                if (response.body() != null) {
                    Log.i(TAG, "Updating checklist upload property");
                    // Revision from the ETag with quotes removed; set before synchronizeChecklist
                    // so the status record carries the new revision number.
                    checklist.setRevision(Objects.requireNonNull(response.headers().get("Etag")).replace("\"",""));
                    synchronizeChecklist(checklist);
                    // Saved after the sync so flags changed by synchronizeChecklist (answered,
                    // answered-sync) are persisted even when the status call fails; on success the
                    // sync has already stored the same object.
                    checklistHelper.update(checklist);
                }
            } else if (responseCode == 409) {
                Log.d(TAG, "handleUploadChecklistAction: response is 409, synchronizing couchdb. Action is " + action);
                final String oldRevision = checklist.getRevision();
                // Same conflict handling as the partial handler: fetch the current revision into
                // the object and save it before deciding on a retry.
                resynchronizeCouchDb(checklist);
                checklistHelper.update(checklist);
                Log.d(TAG, "handleUploadChecklistAction: Couch db synchronized and revision is " + checklist.getRevision());
                // Only a fetched revision can end the conflict; without one the retry waits for a later run.
                if (!Objects.equals(oldRevision, checklist.getRevision())) {
                    // Retry goes by action: this handler for UPLOAD_CHECKLIST, the partial one for
                    // UPLOAD_CHECKLIST_PARTIAL, and for any other action, upload-all included, the
                    // whole upload-all pass runs again.
                    reuploadChecklist(checklist);
                }
            } else {
                Log.d(TAG, "HTTP Code: " + responseCode);
                String responseBody;
                if (response.body() != null) {
                    responseBody = response.body().string();
                    Log.d(TAG, responseBody);
                }
            }
        } catch (IOException | JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (Exception e) {
            Log.e(TAG, "handleUploadChecklistAction: " +  e.getMessage(), e);
        } finally {
            closeResponse(response);
        }
    }

    /**
     * Chooses the status sync after a successful document upload. For a full upload the checklist
     * is marked answered and its answered-sync flag cleared, so the answered sync sends even if it
     * was sent before; for any other action both syncs run, partial first.
     */
    private void synchronizeChecklist(Checklist checklist) {
        if (action != null && action.equals(UPLOAD_CHECKLIST)) {
            checklist.setAnswered(true);
            checklist.setAnsweredSync(false);
            handleSynchronizeAnsweredChecklistAction(checklist);
        } else if (action != null && action.equals(UPLOAD_CHECKLIST_PARTIAL)) {
            handleSynchronizePartialChecklistAction(checklist);
        } else {
            handleSynchronizeAllChecklistAction(checklist);
        }
    }

    /**
     * Under upload-all this reruns the loop over every stored checklist, not just the one that
     * conflicted.
     */
    private void reuploadChecklist(Checklist checklist) {
        if (action != null && action.equals(UPLOAD_CHECKLIST)) {
            handleUploadChecklistAction(checklist.getExternalId());
        } else if (action != null && action.equals(UPLOAD_CHECKLIST_PARTIAL)) {
            handleUploadPartialChecklistAction(checklist.getExternalId());
        } else {
            handleUploadAllChecklistsAction();
        }
    }

    /**
     * For each stored checklist: one not yet upload-synced gets the full document upload, which
     * then syncs status; one upload-synced but not answered-synced gets only the answered sync;
     * one with both flags set is skipped. An empty list does nothing.
     */
    private void handleUploadAllChecklistsAction() {
        Log.i(TAG, "handleUploadAllChecklistsAction called");
        ChecklistHelper checklistHelper = new ChecklistHelper(getBaseContext());
        final List<Checklist> checklists = checklistHelper.getAll();
        for (final Checklist checklist : checklists) {
            Log.d(TAG, "Checklist: " + checklist.getExternalId() + " answered: " + checklist.isAnswered() + " uploaded: " + checklist.isUploaded() +
                    " uploaded_sync: " + checklist.isUploadedSync() + " answered_sync: " + checklist.isAnsweredSync());
            if (!checklist.isUploadedSync()) {
                Log.d(TAG, "Uploading checklist: " + checklist.getExternalId());
                // The handler reloads the checklist by id, so the object from this list is not the
                // one it updates.
                handleUploadChecklistAction(checklist.getExternalId());
            } else if (!checklist.isAnsweredSync()) {
                Log.d(TAG, "Answering checklist: " + checklist.getExternalId());
                handleSynchronizeAnsweredChecklistAction(checklist);
            }
        }
    }

    private void handleSynchronizePartialChecklistAction(Checklist checklist) {
        // Skipped once the checklist is upload-synced. On a 2xx the checklist is saved as
        // upload-synced.
        if (!checklist.isUploadedSync()) {
            Response response = null;
            try {
                // User and API key come from stored session data; the check below stops the sync
                // before any request when either is unusable.
                User user = SessionUtils.loadUser(getBaseContext());
                final String apiKey = SessionUtils.loadApiKey(getBaseContext());
                final String protocol = getString(R.string.protocol);
                final String host = getString(R.string.host);
                // The return still passes through finally, where response is null and closing is
                // skipped.
                if (checkUserServiceAvailability(user, apiKey)) return;
                final String checklistId = checklist.getExternalId();
                // Status endpoint path: client id from the session user, then the checklist's
                // service id and external id, e.g. .../clients/7/tasks/12/checklists/abc.
                final String urlSynchronize = protocol + "://" + host + "/app/api/v4.2/clients/" + user.getClientId()
                        + "/tasks/" + checklist.getServiceId() + "/checklists/" + checklistId;
                Log.i(TAG, urlSynchronize);
                OkHttpClient client = new OkHttpClient();
                // Body holds answered, an optional answered_at, mobile_user_id and revision_id,
                // built by synchronizeChecklistToJson.
                final String body = synchronizeChecklistToJson(checklist, user.getId());
                Log.d(TAG, "handleSynchronizePartialChecklistAction URL: " + urlSynchronize);
                Log.d(TAG, BODY + body);
                RequestBody requestBody = RequestBody.create(JSON, body);
                // The API key is sent as the raw Authorization header value, not as basic
                // credentials.
                Request putRequest = new Request.Builder()
                        .url(urlSynchronize)
                        .addHeader(AUTHORIZATION, apiKey)
                        .put(requestBody)
                        .build();
                response = client.newCall(putRequest).execute();
                if (response.code() / 100 == 2) {
                    Log.i(TAG, "Updating checklist upload property as uploaded");
                    ChecklistHelper checklistHelperUpdate = new ChecklistHelper(getBaseContext());
                    // Only the uploaded-sync flag changes; a failed call leaves it false, so the
                    // next upload-all pass picks the checklist up again through the full upload.
                    checklist.setUploadedSync(true);
                    checklistHelperUpdate.update(checklist);
                } else {
                    final String responseStr = response.toString();
                    Log.i(TAG, "Could not synchronize checklist " + checklistId + ". Retry will happen automatically.");
                    if (response.body() != null) {
                        String msg = "Error while trying to sync: " + responseStr + " - " + response.body().toString();
                        Log.d(TAG, msg);
                    }
                }
            } catch (IOException | JSONException e) {
                Log.e(TAG, e.getMessage(), e);
            } catch (Exception e) {
                Log.e(TAG, "handleSynchronizePartialChecklistAction: " +  e.getMessage(), e);
            } finally {
                closeResponse(response);
            }
        }
    }

    /**
     * Returns true when the sync must stop: no stored user, user not logged in, or a null or empty
     * API key; false means both values can be used.
     */
    private boolean checkUserServiceAvailability(User user, final String apiKey) {
        if (user == null) {
            Log.w(TAG, "Utility not found");
            return true;
        } else if (!SessionUtils.isUserLogged(getBaseContext())) {
            Log.w(TAG, "User is not logged");
            return true;
        } else if (TextUtils.isEmpty(apiKey)) {
            Log.w(TAG, "API Key is empty.");
            return true;
        }
        return false;
    }

    /**
     * Fetches the current database document and copies its _rev into the object so a conflicting
     * PUT can be retried. Nothing is saved here; callers persist the object. Any failure, a
     * timeout included, is only logged and leaves the revision as it was.
     */
    private void resynchronizeCouchDb(Checklist checklist) {
        Response response = null;
        try {
            final String checklistId = checklist.getExternalId();
            // Per-checklist preference keyed by "checklist_missing" plus the id; the fetch runs
            // only when it reads as empty, otherwise the checklist is skipped, the revision stays
            // unchanged and the caller does not retry.
            final String checklistIdMissing = PreferencesManager.getString(getBaseContext(), "checklist_missing" + checklistId);
            if (checklistIdMissing.equals("")) {
                Log.d(TAG, "downloadCouchDb called for: " + checklistId);
                final String url = getString(R.string.couchdb_url) + SLASH + COLLECTION + SLASH + checklistId;
                final String authorization = Credentials.basic(USER, PASSWORD);
                // 30-second connect and read timeouts, unlike the default clients used for the
                // PUTs.
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();
                Request request = new Request.Builder()
                        .url(url)
                        .addHeader(AUTHORIZATION, authorization)
                        .build();
                response = client.newCall(request).execute();
                int responseCode = response.code();
                Log.i(TAG, "CouchDB status response: " + responseCode);
                // The body is parsed whatever the status code, so an error reply is also handed to
                // parseResponse.
                if (response.body() != null) {
                    final String body = response.body().string();
                    Log.d(TAG, "downloadCouchDb URL: " + url);
                    Log.d(TAG, BODY + body);
                    parseResponse(body, checklist);
                } else {
                    Log.i(TAG, "Could not get response or body while downloading from the repository");
                }
            } else {
                Log.i(TAG, "Checklist is missing in couchdb: " + checklistIdMissing + ". Skipping...");
            }
        } catch (Exception e) {
            Log.e(TAG, "downloadCouchDb: " +  e.getMessage(), e);
        } finally {
            closeResponse(response);
        }
    }

    /**
     * Skips the update only when the body has both "error" and "reason" and the reason is
     * "missing", e.g. {"error":"not_found","reason":"missing"}; any other body must contain
     * "_rev", or getString throws JSONException, which the caller logs.
     */
    private void parseResponse(String body, Checklist checklist) throws JSONException {
        final JSONObject jsonObject = new JSONObject(body);
        if (!jsonObject.has("error") || !jsonObject.has("reason") || !jsonObject.getString("reason").equals("missing")) {
            String revision = jsonObject.getString("_rev");
            Log.d(TAG, "parseResponse: old revision: " + checklist.getRevision() + ", new revision: " + revision);
            checklist.setRevision(revision);
        }
    }

    /**
     * Handle action UploadChecklist in the provided background thread with the provided
     * parameters.
     */
    private void handleSynchronizeAnsweredChecklistAction(Checklist checklist) {
        // Runs only while the answered-sync flag is false. The answer time is stamped after the
        // call succeeds, so the body sent in this call carries the previous answeredAt, or none
        // when it was 0.
        if (!checklist.isAnsweredSync()) {
            Response response = null;
            try {
                User user = SessionUtils.loadUser(getBaseContext());
                final String apiKey = SessionUtils.loadApiKey(getBaseContext());
                final String protocol = getString(R.string.protocol);
                final String host = getString(R.string.host);
                if (checkUserServiceAvailability(user, apiKey)) return;
                final String checklistId = checklist.getExternalId();
                final String urlSynchronize = protocol + "://" + host + "/app/api/v4.2/clients/" + user.getClientId()
                        + "/tasks/" + checklist.getServiceId() + "/checklists/" + checklistId;
                Log.i(TAG, urlSynchronize);
                OkHttpClient client = new OkHttpClient();
                final String body = synchronizeChecklistToJson(checklist, user.getId());
                Log.d(TAG, "handleSynchronizeAnsweredChecklistAction URL: " + urlSynchronize);
                Log.d(TAG, BODY + body);
                RequestBody requestBody = RequestBody.create(JSON, body);
                Request putRequest = new Request.Builder()
                        .url(urlSynchronize)
                        .addHeader(AUTHORIZATION, apiKey)
                        .put(requestBody)
                        .build();
                response = client.newCall(putRequest).execute();
                // On a 2xx the flag is set, answeredAt becomes the current time in seconds, and
                // the checklist is saved; any other code leaves the flag false for a later
                // attempt.
                if (response.code() / 100 == 2) {
                    Log.i(TAG, "Updating checklist upload property as answered");
                    ChecklistHelper checklistHelperUpdate = new ChecklistHelper(getBaseContext());
                    checklist.setAnsweredSync(true);
                    checklist.setAnsweredAt(getTimeToLong(new Date()));
                    checklistHelperUpdate.update(checklist);
                } else {
                    final String responseStr = response.toString();
                    Log.i(TAG, "Could not synchronize checklist " + checklistId + ". Retry will happen automatically.");
                    if (response.body() != null) {
                        String msg = "Error while trying to sync: " + responseStr + " - " + response.body().toString();
                        Log.d(TAG, msg);
                    }
                }
            } catch (IOException | JSONException e) {
                Log.e(TAG, e.getMessage(), e);
            } catch (Exception e) {
                Log.e(TAG, "handleSynchronizeAnsweredChecklistAction: " +  e.getMessage(), e);
            } finally {
                closeResponse(response);
            }
        }
    }

    /**
     * Partial sync first, then answered; each checks its own flag, so either can be skipped, and a
     * failure in the first does not stop the second.
     */
    private void handleSynchronizeAllChecklistAction(Checklist checklist) {
        // Sync Checklist Partial
        handleSynchronizePartialChecklistAction(checklist);
        // Sync Checklist Answered
        handleSynchronizeAnsweredChecklistAction(checklist);
    }

    /**
     * Epoch milliseconds to whole seconds by integer division, e.g. 5999 ms gives 5.
     */
    private long getTimeToLong(Date currentDate) {
        return currentDate.getTime() / 1000;
    }

    /**
     * answered is sent as 1 or 0; answered_at is left out while 0 or negative; mobile_user_id
     * falls back to the session user id when the checklist has none above 0.
     */
    private String synchronizeChecklistToJson(Checklist checklist, final long userId) throws JSONException {
        final long answeredAt = checklist.getAnsweredAt();
        final JSONObject json = new JSONObject();
        json.put("answered", getChecklistAnsweredIntValue(checklist.isAnswered()));
        if (answeredAt > 0) {
            json.put("answered_at", answeredAt);
        }
        json.put("mobile_user_id", checklist.getMobileUserId() > 0 ? checklist.getMobileUserId() : userId);
        json.put("revision_id", getRevisionId(checklist.getRevision()));
        return json.toString();
    }

    /**
     * Numeric prefix of a revision such as "3-abc", which gives 3; null or empty gives 1, and a
     * revision with no dash is parsed whole, so "7" gives 7. A non-numeric prefix throws
     * NumberFormatException, which the calling sync handler logs.
     */
    private long getRevisionId(final String revision) {
        long revisionId = 1L;
        if (revision != null && !revision.equals("")) {
            Log.d(TAG, "getRevisionId: revision to be converted " + revision);
            String[] revSplit = revision.split("-");
            revisionId = Long.parseLong(revSplit[0]);
        }
        return revisionId;
    }

    /**
     * Starts from the checklist's stored JSON body and overwrites questions and _rev with local
     * data. Signatures and car images replace the body's arrays only when the body already has
     * those keys; photos replace them only when the key exists and at least one local photo is
     * stored, otherwise the body's own value stays. checklist_answered_payload is always dropped.
     */
    private String checklistToJson(Checklist checklist) throws JSONException {
        final QuestionHelper questionHelper = new QuestionHelper(getBaseContext());
        List<Question> questions = questionHelper.getAllByChecklist(checklist.getId());
        final JSONObject json = new JSONObject(checklist.getBody());
        json.remove("questions");
        json.put("questions", questionsToJson(questions));
        json.remove("_rev");
        // The locally stored revision; a stale one makes the database answer 409, which starts the
        // conflict path.
        json.put("_rev", checklist.getRevision());
        // Signatures
        if (json.has(COLLECT_SIGNATURES)) {
            final SignatureHelper signatureHelper = new SignatureHelper(getBaseContext());
            List<Signature> signatures = signatureHelper.getAllByChecklist(checklist.getId());
            json.remove(COLLECT_SIGNATURES);
            json.put(COLLECT_SIGNATURES, signaturesToJson(signatures));
        }
        // Car images
        if (json.has(CAR_IMAGES)) {
            final CarImageHelper carImageHelper = new CarImageHelper(getBaseContext());
            List<CarImage> carImages = carImageHelper.getAllByChecklist(checklist.getId());
            json.remove(CAR_IMAGES);
            json.put(CAR_IMAGES, carImagesToJson(carImages));
        }
        // Photos
        if (json.has(COLLECT_PHOTOS)) {
            final ChecklistPhotoHelper checklistPhotoHelper = new ChecklistPhotoHelper(getBaseContext());
            List<ChecklistPhoto> checklistPhotos = checklistPhotoHelper.getAllByChecklist(checklist.getId());
            JSONArray array = checklistPhotosToJson(checklistPhotos);
            if (array.length() > 0) {
                json.remove(COLLECT_PHOTOS);
                json.put(COLLECT_PHOTOS, array);
            }
        }
        // Payload
        if (json.has("checklist_answered_payload")) {
            json.remove("checklist_answered_payload");
        }
        return json.toString();
    }

    /**
     * One object per car image with type, description and externalUrl, in list order.
     */
    private JSONArray carImagesToJson(List<CarImage> carImages) throws JSONException {
        JSONArray carImagesJson = new JSONArray();
        for (CarImage image : carImages) {
            JSONObject carImageJson = new JSONObject();
            carImageJson.put("type", image.getType());
            carImageJson.put("description", image.getDescription());
            carImageJson.put(EXTERNAL_URL, image.getExternalUrl());
            carImagesJson.put(carImageJson);
        }
        return carImagesJson;
    }

    /**
     * One object per signature with signee, description, externalUrl and order, in the order the
     * helper returned them.
     */
    private JSONArray signaturesToJson(List<Signature> signatures) throws JSONException {
        JSONArray signaturesJson = new JSONArray();
        for (Signature signature : signatures) {
            JSONObject signatureJson = new JSONObject();
            signatureJson.put("signee", signature.getSignee());
            signatureJson.put("description", signature.getDescription());
            signatureJson.put(EXTERNAL_URL, signature.getExternalUrl());
            signatureJson.put("order", signature.getOrder());
            signaturesJson.put(signatureJson);
        }
        return signaturesJson;
    }

    /**
     * Every photo gets its label; an externalUrl is added only when its image id is above 0 and
     * that image has a non-empty path.
     */
    private JSONArray checklistPhotosToJson(List<ChecklistPhoto> checklistPhotos) throws JSONException {
        JSONArray checklistPhotosJson = new JSONArray();
        for (ChecklistPhoto photo : checklistPhotos) {
            JSONObject photoJson = new JSONObject();
            photoJson.put("label", photo.getLabel());
            // A photo whose image is missing is sent with its label only, like one without an image.
            try {
                if (photo.getImageId() > 0) {
                    Image image = new ImagesHelper(getBaseContext()).get(photo.getImageId());
                    if (image.getPath() != null && !image.getPath().isEmpty()) {
                        // Only the last path segment is kept, e.g. a path ending in /x/pic.jpg
                        // gives pic.jpg, which is appended to the bucket and folder.
                        String[] paths = image.getPath().split(SLASH);
                        photoJson.put(EXTERNAL_URL, "s3://" + S3_BUCKET + "/" + S3_DEST_FOLDER_CHECKLIST_PHOTOS + paths[paths.length - 1]);
                    }
                }
            } catch (ImageNotFoundException e) {
                e.printStackTrace();
            }
            checklistPhotosJson.put(photoJson);
        }
        return checklistPhotosJson;
    }

    /**
     * Every question gets text, answer and type; extra fields depend on the type, compared without
     * case: essay adds mandatory, optional adds options as an array of option texts, multi_check
     * adds mandatory and checks. Other types get only the three base fields.
     */
    private JSONArray questionsToJson(List<Question> questions) throws JSONException {
        OptionHelper optionHelper = new OptionHelper(getBaseContext());
        JSONArray questionsJson = new JSONArray();
        for (Question question : questions) {
            String type = question.getType();
            JSONObject questionJson = new JSONObject();
            questionJson.put("text", question.getText());
            questionJson.put("answer", question.getAnswer());
            questionJson.put("type", type);
            if (question.getType().equalsIgnoreCase("essay")) {
                // Mandatory is stored as an int; any non-zero value becomes true.
                boolean isMandatory = question.getMandatory() != 0;
                Log.d(TAG, "Essay question mandatory: " + isMandatory);
                questionJson.put("mandatory", isMandatory);
            }
            if (type.equalsIgnoreCase("optional")) {
                // Options are loaded per question by its local id and sent as plain texts in the
                // order returned.
                List<Option> options = optionHelper.getAllByQuestion(question.getId());
                JSONArray optionsJson = new JSONArray();
                for (Option option : options) {
                    optionsJson.put(option.getText());
                }
                questionJson.put("options", optionsJson);

            }
            if (question.getType().equalsIgnoreCase("multi_check")) {
                // A new CheckHelper per multi_check question; each check becomes an object with
                // its text and answer.
                CheckHelper checkHelper = new CheckHelper(getBaseContext());
                boolean isMandatory = question.getMandatory() != 0;
                Log.d(TAG, "Multi Check question mandatory: " + isMandatory);
                questionJson.put("mandatory", isMandatory);
                List<Check> checks = checkHelper.getAllByQuestion(question.getId());
                JSONArray checksJson = new JSONArray();
                for (Check check : checks) {
                    JSONObject checkJson = new JSONObject();
                    checkJson.put("text", check.getText());
                    checkJson.put("answer", check.getAnswer());
                    checksJson.put(checkJson);
                }
                questionJson.put("checks", checksJson);
            }
            questionsJson.put(questionJson);
        }
        return questionsJson;
    }

    /**
     * True only when a job with the download service's id is pending in the JobScheduler; a null
     * context or an API level below Lollipop gives false. The start methods use it to hold uploads
     * back while a download is waiting.
     */
    public static boolean isDownloadChecklistServiceOn(Context context) {
        if (context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            for (JobInfo jobInfo : scheduler.getAllPendingJobs()) {
                // 1024 is the job id of the checklist download service
                if (jobInfo.getId() == DownloadChecklist.JOB_ID) {
                    Log.d(TAG, "isUploadChecklistServiceOn is true");
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Maps the answered flag to the 1 or 0 the status record sends.
     */
    private int getChecklistAnsweredIntValue(boolean isAnswered) {
        return isAnswered ? 1 : 0;
    }

}

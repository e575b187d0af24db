/*
 * Pulls the logged-in mobile user's tasks from a REST API into local storage, keeps related
 * checklists, messages, audio messages, attributions, statuses and images in step, and decides
 * whether a task's checklist may be filled in. downloadLastTasks loads the session user, sends an
 * authenticated GET and passes the response to parseHttpResponse. On a 200 reply,
 * parseHttpResponse first marks every local task for swap, then upserts each task row with swap
 * set to 0, and, only if the whole JSON parsed, asks TaskHelper for canceled tasks and starts the
 * swap service. The user field is set only in downloadLastTasks and is read while parsing
 * attributions and statuses, so it must be loaded before parseHttpResponse reaches those parts.
 * isChecklistAllowedToAudit and getCurrentStatus derive a task's stage from its stored time
 * columns, and showChecklistNotAllowedDialog explains a refusal.
 */
package br.com.fenrora.utils;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import br.com.fenrora.contentprovider.BaseContentProvider;
import br.com.fenrora.database.helpers.AttributionHelper;
import br.com.fenrora.database.helpers.AudioMessagesHelper;
import br.com.fenrora.database.helpers.CarImageHelper;
import br.com.fenrora.database.helpers.ChecklistHelper;
import br.com.fenrora.database.helpers.ChecklistPhotoHelper;
import br.com.fenrora.database.helpers.ImagesHelper;
import br.com.fenrora.database.helpers.QuestionHelper;
import br.com.fenrora.database.helpers.SignatureHelper;
import br.com.fenrora.database.helpers.StatusHelper;
import br.com.fenrora.database.helpers.TaskHelper;
import br.com.fenrora.models.Attribution;
import br.com.fenrora.models.AudioMessage;
import br.com.fenrora.models.Checklist;
import br.com.fenrora.models.Image;
import br.com.fenrora.models.Status;
import br.com.fenrora.models.User;
import br.com.fenrora.preferences.PreferencesManager;
import br.com.fenrora.receivers.BeeperAlarmReceiver;
import br.com.fenrora.services.Beeper;
import br.com.fenrora.services.R;
import br.com.fenrora.services.audio.AudioDownloader;
import br.com.fenrora.services.checklists.DownloadChecklist;
import br.com.fenrora.services.tasks.SwapTasksService;
import br.com.fenrora.services.tasks.SwapTasksService_v26;
import br.com.fenrora.services.tasks.UpdateTasksPolyline;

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

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskUtils {

  /**
   * Bucket and key prefix used by downloadFromS3AndReturnPath; the object key is this prefix
   * followed by the last path segment of an image's externalPath.
   */
  private static final String S3_BUCKET = "autem-files";
  private static final String S3_DEST_FOLDER_IMAGES = "mobile-photos/";
  private final String TAG = TaskUtils.class.getName();
  private final Context context;
  /**
   * Reloaded from the session on each downloadLastTasks call; parseHttpResponse and
   * getStatusMessageToSend compare status and attribution user ids against its id.
   */
  private User user;

  /**
   * Task stages produced by getCurrentStatus and matched against a checklist's open status; NONE
   * as an open status means the checklist is allowed at any stage.
   */
  public static final String AT_ORIGIN = "AT_ORIGIN";
  public static final String AT_DESTINY = "AT_DESTINY";
  public static final String AT_FINISH = "AT_FINISH";
  public static final String NONE = "NONE";

  /**
   * The context serves string resources, the content resolver, the database helpers, broadcasts
   * and service starts for every method here.
   */
  public TaskUtils(final Context context) {
    this.context = context;
  }

  /**
   * Returns without any request when there is no stored user, the user is not logged in, or the
   * API key is empty. The request runs synchronously on the calling thread, so Android requires
   * this to be called off the main thread. Network errors are printed and swallowed, so the caller
   * cannot tell a failed sync from a successful one.
   */
  public void downloadLastTasks() {
    Log.d(TAG, "downloadLastTasks: start " + System.currentTimeMillis());
    user = SessionUtils.loadUser(context);
    final String userApiKey = SessionUtils.loadApiKey(context);
    final String protocol = context.getString(R.string.protocol);
    final String host = context.getString(R.string.host);

    if (user == null) {
      Log.w(TAG, "User not found");
      return;
    }
    if (!SessionUtils.isUserLogged(context)) {
      Log.w(TAG, "User is not logged");
      return;
    }
    if (TextUtils.isEmpty(userApiKey)) {
      Log.w(TAG, "API Key is empty.");
      return;
    }
    // The query flags ask the server to include checklists, messages and sync data in each task,
    // which parseHttpResponse then reads from the task objects.
    final String url = protocol + "://" + host + "/autem/api/v4.2/clients/"
        + user.getClientId() + "/mobile_users/" + user.getId() + "/tasks?queryMultipleChecklists=true&getMessages=true&syncTasks=true";
    Log.i(TAG, url);
    HttpGet httpGet = new HttpGet(url);

    httpGet.addHeader("Accept", "application/json");
    // Requesting gzip is what makes the Content-Encoding check in parseHttpResponse pick the
    // decompression branch.
    httpGet.addHeader("Accept-Encoding", "gzip");// ### GZIP Compression ###
    // The API key is sent as the whole Authorization header value, with no scheme prefix.
    httpGet.addHeader("Authorization", userApiKey);
    DefaultHttpClient httpClient = new DefaultHttpClient();

    try {
      HttpResponse response = httpClient.execute(httpGet);
      // Audio messages are only processed when the user has audio enabled.
      parseHttpResponse(response, user.isAudioEnabled());
    } catch (ClientProtocolException ex) {
      ex.printStackTrace();
    } catch (IOException ex) {
      ex.printStackTrace();
    }
    Log.d(TAG, "downloadLastTasks: end " + System.currentTimeMillis());
  }

  /**
   * Captura as informações da API e insere ou atualiza no banco de dados
   */
  public void parseHttpResponse(final HttpResponse response, boolean isAudioEnabled) throws IllegalStateException, IOException {

    // Only 200, 404 and 304 are acted on; any other code is logged and leaves local data
    // untouched.
    int status = response.getStatusLine().getStatusCode();

    if (status == HttpStatus.SC_OK) {

      TaskHelper taskHelper = new TaskHelper(context);
      // Marking has to come before any upsert: every task written from this response gets swap
      // reset to 0, so whatever is still marked afterwards is what swapTasksAndReturnCanceled
      // works with.
      taskHelper.markAllTaskToSwap();

      final HttpEntity entity = response.getEntity();
      // For a non-null response the class is never null, so the branch is decided by the
      // Content-Encoding header alone.
      final Class<?> clazz = response.getClass();

      String data;
      // A missing Content-Encoding header, or any value other than gzip in any letter case, falls
      // through to reading plain text.
      if (clazz != null
          && response.getEntity().getContentEncoding() != null
          && response.getEntity().getContentEncoding().getValue().equalsIgnoreCase("gzip")) { // ### IF GZIP ###
        Log.i(TAG, "Response is encoded");
        InputStream responseStream = entity.getContent();
        data = new GZIP().decompress(responseStream);
        Log.i(TAG, "Decompressed HTTP Response Size: " + data.length());
      } else {
        Log.i(TAG, "Response is not encoded");
        StringBuilder sb = new StringBuilder();
        // ### Read Response Entity ###
        InputStream responseStream = entity.getContent();
        // readLine drops line breaks and the lines are joined without separators, which keeps
        // valid JSON valid because line breaks can only appear as whitespace between tokens.
        BufferedReader reader = new BufferedReader(
            new InputStreamReader(responseStream));
        String line = "";
        while ((line = reader.readLine()) != null) {
          sb.append(line);
        }
        data = sb.toString();
      }

      // Stays true unless a JSONException escapes the parsing below, and it alone decides whether
      // canceled tasks are computed.
      boolean parsed = true;
      try {
        JSONObject jsonObj = new JSONObject(data);

        // A missing "tasks" key throws and marks the parse as failed; an empty array skips every
        // step below yet counts as parsed, so swapping then runs over every marked task.
        JSONArray tasks = jsonObj.getJSONArray("tasks");
        if (tasks.length() > 0) {
          ChecklistHelper checklistHelper = new ChecklistHelper(context);

          // Pruning runs only when the response has tasks and there are local checklists: any
          // local checklist whose external id is referenced by no task is removed together with
          // its questions, signatures, car images and photos.
          List<Checklist> localChecklists = checklistHelper.getAll();

          if (localChecklists != null && localChecklists.size() > 0) {
            // Collects checklist_id from every task in the response; duplicates do no harm because
            // the list is only used for contains checks.
            List<String> externalChecklists = new ArrayList<>();

            for (int i = 0; i < tasks.length(); i++) {
              JSONObject task = tasks.getJSONObject(i);
              if (task.has("checklists") && task.getJSONArray("checklists").length() > 0) {
                JSONArray checklistArray = task.getJSONArray("checklists");

                if (checklistArray.length() > 0) {
                  for (int j = 0; j < checklistArray.length(); j++) {
                    JSONObject checklist = checklistArray.getJSONObject(j);
                    externalChecklists.add(checklist.getString("checklist_id"));
                  }
                }
              }
            }

            for (Checklist localChecklist : localChecklists) {
              long localChecklistId = localChecklist.getId();
              // Both branches delete the same data; when no task carries checklists, every local
              // checklist goes. Example: local external ids "7" and "9" with a response
              // referencing only "7" removes the rows of "9".
              if (externalChecklists.size() > 0) {
                Log.d(TAG, "parseHttpResponse: externalChecklist "
                    + localChecklist.getExternalId() + " - contains - "
                    + externalChecklists.contains(localChecklist.getExternalId()));
                if (!externalChecklists.contains(localChecklist.getExternalId())) {
                  deleteChecklist(localChecklistId);
                  deleteQuestions(localChecklistId);
                  deleteCollectSignatures(localChecklistId);
                  deleteCarImages(localChecklistId);
                  deleteChecklistPhotos(localChecklistId);
                }
              } else {
                deleteChecklist(localChecklistId);
                deleteQuestions(localChecklistId);
                deleteCollectSignatures(localChecklistId);
                deleteCarImages(localChecklistId);
                deleteChecklistPhotos(localChecklistId);
              }
            }
          }

          for (int i = 0; i < tasks.length(); i++) {

            // Any getString, getLong or getDouble on a missing key throws a JSONException. That
            // ends the whole loop at the outer catch, while tasks earlier in the array are already
            // written, and no task is canceled.
            JSONObject task = tasks.getJSONObject(i);
            // Holds the task row being built; the update path may later strip columns from it that
            // have unsynced local edits.
            ContentValues values = new ContentValues();

            if (task.has("messages")) {
              // The completion broadcast goes out once per task that has a "messages" key, even
              // when the array is empty.
              updateTaskMessages(task.getJSONArray("messages"));
              Intent i2 = new Intent("br.com.fenrora.receivers.DOWNLOAD_MESSAGE_COMPLETED");
              context.sendBroadcast(i2);
            }

            if (isAudioEnabled && task.has("audio_messages")) {
              updateTaskAudioMessages(task.getJSONArray("audio_messages"));
              Intent i2 = new Intent("br.com.fenrora.receivers.DOWNLOAD_MESSAGE_COMPLETED");
              context.sendBroadcast(i2);
            }

            if (task.has("checklists") && task.getJSONArray("checklists").length() > 0) {
              Log.d(TAG, "Download checklist array from tasks");
              JSONArray checklists = task.getJSONArray("checklists");
              // The flag and count reflect this response only; startDownloadChecklist then queues
              // a download for each checklist that is missing locally or has a newer revision.
              values.put("has_checklist", 1);
              values.put("checklist_quantity", checklists.length());

              startDownloadChecklist(checklists);
            } else {
              values.put("has_checklist", 0);
              values.put("checklist_quantity", 0);
            }

            // Insere as atribuições do usuário vinculadas a tarefa
            if (task.has("attributions") && task.getJSONArray("attributions").length() > 0) {
              JSONArray attributions = task.getJSONArray("attributions");

              for (int j = 0; j < attributions.length(); j++) {
                JSONObject attrJSONObject = attributions.getJSONObject(j);

                // Attributions with a missing or null mobile_user_id are skipped entirely.
                if (attrJSONObject.has("mobile_user_id")) {
                  if (!attrJSONObject.isNull("mobile_user_id")) {
                    final long mobileUserId = attrJSONObject.getLong("mobile_user_id");
                    final long taskId = task.getLong("ID");
                    final String name = attrJSONObject.getString("name");
                    final String nickname = attrJSONObject.getString("nickname");
                    // Defaults to 0 when team_id is absent or null.
                    long teamId = 0;

                    if (attrJSONObject.has("team_id")) {
                      if (!attrJSONObject.isNull("team_id")) {
                        teamId = attrJSONObject.getLong("team_id");
                      }
                    }

                    AttributionHelper attrHelper = new AttributionHelper(context);
                    // Attributions are upserted by the pair of task id and mobile user id, so a
                    // repeated pair in the array updates the same row.
                    Attribution attribution = attrHelper.findByTaskIdAndUserId(taskId, mobileUserId);
                    boolean isNew = (attribution == null);

                    if (isNew) {
                      attribution = new Attribution();
                    }

                    // Only the attribution of the logged-in user sets the task's mobile_user_id
                    // column; when none matches, the column is not put and an update keeps the
                    // stored value.
                    if (mobileUserId == user.getId()) {
                      values.put("mobile_user_id", attrJSONObject.getLong("mobile_user_id"));
                    }

                    attribution.setTaskId(task.getLong("ID"));
                    attribution.setUserId(mobileUserId);
                    attribution.setTeamId(teamId);
                    attribution.setName(name);
                    attribution.setNickname(nickname);

                    // isNull is true for a missing key as well as for JSON null, so both give
                    // utility id 0.
                    if (!attrJSONObject.isNull("utility_id")) {
                      attribution.setUtilityId(attrJSONObject.getLong("utility_id"));
                    } else {
                      attribution.setUtilityId(0);
                    }

                    if (isNew) {
                      attrHelper.create(attribution);
                    } else {
                      attrHelper.update(attribution);
                    }
                  }
                }
              }
            }

            // Grava os status que não foram feito sync
            if (task.has("status_list")
                && task.getJSONArray("status_list").length() > 0) {

              JSONArray statusList = task.getJSONArray("status_list");

              // Recupera somente ultimo status e envia de acordo com a regra
              for (int j = 0; j < statusList.length(); j++) {
                JSONObject statusObj = statusList.getJSONObject(j);
                long taskId = task.getLong("ID");
                // A missing status, comments or timestamp key throws and ends the whole task loop
                // at the outer catch.
                final String key = statusObj.getString("status");
                StatusHelper statusHelper = new StatusHelper(context);
                Status taskStatus = statusHelper.findByTaskIdAndStatus(taskId, key);

                boolean isNew = (taskStatus == null);

                if (isNew) {
                  taskStatus = new Status();
                }
                taskStatus.setTaskId(taskId);
                taskStatus.setComments(statusObj.getString("comments"));
                if (!statusObj.isNull("mobile_user_id")) {
                  taskStatus.setUserId(statusObj.getLong("mobile_user_id"));
                } else {
                  // A user id of 0 is what getStatusMessageToSend reads as a message forced by the
                  // back office.
                  taskStatus.setUserId(0l);
                }
                taskStatus.setStatus(key);
                if (!statusObj.isNull("system_id")) {
                  taskStatus.setSystemId(statusObj.getLong("system_id"));
                } else {
                  taskStatus.setSystemId(0l);
                }
                taskStatus.setTimestamp(statusObj.getLong("timestamp"));

                if (isNew) {
                  // Insere status e envia a ultima mensagem, SE houver
                  if (j == statusList.length() - 1) {
                    // The message is stored on the status row with sendMessage set to 1, and the
                    // beeper is started by sendMessageTask.
                    String msg = getStatusMessageToSend(taskStatus);
                    if (msg != null && !msg.equals("")) {
                      taskStatus.setSendMessage(1);
                      taskStatus.setMessage(msg);
                      sendMessageTask();
                      statusHelper.create(taskStatus);
                    }
                  }
                } else {
                  statusHelper.update(taskStatus);
                }
              }
            }

            // Each image is stored in the app's external files directory under the last segment of
            // its externalPath; it is fetched from S3 only when ImagesHelper reports no file at
            // that path, and a row is inserted only for a non-empty downloaded path.
            if (task.has("images") && task.getJSONArray("images").length() > 0) {
              JSONArray images = task.getJSONArray("images");
              long taskId = task.getLong("ID");
              String uid = task.getString("ClientID");

              for (int j = 0; j < images.length(); j++) {
                JSONObject imageObj = images.getJSONObject(j);
                String externalPath = getExternalPath(imageObj);
                Uri uri = Uri.parse(externalPath);

                if (uri != null) {
                  String localDstPath = context.getApplicationContext().getExternalFilesDir(null)
                      + "/" + uri.getLastPathSegment();

                  if (localDstPath.equals("")) continue;

                  ImagesHelper mImagesHelper = new ImagesHelper(context);
                  boolean result = mImagesHelper.fileExists(localDstPath);
                  if (!result) {
                    final String localPath = downloadFromS3AndReturnPath(externalPath);
                    if (localPath != null && !localPath.equals("")) {

                      Log.i(TAG, "Image successfully saved to: " + localPath);

                      // Milliseconds are divided down to whole seconds, so 12345 ms becomes 12.
                      long utcInSeconds = new Date().getTime() / 1000;
                      // The task id is narrowed to int for the Image row, and 0 leaves the local
                      // id to the database.
                      final Image newImage = new Image(
                          0, // No local id
                          (int) taskId,
                          true,
                          localPath,
                          true,
                          false,
                          uid,
                          utcInSeconds
                      );

                      mImagesHelper.insert(newImage);
                    }
                  } else {
                    Log.i(TAG, "Image already exists: " + localDstPath);
                  }
                }
              }
            }

            // These keys are required: getString, getDouble and getInt throw when a key is
            // missing. The fields that follow use isNull checks and fall back to "" for text and 0
            // for numbers.
            values.put("_id", task.getLong("ID"));
            values.put("ClientID", task.getString("ClientID"));
            values.put("utility", task.getString("Utility"));
            values.put("deadline", task.getString("Deadline"));
            values.put("company", task.getString("Company"));
            values.put("type", task.getString("Type"));
            values.put("employer", task.getString("Employer"));
            values.put("product", task.getString("Product"));
            values.put("pName", task.getString("PName"));
            values.put("pPhone", task.getString("PPhone"));
            values.put("pCellphone", task.getString("PCellphone"));
            values.put("number", task.getString("Number"));
            values.put("pCPF", task.getString("PCPF"));
            values.put("pVehicle", task.getString("PVehicle"));
            values.put("pColor", task.getString("PColor"));
            values.put("hour", task.getString("Hour"));
            values.put("pLicense", task.getString("PLicence"));
            values.put("pOAddress", task.getString("POAddress"));
            values.put("pOBlock", task.getString("POBlock"));
            values.put("pOCity", task.getString("POCity"));
            values.put("pORef", task.getString("PORef"));
            values.put("pDAddress", task.getString("PDAddress"));
            values.put("pDBlock", task.getString("PDBlock"));
            values.put("pDCity", task.getString("PDCity"));
            values.put("pDRef", task.getString("PDRef"));
            values.put("pStatus", task.getString("PStatus"));
            values.put("pObs", task.getString("POBS"));
            // getDouble also accepts numeric strings, so coordinates may arrive either as numbers
            // or as text.
            values.put("POLat", task.getDouble("POLat"));
            values.put("POLong", task.getDouble("POLong"));
            values.put("PDLat", task.getDouble("PDLat"));
            values.put("PDLong", task.getDouble("PDLong"));
            values.put("mobile_auto_update", task.getInt("mobile_auto_update"));
            // getCurrentStatus compares has_destiny to "SIM" ignoring case, so the fallback value
            // counts as a task without a destination.
            if (!task.isNull("has_destiny")) {
              values.put("has_destiny", task.getString("has_destiny"));
            } else {
              values.put("has_destiny", "NAO INFORMADO");
            }

            if (!task.isNull("icon")) {
              values.put("icon", task.getString("icon"));
            } else {
              values.put("icon", "");
            }

            if (!task.isNull("PStatusMobile")) {
              values.put("pStatusMobile", task.getString("PStatusMobile"));
            } else {
              values.put("pStatusMobile", "");
            }

            if (!task.isNull("TIME_S")) {
              values.put("timeS", task.getLong("TIME_S"));
            } else {
              values.put("timeS", 0);
            }

            if (!task.isNull("Time")) {
              values.put("time", task.getLong("Time"));
            } else {
              values.put("time", 0);
            }

            if (!task.isNull("TIME_ADE")) {
              values.put("timeADE", task.getLong("TIME_ADE"));
            } else {
              values.put("timeADE", 0);
            }

            values.put("ServiceDescription", task.getString("ServiceDescription"));
            if (!task.isNull("Object")) {
              values.put("_object", task.getString("Object"));
            } else {
              values.put("_object", "");
            }

            if (!task.isNull("residential")) {
              values.put("residential", task.getInt("residential"));
            } else {
              values.put("residential", 0);
            }

            if (!task.isNull("TIME_O")) {
              values.put("timeO", task.getLong("TIME_O"));
            } else {
              values.put("timeO", 0);
            }

            if (!task.isNull("TIME_D")) {
              values.put("timeD", task.getLong("TIME_D"));
            } else {
              values.put("timeD", 0);
            }

            if (!task.isNull("TIME_F")) {
              values.put("timeF", task.getLong("TIME_F"));
            } else {
              values.put("timeF", 0);
            }

            if (!task.isNull("TIME_A")) {
              values.put("timeA", task.getLong("TIME_A"));
            } else {
              values.put("timeA", 0);
            }

            if (!task.isNull("TIME_I")) {
              values.put("timeI", task.getLong("TIME_I"));
            } else {
              values.put("timeI", 0);
            }


            // Present kilometre values are stored as text, while null ones are stored as integer
            // 0.
            if (!task.isNull("KMI")) {
              values.put("KMI", task.getString("KMI"));
            } else {
              values.put("KMI", 0);
            }

            if (!task.isNull("KMF")) {
              values.put("KMF", task.getString("KMF"));
            } else {
              values.put("KMF", 0);
            }

            if (!task.isNull("KMT")) {
              values.put("KMT", task.getString("KMT"));
            } else {
              values.put("KMT", 0);
            }

            // swap 0 keeps this task from being treated as canceled, and each sync flag at 1
            // records that the stored value matches the server.
            values.put("swap", 0);
            values.put("pStatusMobileSync", 1); //Task is synced
            values.put("pStatusSync", 1); //Task is synced
            values.put("timeOSync", 1); //Task is synced
            values.put("pLicenseSync", 1); //Task is synced
            values.put("timeFSync", 1); //Task is synced
            values.put("timeASync", 1); //Task is synced
            values.put("timeISync", 1); //Task is synced
            values.put("timeDSync", 1); //Task is synced
            values.put("KMISync", 1); //Task is synced
            values.put("KMFSync", 1); //Task is synced
            values.put("KMTSync", 1); //Task is synced
            long taskId = task.getLong("ID");
            // The row URI is the tasks URI plus "/" and the id; task 42 gives the tasks URI
            // followed by "/42".
            Uri uri = Uri.parse(BaseContentProvider.CONTENT_TASKS_URI + "/" + taskId);

            // Only the sync flags checked below are read; the KM sync flags are not, so KM values
            // are always overwritten on update.
            Cursor c = context.getContentResolver().query(
                uri,
                new String[]{
                    "_id",
                    "pStatusMobileSync",
                    "pStatusSync",
                    "timeOSync",
                    "pLicenseSync",
                    "timeFSync",
                    "timeISync",
                    "timeASync",
                    "timeDSync",
                    "updateTimestamp"
                },
                null,
                null,
                null
            );

            // For an existing row, each sync flag at 0 marks a local edit not yet sent, so that
            // flag and its value are removed and the update leaves them as they are. Example: with
            // timeFSync 0, timeF and timeFSync stay unchanged while the other columns are
            // refreshed.
            if ((c != null) && (c.getCount() > 0)) {
              Log.i(TAG, "Updating task in the db: " + uri);

              c.moveToFirst();

              if (c.getInt(c.getColumnIndex("pStatusMobileSync")) == 0) {
                Log.i(TAG, "Removing PSTATUSMOBILE from update");
                values.remove("pStatusMobileSync");
                values.remove("pStatusMobile");
              }

              if (c.getInt(c.getColumnIndex("pStatusSync")) == 0) {
                Log.i(TAG, "Removing PSTATUS from update");
                values.remove("pStatusSync");
                values.remove("pStatus");
              }

              if (c.getInt(c.getColumnIndex("timeOSync")) == 0) {
                Log.i(TAG, "Removing TIMEO from update");
                values.remove("timeOSync");
                values.remove("timeO");
              }

              if (c.getInt(c.getColumnIndex("timeDSync")) == 0) {
                Log.i(TAG, "Removing TIMED from update");
                values.remove("timeDSync");
                values.remove("timeD");
              }

              if (c.getInt(c.getColumnIndex("pLicenseSync")) == 0) {
                Log.i(TAG, "Removing PLICENSE from update");
                values.remove("pLicenseSync");
                values.remove("pLicense");
              }

              if (c.getInt(c.getColumnIndex("timeFSync")) == 0) {
                Log.i(TAG, "Removing TIMEF from update");
                values.remove("timeFSync");
                values.remove("timeF");
              }

              if (c.getInt(c.getColumnIndex("timeISync")) == 0) {
                Log.i(TAG, "Removing TIMEI from update");
                values.remove("timeISync");
                values.remove("timeI");
              }

              if (c.getInt(c.getColumnIndex("timeASync")) == 0) {
                Log.i(TAG, "Removing TIMEA from update");
                values.remove("timeASync");
                values.remove("timeA");
              }

              context.getContentResolver().update(uri, values, null, null);
            } else {
              // A new row is inserted with every column, including all sync flags set to 1.
              uri = context.getContentResolver().insert(BaseContentProvider.CONTENT_TASKS_URI, values);
              Log.i(TAG, "New task inserted: " + uri);
            }

            if (c != null) c.close();
          }
        }
      } catch (JSONException e) {
        e.printStackTrace();
        // The tasks after the broken one are still marked, so no task is canceled on this response.
        parsed = false;
      }

      // Check if there are canceled tasks
      final String canceledTask = parsed ? taskHelper.swapTasksAndReturnCanceled() : "";
      // After a failed parse canceledTask is "", so no swap service starts and marked tasks are
      // not processed on this response.
      Log.d(TAG, "parseHttpResponse: " + canceledTask);
      int sdkVersion = Build.VERSION.SDK_INT;
      Log.d(TAG, "Android SDK Version: " + sdkVersion);
      // A non-empty result is stored in preferences for the swap service to read. Android O limits
      // starting background services, which is why it uses enqueueWork there and startService on
      // older versions.
      if (canceledTask != null && !canceledTask.equals("")) {
        PreferencesManager.putString(context, "pref_last_swapped_task", canceledTask);
        if (sdkVersion >= Build.VERSION_CODES.O) {
          Intent intent = new Intent(context, SwapTasksService_v26.class);
          SwapTasksService_v26.enqueueWork(context, intent);
        } else {
          Intent startSwapTaskService = new Intent(context, SwapTasksService.class);
          context.startService(startSwapTaskService);
        }
      }

      // The beeper is started after every successful response, by alarm on Android O and later and
      // as a service before that.
      if (sdkVersion >= Build.VERSION_CODES.O) {
        Log.d(TAG, "Android version is greater or equal 'O'");
        BeeperAlarmReceiver.setAlarm(context, true);
      } else {
        Intent startBeeperService = new Intent(context, Beeper.class);
        context.startService(startBeeperService);
      }

      // The step-completed broadcast and the polyline refresh happen only on the 200 path.
      Intent successIntent = new Intent("br.com.fenrora.services.AUTO_UPDATE_STEP_COMPLETED");
      context.sendBroadcast(successIntent);
      UpdateTasksPolyline.startUpdateAllPolylinesAction(context);
    } else if (status == HttpStatus.SC_NOT_FOUND) {
      Log.i(TAG, "HTTP GET: Resource not found");
      TaskHelper taskHelper = new TaskHelper(context);
      taskHelper.markAllTaskToSwap();
      final String canceledTask = taskHelper.swapTasksAndReturnCanceled();
      int sdkVersion = Build.VERSION.SDK_INT;
      Log.d(TAG, "Android SDK Version: " + sdkVersion);
      if (canceledTask != null && !canceledTask.equals("")) {
        PreferencesManager.putString(context, "pref_last_swapped_task", canceledTask);
        if (sdkVersion >= Build.VERSION_CODES.O) {
          Intent intent = new Intent(context, SwapTasksService_v26.class);
          SwapTasksService_v26.enqueueWork(context, intent);
        } else {
          Intent startSwapTaskService = new Intent(context, SwapTasksService.class);
          context.startService(startSwapTaskService);
        }
      }
    } else if (status == HttpStatus.SC_NOT_MODIFIED) {
      // A 304 leaves local data, swap marks and services untouched.
      Log.i(TAG, "HTTP GET Response: Resource not changed");
    } else {
      Log.e(TAG, "HTTP GET: Failed to fetch data");
    }
  }

  /**
   * Metodo para identificar qual mensagem deverá ser enviada ao servidor
   *
   * @param mStatus Status obtido por meio da API
   * @return String Retorna a mensagem a ser enviada para o servidor
   */
  private String getStatusMessageToSend(Status mStatus) {
    // Returns the comments when the status was set by another user (id above 0 and not the current
    // user), or when it has no user (id 0), non-empty comments and the key "SEND"; otherwise null.
    // Example: current user 5 and status user 8 give the comments, while status user 5 gives null.
    // The caller also ignores an empty string.
    String message = null;

    if (mStatus.getUserId() > 0l && mStatus.getUserId() != user.getId()) {
      // Standart message
      message = mStatus.getComments();
    } else if (mStatus.getUserId() == 0l && mStatus.getComments() != null
        && !mStatus.getComments().equals("") && mStatus.getStatus().equals("SEND")) {
      // Forced message by back
      message = mStatus.getComments();
    }

    return message;
  }

  /**
   * Starts the same beeper as the successful parse path: by alarm on Android O and later, as a
   * service on earlier versions.
   */
  private void sendMessageTask() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Log.d(TAG, "Android version is greater or equal 'O'");
      BeeperAlarmReceiver.setAlarm(context, true);
    } else {
      Intent i = new Intent(context, Beeper.class);
      context.startService(i);
    }
  }

  /**
   * Metodo responsável por iniciar o download do checklist na API.
   *
   * @param checklists Lista de checklists da tarefa retornada da API
   */
  private void startDownloadChecklist(final JSONArray checklists) {
    // Each checklist is handled on its own, and a JSON error in one is logged without stopping the
    // rest. A download is queued when no local checklist has that id, or when the remote revision
    // is above 0 and above the local one; local "3-x" with remote 4 downloads, while remote 0
    // never triggers an update.
    if (checklists.length() > 0) {
      for (int i = 0; i < checklists.length(); i++) {
        JSONObject item = null;
        try {
          ChecklistHelper checklistHelper = new ChecklistHelper(context);
          item = checklists.getJSONObject(i);
          String checklistId = item.getString("checklist_id");
          long revisionId = item.getLong("revision_id");
          // The whole checklist JSON object is passed along with the id to the download service.
          String checklistData = item.toString();
          Checklist checklist = checklistHelper.get(checklistId);

          if (checklist == null) {
            Log.d(TAG, "Checklist is not downloaded. Downloading it.");
            DownloadChecklist.start(context, checklistId, checklistData);
          } else {
            // Atualiza o checklist se a revisão atual for menor do que a revisão recente
            long currentRevision = getRevisionId(checklist.getRevision());

            if (revisionId > 0 && currentRevision < revisionId) {
              Log.d(TAG, "Checklist is outdated. Updating it.");
              DownloadChecklist.start(context, checklistId, checklistData);
            }
          }
        } catch (JSONException e) {
          Log.e(TAG, e.getMessage(), e);
        }
      }
    }
  }

  /**
   * Metodo para atualizar as audio messages
   *
   * @param audiomessages Lista de audiomessages retornadas da API
   */
  private void updateTaskAudioMessages(final JSONArray audiomessages) {
    // Only audio messages whose uuid is not stored yet are inserted, with every state flag false,
    // and each new one gets its own audio download started; existing ones are left unchanged.
    if (audiomessages.length() > 0) {
      AudioMessagesHelper helper = new AudioMessagesHelper(context);

      for (int i = 0; i < audiomessages.length(); i++) {
        JSONObject item;
        try {
          item = audiomessages.getJSONObject(i);
          String uuid = item.getString("uuid");
          AudioMessage message = helper.getByUuid(uuid);
          if (message == null) {
            AudioMessage am = new AudioMessage();
            am.setUuid(uuid);
            am.setClientId(item.getString("client_id"));
            am.setServiceId(item.getLong("service_id"));
            am.setNickname(item.getString("nickname"));
            am.setSender(item.getString("sender"));
            am.setTimestamp(item.getLong("timestamp"));
            am.setPath(item.getString("path"));
            am.setUserId(item.getLong("mobile_user_id"));
            am.setTransmitted(false);
            am.setSynchronized(false);
            am.setSending(false);
            am.setViewed(false);

            helper.insert(am);
            Log.i(TAG, "Audio message inserted in local database: " + uuid);

            AudioDownloader.startDownload(context, uuid);
          } else {
            Log.i(TAG, "Audio message already in local database: " + uuid);
          }
        } catch (JSONException e) {
          Log.e(TAG, e.getMessage(), e);
        }
      }

    }
  }

  /**
   * Metodo para atualizar as mensagens
   *
   * @param messages Lista de messages retornadas da API
   */
  private void updateTaskMessages(final JSONArray messages) {
    // Each message is matched by uuid. An existing message gets the server's viewed_at only when
    // the values differ and its sync column is 1, so rows with any other sync value keep their
    // local viewed_at. A new message is inserted as unviewed and synced. A JSON error skips only
    // that message.
    if (messages.length() > 0) {
      for (int i = 0; i < messages.length(); i++) {
        try {
          final ContentResolver cr = context.getContentResolver();
          final JSONObject item = messages.getJSONObject(i);
          final String uuid = item.getString("uuid");
          final Cursor c = cr.query(
              BaseContentProvider.CONTENT_MESSAGES_URI,
              new String[]{
                  "_id",
                  "viewed_at",
                  "sync"
              },
              "uuid=?",
              new String[]{uuid},
              null);

          if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            Log.d(TAG, "message wiht UUID is already in database:" + uuid);
            // Message is already in the database. Check if it was viewed.
            long localMessageId = c.getLong(c.getColumnIndex("_id"));
            int sync = c.getInt(c.getColumnIndex("sync"));
            long localViewedAt = c.getLong(c.getColumnIndex("viewed_at"));
            long remoteViewedAt = item.getLong("viewed_at");


            if (localViewedAt != remoteViewedAt && sync == 1) {
              Log.d(TAG, "message viewed_at updated");
              // Adquirir o viewed_at mais atualizado possível, e deixar sync == 1
              ContentValues values = new ContentValues();
              values.put("viewed_at", remoteViewedAt);
              Uri updateMessageUri = Uri.parse(
                  BaseContentProvider.CONTENT_MESSAGES_URI + "/" + localMessageId);
              cr.update(
                  updateMessageUri,
                  values,
                  null,
                  null);
            }
          } else {
            final ContentValues values = new ContentValues();

            values.put("uuid", uuid);
            values.put("timestamp", item.getLong("timestamp"));
            values.put("service_id", item.getLong("service_id"));
            values.put("sender", item.getString("sender"));
            values.put("status", item.getInt("status"));
            values.put("viewed_at", item.getLong("viewed_at"));
            values.put("message", item.getString("message"));
            values.put("nickname", item.getString("nickname"));
            values.put("mobile_user_id",
                item.getLong("mobile_user_id"));
            // Inserted as not viewed on the device, and synced because the row came from the
            // server.
            values.put("viewed", 0); // sync, not viewed
            values.put("isSyncronized", 1);
            values.put("sync", 1);

            Uri messageUri = cr.insert(BaseContentProvider.CONTENT_MESSAGES_URI, values);
            Log.d(TAG, "Inserting message in database:" + messageUri.toString());
          }

          if (c != null) {
            c.close();
          }
        } catch (JSONException e) {
          Log.e(TAG, "Could not parse messages from JSON: " + e.getMessage());
        }
      }
    }
  }

  /**
   * Metodo para tratar se o checklist é permitido de ser realizado ou não
   * baseado no status da tarefa
   *
   * @param checklistOpenStatus Status que irá definir se o checklist é permitido ou nao
   * @param ignoreTaskStatus    Se verdadeiro, o checklist é permitido independente do status da tarefa
   * @param uri                 Uri da tarefa que está sendo consultada
   * @return boolean {@code True} se o checklist é permitido {@code False} se a permissão é negada
   */
  public boolean isChecklistAllowedToAudit(String checklistOpenStatus, boolean ignoreTaskStatus, final Uri uri) {
    // Allowed when the open status is null, empty or NONE, when ignoreTaskStatus is set, when the
    // task is at AT_FINISH, or when the open status equals the current stage. Example: open status
    // AT_ORIGIN with the task at AT_DESTINY gives false. The stage is always queried first, even
    // when an earlier condition already allows the checklist.
    String currentStatus = getCurrentStatus(uri);

    return checklistOpenStatus == null
        || checklistOpenStatus.isEmpty()
        || ignoreTaskStatus
        || checklistOpenStatus.equals(TaskUtils.NONE)
        || currentStatus.equals(TaskUtils.AT_FINISH)
        || checklistOpenStatus.equals(currentStatus);
  }

  /**
   * Metodo para obter o status atual da tarefa
   *
   * @param uri Uri da tarefa sendo consultada
   * @return string Retorna uma string com o status atual da tarefa sendo consultada
   */
  private String getCurrentStatus(final Uri uri) {
    // The stage comes from the time columns in priority order: timeD above 0 means AT_FINISH;
    // otherwise timeO above 0 means AT_FINISH without a destination and AT_DESTINY with one;
    // otherwise timeI above 0 means AT_ORIGIN; with none set, or no row, the result is "".
    // Example: timeI 100, timeO 200, timeD 0 and has_destiny "SIM" give AT_DESTINY.
    Cursor c = context.getContentResolver().query(uri, new String[]{
        "_id",
        "timeI",
        "timeO",
        "timeD",
        "timeF",
        "has_destiny"
    }, null, null, null);

    if (c != null && c.getCount() > 0) {
      c.moveToFirst();
      if (c.getInt(c.getColumnIndex("timeD")) > 0) {
        return AT_FINISH;
      } else {
        boolean taskHasDestiny = c.getString(c.getColumnIndex("has_destiny")).equalsIgnoreCase("SIM");
        if (c.getInt(c.getColumnIndex("timeO")) > 0 && !taskHasDestiny) {
          return AT_FINISH;
        } else if (c.getInt(c.getColumnIndex("timeO")) > 0) {
          return AT_DESTINY;
        }
        if (c.getInt(c.getColumnIndex("timeI")) > 0) {
          return AT_ORIGIN;
        }
      }
      c.close();
    } else if (c != null) {
      c.close();
    }

    return "";
  }

  /**
   * Metodo que cria um pop no aplicativo indicando se o checklist está bloqueado ou não
   *
   * @param currentStatus Status atual da tarefa para indicar o pop para o usuario
   */
  public void showChecklistNotAllowedDialog(String currentStatus) {

    // The dialog is built from this object's context, and the OK button only dismisses it.
    final Dialog dialog = new Dialog(context);
    dialog.setContentView(R.layout.dialog_checklist);

    TextView okButtonDialog = dialog.findViewById(R.id.ok_button);
    TextView questionTV = dialog.findViewById(R.id.question);

    // A switch on a String throws on null, so currentStatus must not be null; "" and NONE match no
    // case and leave the layout's own question text.
    switch (currentStatus) {
      case AT_FINISH:
        questionTV.setText("\u00c9 permitido preencher o checklist apenas na finaliza\u00e7\u00e3o!");
        break;

      case AT_ORIGIN:
        questionTV.setText("\u00c9 permitido preencher o checklist apenas na origem!");
        break;

      case AT_DESTINY:
        questionTV.setText("\u00c9 permitido preencher o checklist apenas no destino!");
        break;
    }

    okButtonDialog.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        dialog.dismiss();
      }
    });

    dialog.show();
  }

  /**
   * Gives "" when externalPath is absent or JSON null, so callers get a string in every case.
   */
  private String getExternalPath(JSONObject json) throws JSONException {
    return json.has("externalPath") && !json.isNull("externalPath")
        ? json.getString("externalPath")
        : "";
  }

  /**
   * Only the last path segment of externalPath is kept, so a path ending in "x/photo.jpg" reads
   * the key made of the prefix and "photo.jpg" and writes a file named photo.jpg to the app's
   * external files directory, replacing any file of that name. Returns "" for empty input or on
   * any S3 or I/O failure.
   */
  private String downloadFromS3AndReturnPath(String externalPath) {
    String localPath = "";
    if (externalPath != null && !externalPath.equals("")) {
      try {
        Uri uri = Uri.parse(externalPath);
        final String filename = uri.getLastPathSegment();
        AmazonS3Client s3Client = getAmazonS3Client();
        String key = S3_DEST_FOLDER_IMAGES + filename;
        Log.d(TAG, "Key: " + key);
        S3Object s3Object = s3Client.getObject(S3_BUCKET, key);
        localPath = context.getApplicationContext().getExternalFilesDir(null)
            + "/" + filename;
        try (InputStream in = s3Object.getObjectContent(); OutputStream out = new FileOutputStream(new File(localPath))) {
          IOUtils.copy(in, out);
        }
      } catch (IOException | AmazonClientException e) {
        e.printStackTrace();
        // A missing object or a partly written file is not a download.
        localPath = "";
      }
    }
    return localPath;
  }

  /**
   * Creates a new client on each call from the AWS keys stored in the session, with 3 retries,
   * 50-second connect and socket timeouts, HTTPS and the sa-east-1 region.
   */
  private AmazonS3Client getAmazonS3Client() {
    String accessKey = SessionUtils.loadAwsAccessKeyId(context);
    String secretKey = SessionUtils.loadAwsSecretAccessKey(context);
    final BasicAWSCredentials credentials = new BasicAWSCredentials(accessKey, secretKey);
    ClientConfiguration clientConfiguration = new ClientConfiguration();
    clientConfiguration.setMaxErrorRetry(3);
    clientConfiguration.setConnectionTimeout(50000);
    clientConfiguration.setSocketTimeout(50000);
    clientConfiguration.setProtocol(Protocol.HTTPS);
    return new AmazonS3Client(credentials, Region.getRegion(Regions.SA_EAST_1), clientConfiguration);
  }

  /**
   * Each delete helper builds a fresh database helper and deletes by local checklist id;
   * parseHttpResponse calls them in a fixed sequence for each pruned checklist.
   */
  private void deleteChecklistPhotos(long id) {
    new ChecklistPhotoHelper(context).delete(id);
  }

  private void deleteCarImages(long id) {
    new CarImageHelper(context).delete(id);
  }

  private void deleteCollectSignatures(long id) {
    new SignatureHelper(context).delete(id);
  }

  private void deleteQuestions(long id) {
    new QuestionHelper(context).delete(id);
  }

  private void deleteChecklist(long id) {
    new ChecklistHelper(context).deleteChecklist(id);
  }

  /**
   * Parses the part before the first '-' as the revision number, so "12-a" gives 12 and a null or
   * empty string gives 1; the leading part has to be numeric for parseLong to succeed.
   */
  private long getRevisionId(String revisionString) {
    long revisionId = 1;
    if (revisionString != null && !revisionString.equals("")) {
      revisionId = Long.parseLong(revisionString.split("-")[0]);
    }
    return revisionId;
  }
}

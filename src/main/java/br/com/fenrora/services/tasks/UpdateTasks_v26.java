/*
 * Pushes task fields edited on the device to a REST server, then starts the app's other sync jobs.
 * Each pass reads every task row and puts into JSON only the fields whose companion Sync column is
 * 0. It picks a server route from which fields are present and, unless the route is empty or the
 * no-destination marker, sends an HTTP PUT; the response decides which Sync flags become 1. The
 * fields endpointRoute and hasDestiny carry per-row state between these steps, so each must be set
 * before the methods that read it run. A successful push of an early stage can start a nested pass
 * after one second, and the passes counter makes the outer loop stop once that nested pass has
 * finished.
 */
package br.com.fenrora.services.tasks;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.JobIntentService;

import br.com.fenrora.activities.MainActivity;
import br.com.fenrora.application.AutemApplication;
import br.com.fenrora.contentprovider.BaseContentProvider;
import br.com.fenrora.models.User;
import br.com.fenrora.preferences.PreferencesManager;
import br.com.fenrora.services.R;
import br.com.fenrora.services.audio.AudioDownloader_v26;
import br.com.fenrora.services.audio.AudioUploader_v26;
import br.com.fenrora.services.authentication.UserPhotoUploader;
import br.com.fenrora.services.checklists.DownloadChecklist;
import br.com.fenrora.services.checklists.UploadChecklist;
import br.com.fenrora.services.checklists.UploadChecklistAttachment;
import br.com.fenrora.services.images.ImageUploader_v26;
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
 * Runs as a JobIntentService, so onHandleWork and everything it calls execute on a background
 * worker thread; the network calls and the one-second sleep block only that thread.
 */
public class UpdateTasks_v26 extends JobIntentService {

	/**
	 * Route suffixes appended after the task path in pushChanges; findCallEndpointRoute chooses
	 * which one applies to a given JSON body.
	 */
	public static final String KMI_ENDPOINT_ROUTE = "/update_initial_km";
	public static final String KMF_ENDPOINT_ROUTE = "/update_finish_km";
	public static final String KMT_ENDPOINT_ROUTE = "/update_total_km";
	public static final String ACCEPT_ENDPOINT_ROUTE = "/accept";
	public static final String INIT_ENDPOINT_ROUTE = "/init";
	public static final String ORIGIN_ENDPOINT_ROUTE = "/origin";
	public static final String DESTINY_ENDPOINT_ROUTE = "/destiny";
	public static final String FINISH_ENDPOINT_ROUTE = "/finish";
	public static final String REJECT_ENDPOINT_ROUTE = "/reject";
    /**
     * Marker route, never sent to the server: pushChangesByRequest sees it and only marks the
     * destination time as synced locally.
     */
    public static final String SERVICE_HAS_NO_DESTINY = "service_has_no_destiny";

    /**
     * Set from the current row's has_destiny column before that row's fields are routed;
     * findCallEndpointRoute and synchronizeLocalDb both read it for the same row.
     */
    private boolean hasDestiny;

    /**
     * Interval in milliseconds (one minute) between repeats of the alarm that setServiceAlarm
     * registers.
     */
    private static final long REFRESH_INTERVAL = 60000;

    private static final String TAG = UpdateTasks_v26.class.getName();
    
    /**
     * Written by pushChangesByRequest for each request and read afterwards by pushChanges and
     * synchronizeLocalDb, which take no route argument. A nested pass started from
     * synchronizeLocalDb overwrites it with the route of that pass's last request.
     */
    private String endpointRoute;

    /**
     * Counts the passes started. A pass stops at its current row once a follow-up pass has run,
     * because that pass already pushed the later rows from a fresh query.
     */
    private int passes;

    /**
     * JobIntentService needs the same job ID on every enqueue for this class; 1003 is the only one
     * used here.
     */
    private static final int JOB_ID = 1003;

    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, UpdateTasks_v26.class, JOB_ID, intent);
    }
    
    @Override
    protected void onHandleWork(Intent intent) {
        initUpdateTask();
    }

    private void initUpdateTask() {
        Log.i(TAG, "UpdateTasks called");
        // The pass number is captured before any request is made, so the loop below can compare it
        // with the counter after each row; a nested pass raises the counter and this comparison
        // then fails.
        final int pass = ++passes;

        // Every value column is paired with a Sync column; the values are read only when their
        // flag is 0. has_destiny is read on every row to set hasDestiny.
        String[] PROJECTION = new String[] {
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

        // No selection is passed, so every task row comes back; rows with nothing pending are
        // skipped by the flag checks rather than by the query.
        Cursor oTasksCursor = getContentResolver().query(
                BaseContentProvider.CONTENT_TASKS_URI,
                PROJECTION,
                null,
                null,
                null);

        if(oTasksCursor != null && oTasksCursor.getCount() > 0) {

            // When a nested initUpdateTask call returns from inside this row's push, the counter
            // no longer equals pass, so the loop ends before moving to the next row.
            for(oTasksCursor.moveToFirst(); !oTasksCursor.isAfterLast() && pass == passes; oTasksCursor.moveToNext()) {
                JSONObject jsonObject = new JSONObject();
                JSONObject jsonObjectKMI = new JSONObject();
                JSONObject jsonObjectKMF = new JSONObject();
                JSONObject jsonObjectKMT = new JSONObject();

                try {
                    //Check if the end user has set a destiny service address.
                    String strHasDestiny = oTasksCursor.getString(oTasksCursor.getColumnIndex("has_destiny"));
                    // Only "SIM", in any letter case, marks the task as having a destination; any
                    // other text leaves hasDestiny false.
                    hasDestiny = strHasDestiny.equalsIgnoreCase("SIM");

                    // A Sync value of 0 means the server has not yet accepted that field. JSON
                    // keys differ from column names, for example column pLicense becomes key
                    // "PLicence", and the routing and flag-marking methods match on these JSON
                    // keys.
                    if(oTasksCursor.getInt(oTasksCursor.getColumnIndex("pStatusMobileSync")) == 0) {
                        jsonObject.put("PStatusMobile", oTasksCursor.getString(oTasksCursor.getColumnIndex("pStatusMobile")));
                    }

                    if(oTasksCursor.getInt(oTasksCursor.getColumnIndex("pStatusSync")) == 0) {
                        jsonObject.put("PStatus", oTasksCursor.getString(oTasksCursor.getColumnIndex("pStatus")));
                    }

                    if(oTasksCursor.getInt(oTasksCursor.getColumnIndex("timeOSync")) == 0) {
                        jsonObject.put("TIME_O", oTasksCursor.getLong(oTasksCursor.getColumnIndex("timeO")));
                    }

                    if(oTasksCursor.getInt(oTasksCursor.getColumnIndex("timeDSync")) == 0) {
                        jsonObject.put("TIME_D", oTasksCursor.getLong(oTasksCursor.getColumnIndex("timeD")));
                    }

                    if(oTasksCursor.getInt(oTasksCursor.getColumnIndex("timeASync")) == 0) {
                        jsonObject.put("TIME_A", oTasksCursor.getLong(oTasksCursor.getColumnIndex("timeA")));
                    }

                    if(oTasksCursor.getInt(oTasksCursor.getColumnIndex("timeISync")) == 0) {
                        jsonObject.put("TIME_I", oTasksCursor.getLong(oTasksCursor.getColumnIndex("timeI")));
                    }

                    if(oTasksCursor.getInt(oTasksCursor.getColumnIndex("pLicenseSync")) == 0) {
                        jsonObject.put("PLicence", oTasksCursor.getString(oTasksCursor.getColumnIndex("pLicense")));
                    }

                    if(oTasksCursor.getInt(oTasksCursor.getColumnIndex("timeFSync")) == 0) {
                        jsonObject.put("TIME_F", oTasksCursor.getLong(oTasksCursor.getColumnIndex("timeF")));
                    }

                    // Each odometer value goes into its own single-key object, since each has its
                    // own route. They are sent only when the main object is empty, so odometer
                    // changes wait until all status and time fields of the row are synced.
                    if(oTasksCursor.getInt(oTasksCursor.getColumnIndex("KMISync")) == 0) {
                        jsonObjectKMI.put("KMI", oTasksCursor.getInt(oTasksCursor.getColumnIndex("KMI")));
                    }

                    if(oTasksCursor.getInt(oTasksCursor.getColumnIndex("KMFSync")) == 0) {
                        jsonObjectKMF.put("KMF", oTasksCursor.getInt(oTasksCursor.getColumnIndex("KMF")));
                    }

                    if(oTasksCursor.getInt(oTasksCursor.getColumnIndex("KMTSync")) == 0) {
                        jsonObjectKMT.put("KMT", oTasksCursor.getInt(oTasksCursor.getColumnIndex("KMT")));
                    }

                } catch (JSONException e) {
                    // A failure here does not skip the row; it is still routed with whatever
                    // fields were put before the exception.
                    e.printStackTrace();
                }

                // The row's _id is the task id used both in the server URL and in the content URI
                // that records the sync flags.
                int task_id = oTasksCursor.getInt(oTasksCursor.getColumnIndex("_id"));

                Log.i(TAG, "Calling pushChanges()");

                // At most one request is made for the status and time fields per row; their route
                // is chosen by findCallEndpointRoute from this one combined object.
                if(jsonObject.length() > 0) {
                    pushChangesByRequest(task_id, jsonObject);
                } else {
                    if(jsonObjectKMI.length() > 0) {
                        pushChangesByRequest(task_id, jsonObjectKMI);
                    }
                    if(jsonObjectKMF.length() > 0) {
                        pushChangesByRequest(task_id, jsonObjectKMF);
                    }
                    if(jsonObjectKMT.length() > 0) {
                        pushChangesByRequest(task_id, jsonObjectKMT);
                    }
                }

            }

        } else {
            Log.i(TAG, "None task to update");
        }

        // The cursor is closed here, so a nested pass that ran from inside the loop used its own
        // fresh query and cursor.
        if(oTasksCursor != null)
            oTasksCursor.close();

        //Call all sync services
        Log.i(TAG, "Calling ImageUploader");
        // Each call of this method, nested passes included, reaches these enqueue calls, so one
        // job can enqueue the other sync services more than once.
        ImageUploader_v26.enqueueWork(getBaseContext(), new Intent());

        Log.i(TAG, "Calling AudioUploader");
        AudioUploader_v26.enqueueWork(getBaseContext(), new Intent());

        Log.i(TAG, "Calling AudioDownloader");
        AudioDownloader_v26.enqueueWork(getBaseContext(), new Intent());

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

        //Synchronize user profile photo on server if there is a local file different from the one stored remotelly
        String serverFileUrl = PreferencesManager.getString(getBaseContext(), "pref_user_photo_url");
        String localFileUrl = PreferencesManager.getString(getBaseContext(), "pref_user_photo_url_local");

        // Only the file names are compared. For example, a local ".../b.jpg" against a server
        // ".../a.jpg" differs and starts the upload, and an empty local name skips it.
        Uri local_file_uri = Uri.parse(localFileUrl);
        Uri server_file_uri = Uri.parse(serverFileUrl);

        Log.d(TAG, "local file: " + local_file_uri.getLastPathSegment());
        Log.d(TAG, "s3 File: " + server_file_uri.getLastPathSegment());

        if(!TextUtils.isEmpty(local_file_uri.getLastPathSegment())) {

            if (!TextUtils.equals(local_file_uri.getLastPathSegment(), server_file_uri.getLastPathSegment())) {

                Log.i(TAG, "Calling UserPhotoUploader.enqueueWork");
                UserPhotoUploader.enqueueWork(getBaseContext(), new Intent());
            }

        }
    }
	
    /**
     * Chooses the route and stores it in endpointRoute before anything else reads it. A null route
     * (parse failure) or "" (no qualifying field) marks every field of the body as synced with no
     * request, so the row is not picked up again. The no-destination marker sets only timeDSync.
     * Any other route goes to the server.
     */
    private void pushChangesByRequest(int task_id, JSONObject jsonObject) {
        endpointRoute = findCallEndpointRoute(jsonObject);

        if(endpointRoute == null || endpointRoute.equals("")) {
            rollbackLocalDb(task_id, jsonObject);
        } else if(endpointRoute.equals(SERVICE_HAS_NO_DESTINY)) {
            updateServiceDestinySync(task_id, jsonObject);
        } else {
            pushChanges(task_id, jsonObject);
        }

    }

    /**
     * Needs a loaded user, a logged-in session and a non-empty API key; if any is missing it
     * returns without a request and the Sync flags stay 0, so a later pass retries the same
     * fields.
     */
    private void pushChanges(int task_id, JSONObject jsonObject) {

		User user = SessionUtils.loadUser(getBaseContext());
		String apikey = SessionUtils.loadApiKey(getBaseContext());

		final String protocol = getString(R.string.protocol);
		final String host = getString(R.string.host);

		if(user == null) {
			Log.w(TAG, "Utility not found");
		} else if (!SessionUtils.isUserLogged(getBaseContext())) {
			Log.w(TAG, "User is not logged");
		} else if(TextUtils.isEmpty(apikey)) {
			Log.w(TAG, "API Key is empty.");
		} else {
            JSONObject taskUpdated;

            try {
                // Re-parsing the text gives a separate object that keeps the values as read from
                // the row; the route-specific edits below change only the body that is sent. If
                // parsing fails, both names refer to the same object.
                taskUpdated = new JSONObject(jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
                taskUpdated = jsonObject;
            }

            // For the accept route a status read as "JL" is sent as "EA" instead. The copy still
            // holds "JL", so the accept case in synchronizeLocalDb does not mark pStatusSync for
            // it.
            if(endpointRoute != null && endpointRoute.equals(ACCEPT_ENDPOINT_ROUTE)) {
                try {
                    if(jsonObject.has("PStatus") && jsonObject.getString("PStatus").equals("JL")) {
                        jsonObject.put("PStatus", "EA");//Quando o usuário aceitou o serviço o status deve ser 'Em Andamento'.
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The init route never sends the status; because the copy keeps it and the init case
            // does not flag it, the status stays pending for a later pass.
            if(endpointRoute != null && endpointRoute.equals(INIT_ENDPOINT_ROUTE)) {
                if(jsonObject.has("PStatus")) {
                    jsonObject.remove("PStatus");
                }
            }

            // The destination time is held back from the origin request. The copy keeps TIME_D, so
            // synchronizeLocalDb can still mark it, when there is no destination, or start another
            // pass to send it on the destiny route.
            if(endpointRoute != null && endpointRoute.equals(ORIGIN_ENDPOINT_ROUTE)) {
                if(jsonObject.has("TIME_D")) {
                    jsonObject.remove("TIME_D");
                }

                try {
                    if(jsonObject.has("PStatus") && jsonObject.getString("PStatus").equals("JL")) {
                        jsonObject.put("PStatus", "EA");//Quando o usuário chega na origem o status deve ser 'Em Andamento'.
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

		    // With client id 7, user id 3, task 42 and route "/init", this builds
		    // ".../autem/api/v4.2/clients/7/mobile_users/3/tasks/42/init" after the protocol and
		    // host.
		    final String path = "/autem/api/v4.2/clients/" + user.getClientId() + "/mobile_users/" + user.getId() + "/tasks/" + task_id;
            String url = protocol + "://" + host + path + endpointRoute;
            Log.i(TAG, url);

            DefaultHttpClient client = new DefaultHttpClient();
		    HttpPut httpPut = new HttpPut(url);

		    try {
		        httpPut.addHeader(new BasicHeader("Content-Type", "application/json"));
                httpPut.addHeader("Accept", "application/json");
				// The stored API key is sent unchanged as the Authorization header value.
				httpPut.addHeader("Authorization", apikey);

				httpPut.setEntity(new StringEntity(jsonObject.toString()));

				HttpResponse response = client.execute(httpPut);
				int statusCode = response.getStatusLine().getStatusCode();
                Log.i(TAG, response.getStatusLine().toString());

				// A 200 marks the fields the route consumed, using the unedited copy. A 400 shows
				// a toast, marks the sent fields as synced and asks for a refresh from the server.
				// Any other status, and any exception below, leaves every flag at 0 so the next
				// pass sends the same fields again.
				if(statusCode == 200) {
                    Log.i(TAG, "Changes commited. Updating local db.");
					synchronizeLocalDb(task_id, taskUpdated);
				} else if(statusCode == 400) {
				    String responseContent = EntityUtils.toString(response.getEntity());

				    Log.d(TAG, "Error while trying to sync: " + responseContent);

                    showSyncErrorMessageToUser();
                    // Receives the edited body, not the copy, so a field removed before sending,
                    // such as the status on the init route, keeps its flag at 0.
                    rollbackTaskToPreviousStatus(task_id, jsonObject);
				} else {
                    String responseContent = EntityUtils.toString(response.getEntity());

                    Log.i(TAG, "Could not update task " + task_id + ". Retry will happen automatically.");
                    Log.d(TAG, "Error while trying to sync: " + responseContent);
				}
				
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, e.getMessage(), e);
			} catch (ClientProtocolException e) {
				Log.e(TAG, e.getMessage(), e);
			} catch (IOException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}

    private void showSyncErrorMessageToUser() {

        // Shown only once a MainActivity has set itself on the application. The toast is posted to
        // its UI thread because onHandleWork runs on a background thread.
        final MainActivity mainActivity = ((AutemApplication) getApplicationContext()).mainActivity;
        if (mainActivity == null) return;

        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mainActivity.showToast("A etapa do serviço não está atualizada. Estamos atualizando para você.");
            }
        });
    }

    /**
     * Sets Sync to 1 only for the fields the current route consumed; anything left at 0 is picked
     * up by a later query. When the body also carries a later-stage time, it starts a nested pass
     * so that stage is pushed at once. Example: TIME_A 500 and TIME_I 600 with "ACEITO" go to
     * /accept, timeASync becomes 1, and the positive TIME_I starts a pass that sends it on /init.
     */
    private void synchronizeLocalDb(int taskid, JSONObject jsonObject) {
		ContentValues values = new ContentValues();
        boolean shouldSyncAgain = false;

		try {
            if (endpointRoute != null) {
                switch (endpointRoute) {
                    case REJECT_ENDPOINT_ROUTE:
                        if (jsonObject.has("PStatusMobile")) {
                            // Only a "RECUSADO" status marks the reject as synced; the routing
                            // only picks this route for that value.
                            if (jsonObject.getString("PStatusMobile").equals("RECUSADO")) {
                                values.put("pStatusMobileSync", 1);
                            }
                        }
                        break;
                    case ACCEPT_ENDPOINT_ROUTE:
                        if (jsonObject.has("TIME_A") && jsonObject.getLong("TIME_A") > 0) {
                            values.put("timeASync", 1);
                        }

                        if (jsonObject.has("PStatusMobile") && jsonObject.getString("PStatusMobile").equals("ACEITO")) {
                            values.put("pStatusMobileSync", 1);
                        }

                        // Checked against the unedited copy, so a row whose stored status is
                        // already "EA" is flagged here, while one read as "JL" stays pending. A
                        // body that also has TIME_O leaves the status for the origin route.
                        if (jsonObject.has("PStatus") && jsonObject.getString("PStatus").equals("EA") && !jsonObject.has("TIME_O")) {
                            values.put("pStatusSync", 1);
                        }

                        if (jsonObject.has("TIME_I") && jsonObject.getLong("TIME_I") > 0) {
                            shouldSyncAgain = true;
                            Log.i(TAG, "Accept endPoint called sync again");
                        }
                        break;
                    case INIT_ENDPOINT_ROUTE:
                        if (jsonObject.has("TIME_I") && jsonObject.getLong("TIME_I") > 0) {
                            values.put("timeISync", 1);
                        }
                        // A pending origin time cannot be routed while TIME_I is in the body,
                        // because init wins first, so another pass is started to send it.
                        if (jsonObject.has("TIME_O") && jsonObject.getLong("TIME_O") > 0) {
                            shouldSyncAgain = true;
                            Log.i(TAG, "Init endPoint called sync again");
                        }

                        break;
                    case ORIGIN_ENDPOINT_ROUTE:
                        if (jsonObject.has("TIME_O") && jsonObject.getLong("TIME_O") > 0) {
                            values.put("timeOSync", 1);
                        }

                        if (jsonObject.has("PStatus") && jsonObject.getString("PStatus").equals("EA")) {
                            values.put("pStatusSync", 1);
                        }

                        if (jsonObject.has("PLicence")) {
                            values.put("pLicenseSync", 1);
                        }

                        // Without a destination the withheld TIME_D is treated as done. With a
                        // destination its flag stays 0 and the pass started below sends it on the
                        // destiny route.
                        if (!hasDestiny && jsonObject.has("TIME_D") && jsonObject.getLong("TIME_D") > 0) {
                            values.put("timeDSync", 1);
                        }

                        if (jsonObject.has("TIME_D") && jsonObject.getLong("TIME_D") > 0) {
                            shouldSyncAgain = true;
                            Log.i(TAG, "Origin endPoint called sync again");
                        }

                        if (jsonObject.has("TIME_F") && jsonObject.getLong("TIME_F") > 0) {
                            shouldSyncAgain = true;
                            Log.i(TAG, "Origin endPoint called sync again");
                        }

                        break;
                    case DESTINY_ENDPOINT_ROUTE:
                        if (jsonObject.has("TIME_D") && jsonObject.getLong("TIME_D") > 0) {
                            values.put("timeDSync", 1);
                        }
                        // Tested for presence only, unlike the other times, so any TIME_F key,
                        // even 0, starts another pass.
                        if (jsonObject.has("TIME_F")) {
                            shouldSyncAgain = true;
                            Log.i(TAG, "Destiny endPoint called sync again");
                        }
                        break;
                    // Finish marks every key present in the body as synced, whatever its value.
                    case FINISH_ENDPOINT_ROUTE:
                        if (jsonObject.has("PStatusMobile")) {
                            values.put("pStatusMobileSync", 1);
                        }
                        if (jsonObject.has("PStatus")) {
                            values.put("pStatusSync", 1);
                        }
                        if (jsonObject.has("TIME_O")) {
                            values.put("timeOSync", 1);
                        }
                        if (jsonObject.has("TIME_D")) {
                            values.put("timeDSync", 1);
                        }
                        if (jsonObject.has("TIME_A")) {
                            values.put("timeASync", 1);
                        }
                        if (jsonObject.has("TIME_I")) {
                            values.put("timeISync", 1);
                        }
                        if (jsonObject.has("PLicence")) {
                            values.put("pLicenseSync", 1);
                        }
                        if (jsonObject.has("TIME_F")) {
                            values.put("timeFSync", 1);
                        }
                        break;
                    // Each odometer body holds just that one key, so the flag is set without
                    // checking the value.
                    case KMI_ENDPOINT_ROUTE:
                        values.put("KMISync", 1);
                        break;
                    case KMF_ENDPOINT_ROUTE:
                        values.put("KMFSync", 1);
                        break;
                    case KMT_ENDPOINT_ROUTE:
                        values.put("KMTSync", 1);
                        break;
                    default:
                        break;
                }

                // The update time is stored in milliseconds on every marking, even when no Sync
                // flag was added.
                values.put("updateTimestamp", new Date().getTime());
                // The row is addressed by appending the task id to the tasks content URI.
                Uri uri = Uri.parse(BaseContentProvider.CONTENT_TASKS_URI + "/" + taskid);
                getContentResolver().update(uri, values, null, null);

                if(shouldSyncAgain) {
                    try {
                        // Waits one second, then re-queries all rows. If the wait is interrupted
                        // the nested pass is skipped and the remaining flags wait for the next
                        // run.
                        Thread.sleep(1000);
                        initUpdateTask();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

    /**
     * Despite its name, it does not restore old values: it sets Sync to 1 for every JSON key
     * present, odometer keys included, so those fields stop being sent. It is used for bodies with
     * no route and after a 400 response.
     */
    private void rollbackLocalDb(int taskId, JSONObject jsonObject) {

        ContentValues values = new ContentValues();

        if(jsonObject.has("PStatusMobile")) {
            values.put("pStatusMobileSync", 1);
        }
        if(jsonObject.has("PStatus")) {
            values.put("pStatusSync", 1);
        }
        if(jsonObject.has("TIME_O")) {
            values.put("timeOSync", 1);
        }
        if(jsonObject.has("TIME_D")) {
            values.put("timeDSync", 1);
        }
        if(jsonObject.has("TIME_A")) {
            values.put("timeASync", 1);
        }
        if(jsonObject.has("TIME_I")) {
            values.put("timeISync", 1);
        }
        if(jsonObject.has("PLicence")) {
            values.put("pLicenseSync", 1);
        }
        if(jsonObject.has("TIME_F")) {
            values.put("timeFSync", 1);
        }
        //KM Values ==============
        if(jsonObject.has("KMI")) {
            values.put("KMISync", 1);
        }
        if(jsonObject.has("KMF")) {
            values.put("KMFSync", 1);
        }
        if(jsonObject.has("KMT")) {
            values.put("KMTSync", 1);
        }
        //====================

        values.put("updateTimestamp", new Date().getTime());
        Uri uri = Uri.parse(BaseContentProvider.CONTENT_TASKS_URI + "/" + taskId);
        getContentResolver().update(uri, values, null, null);
    }

    /**
     * Only the destination time is flagged; other fields in the same body keep their flags and are
     * routed again on a later pass.
     */
    private void updateServiceDestinySync(int taskId, JSONObject jsonObject) {
        ContentValues values = new ContentValues();

        if(jsonObject.has("TIME_D")) {
            values.put("timeDSync", 1);
        }

        values.put("updateTimestamp", new Date().getTime());
        Uri uri = Uri.parse(BaseContentProvider.CONTENT_TASKS_URI + "/" + taskId);
        getContentResolver().update(uri, values, null, null);
    }

    /**
     * Marks the sent fields as synced locally, then starts a task refresh from the server so local
     * values can be replaced with the server's.
     */
    private void rollbackTaskToPreviousStatus(int taskId, JSONObject jsonObject) {

        rollbackLocalDb(taskId, jsonObject);
        synchronizeWithExternalDb();
    }

    /**
     * Tries the routes in a fixed priority order, and the first whose conditions hold wins:
     * reject, accept, init, origin, destination, finish, then odometer start, end and total. It
     * returns "" when none match and null if a getter throws. Example: TIME_O 900 with a status
     * but no PLicence fails origin, and with no other times it returns "", so the fields are
     * marked synced without a request.
     */
    private String findCallEndpointRoute(JSONObject jsonObject) {
        String endpointRoute = null;

        try {
            String action = jsonObject.has("PStatusMobile") ? jsonObject.getString("PStatusMobile") : null;
            String statusTask = jsonObject.has("PStatus") ? jsonObject.getString("PStatus") : null;
            String license = jsonObject.has("PLicence") ? jsonObject.getString("PLicence") : null;

            long acceptTime = jsonObject.has("TIME_A") ? jsonObject.getLong("TIME_A") : 0;
            long initTime = jsonObject.has("TIME_I") ? jsonObject.getLong("TIME_I") : 0;
            long originTime = jsonObject.has("TIME_O") ? jsonObject.getLong("TIME_O") : 0;
            long destinyTime = jsonObject.has("TIME_D") ? jsonObject.getLong("TIME_D") : 0;
            long finishTime = jsonObject.has("TIME_F") ? jsonObject.getLong("TIME_F") : 0;
            //KM Values ==========
            long kmi = jsonObject.has("KMI") ? jsonObject.getLong("KMI") : 0;
            long kmf = jsonObject.has("KMF") ? jsonObject.getLong("KMF") : 0;
            long kmt = jsonObject.has("KMT") ? jsonObject.getLong("KMT") : 0;
            //====================

            if(action != null && action.equals("RECUSADO")) {

                Log.i(TAG, "Reject endpoint called");

                endpointRoute = REJECT_ENDPOINT_ROUTE;
            } else if(acceptTime > 0 && statusTask != null && action != null && action.equals("ACEITO")) {

                Log.i(TAG, "Accept endpoint called");

                endpointRoute = ACCEPT_ENDPOINT_ROUTE;
            } else if(initTime > 0) {

                Log.i(TAG, "Init endpoint called");

                endpointRoute = INIT_ENDPOINT_ROUTE;
            } else if(originTime > 0 && statusTask != null && license != null) {

                Log.i(TAG, "Origin endpoint called");

                endpointRoute = ORIGIN_ENDPOINT_ROUTE;
            } else if(destinyTime > 0) {
                // Depends on hasDestiny having been set for the same row before this call.
                if(!hasDestiny) {
                    Log.i(TAG, "Service has no destiny. No endpoint called");

                    endpointRoute = SERVICE_HAS_NO_DESTINY;
                } else {
                    Log.i(TAG, "Destiny endpoint called");

                    endpointRoute = DESTINY_ENDPOINT_ROUTE;
                }

            } else if(finishTime > 0 && statusTask != null) {

                Log.i(TAG, "Finish endpoint called");

                endpointRoute = FINISH_ENDPOINT_ROUTE;
            } else if(kmi > 0) {

                Log.i(TAG, "Kmi endpoint called");

                endpointRoute = KMI_ENDPOINT_ROUTE;
            } else if(kmf > 0) {

                Log.i(TAG, "Kmf endpoint called");

                endpointRoute = KMF_ENDPOINT_ROUTE;
            } else if(kmt > 0) {

                Log.i(TAG, "Kmt endpoint called");

                endpointRoute = KMT_ENDPOINT_ROUTE;
            } else {
                endpointRoute = "";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return endpointRoute;
    }
    
    /**
     * Registers a repeating wall-clock alarm that fires this service every REFRESH_INTERVAL
     * starting now, or cancels it. Request code 5 with the same intent finds the same
     * PendingIntent, which lets the off branch cancel what the on branch registered.
     */
    public static void setServiceAlarm(Context context, boolean isOn) {
        Intent i = new Intent(context, UpdateTasks_v26.class);
        PendingIntent pi = PendingIntent.getService(context, 5, i, 0);

        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if(isOn) {
            mgr.setRepeating(AlarmManager.RTC, 
                    System.currentTimeMillis(), 
                    REFRESH_INTERVAL, 
                    pi);
        } else {
            mgr.cancel(pi);
            pi.cancel();
        }
    }

    /**
     * Starts the refresh job: on API 26 and later RefreshTasks_v26 is enqueued as work, on earlier
     * versions RefreshTasks is started as a plain service.
     */
    private void synchronizeWithExternalDb() {
        int sdkVersion = Build.VERSION.SDK_INT;

        Log.d(TAG, "Android SDK Version: " + sdkVersion);

        if (sdkVersion >= Build.VERSION_CODES.O) {

            Log.i(TAG, "Starting UpdateTasks");

            Intent i = new Intent(getBaseContext(), RefreshTasks_v26.class);
            RefreshTasks_v26.enqueueWork(getBaseContext(), i);

        } else {
            Log.i(TAG, "Starting UpdateTasks");
            Intent i = new Intent(getBaseContext(), RefreshTasks.class);
            getBaseContext().startService(i);
        }

    }
}

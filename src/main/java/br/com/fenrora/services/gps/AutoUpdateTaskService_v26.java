/*
 * Runs on each wake-up from the auto-update alarm to move the signed-in user's tasks forward from
 * the device position. onHandleWork reads two integer preferences and runs a pass for each one set
 * to 1. checkLocationUpdates stamps origin or destination arrival on tasks whose stored point lies
 * within pref_auto_update_radius meters. checkSendMessageOnFinishRange queues one outgoing message
 * per task once it comes near its destination. Both passes read and write task rows through the
 * content resolver, share isNearLocation for the distance test, and hand changes to the
 * UpdateTasks or UpdateMessages_v26 workers; the alarm is set again after both.
 */
package br.com.fenrora.services.gps;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.JobIntentService;

import br.com.fenrora.contentprovider.BaseContentProvider;
import br.com.fenrora.database.helpers.ChecklistHelper;
import br.com.fenrora.exceptions.PositionNotFound;
import br.com.fenrora.models.Checklist;
import br.com.fenrora.models.User;
import br.com.fenrora.preferences.PreferencesManager;
import br.com.fenrora.receivers.AutoUpdateTaskAlarmReceiver;
import br.com.fenrora.receivers.BeeperAlarmReceiver;
import br.com.fenrora.services.Beeper;
import br.com.fenrora.services.messages.UpdateMessages_v26;
import br.com.fenrora.services.tasks.UpdateTasks;
import br.com.fenrora.services.tasks.UpdateTasks_v26;
import br.com.fenrora.utils.SessionUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class AutoUpdateTaskService_v26 extends JobIntentService {

	private static final long REFRESH_INTERVAL = 15000;

	private static final String TAG = AutoUpdateTaskService_v26.class.getName();

	/**
	 * JobIntentService needs the same job ID for every enqueue of this class, so enqueueWork
	 * always passes this value.
	 */
	private static final int JOB_ID = 1009;

	public static void enqueueWork(Context context, Intent intent) {
		enqueueWork(context, AutoUpdateTaskService_v26.class, JOB_ID, intent);
	}

	@Override
	protected void onHandleWork(Intent intent) {
		Log.i(TAG, "AutoUpdateTaskService called.");

		// Each flag is compared against exactly 1, so any other stored value leaves that pass off.
		int isAutoUpdateTaskEnabled = PreferencesManager.getInt(getBaseContext(), "pref_auto_update_enabled");

		Log.d(TAG, "Is auto update enabled: " + isAutoUpdateTaskEnabled);

		if (isAutoUpdateTaskEnabled == 1) {
			Log.i(TAG, "AutoUpdateTaskService enabled.");
			// A PositionNotFound here is only logged, so the finish-range pass below still runs
			// and the alarm is still reset.
			try {
				checkLocationUpdates();
			} catch (PositionNotFound e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}

		int isSendMessageOnFinishRangeEnabled = PreferencesManager.getInt(getBaseContext(), "pref_send_message_on_finish_range");

		Log.d(TAG, "Send message on finish range: " + isSendMessageOnFinishRangeEnabled);

		if (isSendMessageOnFinishRangeEnabled == 1) {
			Log.i(TAG, "Send message on finish range enabled.");

			try {
				checkSendMessageOnFinishRange();
			} catch (PositionNotFound e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}

		// Reached whichever passes ran or threw PositionNotFound, so the next wake-up stays
		// scheduled.
		AutoUpdateTaskAlarmReceiver.setAlarm(this, false);
	}

	private void checkLocationUpdates() throws PositionNotFound {
		int autoUpdateRadius = PreferencesManager.getInt(getBaseContext(), "pref_auto_update_radius");
		// One position reading is taken before any row is read and is used for every task below.
		Location location = LocationWrapper.getLastPosition(getBaseContext()).getLocation();

		User user = SessionUtils.loadUser(getBaseContext());
		if (user == null) {
			Log.w(TAG, "User not found");
			return;
		}

		String selection = "mobile_user_id=?";
		String[] projection = {"pStatus", "_id", "PDLong", "PDLat", "POLat", "POLong", "timeO", "timeD", "timeI", "mobile_auto_update", "has_destiny", "number"};
		String[] selectionArgs = {String.valueOf(user.getId())};
		// Returns all of the user's tasks; status and timestamp filtering happens per row below,
		// not in the selection.
		Cursor cursor = getContentResolver().query(BaseContentProvider.CONTENT_TASKS_URI, projection, selection, selectionArgs, null);

		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {

				long taskId = cursor.getLong(cursor.getColumnIndex("_id"));

				Log.i(TAG, "Task id: " + taskId);

				int isTaskWithMobileAutoUpdateEnabled = cursor.getInt(cursor.getColumnIndex("mobile_auto_update"));

				Log.i(TAG, "Is task with mobile auto update enabled: " + isTaskWithMobileAutoUpdateEnabled);

				// Only rows whose mobile_auto_update is exactly 1 are examined; others are logged
				// and skipped.
				if (isTaskWithMobileAutoUpdateEnabled == 1) {

					String taskStatus = cursor.getString(cursor.getColumnIndex("pStatus"));
					long timeOrigin = cursor.getLong(cursor.getColumnIndex("timeO"));
					long timeInitial = cursor.getLong(cursor.getColumnIndex("timeI"));
					long timeDestiny = cursor.getLong(cursor.getColumnIndex("timeD"));
					Uri taskUri = Uri.parse(BaseContentProvider.CONTENT_TASKS_URI + "/" + taskId);

					double originLatitude = cursor.getDouble(cursor.getColumnIndex("POLat"));
					double originLongitude = cursor.getDouble(cursor.getColumnIndex("POLong"));
					Location originLocation = new Location("origin");
					originLocation.setLatitude(originLatitude);
					originLocation.setLongitude(originLongitude);

					double destinyLatitude = cursor.getDouble(cursor.getColumnIndex("PDLat"));
					double destinyLongitude = cursor.getDouble(cursor.getColumnIndex("PDLong"));

					String taskNumber = cursor.getString(cursor.getColumnIndex("number"));

					Log.d(TAG, "checkLocationUpdates: TaskNumber " + taskNumber);

					Location destinyLocation = new Location("destiny");
					destinyLocation.setLatitude(destinyLatitude);
					destinyLocation.setLongitude(destinyLongitude);

					// Branches are tried in order and at most one runs per row; timestamps are
					// only compared with zero. Example: status EA, timeI 1000, timeO 0 tests the
					// origin point; once updateNavigateToOriginCompleted writes timeO, the next
					// run sees timeO > 0 and, with timeD still 0, falls through to the destination
					// branch.
					if (timeOrigin == 0 && taskStatus.equalsIgnoreCase("EA") && timeInitial > 0) {
						boolean isNearOrigin = isNearLocation(location, originLocation, autoUpdateRadius);
						if (isNearOrigin) {
							// A pending AT_ORIGIN checklist blocks the stamp and the driver is
							// alerted instead; the row stays in this branch, so the check repeats
							// on every run until the checklist is answered.
							if (!checkIfHasChecklistsPending(String.valueOf(taskId), "AT_ORIGIN")) {
								updateNavigateToOriginCompleted(taskUri);
								synchronizeWithExternalDb();
							} else {
								sendPendingChecklistNotification(taskNumber, "Origem");
							}

							// Sent whenever the position is in range, whether the stamp was
							// written or blocked by a checklist.
							sendBroadcast(new Intent("br.com.fenrora.services.AUTO_UPDATE_STEP_COMPLETED"));
						}
					} else if (taskStatus.equalsIgnoreCase("AC")) {
						boolean isNearOrigin = isNearLocation(location, originLocation, autoUpdateRadius);
						if (isNearOrigin) {
							if (!checkIfHasChecklistsPending(String.valueOf(taskId), "AT_ORIGIN")) {
								updateNavigateToOriginCompleted(taskUri);
								synchronizeWithExternalDb();
							} else {
								sendPendingChecklistNotification(taskNumber, "Origem");
							}

							sendBroadcast(new Intent("br.com.fenrora.services.AUTO_UPDATE_STEP_COMPLETED"));
						}
					} else if (taskStatus.equalsIgnoreCase("EA") && timeDestiny == 0 && timeInitial > 0 && timeOrigin > 0) {
						boolean isNearDestiny = isNearLocation(location, destinyLocation, autoUpdateRadius);
						if (isNearDestiny) {
							if (!checkIfHasChecklistsPending(String.valueOf(taskId), "AT_DESTINY")) {
								updateNavigateToDestinyCompleted(taskUri);
								synchronizeWithExternalDb();
							} else {
								sendPendingChecklistNotification(taskNumber, "Destino");
							}

							sendBroadcast(new Intent("br.com.fenrora.services.AUTO_UPDATE_STEP_COMPLETED"));
						}
					} else {
						Log.i(TAG, "Nothing to update");
					}
				} else {
					Log.i(TAG, "Automatic update not enabled for task.");
				}
				cursor.moveToNext();
			}
		}
		// Closed on both the empty and non-empty paths so the query's cursor is released.
		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * Alerts the driver about unanswered checklists for a task step, once per consecutive
	 * task/step pair. The last pair is stored as number_step, e.g. 42_Origem, so repeated runs for
	 * task 42 at origin stay silent, yet after 42_Destino is sent a return to 42_Origem alerts
	 * again. Task number and step are saved to preferences before the beeper starts.
	 */
	private void sendPendingChecklistNotification(String taskNumber, String step) {
		int version = Build.VERSION.SDK_INT;

		Log.d(TAG, "Android SDK Version: " + version);

		String lastSend = PreferencesManager.getString(getBaseContext(), "pref_pending_checklist_last_send");
		boolean send = true;

		// Skip if the same task/step notification was already sent
		if (lastSend != null && !lastSend.equals("") && lastSend.equals(taskNumber + "_" + step)) {
			send = false;
		}

		Log.d(TAG, "sendNotification: lastSend: " + lastSend + " - " + taskNumber + " - " + step);

		if (send) {
			Log.d(TAG, "sendPendingChecklistNotification: Sent " + taskNumber + "_" + step);
			PreferencesManager.putString(getBaseContext(), "pref_pending_checklist_task", taskNumber);
			PreferencesManager.putString(getBaseContext(), "pref_pending_checklist_step", step);
			PreferencesManager.putString(getBaseContext(), "pref_pending_checklist_last_send", taskNumber + "_" + step);

			// API 26 and later schedule the beeper through BeeperAlarmReceiver; older versions
			// start the Beeper service directly.
			if (version >= Build.VERSION_CODES.O) {
				Log.d(TAG, "Android version is greater or equal 'O'");
				BeeperAlarmReceiver.setAlarm(this, true);
			} else {
				Intent beeperIntent = new Intent(this, Beeper.class);
				startService(beeperIntent);
			}
		}
	}

	/**
	 * Returns true at the first checklist of the task whose answerMandatory equals the given step
	 * and that is not answered; checklists with a null or different step, or already answered, are
	 * ignored, and an empty list gives false.
	 */
	private boolean checkIfHasChecklistsPending(String serviceId, String answerMandatory) {
		ChecklistHelper helper = new ChecklistHelper(getBaseContext());
		List<Checklist> checklists = helper.getListByServiceId(serviceId);

		boolean hasChecklistsPending = false;

		for (Checklist checklist : checklists) {
			if (checklist.getAnswerMandatory() != null) {
				if (checklist.getAnswerMandatory().equals(answerMandatory)) {
					if (!checklist.isAnswered()) {
						hasChecklistsPending = true;
						break;
					}
				}
			}
		}

		return hasChecklistsPending;
	}

	/**
	 * Starts the task upload worker that fits the platform: the JobIntentService variant on API 26
	 * and later, the plain service before. Called right after each arrival stamp is written.
	 */
	private void synchronizeWithExternalDb() {
		int version = Build.VERSION.SDK_INT;

		Log.d(TAG, "Android SDK Version: " + version);

		if (version >= Build.VERSION_CODES.O) {
			Log.i(TAG, "Starting UpdateTasks");
			UpdateTasks_v26.enqueueWork(this, new Intent(this, UpdateTasks_v26.class));
		} else {
			Log.i(TAG, "Starting UpdateTasks");
			startService(new Intent(this, UpdateTasks.class));
		}
	}

	/**
	 * Writes destination arrival as Unix seconds, milliseconds divided by 1000 (1,234,567 ms
	 * becomes 1,234), and sets timeDSync to 0 beside it; the status is left as it is.
	 */
	private void updateNavigateToDestinyCompleted(Uri uri) {
		Date date = new Date();
		long time = date.getTime() / 1000;

		Log.i(TAG, "Timestamp Time_D: " + time);

		SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		String dateTime = dateTimeFormat.format(date);

		ContentValues args = new ContentValues();
		args.put("timeD", time);
		args.put("timeDSync", 0);

		getContentResolver().update(uri, args, null, null);
	}

	/**
	 * Marks origin arrival: sets the status to EA, stamps timeO in Unix seconds, sets pLicense to
	 * a fixed text, and sets the matching Sync column of each of the three fields to 0.
	 */
	private void updateNavigateToOriginCompleted(Uri uri) {
		Date date = new Date();
		long time = date.getTime() / 1000;
		SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		String dateTime = dateTimeFormat.format(date);

		ContentValues args = new ContentValues();
		args.put("pStatus", "EA");
		args.put("pStatusSync", 0);
		args.put("timeO", time);
		args.put("timeOSync", 0);
		args.put("pLicense", "AUTOM\u00c1TICO");
		args.put("pLicenseSync", 0);

		getContentResolver().update(uri, args, null, null);
	}

	/**
	 * The comparison is strict, so a point exactly at the radius counts as outside: with radius
	 * 100, 99.9 m is near and 100.0 m is not. The int radius preference is widened to float on the
	 * call.
	 */
	private boolean isNearLocation(Location location, Location destinyLocation, float radius) {
		float distance = LocationWrapper.calculateGeodesicalDistance(location, destinyLocation);
		Log.i(TAG, distance + " meters far from defined location");
		return (radius > distance);
	}

	/**
	 * Unlike the arrival pass, this one also requires an active login and lets the query pick the
	 * rows.
	 */
	private void checkSendMessageOnFinishRange() throws PositionNotFound {
		int autoUpdateRadius = PreferencesManager.getInt(getBaseContext(), "pref_auto_update_radius");

		Location location = LocationWrapper.getLastPosition(getBaseContext()).getLocation();

		User user = SessionUtils.loadUser(getBaseContext());
		if (user == null) {
			Log.w(TAG, "Utility not found");
			return;
		}

		boolean isLoggedIn = SessionUtils.isUserLogged(getBaseContext());
		if (!isLoggedIn) {
			Log.w(TAG, "User is not logged");
			return;
		}

		int messageNotSend = 0;
		// Picks rows with origin stamped (timeO not 0), no destination stamp (timeD 0) and no
		// finish-range message yet; every argument is bound as a string.
		String selection = "mobile_user_id=? AND " +
				"timeO<>? AND " +
				"message_sent_on_finish_range=? AND " +
				"timeD=?";
		String[] projection = {"pStatus", "_id", "PDLong", "PDLat", "POLat", "POLong", "timeO", "timeD", "timeA", "has_destiny"};
		String[] selectionArgs = {String.valueOf(user.getId()), String.valueOf(0), String.valueOf(messageNotSend), String.valueOf(0)};
		Cursor cursor = getContentResolver().query(BaseContentProvider.CONTENT_TASKS_URI, projection, selection, selectionArgs, null);

		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {

				long taskId = cursor.getLong(cursor.getColumnIndex("_id"));

				Log.i(TAG, "Task id: " + taskId);

				String taskHasDestiny = cursor.getString(cursor.getColumnIndex("has_destiny"));
				// Only the text SIM, in any letter case, counts as having a destination; other
				// rows are skipped.
				boolean hasDestiny = taskHasDestiny.equalsIgnoreCase("SIM");

				Log.i(TAG, "Task has destiny: " + hasDestiny);

				if (hasDestiny) {
					Uri taskUri = Uri.parse(BaseContentProvider.CONTENT_TASKS_URI + "/" + taskId);

					double destinyLatitude = cursor.getDouble(cursor.getColumnIndex("PDLat"));
					double destinyLongitude = cursor.getDouble(cursor.getColumnIndex("PDLong"));

					Location destinyLocation = new Location("destiny");
					destinyLocation.setLatitude(destinyLatitude);
					destinyLocation.setLongitude(destinyLongitude);

					boolean isNearDestiny = isNearLocation(location, destinyLocation, autoUpdateRadius);

					if (isNearDestiny) {
						Log.i(TAG, "Near finish range, sending message...");

						// Recomputed for the message text and truncated toward zero, so 87.9 m
						// reads as 87.
						int distance = (int) LocationWrapper.calculateGeodesicalDistance(location, destinyLocation);
						String body = "Viatura a " + distance + " metros do destino.";

						long timestamp = new Date().getTime() / 1000;
						String uuid = String.valueOf(UUID.randomUUID());

						// The message is stored with isSyncronized 0 and a fresh random uuid, then
						// UpdateMessages_v26 is queued.
						ContentValues values = new ContentValues();
						values.put("message", body);
						values.put("uuid", uuid);
						values.put("service_id", taskId);
						values.put("sender", "MOTORISTA");
						values.put("nickname", "Motorista");
						values.put("timestamp", timestamp);
						values.put("status", 0);
						values.put("viewed", 1);
						values.put("isSyncronized", 0);

						getContentResolver().insert(BaseContentProvider.CONTENT_MESSAGES_URI, values);

						Intent intent = new Intent(this, UpdateMessages_v26.class);
						UpdateMessages_v26.enqueueWork(this, intent);

						// Setting the flag to 1 drops the task from the query above, so each task
						// gets at most one such message while the flag stays set.
						markMessageOnFinishRangeAsSent(taskUri);
					}
				}

				cursor.moveToNext();
			}
		}

		if (cursor != null) {
			cursor.close();
		}
	}

	private void markMessageOnFinishRangeAsSent(Uri uri) {
		ContentValues args = new ContentValues();
		args.put("message_sent_on_finish_range", 1);

		getContentResolver().update(uri, args, null, null);
	}

}

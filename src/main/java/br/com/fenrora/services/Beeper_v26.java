package br.com.fenrora.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import br.com.fenrora.activities.MainActivity;
import br.com.fenrora.contentprovider.BaseContentProvider;
import br.com.fenrora.database.helpers.StatusHelper;
import br.com.fenrora.models.Status;
import br.com.fenrora.models.User;
import br.com.fenrora.preferences.PreferencesManager;
import br.com.fenrora.receivers.BeeperAlarmReceiver;
import br.com.fenrora.utils.SessionUtils;

import java.util.Date;
import java.util.List;

/**
 * Background job that checks, in a fixed priority order, for new tasks, messages, warnings, a
 * swapped task and a pending checklist. It notifies and sounds at most one of these per pass, plus
 * any task status messages. When a sound finishes, the player's completion listener runs another
 * pass, so passes repeat until one finds nothing.
 */
public class Beeper_v26 extends JobIntentService {
	/**
	 * On API 26 and later, a channel's sound and vibration are fixed once it exists, so the
	 * settings in createNotification only reach devices that have not created this id yet.
	 */
	private static final String CHANNEL_ID = "autem_channel_02";

	/**
	 * Log tag
	 */
	private static final String TAG = Beeper_v26.class.getName();
	/**
	 * Warning notification id
	 */
	private static final int WARNING_NOTIFICATION = 5;
	/**
	 * Unique job ID for this service.
	 */
	private static final int JOB_ID = 1002;

	/**
	 * One hour in seconds
	 */
	private static final int HOUR_SECS = 3600;

	/**
	 * The notification id to be used by notifications
	 */
	private static final int TASK_NOTIFICATION = 2;

	/**
	 * The notification id to be used by notifications
	 */
	private static final int MESSAGE_NOTIFICATION = 3;

	/*
	 * The notification id to be used by notifications
	 */
	private static final int MULTIPLE_TASKS_NOTIFICATION = 4;

	/**
	 * The notification id to be used by notifications
	 */
	private static final int SWAPPED_TASK_NOTIFICATION = 6;

	/**
	 * The notification id to be used by notifications
	 */
	private static final int STATUS_CHANGED_NOTIFICATION = 7;

	/**
	 * Each category has its own notification id; notify() with an id already shown replaces that
	 * notification instead of adding another.
	 */
	private static final int PENDING_CHECKLIST_IN_AUTO_UPDATE_TASK = 8;

	/**
	 * The extra to retrieve the task_status extra for synchronize the task status
	 */
	private static final String TASK_STATUS = "br.com.fenrora.tasks.services.extra.TASK_STATUS";

	/**
	 * Media player to play the notification
	 */
    private MediaPlayer mediaPlayer = null;

	/**
	 * The bundled resource the media player was created with, 0 for a chosen sound file
	 */
    private int mediaPlayerResource = 0;

	/**
	 * JOB_ID must stay the same for every call and differ from the other job services here, such
	 * as 1006 in CleanupImagesService_v26.
	 */
	public static void enqueueWork(Context context, Intent work) {
		enqueueWork(context, Beeper_v26.class, JOB_ID, work);
	}

	@Override
	protected void onHandleWork(@NonNull Intent intent) {
		Log.i(TAG, "onHandleWork called");

		// With no logged user this returns without notifying and leaves the alarm as it was.
		if (!SessionUtils.isUserLogged(getBaseContext())) {
			return;
		}

		verify();
	}

	/**
	 * Checks for new tasks, messages and task status messages
	 */
	private void verify() {
		// Called from onHandleWork and again from the completion listeners after each sound, so
		// every check must be safe to repeat.
		User user = SessionUtils.loadUser(getBaseContext());

		if (user == null) {
			Log.w(TAG, "User not found");
			return;
		}

		// Only the first check that returns true in this chain runs, and lower checks wait for a
		// later pass. Several checks change stored state when they fire, so reordering also
		// changes which state gets cleared.
		if (checkForNewTasks(user)) { // High priority
			Log.d(TAG, "New task found, skip other clauses");
			// An empty preference plays the bundled sound; otherwise the stored path is tried,
			// with the bundled sound as fallback.
			String audioLocation = PreferencesManager.getString(getBaseContext(), "pref_notification_sound_path");
			if (TextUtils.isEmpty(audioLocation)) {
				startMediaPlayer(R.raw.new_service);
			} else {
				startNewMediaPlayer(audioLocation, R.raw.new_service);
			}
		} else if (checkForNewMessages(user)) { // Med priority
			Log.d(TAG, "New message found, skip the next clauses");
			String audioLocation = PreferencesManager.getString(getBaseContext(), "pref_message_sound_path");
			if (TextUtils.isEmpty(audioLocation)) {
				startMediaPlayer(R.raw.new_message);
			} else {
				startNewMediaPlayer(audioLocation, R.raw.new_message);
			}
		} else if (checkForNewNotifications(user)) { // Med priority
			Log.d(TAG, "New notification found");
			String audioLocation = PreferencesManager.getString(getBaseContext(), "pref_message_sound_path");
			if (TextUtils.isEmpty(audioLocation)) {
				startMediaPlayer(R.raw.new_message);
			} else {
				startNewMediaPlayer(audioLocation, R.raw.new_message);
			}
		} else if (checkForSwappedTask()) { // Low priority
			Log.d(TAG, "Swapped tasks found");
			String audioLocation = PreferencesManager.getString(getBaseContext(), "pref_notification_sound_path");
			if (TextUtils.isEmpty(audioLocation)) {
				startMediaPlayer(R.raw.new_message);
			} else {
				startNewMediaPlayer(audioLocation, R.raw.new_message);
			}
		} else if (checkForPendingChecklistInAutoUpdateTask()) { // Low priority
			Log.d(TAG, "Pending checklists in Auto Update Task found");
			String audioLocation = PreferencesManager.getString(getBaseContext(), "pref_notification_sound_path");
			if (TextUtils.isEmpty(audioLocation)) {
				startMediaPlayer(R.raw.new_message);
			} else {
				startNewMediaPlayer(audioLocation, R.raw.new_message);
			}
		} else { // Ending
			Log.i(TAG, "onStart ending without notification");
			// Nothing was found, so no sound starts, no completion listener fires, and the repeat
			// loop ends here.
			BeeperAlarmReceiver.setAlarm(getBaseContext(), false);
			stopSelf();
		}

		// This runs after the chain whatever its result, even after stopSelf, so status messages
		// appear on every pass next to whichever category fired.
		if (checkForNewTaskStatusMessage()) {
			Log.d(TAG, "Task status message found");
			String audioLocation = PreferencesManager.getString(getBaseContext(), "pref_message_sound_path");
			if (TextUtils.isEmpty(audioLocation)) {
				startMediaPlayer(R.raw.new_message);
			} else {
				startNewMediaPlayer(audioLocation, R.raw.new_message);
			}
		}
	}

	/**
	 * Check for new task status changed as message usefull to the driver
	 *
	 * @return true if have a change to sync
	 */
	private boolean checkForNewTaskStatusMessage() {
		// Each status is notified, then has sendMessage set to 0 and is saved. All of them share
		// STATUS_CHANGED_NOTIFICATION, so only the last text stays visible. If an exception stops
		// the loop partway, the statuses already handled stay saved but the method returns false.
		Log.d(TAG, "checkForNewTaskStatusMessages called");

		boolean hasNewData = false;

		try {
			StatusHelper helper = new StatusHelper(getBaseContext());
			List<Status> statusList = helper.getStatusListToSendMessage();

			if (statusList != null && statusList.size() > 0) {
				for (Status status : statusList) {
					createNewTaskStatusChanged(status.getMessage());
					status.setSendMessage(0L);
					helper.update(status);
				}
				hasNewData = true;
			}
		} catch (Exception ex) {
			Log.e(TAG, "checkForNewTaskStatusMessage: Não foi possivel sincronizar a lista de status", ex);
		}

		return hasNewData;
	}

	/**
	 * Checks for new messages associated with the tasks
	 *
	 * @param user
	 *            The user in session
	 * @return true if new messages found
	 */
	private boolean checkForNewMessages(User user) {
		Log.d(TAG, "checkForNewMessages called");

		boolean hasNewMessages = false;
		String[] cols = new String[] { "t._id as taskId", "m._id as messageId" };

		// The cutoff is now in seconds minus 28800 (8 hours); for example, 1,000,000 gives
		// 971,200. Tasks with timeF 0 or timeF after the cutoff qualify.
		long cutoff = (new Date().getTime() / 1000) - (HOUR_SECS * 8);

		// The cutoff is put into the SQL text as a number; the user id and the two excluded values
		// are bound as arguments.
		String tasksMessagesWhere = "t.mobile_user_id = ? AND t.pStatusMobile <> ? AND (t.timeF = 0 OR t.timeF > " + cutoff + ")"
				+ " AND m.viewed = 0 AND m.sender<> ?";

		String[] tasksMessagesArgs = { String.valueOf(user.getId()), "RECUSADO", "MOTORISTA" };

		Cursor tasksMessagesCursor = getContentResolver().query(BaseContentProvider.CONTENT_TASK_MESSAGES_URI, cols, tasksMessagesWhere, tasksMessagesArgs,
				"m._id DESC");

		if (tasksMessagesCursor != null) {
			// Rows are sorted by m._id DESC, so with several rows moveToLast takes the lowest
			// message id. With one row, moveToFirst takes that row. With no rows, nothing is
			// notified.
			if (tasksMessagesCursor.getCount() > 1) {
				if (tasksMessagesCursor.moveToLast()) {
					long taskId = tasksMessagesCursor.getLong(tasksMessagesCursor.getColumnIndex("taskId"));
					long messageId = tasksMessagesCursor.getLong(tasksMessagesCursor.getColumnIndex("messageId"));

					Log.i(TAG, "Multiple messages found");
					Log.d(TAG, "Redirecting to the last. Task ID: " + taskId + ", message ID: " + messageId);

					createNewMessageNotification(taskId);
					hasNewMessages = true;
				}
			} else {
				if (tasksMessagesCursor.moveToFirst()) {
					long taskId = tasksMessagesCursor.getLong(tasksMessagesCursor.getColumnIndex("taskId"));
					long messageId = tasksMessagesCursor.getLong(tasksMessagesCursor.getColumnIndex("messageId"));

					Log.d(TAG, "Task ID: " + taskId + ", message ID: " + messageId);
					createNewMessageNotification(taskId);
					hasNewMessages = true;
				}
			}
			tasksMessagesCursor.close();
		}

		return hasNewMessages;
	}

	/**
	 * Checks for new warning notifications of the user from the last week
	 *
	 * @param user
	 *            The user in session
	 * @return true if new notifications found
	 */
	private boolean checkForNewNotifications(User user) {
		Log.d(TAG, "checkForNewNotifications called");

		boolean hasNewNotification = false;
		long currentDate = new Date().getTime() / 1000;

		String[] cols = new String[] { BaseColumns._ID, "playedOnce", "title", "_text" };
		// The window starts at now minus 604800 seconds (7 × 24 × 3600, one week).
		String[] args = new String[] { String.valueOf(user.getId()), String.valueOf((currentDate - (HOUR_SECS * 24 * 7))) };
		// Rows with loop = 1 keep matching after playedOnce is set, so they notify and sound on
		// every pass until viewedAt changes.
		String where = "mobile_user_id=? AND viewedAt = 0 AND (playedOnce = 0 OR loop = 1) AND timestamp > ?";

		Cursor notifications = getContentResolver().query(BaseContentProvider.CONTENT_NOTIFICATIONS_URI, cols, where, args, null);

		if (notifications != null) {
			if (notifications.getCount() >= 1) {
				notifications.moveToFirst();
				while (!notifications.isAfterLast()) {
					long notificationId = notifications.getLong(notifications.getColumnIndex(BaseColumns._ID));
					int played = notifications.getInt(notifications.getColumnIndex("playedOnce"));
					String title = notifications.getString(notifications.getColumnIndex("title"));
					String text = notifications.getString(notifications.getColumnIndex("_text"));

					// Only the first time a row is played does it get marked, through its own item
					// URI.
					if (played == 0) {
						ContentValues values = new ContentValues();
						values.put("playedOnce", 1);
						Uri uri = Uri.parse(BaseContentProvider.CONTENT_NOTIFICATIONS_URI + "/" + notificationId);
						getContentResolver().update(uri, values, null, null);
					}

					// Every row uses WARNING_NOTIFICATION, so each notify replaces the previous
					// one and only the last row's title and text remain.
					createNewWarningNotification(title, text);
					notifications.moveToNext();
				}
				hasNewNotification = true;
			}
			notifications.close();
		}

		return hasNewNotification;
	}

	/**
	 * Checks for new tasks associated with the user
	 *
	 * @param user
	 *            The user in session
	 * @return true if new tasks found
	 */
	private boolean checkForNewTasks(User user) {
		Log.d(TAG, "checkForNewTasks called");

		boolean hasNewData = false;
		String[] cols = new String[] { "_id" };

		String tasksWhere = "mobile_user_id=? AND pStatusMobile<>? AND timeA = 0";
		String[] tasksArgs = { String.valueOf(user.getId()), "RECUSADO" };

		Cursor tasksCursor = getContentResolver().query(BaseContentProvider.CONTENT_TASKS_URI, cols, tasksWhere, tasksArgs, "timeS DESC");

		if (tasksCursor != null) {
			// Two or more rows give one generic notification without task ids; exactly one row
			// opens that task; zero rows fail moveToFirst and return false.
			if (tasksCursor.getCount() > 1) {
				Log.i(TAG, "Multiple tasks found");
				hasNewData = true;
				createMultipleTasksNotification();
			} else if (tasksCursor.moveToFirst()) {
				long id = tasksCursor.getLong(tasksCursor.getColumnIndex("_id"));
				Log.i(TAG, "One new task found: " + id);
				hasNewData = true;
				createNewTaskNotification(id);
			}
			tasksCursor.close();
		}

		return hasNewData;
	}

	/**
	 * Checks if we have a swapped task
	 *
	 * @return true if it has to set a notification
	 */
	private boolean checkForSwappedTask() {
		Log.d(TAG, "checkForSwappedTask called");
		boolean hasNewData = false;
		String swappedTask = PreferencesManager.getString(getBaseContext(), "pref_last_swapped_task");

		// Empty and "0" both mean no swapped task. The value is split on "&&&" in
		// createNewSwappedTaskNotification.
		if (swappedTask != null && !swappedTask.equals("") && !swappedTask.equals("0")) {
			hasNewData = true;
			createNewSwappedTaskNotification(swappedTask);

			// Cleared after notifying, so each stored value notifies once.
			PreferencesManager.putString(getBaseContext(), "pref_last_swapped_task", "");
		}

		return hasNewData;
	}

	/**
	 * Checks if we have pending checklist in Auto Update Task
	 *
	 * @return true if it has to set a notification
	 */
	private boolean checkForPendingChecklistInAutoUpdateTask() {
		Log.d(TAG, "checkForPendingChecklistInAutoUpdateTask called");

		boolean hasNewData = false;
		String pendingChecklistTask = PreferencesManager.getString(getBaseContext(), "pref_pending_checklist_task");
		String pendingSubChecklistTask = PreferencesManager.getString(getBaseContext(), "pref_pending_checklist_step");

		Log.d(TAG, "checkForPendingChecklistInAutoUpdateTask: " + pendingChecklistTask + " - " + pendingSubChecklistTask);
		// Both the task and the step must be set and not "0.0". Both are cleared after notifying,
		// so each pair notifies once.
		if (pendingChecklistTask != null && !pendingChecklistTask.equals("") && !pendingChecklistTask.equals("0.0") && pendingSubChecklistTask != null && !pendingSubChecklistTask.equals("") && !pendingSubChecklistTask.equals("0.0")) {
			hasNewData = true;
			createNewPendingChecklistInAutoUpdateTaskNotification(pendingChecklistTask, pendingSubChecklistTask);

			PreferencesManager.putString(getBaseContext(), "pref_pending_checklist_task", "");
			PreferencesManager.putString(getBaseContext(), "pref_pending_checklist_step", "");
		}

		return hasNewData;
	}

	/**
	 * Method invoked to play the sound of the notification
	 *
	 * @param resource
	 *            The resource to be reproduced
	 */
    private void startMediaPlayer(int resource) {
		Log.d(TAG, "startMediaPlayer called");

        // The player is created once per resource and then reused. A player of another sound is
        // released first, so the requested resource is the one that plays.
        if (mediaPlayer != null && mediaPlayerResource != resource) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (mediaPlayer == null) {
            mediaPlayer = MediaPlayer.create(getBaseContext(), resource);
            mediaPlayerResource = resource;
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mediaPlayer) {
					Log.i(TAG, "onCompletion called");
					Handler handler = new Handler();
					// Waits 1500 ms after playback ends before the next pass.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							verify();
						}
					}, 1500);
				}
			});
            mediaPlayer.setVolume(100, 100);
            mediaPlayer.start();
        } else {
            mediaPlayer.start();
        }
	}

    /**
     * Plays the audio at dataSourcePath. Any existing player is released and replaced with one for
     * this path. Only IllegalArgumentException falls back to the bundled resource; other
     * exceptions propagate.
     */
    private void startNewMediaPlayer(String dataSourcePath, int fallBackResource) {
        try{
            Log.i(TAG, "startNewMediaPlayer called with path: " + dataSourcePath);

            Uri audioLocation = Uri.parse(dataSourcePath);
            Log.d(TAG, "AudioLocation: " + audioLocation);

            if(!Uri.EMPTY.equals(audioLocation)){
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                mmr.setDataSource(getBaseContext(), audioLocation);
                // Throws (and falls back to the resource) when the file has no readable duration
                Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));

                // Play
                mediaPlayerResource = 0;
                if (mediaPlayer == null) {
                    mediaPlayer = MediaPlayer.create(getBaseContext(), audioLocation);
                    mediaPlayer.setVolume(100, 100);
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
							Log.d(TAG, "onCompletion called");
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									verify();
								}
							}, 1500);
                        }
                    });
                    mediaPlayer.start();
                } else {
                    // The old player is released before it is replaced. This listener waits 1000
                    // ms, where the first-creation branch waits 1500 ms.
                    mediaPlayer.release();
                    mediaPlayer = MediaPlayer.create(getBaseContext(), audioLocation);
					mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							Log.d(TAG, "onCompletion called");
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									verify();
								}
							}, 1000);
						}
					});
                    mediaPlayer.setVolume(100, 100);
                    mediaPlayer.start();
                }
            } else{
                startMediaPlayer(fallBackResource);
            }
        } catch(IllegalArgumentException ex){
            ex.printStackTrace();
            startMediaPlayer(fallBackResource);
        }
    }

	/**
	 * Creates a warning notification with the title passed
	 *
	 * @param title
	 *            The notification title
	 */
	private void createNewWarningNotification(String title, String text) {
		Intent i = new Intent(this, MainActivity.class);
		i.putExtra("action", "action_navigate_notifications");

		createNotification(i, WARNING_NOTIFICATION, title, text, true);
	}

	/**
	 * Method to create a new notification with the given task id
	 *
	 * @param taskId
	 *            The task id
	 */
	private void createNewMessageNotification(long taskId) {
		Intent i;

		// A taskId of -1 stores section 1 in preferences and opens MainActivity without task
		// extras.
		if (taskId != -1) {
			i = new Intent(this, MainActivity.class);
			Log.d(TAG, "task_id: " + taskId);
			i.putExtra("action", "action_navigate_task_messages");
			i.putExtra("task_id", taskId);
		} else {
			PreferencesManager.putInt(getBaseContext(), "pref_section_selected", 1);
			i = new Intent(this, MainActivity.class);
		}

		String title = null;
		String message = getResources().getString(R.string.message_notification);

		createNotification(i, MESSAGE_NOTIFICATION, title, message, true);
	}

	/**
	 * Method to create a new notification with the given task id
	 *
	 * @param taskId
	 *            The task id
	 */
	private void createNewTaskNotification(long taskId) {
		Intent i = new Intent(this, MainActivity.class);
		i.putExtra("vnd.android.cursor.item/task", Uri.parse(BaseContentProvider.CONTENT_TASKS_URI + "/" + taskId));

		String title = null;
		String message = getResources().getString(R.string.task_notification);

		createNotification(i, TASK_NOTIFICATION, title, message, true);
	}

	/**
	 * Method to create a notification for multiple new tasks
	 */
	private void createMultipleTasksNotification() {
		Intent i = new Intent(this, MainActivity.class);
		i.putExtra("tasklist", 1);

		String title = null;
		String message = getResources().getString(R.string.multiple_tasks_notification);

		createNotification(i, MULTIPLE_TASKS_NOTIFICATION, title, message, true);
	}

	/**
	 * Method to create a notification for a cancelled (swapped) task
	 */
	private void createNewSwappedTaskNotification(String swappedTask) {
		// Missing parts become empty strings; for example, "A&&&12" gives name "A", number "12"
		// and line "".
		String[] details = swappedTask.split("&&&");
		String name = details != null && details.length >= 1 ? details[0] : "";
		String number = details != null && details.length >= 2 ? details[1] : "";
		String line = details != null && details.length >= 3 ? details[2] : "";

		Intent i = new Intent(this, MainActivity.class);
		i.putExtra("tasklist", 1);

		String title = null;
		String message = "O serviço " + name + " de número " + number + " da " + line + " foi cancelado.";

		// Swapped, checklist and status notifications are not ongoing. Task, message and warning
		// notifications are ongoing and cannot be swiped away, but tapping still dismisses them
		// through autoCancel.
		createNotification(i, SWAPPED_TASK_NOTIFICATION, title, message, false);
	}

	/**
	 * Method to create a notification for a pending checklist in an Auto Update Task
	 */
	private void createNewPendingChecklistInAutoUpdateTaskNotification(String pendingChecklistInAutoUpdateTask, String pendingSubChecklistInAutoUpdateTask) {
		Intent i = new Intent(this, MainActivity.class);
		i.putExtra("tasklist", 1);

		String title = null;
		String message = "O serviço " + pendingChecklistInAutoUpdateTask + " está pendente de preenchimento do checklist na etapa " + pendingSubChecklistInAutoUpdateTask + ".";

		createNotification(i, PENDING_CHECKLIST_IN_AUTO_UPDATE_TASK, title, message, false);
	}

	/**
	 * Method to create a notification with the given text
	 * Task status has been changed
	 */
	private void createNewTaskStatusChanged(String textToShow) {
		Intent i = new Intent(this, MainActivity.class);
		i.putExtra("tasklist", 1);

		String title = null;
		String message = textToShow;

		createNotification(i, STATUS_CHANGED_NOTIFICATION, title, message, false);
	}

	/**
	 * Create a new notification with the required data
	 *
	 * @param intent
	 *            The intent of the notification destination
	 * @param title
	 *            The title of the notification
	 * @param message
	 *            The message of the notification
	 */
	private void createNotification(Intent intent, int id, String title, String message, boolean ongoing) {
		Log.i(TAG, "Creating new notification for: " + message);

		NotificationManager notificationManager = (NotificationManager) getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);

		int sdk = android.os.Build.VERSION.SDK_INT;
		Log.i(TAG, "Android SDK Version: " + sdk);
		// Channels exist only from API 26. The channel is created just once.
		if (sdk >= Build.VERSION_CODES.O) {
			NotificationChannel channel = notificationManager.getNotificationChannel(CHANNEL_ID);
			if (channel == null) {
				channel = new NotificationChannel(CHANNEL_ID, "AutEM Mobile", NotificationManager.IMPORTANCE_DEFAULT);
				//Configure the notification channel.
				channel.enableVibration(true);
				// The channel and the builder both set no sound; the audible alert comes from the
				// MediaPlayer methods instead.
				channel.setSound(null, null);
				long[] vibrate = {800};
				channel.setVibrationPattern(vibrate);
				notificationManager.createNotificationChannel(channel);
			}
		}

		// Extras do not make intents distinct, so the notification id is the request code: each
		// kind keeps its own PendingIntent, and FLAG_UPDATE_CURRENT only refreshes the extras of
		// the notification it replaces.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder builder;

		builder = newNotification(title, message, pendingIntent, ongoing);

		notificationManager.notify(id, builder.build());
	}

	private NotificationCompat.Builder newNotification(String title, String message, PendingIntent pendingIntent, boolean ongoing) {
		return new NotificationCompat.Builder(getBaseContext(), CHANNEL_ID).setContentTitle(title).setContentText(message)
				.setSmallIcon(R.drawable.ic_launcher).setOngoing(ongoing).setSound(null)
				.setContentIntent(pendingIntent).setAutoCancel(true)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
	}
}

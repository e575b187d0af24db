/*
 * Polls local data for things that need the user's attention, and alerts with a system
 * notification plus a sound. setServiceAlarm sets a repeating alarm that starts the service about
 * every ten seconds. Each start runs verify, which tries the task, message, warning, swapped-task
 * and pending-checklist checks in that order, stops at the first that finds something, and then
 * always checks task status messages. Each check posts its own notification as a side effect, and
 * some clear the flag or row they read so they fire once. Sounds play through one shared
 * MediaPlayer whose completion listener runs verify again, so alerts repeat while their conditions
 * still hold.
 */
package br.com.fenrora.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import br.com.fenrora.activities.MainActivity;
import br.com.fenrora.contentprovider.BaseContentProvider;
import br.com.fenrora.database.helpers.StatusHelper;
import br.com.fenrora.models.Status;
import br.com.fenrora.models.User;
import br.com.fenrora.preferences.PreferencesManager;
import br.com.fenrora.utils.SessionUtils;

import java.util.Date;
import java.util.List;

/**
 * Keeps one MediaPlayer and its resource marker in fields, so repeated alarm starts of the running
 * service reuse the same player.
 */
public class Beeper extends Service {

    /**
     * An intent with this action only stops the current sound and never runs the checks.
     */
    public static final String STOP_ACTION = "br.com.fenrora.services.beeper.ACTION_STOP";

    /**
     * Alarm repeat period in milliseconds, used by setServiceAlarm.
     */
    private static final long FETCH_INTERVAL = 10000; // 10 sec.
    /**
     * In seconds, because the queries compare it with times derived from getTime()/1000. For
     * example, 8 hours is 28800 and 7 days is 604800.
     */
    private static final int HOUR_SECS = 60 * 60; //1 hour

    /**
     * Notification ids passed to notify. Each kind reuses its id, so a new alert of a kind
     * replaces the earlier one instead of stacking.
     */
    private static final int TASK_NOTIFICATION = 1;
    private static final int MESSAGE_NOTIFICATION = 2;
    private static final int MULTIPLE_TASKS_NOTIFICATION = 3;
    private static final int WARNING_NOTIFICATION = 4;
    private static final int SWAPPED_TASK_NOTIFICATION = 6;
    private static final int STATUS_CHANGED_NOTIFICATION = 7;

    /**
     * Used as a notification id, like the constants above.
     */
    private static final int PENDING_CHECKLIST_IN_AUTO_UPDATE_TASK = 8;

    /**
     * Shared by every check. It is null until the first sound and is rebuilt when the sound
     * changes.
     */
    private MediaPlayer mediaPlayer = null;
    /**
     * The bundled resource mediaPlayer was created with, 0 for a chosen sound file.
     */
    private int mediaPlayerResource = 0;

    private static final String TAG = Beeper.class.getName();

    @Override
    public void onCreate() {}

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        Log.i(TAG, "onStart called");

        // START_STICKY lets the system restart the service with a null intent, so the action is
        // read only when an intent exists. A null action falls through to verify.
        String action = (intent != null) ? intent.getAction() : null;

        if (TextUtils.equals(action, Beeper.STOP_ACTION)) {
            Log.d(TAG, "STOP ACTION RECEIVED");
            // Returns before verify, so a stop request never posts notifications or starts a
            // sound.
            stopPlaying();
            return START_STICKY;
        }

        verify();

        return START_STICKY;
    }

    /**
     * stop() does not fire the completion listener, so this player queues no further verify. The
     * player is kept, not released. When nothing is playing, the service is left running.
     */
    private void stopPlaying() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            stopSelf();
        }
    }

    /**
     * The else-if chain sets priority: new tasks, then messages, warnings, the swapped task and
     * the pending checklist. Later checks are not evaluated at all, so their notifications and
     * flag resets wait for a run in which the earlier ones find nothing. Each branch reads a user
     * sound path from preferences and uses the bundled sound when it is empty.
     */
    private void verify(){

        // Without a logged-in user no check runs, and any current sound keeps playing.
        final User user = SessionUtils.loadUser(getBaseContext());
        if (user == null) {
            Log.w(TAG, "User not found");
            return;
        }

        if (checkForNewTasks(user)) {
            Log.d(TAG, "New task found, skip other clauses");
            // Tasks are the only alert whose bundled default is new_service. The
            // notification-sound path overrides it when set.
            String path = PreferencesManager.getString(getBaseContext(), "pref_notification_sound_path");
            if(TextUtils.isEmpty(path))
                startMediaPlayer(R.raw.new_service);
            else
                startNewMediaPlayer(path, R.raw.new_service);

        } else if (checkForNewMessages(user)) {
            Log.d(TAG, "New message found, skip the next clauses");
            String path = PreferencesManager.getString(getBaseContext(), "pref_message_sound_path");
            if(TextUtils.isEmpty(path))
                startMediaPlayer(R.raw.new_message);
            else
                startNewMediaPlayer(path, R.raw.new_message);
        }
        else if(checkForNewNotifications(user)){
            Log.d(TAG, "New notification found");
            String path = PreferencesManager.getString(getBaseContext(), "pref_message_sound_path");
            if(TextUtils.isEmpty(path))
                startMediaPlayer(R.raw.new_message);
            else
                startNewMediaPlayer(path, R.raw.new_message);
        }
        else if (checkForSwappedTask()) {
            Log.d(TAG, "Swapped tasks found");
            // Reads the notification-sound preference but falls back to the message sound, unlike
            // the task branch.
            String path = PreferencesManager.getString(getBaseContext(), "pref_notification_sound_path");
            if(TextUtils.isEmpty(path))
                startMediaPlayer(R.raw.new_message);
            else
                startNewMediaPlayer(path, R.raw.new_message);
        } else if(checkForPendingChecklistInAutoUpdateTask()) {
            Log.d(TAG, "Pending checklists in Auto Update Task found");
            String path = PreferencesManager.getString(getBaseContext(), "pref_notification_sound_path");
            if(TextUtils.isEmpty(path))
                startMediaPlayer(R.raw.new_message);
            else
                startNewMediaPlayer(path, R.raw.new_message);
        } else {
            Log.i(TAG, "onStart ending without notification");
            // Nothing pending, so a playing sound is stopped. This ends the repeat loop driven by
            // its completion listener and stops the service.
            stopPlaying();
        }

        // Sits outside the chain, so status changes are checked on every run, even when a branch
        // above already started a sound. The second start replays the same bundled player or
        // rebuilds a custom one.
        if(checkForNewTaskStatusMessage()) {
            Log.d(TAG, "Task status message found");
            String path = PreferencesManager.getString(getBaseContext(), "pref_message_sound_path");
            if(TextUtils.isEmpty(path))
                startMediaPlayer(R.raw.new_message);
            else
                startNewMediaPlayer(path, R.raw.new_message);
        }
    }

    /**
     * Posts one notification per listed status and writes each back with sendMessage set to 0. All
     * of them share STATUS_CHANGED_NOTIFICATION, so with several statuses only the last message
     * stays visible. A null or empty list returns false.
     */
    private boolean checkForNewTaskStatusMessage() {

        Log.d(TAG, "checkForNewTaskStatusMessages called");
        boolean newTaskStatusMessage = false;
        StatusHelper statusHelper = new StatusHelper(getBaseContext());
        List<Status> statusList = statusHelper.getStatusListToSendMessage();
        if(statusList != null && statusList.size() > 0) {
            for(Status status: statusList) {
                createNewTaskStatusChanged(status.getMessage());
                status.setSendMessage(0L);
                statusHelper.update(status);
            }
            newTaskStatusMessage = true;
        }

        return newTaskStatusMessage;
    }

    private boolean checkForNewMessages(User user) {

        Log.d(TAG, "checkForNewMessages called");
        boolean newMessage = false;

        // The columns are aliased so the cursor can read both ids by name across the t and m
        // tables.
        String[] projection = {
                "t._id as taskId",
                "m._id as messageId"
        };
        // Keeps unviewed messages whose sender is not MOTORISTA, on the user's non-RECUSADO tasks
        // with timeF 0 or timeF inside the last 8 hours. For example, at now = 1,000,000 s the
        // cutoff is 1,000,000 − 28,800 = 971,200. The cutoff is written into the SQL text, while
        // the other values are bound.
        String selection = "t.mobile_user_id = ? AND t.pStatusMobile <> ? AND (t.timeF = 0 OR t.timeF > " + (((new Date()).getTime()/1000) - (HOUR_SECS * 8)) + ") AND m.viewed = 0 AND m.sender<> ?";
        String[] selectionArgs = {String.valueOf(user.getId()), "RECUSADO", "MOTORISTA"};
        String orderBy = "m._id DESC";
        Cursor cursor = getContentResolver().query(BaseContentProvider.CONTENT_TASK_MESSAGES_URI,
                projection,
                selection,
                selectionArgs,
                orderBy);
        if (cursor != null) {
            // With more than one row the cursor moves to the last row, which under descending id
            // order is the smallest message id. With one row it uses that row. Only one
            // notification is posted either way, and nothing here changes viewed, so the alert
            // recurs on each run.
            if(cursor.getCount() > 1) {
                if (cursor.moveToLast()) {
                    long taskId = cursor.getLong(cursor.getColumnIndex("taskId"));
                    long messageId = cursor.getLong(cursor.getColumnIndex("messageId"));
                    Log.i(TAG, "Multiple messages found");
                    Log.d(TAG, "Redirecting to the last. Task ID: " + taskId + ", message ID: " + messageId);
                    createNewMessageNotification(taskId);
                    newMessage = true;
                }
            } else {
                if(cursor.moveToFirst()) {
                    long taskId = cursor.getLong(cursor.getColumnIndex("taskId"));
                    long messageId = cursor.getLong(cursor.getColumnIndex("messageId"));
                    Log.d(TAG, "Task ID: " + taskId + ", message ID: " + messageId);
                    createNewMessageNotification(taskId);
                    newMessage = true;
                }
            }

            cursor.close();
        }

        return newMessage;
    }

    private boolean checkForNewNotifications(User user) {

        Log.d(TAG, "checkForNewNotifications called");
        boolean newNotification = false;

        // Seconds since the epoch. lastSeven is seven days earlier, for example 1,000,000 −
        // 604,800 = 395,200.
        long currentTime = (new Date()).getTime()/1000;
        long lastSeven = currentTime - (HOUR_SECS * 24 * 7);

        String[] projection = {
                "_id",
                "playedOnce",
                "title",
                "_text"
        };
        // A row qualifies while it is unviewed and newer than seven days, and either has never
        // played or has loop set. Looping rows keep matching after they play.
        String selection = "mobile_user_id=? AND viewedAt = 0 AND (playedOnce = 0 OR loop = 1) AND timestamp > ?";
        String selectionArgs[] = {String.valueOf(user.getId()), String.valueOf(lastSeven)};
        String sortOrder = null;

        Cursor cursor = getContentResolver().query(
                BaseContentProvider.CONTENT_NOTIFICATIONS_URI,
                projection,
                selection,
                selectionArgs,
                sortOrder
        );

        if (cursor != null) {
            if (cursor.getCount() >= 1) {

                // Every matching row posts under the same warning id, so each replaces the
                // previous one and the final row's text is what stays shown.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    long id = cursor.getLong(cursor.getColumnIndex("_id"));
                    int playedOnce = cursor.getInt(cursor.getColumnIndex("playedOnce"));
                    String title = cursor.getString(cursor.getColumnIndex("title"));
                    String text = cursor.getString(cursor.getColumnIndex("_text"));

                    // Setting playedOnce to 1 removes non-looping rows from the next query. The
                    // update addresses one row by appending its id to the content URI.
                    if(playedOnce == 0) {
                        ContentValues cv = new ContentValues();
                        cv.put("playedOnce", 1);
                        String notificationId = String.valueOf(id);
                        Uri uri = Uri.parse(BaseContentProvider.CONTENT_NOTIFICATIONS_URI + "/" + notificationId);

                        getContentResolver().update(
                                uri,
                                cv,
                                null,
                                null
                        );
                    }

                    createNewWarningNotification(
                            title,
                            text
                    );

                    newNotification = true;
                    cursor.moveToNext();
                }
            }

            cursor.close();
        }

        return newNotification;
    }

    private boolean checkForNewTasks(User user) {

        Log.d(TAG, "checkForNewTasks called");

        boolean newTask = false;

        String[] projection = {
                "_id"
        };
        // Matches the user's tasks that are not RECUSADO and have timeA 0. These rows are not
        // changed here, so the alert repeats on every run while they stay that way.
        String selection = "mobile_user_id=? AND pStatusMobile<>? AND timeA = 0";
        String selectionArgs[] = {String.valueOf(user.getId()), "RECUSADO"};
        String sortOrder = "timeS DESC";

        Cursor cursor = getContentResolver().query(
                BaseContentProvider.CONTENT_TASKS_URI,
                projection,
                selection,
                selectionArgs,
                sortOrder
        );

        if (cursor != null) {
            // Two or more tasks share one generic notification, and exactly one links to that
            // task. With zero rows, moveToFirst is false and the method returns false.
            if(cursor.getCount() > 1) {
                Log.i(TAG, "Multiple tasks found");
                createMultipleTasksNotification();
                newTask = true;
            } else {
                if(cursor.moveToFirst()) {
                    long taskId = cursor.getLong(cursor.getColumnIndex("_id"));
                    Log.i(TAG, "One new task found: " + taskId);
                    createNewTaskNotification(taskId);
                    newTask = true;
                }
            }

            cursor.close();
        }

        return newTask;
    }

    private boolean checkForSwappedTask() {

        Log.d(TAG, "checkForSwappedTask called");

        boolean swapped = false;

        // check for swapped
        String swappedTaskInfo = PreferencesManager.getString(getBaseContext(), "pref_last_swapped_task");
        // The value is split on &&& when the notification is built. An empty string or 0 means
        // there is nothing to report. It is cleared after posting, so each stored value alerts
        // once.
        if(swappedTaskInfo != null && !swappedTaskInfo.equals("") && !swappedTaskInfo.equals("0")) {
            createNewSwappedTaskNotification(swappedTaskInfo);
            swapped = true;
            PreferencesManager.putString(getBaseContext(), "pref_last_swapped_task", "");
        }

        return swapped;
    }

    private boolean checkForPendingChecklistInAutoUpdateTask() {

        Log.d(TAG, "checkForPendingChecklistInAutoUpdateTask called");

        boolean run = false;

        // check for a pending checklist
        String pendingChecklistTask = PreferencesManager.getString(getBaseContext(), "pref_pending_checklist_task");
        String pendingChecklistStep = PreferencesManager.getString(getBaseContext(), "pref_pending_checklist_step");

        Log.d(TAG, "checkForPendingChecklistInAutoUpdateTask: " + pendingChecklistTask + " - " + pendingChecklistStep);

        // Both values must be non-empty and not 0.0. Both are cleared after posting, so one stored
        // pair yields one alert.
        if(
                pendingChecklistTask != null && !pendingChecklistTask.equals("") && !pendingChecklistTask.equals("0.0")
                && pendingChecklistStep != null && !pendingChecklistStep.equals("") && !pendingChecklistStep.equals("0.0")
        ) {
            createNewPendingChecklistInAutoUpdateTaskNotification(pendingChecklistTask, pendingChecklistStep);
            run = true;
            PreferencesManager.putString(getBaseContext(), "pref_pending_checklist_task", "");
            PreferencesManager.putString(getBaseContext(), "pref_pending_checklist_step", "");
        }

        return run;
    }

    private void startMediaPlayer(int res) {
        Log.d(TAG, "startMediaPlayer called");

        // An existing player of the same res is only restarted; one of another sound is released
        // and rebuilt, so res is the sound that plays.
        if (mediaPlayer != null && mediaPlayerResource != res) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (mediaPlayer == null) {
            mediaPlayer = MediaPlayer.create(getBaseContext(), res );
            mediaPlayerResource = res;
            // When the sound ends, verify runs again 1.5 s later on a Handler tied to the callback
            // thread's looper, so the checks and the sound repeat while any condition holds.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    Log.d(TAG, "onCompletion called");
                    Handler handler = new Handler();
                    Runnable r = new Runnable() {
                        public void run() {
                            verify();
                        }
                    };
                    handler.postDelayed(r, 1500);

                }
            });
            mediaPlayer.setVolume(100.0f, 100.0f);
            mediaPlayer.start();
        } else {
            // The same bundled sound is already built, so start() replays it without registering
            // the listener again.
            mediaPlayer.start();
        }
    }

    /**
     * Plays a user-chosen sound. The bundled default is used when the path parses to Uri.EMPTY,
     * throws IllegalArgumentException or names a file that cannot be opened.
     */
    private void startNewMediaPlayer(String path, int defaultNotificationSound) {
        try {
            Log.d(TAG, "startNewMediaPlayer called");

            Uri audioLocation = Uri.parse(path);
            Log.d(TAG, "Audio Location path: "+path);
            Log.d(TAG, "URI Audio Location: "+ audioLocation);

            if(!Uri.EMPTY.equals(audioLocation)) {
                // Marks the player as not built from a bundled resource, so any later
                // startMediaPlayer call rebuilds it.
                mediaPlayerResource = 0;
                if (mediaPlayer == null) {
                    mediaPlayer = MediaPlayer.create(getBaseContext(), audioLocation);
                    // MediaPlayer.create returns null when the file cannot be opened or prepared,
                    // and the bundled default then plays instead.
                    if (mediaPlayer == null) {
                        startMediaPlayer(defaultNotificationSound);
                        return;
                    }
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(MediaPlayer mp) {
                            Log.d(TAG, "onCompletion called");
                            Handler handler = new Handler();
                            Runnable r = new Runnable() {
                                public void run() {
                                    verify();
                                }
                            };
                            handler.postDelayed(r, 1500);

                        }
                    });
                    mediaPlayer.start();
                } else {
                    // Unlike startMediaPlayer, an existing player is always released and
                    // rebuilt, so a changed sound path takes effect on the next alert.
                    mediaPlayer.release();
                    Log.d(TAG, "audio location: " + audioLocation);
                    mediaPlayer = MediaPlayer.create(getBaseContext(), audioLocation);
                    if (mediaPlayer == null) {
                        startMediaPlayer(defaultNotificationSound);
                        return;
                    }
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(MediaPlayer mp) {
                            Log.d(TAG, "onCompletion called");
                            Handler handler = new Handler();
                            Runnable r = new Runnable() {
                                public void run() {
                                    verify();
                                }
                            };
                            // This branch runs verify again after 1 s rather than 1.5 s.
                            handler.postDelayed(r, 1000);

                        }
                    });
                    mediaPlayer.setVolume(100.0f, 100.0f);
                    mediaPlayer.start();
                }
            } else
                startMediaPlayer(defaultNotificationSound);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            startMediaPlayer(defaultNotificationSound);
        }

    }

    private void createNewMessageNotification(long taskId) {
        Intent intent;
        // A taskId of -1 stores section 1 in preferences and opens the main screen plainly. Any
        // other id opens that task's messages.
        if(taskId != -1) {
            intent = new Intent(this, MainActivity.class);
            Log.d(TAG, "task_id: " + String.valueOf(taskId));
            intent.putExtra("action", "action_navigate_task_messages");
            intent.putExtra("task_id", taskId);
        } else {
            PreferencesManager.putInt(getBaseContext(), "pref_section_selected", 1);
            intent = new Intent(this, MainActivity.class);
        }
        createNotification(intent, MESSAGE_NOTIFICATION, "", getResources().getString(R.string.message_notification), true);
    }

    private void createNewTaskNotification(long task_id) {
        final Intent intent = new Intent(getBaseContext(), MainActivity.class);
        // Passes the task as its content URI, under a key shaped like an item MIME type.
        intent.putExtra("vnd.android.cursor.item/task", Uri.parse(BaseContentProvider.CONTENT_TASKS_URI + "/" + task_id));
        createNotification(intent, TASK_NOTIFICATION, "", getResources().getString(R.string.task_notification), true);
    }

    private void createNewTaskStatusChanged(String statusMessage) {
        final Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("tasklist", 1);
        createNotification(intent, STATUS_CHANGED_NOTIFICATION, "", statusMessage, false);
    }

    private void createMultipleTasksNotification() {
        final Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("tasklist", 1);
        createNotification(intent, MULTIPLE_TASKS_NOTIFICATION, "", getResources().getString(R.string.multiple_tasks_notification), true);
    }

    private void createNewSwappedTaskNotification(String taskInfo) {
        // Missing fields become empty strings. For example, A&&&12 gives type A, number 12 and an
        // empty origin.
        String[] params = taskInfo.split("&&&");

        String taskType = params != null && params.length >= 1 ? params[0] : "";
        String taskNumber = params != null && params.length >= 2 ? params[1] : "";
        String origin = params != null && params.length >= 3 ? params[2] : "";

        final Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("tasklist", 1);
        String message = "O serviço " + taskType + " de número " + taskNumber + " da " + origin + " foi cancelado.";
        // A null taskNumber leaves the title as the app name alone. The notification is not
        // ongoing, so the user can swipe it away.
        createNotification(intent, SWAPPED_TASK_NOTIFICATION, null, message, false);
    }

    private void createNewPendingChecklistInAutoUpdateTaskNotification(String pendingChecklistTask, String pendingChecklistStep) {
        final Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("tasklist", 1);
        String message = "O serviço " + pendingChecklistTask + " está pendente de preenchimento do checklist na etapa " + pendingChecklistStep +".";
        createNotification(intent, PENDING_CHECKLIST_IN_AUTO_UPDATE_TASK, null, message, false);
    }

    private void createNotification(Intent i, int id, String taskNumber, String message, boolean ongoing) {
        Log.d(TAG, "Creating new notification for: " + message);
        // Extras do not make intents distinct, so the notification id is the request code: each
        // kind keeps its own PendingIntent, and FLAG_UPDATE_CURRENT only refreshes the extras of
        // the notification it replaces.
        final PendingIntent pi = PendingIntent.getActivity(this, id, i, PendingIntent.FLAG_UPDATE_CURRENT);

        // Both null and the literal text null become empty, so the title never shows the word
        // null.
        taskNumber = (taskNumber == null || (taskNumber != null && taskNumber.equals("null"))) ? "" : taskNumber;

        // The sound is null because audio comes from the shared MediaPlayer. One PendingIntent
        // backs both a tap and the Ver action, and auto-cancel removes the notification on tap.
        Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle(getString(R.string.app_name) + " " + taskNumber)
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_launcher)
                .setSound(null)
                .setOngoing(ongoing)
                .setContentIntent(pi)
                .setAutoCancel(true)
                .addAction(R.drawable.ic_launcher, "Ver", pi)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message)).build();

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(id, notification);
    }

    /**
     * Opens the notifications screen and, like task and message alerts, stays ongoing.
     */
    private void createNewWarningNotification(String title, String text) {
        final Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("action", "action_navigate_notifications");
        createNotification(intent, WARNING_NOTIFICATION, null, text, true);
    }

    /**
     * When isOn is true, schedules a service start now and every 10 s on the RTC clock, which does
     * not wake a sleeping device. When false, cancels both the alarm and the PendingIntent. Both
     * paths build an equal intent with request code 0, so the cancel matches what was scheduled.
     */
    public static void setServiceAlarm(Context context, boolean isOn) {
        Intent i = new Intent(context, Beeper.class);

        /** Creating a pending Intent*/
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, i, 0);

        /** Getting the alarm manager service */
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (isOn) {
            Log.i(TAG, "Beeper Service started");

            /** Repeat every FETCH_INTERVAL */
            alarmManager.setRepeating(AlarmManager.RTC,
                    System.currentTimeMillis(),
                    FETCH_INTERVAL,
                    pendingIntent);
        } else {
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }
    }

    /**
     * Returns null because the service is only started, never bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

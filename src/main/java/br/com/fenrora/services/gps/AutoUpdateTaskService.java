/*
 * Periodically checks the logged-in user's tasks against the device's last known position, with
 * each run started by a repeating alarm (setServiceAlarm) or by start. Each run does two passes,
 * each gated by its own preference flag. The first stamps arrival at origin or destination on
 * tasks with auto update enabled, unless a mandatory checklist is still open, in which case it
 * raises a throttled alert. The second stores a single driver message per task once the vehicle
 * enters the destination radius. Every local write goes through the ContentResolver and is
 * followed by a sync service, started the way the running API level requires.
 */
package br.com.fenrora.services.gps;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import br.com.fenrora.contentprovider.BaseContentProvider;
import br.com.fenrora.database.helpers.ChecklistHelper;
import br.com.fenrora.exceptions.PositionNotFound;
import br.com.fenrora.models.Checklist;
import br.com.fenrora.models.Position;
import br.com.fenrora.models.User;
import br.com.fenrora.preferences.PreferencesManager;
import br.com.fenrora.receivers.BeeperAlarmReceiver;
import br.com.fenrora.services.Beeper;
import br.com.fenrora.services.messages.UpdateMessages;
import br.com.fenrora.services.messages.UpdateMessages_v26;
import br.com.fenrora.services.tasks.UpdateTasks;
import br.com.fenrora.services.tasks.UpdateTasks_v26;
import br.com.fenrora.utils.SessionUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * IntentService delivers each start intent to onHandleIntent on one background worker thread, one
 * at a time, so the queries and updates below run off the main thread.
 */
public class AutoUpdateTaskService extends IntentService {
    private static final String TAG = AutoUpdateTaskService.class.getName();

    /**
     * Interval in milliseconds passed to AlarmManager.setRepeating in setServiceAlarm: 15000 ms
     * means one run every 15 seconds.
     */
    private static final long REFRESH_INTERVAL = 15000; // 15 seconds

    /**
     * One-off start, independent of the alarm; each call queues another onHandleIntent run.
     */
    public static void start(Context context){
        context.startService(new Intent(context, AutoUpdateTaskService.class));
    }

    public AutoUpdateTaskService(){
        // The name passed to super is used for the worker thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent){
        Log.i(TAG, "AutoUpdateTaskService called.");
        // Only the stored value 1 enables this pass; any other int skips it.
        int isAutoUpdateEnabled = PreferencesManager.getInt(this.getBaseContext(), "pref_auto_update_enabled");
        Log.d(TAG, "Is auto update enabled: " + isAutoUpdateEnabled);
        if(isAutoUpdateEnabled == 1){
            Log.i(TAG, "AutoUpdateTaskService enabled.");
            // A PositionNotFound from either pass is logged and swallowed, so the second pass
            // still runs and the service finishes normally.
            try{
                checkLocationUpdates();
            } catch (PositionNotFound pnf){
                Log.e(TAG, pnf.getMessage(), pnf);
            }
        }

        // Checked independently of the auto update flag, so both passes can run in one invocation,
        // always auto update first.
        int isSendMessageOnFinishRangeEnabled = PreferencesManager.getInt(this.getBaseContext(), "pref_send_message_on_finish_range");
        Log.d(TAG, "Send message on finish range: " + isSendMessageOnFinishRangeEnabled);
        if(isSendMessageOnFinishRangeEnabled == 1){
            Log.i(TAG, "Send message on finish range enabled.");
            try{
                checkSendMessageOnFinishRange();
            } catch (PositionNotFound pnf){
                Log.e(TAG, pnf.getMessage(), pnf);
            }
        }
    }

    /**
     * Walks every task of the logged user. For rows with mobile_auto_update=1, it uses pStatus and
     * the three timestamps to choose whether to test the origin or the destination. On arrival it
     * either alerts about a pending checklist or stamps the time and triggers sync.
     */
    private void checkLocationUpdates() throws PositionNotFound{
        // This is the distance in meters that should be far from origin / destiny
        final int graterDistanceAllowed = PreferencesManager.getInt(this.getBaseContext(), "pref_auto_update_radius");

        // The position is fetched before the user check, so a PositionNotFound propagates to
        // onHandleIntent even when no user is stored.
        Position lastPosition = LocationWrapper.getLastPosition(this.getBaseContext());
        Location gpsLocation = lastPosition.getLocation();

        User user = SessionUtils.loadUser(getBaseContext());
        if(user == null){
            Log.w(TAG, "Utility not found");
            return;
        }
        String[] selectionArgs = new String[]{
                String.valueOf(user.getId())
        };

        // The index comments are not used; every value is read by name through getColumnIndex, so
        // the order can change, but each name read below must stay in this array.
        String columns[] = new String[]{
                "pStatus",//0
                "_id",//1
                "PDLong",//2
                "PDLat",//3
                "POLat",//4
                "POLong",//5
                "timeO",//6
                "timeD",//7
                "timeI",//8
                "mobile_auto_update",//9
                "has_destiny", //10
                "number" //11
        };

        String where = "mobile_user_id=?";
        ContentResolver contentResolver = this.getContentResolver();
        Cursor cursor = contentResolver.query(BaseContentProvider.CONTENT_TASKS_URI,  columns, where, selectionArgs, null);

        // A null or empty cursor skips the loop and goes straight to the close below.
        if(cursor != null && cursor.getCount() > 0){
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                long taskId = cursor.getLong(cursor.getColumnIndex("_id"));
                Log.i(TAG, "Task id: " + taskId);

                int isAutoUpdateEnabled = cursor.getInt(cursor.getColumnIndex("mobile_auto_update"));
                Log.i(TAG, "Is task with mobile auto update enabled: " + isAutoUpdateEnabled);
                if(isAutoUpdateEnabled == 1){
                    String pStatus = cursor.getString(cursor.getColumnIndex("pStatus"));

                    long timeO      = cursor.getLong(cursor.getColumnIndex("timeO"));
                    long timeI      = cursor.getLong(cursor.getColumnIndex("timeI"));
                    long timeD      = cursor.getLong(cursor.getColumnIndex("timeD"));

                    // Per-row URI used for updates by id, e.g. the tasks URI followed by "/42".
                    Uri taskUri = Uri.parse(BaseContentProvider.CONTENT_TASKS_URI + "/" + taskId);
                    double latOrig           = cursor.getDouble(cursor.getColumnIndex("POLat"));
                    double lngOrig           = cursor.getDouble(cursor.getColumnIndex("POLong"));
                    Location originTaskLocation = new Location("origin");
                    originTaskLocation.setLatitude(latOrig);
                    originTaskLocation.setLongitude(lngOrig);

                    double latDest           = cursor.getDouble(cursor.getColumnIndex("PDLat"));
                    double lngDest           = cursor.getDouble(cursor.getColumnIndex("PDLong"));
                    String taskNumber        = cursor.getString(cursor.getColumnIndex("number"));

                    Log.d(TAG, "checkLocationUpdates: TaskNumber " + taskNumber);

                    Location destinyTaskLocation = new Location("destiny");
                    destinyTaskLocation.setLatitude(latDest);
                    destinyTaskLocation.setLongitude(lngDest);

                    // Branches are tested in order. First, "EA" with timeI set and timeO still 0
                    // tests the origin, e.g. timeI=100, timeO=0. Second, any "AC" row tests the
                    // origin whatever its timestamps. Third, "EA" with timeI and timeO set and
                    // timeD 0 tests the destination, e.g. timeI=100, timeO=200, timeD=0.
                    Log.i(TAG, "Init Time TIME_I: " + timeI);
                    // At Origin
                    if((timeO == 0 && pStatus.equalsIgnoreCase("EA")) && timeI > 0){
                        if(isNearLocation(gpsLocation, originTaskLocation, graterDistanceAllowed)){

                            // A pending mandatory checklist blocks the update, so the row keeps
                            // its state and is re-evaluated on the next run.
                            if(checkIfHasChecklistsPending(String.valueOf(taskId), "AT_ORIGIN")){
                                sendPendingChecklistNotification(taskNumber, "Origem");
                            } else {
                                Log.i(TAG, "Near origin, updating fields.");
                                updateNavigateToOriginCompleted(taskUri);
                                synchronizeWithExternalDb();
                            }

                            // Broadcast whenever the device is within the radius, whether the
                            // fields were updated or a checklist blocked them.
                            sendBroadcast(new Intent("br.com.fenrora.services.AUTO_UPDATE_STEP_COMPLETED"));
                        }
                    }
                    else if(pStatus.equalsIgnoreCase("AC")) {
                        // On success, updateNavigateToOriginCompleted writes pStatus "EA" and
                        // timeO, so this row no longer matches this branch.
                        if(isNearLocation(gpsLocation, originTaskLocation, graterDistanceAllowed)){

                            if(checkIfHasChecklistsPending(String.valueOf(taskId), "AT_ORIGIN")){
                                sendPendingChecklistNotification(taskNumber, "Origem");
                            } else {
                                Log.i(TAG, "Near origin, updating fields.");
                                updateNavigateToOriginCompleted(taskUri);
                                synchronizeWithExternalDb();
                            }

                            sendBroadcast(new Intent("br.com.fenrora.services.AUTO_UPDATE_STEP_COMPLETED"));
                        }
                    }
                    // At Destination
                    else if((pStatus.equalsIgnoreCase("EA")) && timeD == 0 && (timeI > 0 && timeO > 0)){

                        // Compares against the PD coordinates; has_destiny is not consulted in
                        // this pass.
                        if(isNearLocation(gpsLocation, destinyTaskLocation, graterDistanceAllowed)){

                            if(checkIfHasChecklistsPending(String.valueOf(taskId), "AT_DESTINY")){
                                sendPendingChecklistNotification(taskNumber, "Destino");
                            } else {
                                // Sync is triggered only after the local row holds the new timeD.
                                updateNavigateToDestinyCompleted(taskUri);
                                synchronizeWithExternalDb();
                            }

                            sendBroadcast(new Intent("br.com.fenrora.services.AUTO_UPDATE_STEP_COMPLETED"));
                        }
                    } else {
                        Log.i(TAG, "Nothing to update");
                    }
                } else{
                    Log.i(TAG, "Automatic update not enabled for task.");
                }

                cursor.moveToNext();
            }
        }

        // Runs after the loop, so an empty cursor is closed as well.
        if(cursor != null){
            cursor.close();
        }
    }

    /**
     * Returns true at the first checklist of the service whose answerMandatory equals answer and
     * which is unanswered. Entries with a null answerMandatory are ignored, and an empty list
     * gives false. serviceId is the task _id as a string.
     */
    private boolean checkIfHasChecklistsPending(String serviceId, String answer){

        final ChecklistHelper checklistHelper = new ChecklistHelper(this.getBaseContext());
        final List<Checklist> checklistList = checklistHelper.getListByServiceId(serviceId);

        for(Checklist checklist : checklistList){
            // Accepted values: AT_ORIGIN / AT_DESTINY
            if(checklist.getAnswerMandatory() != null && checklist.getAnswerMandatory().equals(answer)){
                if(!checklist.isAnswered()){
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * From API 26 (O), background startService calls are restricted, so the service's static
     * enqueueWork is used instead. Older versions start UpdateTasks directly.
     */
    private void synchronizeWithExternalDb(){
        // Send data to external database
        int sdkVersion = Build.VERSION.SDK_INT;
        Log.d(TAG, "Android SDK Version: " + sdkVersion);
        if(sdkVersion >= Build.VERSION_CODES.O) {
            Log.i(TAG, "Starting UpdateTasks");
            UpdateTasks_v26.enqueueWork(this, new Intent(this,UpdateTasks_v26.class));
        }else {
            Log.i(TAG, "Starting UpdateTasks");
            startService(new Intent(this, UpdateTasks.class));
        }
    }

    /**
     * Stores seconds, not milliseconds: now.getTime() of 5500 ms becomes 5. timeDSync=0 marks the
     * field as not synchronized.
     */
    private void updateNavigateToDestinyCompleted(Uri taskUri){
        Date now = new Date();
        long timeDestiny = now.getTime() / 1000;
        Log.i(TAG, "Timestamp Time_D: " + timeDestiny);

        String formatedDate = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(now);

        ContentValues updateValues = new ContentValues();
        updateValues.put("timeD", timeDestiny);
        updateValues.put("timeDSync", 0);

        ContentResolver contentResolver = this.getContentResolver();
        contentResolver.update(taskUri, updateValues, null, null);
    }

    /**
     * Writes three value/sync pairs (pStatus, timeO, pLicense). Each gets its Sync column set to
     * 0, so the sync service sees them as not synchronized.
     */
    private void updateNavigateToOriginCompleted(Uri taskUri){
        Date now = new Date();

        long timeOrigin = now.getTime() / 1000;
        String formatedDate = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(now);

        ContentValues updateValues = new ContentValues();
        updateValues.put("pStatus", "EA");
        updateValues.put("pStatusSync", 0);

        //TIME_O
        updateValues.put("timeO", timeOrigin);
        updateValues.put("timeOSync", 0);// 0 not synchonized * 1 synchonized

        //LICENSE_PLATE
        updateValues.put("pLicense", "AUTOMÁTICO");
        updateValues.put("pLicenseSync", 0);

        ContentResolver contentResolver = this.getContentResolver();
        contentResolver.update(taskUri, updateValues, null, null);
    }

    /**
     * Strict comparison: with a radius of 100, a distance of 99.9 is near, but exactly 100.0 is
     * not.
     */
    private boolean isNearLocation(Location current, Location taskLocation, float defaultDistance){

        float distanceFromTaskInMeters = LocationWrapper.calculateGeodesicalDistance(current, taskLocation);
        Log.i(TAG, distanceFromTaskInMeters + " meters far from defined location");

        // Check if the distance between the current location and the defined location are inside the range
        if(defaultDistance > distanceFromTaskInMeters){
            return true;
        }

        return false;
    }

    /**
     * Stores one driver message per task when the vehicle enters the destination radius, then
     * hands it to UpdateMessages (UpdateMessages_v26 from O on) to send it.
     */
    private void checkSendMessageOnFinishRange() throws PositionNotFound{
        // This is the distance in meters that should be far from destiny
        final int graterDistanceAllowed = PreferencesManager.getInt(this.getBaseContext(), "pref_auto_update_radius");

        // As in the first pass, PositionNotFound here reaches onHandleIntent.
        Position lastPosition = LocationWrapper.getLastPosition(this.getBaseContext());
        Location gpsLocation = lastPosition.getLocation();

        User user = SessionUtils.loadUser(this.getBaseContext());
        if(user == null){
            Log.w(TAG, "Utility not found");
            return;
        }
        // Besides a stored user, this pass also requires the session to be logged in.
        if(!SessionUtils.isUserLogged(this.getBaseContext())){
            Log.w(TAG, "User is not logged");
            return;
        }

        // Bound in placeholder order. The user id, then timeO<>0 (origin reached),
        // message_sent_on_finish_range=0 (not yet sent), and timeD=0 (destination not stamped).
        String[] selectionArgs = new String[]{
                String.valueOf(user.getId()),// user_id
                String.valueOf(0),// time_o
                String.valueOf(0),// message_sent
                String.valueOf(0)// time_d
        };

        String columns[] = new String[] {
                "pStatus",//0
                "_id",//1
                "PDLong",//2
                "PDLat",//3
                "POLat",//4
                "POLong",//5
                "timeO",//6
                "timeD",//7
                "timeA",//8
                "has_destiny" //9
        };

        // markMessageOnFinishRangeAsSent sets the flag to 1, which drops the row from later
        // queries and yields one message per task.
        String where = "mobile_user_id=? AND " +
                "timeO<>? AND " +
                "message_sent_on_finish_range=? AND " +
                "timeD=?";

        ContentResolver contentResolver = this.getContentResolver();
        Cursor cursor = contentResolver.query(BaseContentProvider.CONTENT_TASKS_URI,  columns, where, selectionArgs, null);

        if(cursor != null && cursor.getCount() > 0){
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                long taskId = cursor.getLong(cursor.getColumnIndex("_id"));
                Log.i(TAG, "Task id: " + taskId);

                // Only a has_destiny value equal to "SIM", ignoring case, enables the message; any
                // other value skips the row.
                boolean isDestinyLocationDefined = cursor.getString(cursor.getColumnIndex("has_destiny")).equalsIgnoreCase("SIM") ? true : false;

                Log.i(TAG, "Task has destiny: " + isDestinyLocationDefined);
                if(isDestinyLocationDefined){// Only if the destiny is defined
                    Uri taskUri = Uri.parse(BaseContentProvider.CONTENT_TASKS_URI + "/" + taskId);

                    double latDest           = cursor.getDouble(cursor.getColumnIndex("PDLat"));
                    double lngDest           = cursor.getDouble(cursor.getColumnIndex("PDLong"));

                    Location destinyTaskLocation = new Location("destiny");
                    destinyTaskLocation.setLatitude(latDest);
                    destinyTaskLocation.setLongitude(lngDest);

                    // If the task is near, if not exit
                    if(isNearLocation(gpsLocation, destinyTaskLocation, graterDistanceAllowed)){
                        Log.i(TAG, "Near finish range, sending message...");
                        // Build message
                        final String startMessage = "Viatura a ";
                        // Distance is recomputed and truncated to whole meters, e.g. 87.9 becomes
                        // "87".
                        final String distanceInMeters = String.valueOf((int) LocationWrapper.calculateGeodesicalDistance(gpsLocation, destinyTaskLocation));
                        final String endMessage = " metros do destino.";
                        String message = startMessage + distanceInMeters + endMessage;

                        // Send the message
                        {// Save message to Local database
                            // Seconds since the epoch, the same unit as the task timestamps.
                            long timestamp = new Date().getTime() / 1000;
                            // Random UUID generated per message.
                            String uuid = UUID.randomUUID().toString();

                            ContentValues messageValues = new ContentValues();
                            messageValues.put("message", message);
                            messageValues.put("uuid", uuid);
                            messageValues.put("service_id", taskId); // task id
                            messageValues.put("sender", "MOTORISTA");
                            messageValues.put("nickname", "Motorista");
                            messageValues.put("timestamp", timestamp);
                            // status 0 and isSyncronized 0 leave the row pending for the messages
                            // sync service; viewed is stored as 1.
                            messageValues.put("status", 0); //0 not sent
                            messageValues.put("viewed", 1);//1 viewed
                            messageValues.put("isSyncronized", 0);//0 not synchonized * 1 synchronized
                            this.getContentResolver().insert(BaseContentProvider.CONTENT_MESSAGES_URI, messageValues);

                            // Send message to external database
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                // Same API-level split as synchronizeWithExternalDb, for the
                                // messages sync service.
                                UpdateMessages_v26.enqueueWork(this, new Intent(this, UpdateMessages_v26.class));
                            }else {
                                this.startService(new Intent(this, UpdateMessages.class));
                            }

                            // Stop messages from pushed again
                            markMessageOnFinishRangeAsSent(taskUri);
                        }
                    }
                }
                // Also advances past rows skipped for having no destination.
                cursor.moveToNext();
            }
        }

        if(cursor != null){
            cursor.close();
        }
    }

    /**
     * Throttles alerts by remembering one key made of task number and step. With "123_Origem"
     * stored, the same key again does nothing, while "123_Destino" sends a new alert. Since only
     * one key is kept, alternating between two tasks re-sends each time.
     */
    private void sendPendingChecklistNotification(final String taskNumber, final String step) {
        int sdkVersion = Build.VERSION.SDK_INT;
        Log.d(TAG, "Android SDK Version: " + sdkVersion);

        final String prefLastSend = PreferencesManager.getString(this.getBaseContext(), "pref_pending_checklist_last_send");

        // A null or empty stored value always counts as a new key.
        boolean needSend = prefLastSend == null || prefLastSend.equals("") || !prefLastSend.equals(taskNumber + "_" + step);

        Log.d(TAG, "sendNotification: lastSend: " + prefLastSend + " - " + taskNumber + " - " + step);
        if(needSend){
            Log.d(TAG, "sendPendingChecklistNotification: Sent " + taskNumber + "_" + step);
            // Save the current task and step in shared preferences
            PreferencesManager.putString(this.getBaseContext(), "pref_pending_checklist_task", taskNumber);
            PreferencesManager.putString(this.getBaseContext(), "pref_pending_checklist_step", step);

            // Save the current send in order to avoid notification spaming
            PreferencesManager.putString(this.getBaseContext(), "pref_pending_checklist_last_send", taskNumber + "_" + step);

            // From O on, the alert is scheduled through BeeperAlarmReceiver; older versions start
            // the Beeper service directly.
            if(sdkVersion >= Build.VERSION_CODES.O) {
                Log.d(TAG, "Android version is greater or equal 'O'");
                BeeperAlarmReceiver.setAlarm(this, true);
            }else {
                startService(new Intent(this, Beeper.class));
            }
        }
    }

    /**
     * Sets only the flag column on the task row.
     */
    private void markMessageOnFinishRangeAsSent(Uri taskUri){
        ContentValues values = new ContentValues();
        values.put("message_sent_on_finish_range", 1);
        this.getContentResolver().update(taskUri, values, null, null);
    }

    public static void setServiceAlarm(Context context, boolean isOn) {
        Intent intent = new Intent(context, AutoUpdateTaskService.class);
        // The same request code 9 and intent give back a matching PendingIntent, so the cancel
        // branch cancels the one that was scheduled.
        PendingIntent pendingIntent = PendingIntent.getService(context, 9, intent, 0);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (isOn) {
            // RTC uses wall-clock time and does not wake the device; the first run is due
            // immediately.
            alarmManager.setRepeating(AlarmManager.RTC,
                    System.currentTimeMillis(),
                    REFRESH_INTERVAL,
                    pendingIntent);
        } else {
            alarmManager.cancel(pendingIntent);
            // Cancelling the PendingIntent itself, besides the alarm, invalidates it for any other
            // holder.
            pendingIntent.cancel();
        }
    }
}

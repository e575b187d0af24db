/*
 * Main screen host that reads navigation extras from its launching intent, starts FCM registration
 * when Google Play services are usable, reschedules background alarms and services, prompts for
 * GPS and location permission, and places one fragment in R.id.container. Listener callbacks, back
 * presses and window focus changes are forwarded to whatever fragment sits in that container, so
 * what they do depends on the fragment shown. Two receivers are registered in onResume and
 * unregistered in onPause, and isReceiverRegistered keeps the local one from being registered
 * twice. onStart aborts when no user is logged in or a logout flag is set. onCreate stores this
 * activity on the application object.
 */
package br.com.fenrora.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.fenrora.application.AutemApplication;
import br.com.fenrora.database.helpers.TaskHelper;
import br.com.fenrora.events.OnBackPressedListener;
import br.com.fenrora.events.OnCarDeliveredListener;
import br.com.fenrora.events.OnFinishTaskListener;
import br.com.fenrora.events.OnFocusListener;
import br.com.fenrora.events.OnInformLicenseListener;
import br.com.fenrora.events.OnInitTaskListener;
import br.com.fenrora.events.OnOriginCheckpointListener;
import br.com.fenrora.events.OnTaskArrivedListener;
import br.com.fenrora.fragments.ChecklistFragment;
import br.com.fenrora.fragments.ListMessages;
import br.com.fenrora.fragments.NotificationList;
import br.com.fenrora.fragments.RequiredSettings;
import br.com.fenrora.fragments.TasksList;
import br.com.fenrora.fragments.UserProfileFragment;
import br.com.fenrora.preferences.PreferencesManager;
import br.com.fenrora.receivers.AlarmReceiver;
import br.com.fenrora.receivers.AuthenticationManagerReceiver;
import br.com.fenrora.receivers.AutoUpdateTaskAlarmReceiver;
import br.com.fenrora.receivers.BeeperAlarmReceiver;
import br.com.fenrora.receivers.DownloadMessageCompleted;
import br.com.fenrora.receivers.FcmHeartbeatAlarmReceiver;
import br.com.fenrora.receivers.HDAlarmReceiver;
import br.com.fenrora.services.Beeper;
import br.com.fenrora.services.CleanupImagesService;
import br.com.fenrora.services.R;
import br.com.fenrora.services.ResourceManager;
import br.com.fenrora.services.authentication.AuthenticationManager;
import br.com.fenrora.services.fcm.FcmHeartbeat;
import br.com.fenrora.services.fcm.FcmRegistration;
import br.com.fenrora.services.gps.AutoUpdateTaskService;
import br.com.fenrora.services.gps.CleanupPositions;
import br.com.fenrora.services.gps.LocationMonitor;
import br.com.fenrora.services.gps.LocationReceiver_v26;
import br.com.fenrora.services.messages.UpdateMessages;
import br.com.fenrora.services.tasks.UpdateTasks;
import br.com.fenrora.services.tasks.UpdateTasks_v26;
import br.com.fenrora.utils.GPSUtils;
import br.com.fenrora.utils.SessionUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Date;

/**
 * Implements six listener interfaces only to relay each call to the fragment in R.id.container; a
 * call is dropped when that fragment does not implement the matching interface.
 */
public class MainActivity extends BaseAuthenticationActivity implements
        OnInformLicenseListener, OnCarDeliveredListener, OnOriginCheckpointListener, OnFinishTaskListener,
        OnTaskArrivedListener, OnInitTaskListener {

    private final static String TAG = MainActivity.class.getName();
    /**
     * Request code for the combined coarse and fine location request made from the disclaimer
     * dialog; it is the only code onRequestPermissionsResult acts on.
     */
    private static final int PERMISSION_REQUEST_READ_FINE_LOCATION = 1;
    /**
     * Request code for the separate background location request on Android Q and later; its result
     * reaches onRequestPermissionsResult but matches no branch there.
     */
    private static final int PERMISSION_REQUEST_READ_BACKGROUND_LOCATION = 2;
    public static final int NEW_TASKLIST_SELECTED = 1;
    public static final int SETTINGS_SELECTED = 2;
    public static final int STOCK_SELECTED = 3;
    /**
     * Extra key whose string value picks the first fragment in onCreate; an absent, empty or
     * unknown value falls back to TasksList.
     */
    public final static String ACTION = "action";
    public final static String TASKLIST = "tasklist";
    /**
     * Int extra key; the value 1 makes restartServices start the location foreground service on
     * Android O and later, whatever the elapsed time.
     */
    public final static String TURN_LOCATION_RECEIVER_ON = "turn_location_receiver_on";
    public final static String TASK_ID = "task_id";
    public final static String CHECKLIST_ID = "checklist_id";
    public final static String ACTION_NAVIGATE_CHECKLIST = "action_navigate_checklist";
    public final static String ACTION_NAVIGATE_TASK_MESSAGES = "action_navigate_task_messages";
    public final static String ACTION_NAVIGATE_NOTIFICATIONS = "action_navigate_notifications";
    public final static String ACTION_NAVIGATE_CONFIGURATIONS = "action_navigate_configurations";

    /**
     * Guards the local registration receiver, because registerReceiver() runs in both onCreate and
     * onResume; onPause clears it so the next resume registers again.
     */
    private boolean isReceiverRegistered;

    /**
     * Registered through the platform in onResume and unregistered in onPause; the two calls must
     * stay paired, since unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    DownloadMessageCompleted receiver;
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    IntentFilter intentFilter;

    /**
     * Set only for the checklist and task messages actions; otherwise it stays 0 and checklistId
     * stays null.
     */
    private long taskId;
    private String checklistId;
    /**
     * Stays 0 when the extra is missing, because Bundle.getInt returns 0 for an absent key.
     */
    private int turnLocationReceiverOn = 0;

    private static final String APP_PACKAGE_REQUIRED = "com.google.android.gms";
    /**
     * Request code passed to the Play services error dialog, which reports back with it.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extras are read before anything else so the chosen action and the service flag are known
        // to the steps below.
        Bundle bundle = this.getIntent().getExtras();
        String action = null;
        if (bundle != null) {
            turnLocationReceiverOn = bundle.getInt(TURN_LOCATION_RECEIVER_ON);
            action = bundle.getString(ACTION);

            if (!TextUtils.isEmpty(action)) {
                if (action.equals(ACTION_NAVIGATE_CHECKLIST)){
                    taskId = bundle.getLong(TASK_ID);
                    checklistId = bundle.getString(CHECKLIST_ID);
                } else if (action.equals(ACTION_NAVIGATE_TASK_MESSAGES)) {
                    taskId = bundle.getLong(TASK_ID);
                }
            }
        }

        Log.i(TAG, "Turn location receiver on: " + turnLocationReceiverOn);

        ((AutemApplication)getApplicationContext()).mainActivity = this;

        receiver = new DownloadMessageCompleted();
        intentFilter = new IntentFilter("br.com.fenrora.receivers.DOWNLOAD_MESSAGE_COMPLETED");

        // Reacts to local "registrationComplete" broadcasts and only logs whether the
        // "sentTokenToServer" preference is set.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (PreferencesManager.getBoolean(getApplicationContext(), "sentTokenToServer")) {
                    Log.d(TAG, "Token sent to the server");
                } else {
                    Log.d(TAG, "Token not sent to the server");
                }
            }
        };

        // Registered here, before registration work is queued, so the receiver is already in place
        // when the work runs.
        registerReceiver();
        // Check device for Play Services APK. If check succeeds, proceed with
        //  FCM registration.
        if (checkPlayServices()) {
            // An empty intent is enough here; no extras are put on it.
            Intent intent = new Intent();
            FcmRegistration.enqueueWork(this, intent);
        }

        // Runs on every creation, so alarms and services are reset each time this activity is
        // created.
        restartServices(turnLocationReceiverOn);

        // Only opens the location settings screen; the permission check below still runs whether
        // GPS is on or off.
        if(!GPSUtils.isGPSEnabled(this)) {
            Log.d(TAG, "GPS device is not enabled");
            startGPSService();
        }
        this.checkGPSPermission();

        // Must come before the fragment transaction and the findViewById calls, which need
        // R.id.container, R.id.img_driver and R.id.container_user to exist.
        setContentView(R.layout.activity_main);

        FragmentManager fm = getSupportFragmentManager();

        Fragment fragment = null;

        // For example, action ACTION_NAVIGATE_NOTIFICATIONS gives a NotificationList with no
        // arguments, while ACTION_NAVIGATE_CHECKLIST gives a ChecklistFragment carrying taskId and
        // checklistId.
        if (!TextUtils.isEmpty(action)) {
            if (action != null) {
                if (action.equals(ACTION_NAVIGATE_CHECKLIST)){
                    fragment = new ChecklistFragment();
                    Bundle args = new Bundle();
                    args.putLong(MainActivity.TASK_ID, taskId);
                    args.putString(MainActivity.CHECKLIST_ID, checklistId);
                    fragment.setArguments(args);
                } else if (action.equals(ACTION_NAVIGATE_TASK_MESSAGES)) {
                    fragment = new ListMessages();
                    Bundle args = new Bundle();
                    args.putLong(MainActivity.TASK_ID, taskId);
                    fragment.setArguments(args);
                } else if (action.equals(ACTION_NAVIGATE_NOTIFICATIONS)) {
                    fragment = new NotificationList();
                } else if(action.equals(ACTION_NAVIGATE_CONFIGURATIONS)) {
                    fragment = new RequiredSettings();
                } else {
                    fragment = new TasksList();
                }
            }
        } else {
            fragment = new TasksList();
        }

        // replace() also runs on recreation, so a fragment restored by super.onCreate is swapped
        // for the one chosen from the intent.
        fm.beginTransaction().replace(R.id.container, fragment).commit();

        // Opens the date settings screen when automatic time is off; the rest of onCreate still
        // runs underneath it.
        if (!isDateAndTimeAutomatic()) {
            Toast.makeText(getBaseContext(), getString(R.string.automatic_date_time_disabled), Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
            startActivity(intent);
        }

        ((ImageView) findViewById(R.id.img_driver)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToUserProfileFragment();
            }
        });

        findViewById(R.id.container_user).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToUserProfileFragment();
            }
        });
    }

    /**
     * Scans every fragment and replaces the container with a new UserProfileFragment only when no
     * visible profile fragment exists, so repeated taps do not stack new instances.
     */
    private void goToUserProfileFragment() {
        Log.d(TAG, "Profile selected");
        FragmentManager fm = getSupportFragmentManager();

        boolean userProfileActive = false;
        for(Fragment fragment : fm.getFragments()) {
            if( fragment != null && fragment.isVisible()) {
                if(fragment instanceof  UserProfileFragment) {
                    userProfileActive = true;
                }
            }
        }

        if(!userProfileActive) {
            Fragment fragment = new UserProfileFragment();
            fm.beginTransaction().replace(R.id.container, fragment).commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        Log.i( TAG, "onStart() called" );

        // Checked on every start, so a session ended while the activity was stopped is caught when
        // it comes back to the foreground.
        boolean logoutCalled = PreferencesManager.getBoolean(getBaseContext(),
                "pref_logout_called");

        if( !SessionUtils.isUserLogged(this) || logoutCalled )
        {
            Log.i( TAG, "user is not logged" );
            // abort() is inherited from BaseAuthenticationActivity; it is reached when there is no
            // logged-in session or the logout flag is true.
            abort();
        }
    }

    @Override
    protected void onDestroy()
    {
        Log.i( TAG, "onDestroy() called" );

        super.onDestroy();
    }

    /**
     * Reads AUTO_TIME from Settings.Global on API 17 and later and from Settings.System before
     * that; the default 0 means a missing setting counts as not automatic.
     */
    private boolean isDateAndTimeAutomatic() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Settings.Global.getInt(
                    getContentResolver(),
                    Settings.Global.AUTO_TIME, 0) == 1;
        } else {
            return android.provider.Settings.System.getInt(
                    getContentResolver(),
                    android.provider.Settings.System.AUTO_TIME, 0) == 1;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // On the first resume after onCreate the flag is already true, so this does nothing; after
        // onPause has cleared it, the receiver is registered again.
        registerReceiver();

        Log.d(TAG, "Registering broadcast receivers");
        // Listens for the "br.com.fenrora.receivers.DOWNLOAD_MESSAGE_COMPLETED" action built in
        // onCreate, only while the activity is resumed.
        registerReceiver(receiver, intentFilter);
    }

    @Override
    protected void onPause()
    {
        Log.d(TAG, "Unregistering broadcast receivers");

        // The flag is cleared together with the unregistration, so the next registerReceiver()
        // call registers again.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        isReceiverRegistered = false;

        unregisterReceiver(receiver);

        super.onPause();
    }

    private void registerReceiver(){
        if(!isReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                    new IntentFilter("registrationComplete"));
            isReceiverRegistered = true;
        }
    }

    /**
     * The disclaimer and request appear only when both fine and coarse location are denied;
     * holding either one skips the prompt completely.
     */
    private void checkGPSPermission() {
        Log.d(TAG, "checkGPSPermission called");
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Permission to access fine location not granted");
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                showBackgroundLocationDisclaimerAndRequestLocationPermission();
            } else {
                showBackgroundLocationDisclaimerAndRequestLocationPermission();
            }
        }
    }

    /**
     * Starts no service itself; it shows a long toast and opens the system location source
     * settings so the user can turn GPS on.
     */
    private void startGPSService() {
        Toast.makeText(getBaseContext(), R.string.error_gps_not_enabled, Toast.LENGTH_LONG).show();
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(intent);
    }

    /**
     * Both branches first switch off each of the ten service alarms, so every alarm starts from a
     * cancelled state. On Android O and later they stay off, and alarm receivers plus an optional
     * foreground location service are switched on instead. Below O the same ten are switched back
     * on, with UpdateTasks used in place of UpdateTasks_v26.
     */
    public void restartServices(int turnServiceOn) {
        int sdkVersion = Build.VERSION.SDK_INT;
        Log.d(TAG, "Android SDK Version: " + sdkVersion);

        if (sdkVersion >= Build.VERSION_CODES.O) {
            Log.d(TAG, "Toggle all services off");
            Beeper.setServiceAlarm(this, false);
            AuthenticationManager.setServiceAlarm(this, false);
            UpdateTasks_v26.setServiceAlarm(this, false);
            UpdateMessages.setServiceAlarm(this, false);
            LocationMonitor.setServiceAlarm(this, false);
            CleanupPositions.setServiceAlarm(this, false);
            FcmHeartbeat.setServiceAlarm(this, false);
            AutoUpdateTaskService.setServiceAlarm(this, false);
            ResourceManager.setServiceAlarm(this, false);
            CleanupImagesService.setServiceAlarm(this, false);

            Log.d(TAG, "Android version is greater or equal 'O'");
            // AlarmReceiver is switched off, and the other five receivers are switched on.
            AlarmReceiver.setAlarm(this, false);
            BeeperAlarmReceiver.setAlarm(this, true);
            HDAlarmReceiver.setAlarm(this, true);
            FcmHeartbeatAlarmReceiver.setAlarm(this, true);
            AutoUpdateTaskAlarmReceiver.setAlarm(this, true);
            AuthenticationManagerReceiver.setAlarm(this, true);

            // Dividing by 1000 gives seconds, to match the stored "pref_last_location_sent_at"
            // value compared against the 120-second timeout.
            long now = new Date().getTime()/1000;
            long lastLocationSentAt = PreferencesManager.getLong(this, "pref_last_location_sent_at");
            long sentLocationIn = now - lastLocationSentAt;
            Long timeout = 120L;

            // Example: with turnServiceOn 0 and a last send at 1,000,000, a now of 1,000,100 gives
            // 100 < 120 and no start, while a now of 1,000,130 gives 130 >= 120 and starts
            // LocationReceiver_v26 as a foreground service.
            if(turnServiceOn == 1 || sentLocationIn >= timeout) {
                Intent locationReceiver = new Intent(this, LocationReceiver_v26.class);
                ContextCompat.startForegroundService(this, locationReceiver);
            }
        } else {
            Log.d(TAG, "Android version is not greater or equal 'O'. Falling to default strategy...");
            Log.d(TAG, "Toggle all services off");

            Beeper.setServiceAlarm(this, false);
            AuthenticationManager.setServiceAlarm(this, false);
            UpdateTasks.setServiceAlarm(this, false);
            UpdateMessages.setServiceAlarm(this, false);
            LocationMonitor.setServiceAlarm(this, false);
            CleanupPositions.setServiceAlarm(this, false);
            FcmHeartbeat.setServiceAlarm(this, false);
            AutoUpdateTaskService.setServiceAlarm(this, false);
            ResourceManager.setServiceAlarm(this, false);
            CleanupImagesService.setServiceAlarm(this, false);

            Log.d(TAG, "Starting services");

            Beeper.setServiceAlarm(this, true);
            AuthenticationManager.setServiceAlarm(this, true);
            UpdateTasks.setServiceAlarm(this, true);
            UpdateMessages.setServiceAlarm(this, true);
            LocationMonitor.setServiceAlarm(this, true);
            CleanupPositions.setServiceAlarm(this, true);
            FcmHeartbeat.setServiceAlarm(this, true);
            AutoUpdateTaskService.setServiceAlarm(this, true);
            CleanupImagesService.setServiceAlarm(this, true);
            ResourceManager.setServiceAlarm(this, true);
        }
    }

    /**
     * Returns true only when Play services report SUCCESS, and onCreate queues FCM registration
     * only in that case.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        // A user-resolvable error shows the Play services dialog and the activity stays open; any
        // other error finishes the activity. Both return false.
        if (result != ConnectionResult.SUCCESS) {
            if(googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        if(result == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
            Toast.makeText(this, getString(R.string.check_if_google_services_installed),
                    Toast.LENGTH_SHORT).show();
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id="+APP_PACKAGE_REQUIRED)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id="+APP_PACKAGE_REQUIRED)));
            }
        }
        return true;
    }

    /**
     * Public so outside callers can ask for a refresh; only a TasksList in R.id.container is
     * refreshed, and any other fragment there is left alone.
     */
    public void refreshList() {
        Log.i( TAG, "refreshList() invoked" );

        FragmentManager fm = getSupportFragmentManager();

        if( fm == null ) {
            Log.d( TAG, "Activity is destroyed. Exiting...");
            return;
        }

        // Only a task list shown in R.id.container is refreshed. With any other fragment there,
        // nothing is.
        Fragment fragment = fm.findFragmentById( R.id.container );

        if( fragment instanceof TasksList )
        {
            ((TasksList) fragment).refreshList();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // Only the foreground location request code is handled; cancelled requests arrive with
        // empty result arrays and fall into the denial branch.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == PERMISSION_REQUEST_READ_FINE_LOCATION) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                // Stored only when granted; nothing here ever sets this preference back to false.
                PreferencesManager.putBoolean(this, "pref_access_fine_location_permission", true);
                // From Android Q on, background location must be asked for separately, so it is
                // requested only after the foreground grant and only if it is not already held.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Check for background location permission
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, new String[] {
                                Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                                PERMISSION_REQUEST_READ_BACKGROUND_LOCATION);

                    }
                }
            } else {
                // Shown on denial or cancellation; the user is not prompted again until
                // checkGPSPermission runs on the next creation.
                Toast.makeText(this,
                        R.string.error_gps_not_enabled,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById( R.id.container );

        if( fragment instanceof OnFocusListener ) {
            ((OnFocusListener)fragment).onWindowFocusChanged(hasFocus);
        }
    }

    /**
     * A fragment that implements OnBackPressedListener takes over back handling completely:
     * super.onBackPressed is not called, so that fragment must close or navigate away itself.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById( R.id.container );

        if( fragment instanceof OnBackPressedListener ) {
            Log.d( TAG, "OnBackPressedListener.onBackPressed" );
            ((OnBackPressedListener) fragment).onBackPressed();
        } else {
            Log.d( TAG, "super.onBackPressed" );
            super.onBackPressed();
        }
    }

    /**
     * Relayed only to a container fragment that implements OnCarDeliveredListener; with any other
     * fragment the call has no effect.
     */
    @Override
    public void onCarDelivered() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.container);

        if (fragment instanceof OnCarDeliveredListener) {
            ((OnCarDeliveredListener) fragment).onCarDelivered();
        }
    }

    @Override
    public void onTaskFinished() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.container);

        if (fragment instanceof OnFinishTaskListener) {
            ((OnFinishTaskListener) fragment).onTaskFinished();
        }
    }

    @Override
    public void onInformLicense(EditText text) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.container);

        if (fragment instanceof OnInformLicenseListener) {
            ((OnInformLicenseListener) fragment).onInformLicense(text);
        }
    }

    @Override
    public void onOriginCheckpoint() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.container);

        if (fragment instanceof OnOriginCheckpointListener) {
            ((OnOriginCheckpointListener) fragment).onOriginCheckpoint();
        }
    }

    /**
     * taskAccepted and taskRejected both go to a container fragment that implements
     * OnTaskArrivedListener.
     */
    @Override
    public void taskAccepted() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.container);

        if (fragment instanceof OnTaskArrivedListener) {
            ((OnTaskArrivedListener) fragment).taskAccepted();
        }
    }

    @Override
    public void taskRejected() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.container);

        if (fragment instanceof OnTaskArrivedListener) {
            ((OnTaskArrivedListener) fragment).taskRejected();
        }
    }

    @Override
    public void onInitTask() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.container);

        if (fragment instanceof OnInitTaskListener) {
            ((OnInitTaskListener) fragment).onInitTask();
        }
    }

    /**
     * Runs the database check on the calling thread, then relaunches this activity on the UI
     * thread only when the swapped task is the one selected.
     */
    public void notifySwappedTask(long taskId) {
        final boolean isSwappedTaskSelected = new TaskHelper(getBaseContext()).isSwappedTaskSelectedOnActivity(taskId);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isSwappedTaskSelected) {
                    // The screen position reference is reset before the relaunch, so the restarted
                    // screen does not pick up the old reference.
                    SessionUtils.resetServiceScreenPositionReference(getBaseContext());
                    // The flags are added to this activity's own intent, so the relaunch carries
                    // the original extras and onCreate picks the same fragment again; NEW_TASK is
                    // needed because the start goes through the base context rather than the
                    // activity.
                    getIntent().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    getBaseContext().startActivity(getIntent());
                }
            }
        });
    }
    /**
     * The dialog cannot be dismissed by back or outside taps, so the close view is the only way
     * out, and tapping it always sends the coarse and fine location request.
     */
    private void showBackgroundLocationDisclaimerAndRequestLocationPermission() {
        final Dialog dialog = new Dialog(this);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_background_location_disclaimer_app);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // Assumes the disclaimer layout contains a view with id close; findViewById returns null
        // otherwise.
        TextView textView = dialog.findViewById(R.id.close);

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Background location is asked for in onRequestPermissionsResult, once this
                    // foreground request is granted.
                    ActivityCompat.requestPermissions(MainActivity.this,
                            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                                    Manifest.permission.ACCESS_FINE_LOCATION},
                            PERMISSION_REQUEST_READ_FINE_LOCATION);
                } else {
                    ActivityCompat.requestPermissions(MainActivity.this,
                            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                                    Manifest.permission.ACCESS_FINE_LOCATION},
                            PERMISSION_REQUEST_READ_FINE_LOCATION);
                }
            }
        });
        dialog.show();

    }



    /**
     * Public helper that shows a short toast through the base context.
     */
    public void showToast(String text) {
        Toast.makeText(getBaseContext(), text, Toast.LENGTH_SHORT).show();
    }
}

/*
 * Shows a checklist of device conditions the app depends on: network, GPS with its permission,
 * background location permission, notifications, automatic date and time, server reachability and
 * a recent location send. Once the fragment's view exists, each check runs in turn. The
 * synchronous checks read platform or utility state and call markSetting, which swaps a row's
 * spinner for a green check or a red cross. The server and location checks run as AsyncTasks held
 * in two fields; each field also guards against starting a second copy and is cleared when its
 * task finishes or is cancelled. onStop cancels whichever task is still running, and pressing back
 * replaces this fragment with ConfigsFragment.
 */
package br.com.fenrora.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import br.com.fenrora.events.OnBackPressedListener;
import br.com.fenrora.preferences.PreferencesManager;
import br.com.fenrora.services.R;
import br.com.fenrora.services.gps.LocationMonitor;
import br.com.fenrora.utils.GPSUtils;
import br.com.fenrora.utils.NetworkUtils;
import br.com.fenrora.utils.NotificationsUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class RequiredSettings extends Fragment implements OnBackPressedListener {

    private static final String TAG = RequiredSettings.class.getName();

    private static final String JSON_MIME_TYPE = "application/json";

    /**
     * Non-null while a ping task exists; checkServerConnection uses it to refuse a second start,
     * and the task sets it back to null in onPostExecute or onCancelled.
     */
    private GetPingTask mPingTask = null;

    /**
     * Non-null while the location wait task exists, with the same start guard and clearing rules
     * as mPingTask.
     */
    private InspectCoordinate mInspectCoordinateTask = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Every check looks up its row through getView(), so the checks run only when the layout
        // inflated by onCreateView is present.
        if (getView() != null) {
            // The first five checks mark their rows right away; the last two only start background
            // tasks whose results are drawn later on the main thread.
            checkNetworkIsEnabled();
            checkGPSIsEnabled();
            checkBackgroundPermissionIsGranted();
            checkNotificationIsAllowed();
            checkDateTimeAuto();
            checkServerConnection();
            checkCoordinateIsSynced();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // cancel(true) interrupts the worker thread, which ends InspectCoordinate's sleep early; a
        // cancelled task gets onCancelled instead of onPostExecute, so it does not mark its row.
        if (mPingTask != null && mPingTask.getStatus() == AsyncTask.Status.RUNNING) {
            mPingTask.cancel(true);
        }
        if (mInspectCoordinateTask != null && mInspectCoordinateTask.getStatus() == AsyncTask.Status.RUNNING) {
            mInspectCoordinateTask.cancel(true);
        }
    }

    /**
     * Shared by every check: it hides the row's spinner, shows its icon, and tints a checked icon
     * green when status is true or a wrong icon red when false. The drawable is wrapped so that
     * DrawableCompat can apply the tint on older platform versions.
     */
    private void markSetting(ImageView imageView, ProgressBar progressBar, boolean status) {
        progressBar.setVisibility(View.GONE);
        imageView.setVisibility(View.VISIBLE);
        if (status) {
            Drawable checkWrapped = DrawableCompat.wrap(AppCompatResources.getDrawable(getActivity(), R.drawable.ic_checked));
            DrawableCompat.setTint(checkWrapped, getResources().getColor(R.color.green_circle));
            imageView.setImageDrawable(checkWrapped);
        } else {
            Drawable errorWrapped = DrawableCompat.wrap(AppCompatResources.getDrawable(getActivity(), R.drawable.ic_wrong));
            DrawableCompat.setTint(errorWrapped, getResources().getColor(R.color.theme_red));
            imageView.setImageDrawable(errorWrapped);
        }
    }

    /**
     * Starts the server reachability check in the background unless one already exists;
     * GetPingTask.onPostExecute draws the result.
     */
    private void checkServerConnection() {
        if (mPingTask != null) { return; }
        mPingTask = new GetPingTask();
        mPingTask.execute();
    }

    private void checkDateTimeAuto() {
        boolean isDateTimeAuto = isDateAndTimeAutomatic();
        ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.status_bar_auto_date_time);
        ImageView imageView = (ImageView) getView().findViewById(R.id.icon_auto_date_time_enabled);
        markSetting(imageView, progressBar, isDateTimeAuto);
    }

    private void checkGPSIsEnabled() {
        boolean isGPSEnabled = GPSUtils.isGPSEnabled(getActivity());
        boolean hasPermission = GPSUtils.checkGPSPermission(getActivity());
        // GPS is shown as off when the location permission is missing, even if the provider is on,
        // so the row turns green only when both hold.
        if (!hasPermission) {
            isGPSEnabled = false;
        }
        ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.status_bar_gps);
        ImageView imageView = (ImageView) getView().findViewById(R.id.icon_gps_enabled);
        markSetting(imageView, progressBar, isGPSEnabled);
    }

    private void checkBackgroundPermissionIsGranted() {
        // Background location is a separate permission only from Android 10 (API 29); on older
        // versions the card is hidden instead of marked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            boolean isBackgoundLocationPermissionGranted = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
            ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.status_bar_background);
            ImageView imageView = (ImageView) getView().findViewById(R.id.icon_background_enabled);
            markSetting(imageView, progressBar, isBackgoundLocationPermissionGranted);
        } else {
            CardView cardView = (CardView) getView().findViewById(R.id.status_container_cardview);
            cardView.setVisibility(View.GONE);
        }
    }

    private void checkNetworkIsEnabled() {
        boolean isNetworkEnabled = NetworkUtils.isNetworkAvailable(getActivity());
        ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.status_bar_network);
        ImageView imageView = (ImageView) getView().findViewById(R.id.icon_network_enabled);
        markSetting(imageView, progressBar, isNetworkEnabled);
    }

    /**
     * Starts the wait for a recent location send unless a wait task already exists;
     * InspectCoordinate.onPostExecute draws the result.
     */
    private void checkCoordinateIsSynced() {
        if (mInspectCoordinateTask != null) { return; }
        mInspectCoordinateTask = new InspectCoordinate();
        mInspectCoordinateTask.execute();
    }

    private void checkNotificationIsAllowed() {
        boolean isNotificationEnabled = NotificationsUtils.isNotificationEnabled(getActivity());
        ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.status_bar_notification);
        ImageView imageView = (ImageView) getView().findViewById(R.id.icon_notification_enabled);
        markSetting(imageView, progressBar, isNotificationEnabled);
    }

    /**
     * AUTO_TIME moved from Settings.System to Settings.Global in API 17, so the setting is read
     * from whichever the device uses. A missing value defaults to 0 and counts as not automatic.
     */
    private boolean isDateAndTimeAutomatic() {
        boolean isAutomatic;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            isAutomatic = Settings.Global.getInt(getActivity().getContentResolver(),
                    Settings.Global.AUTO_TIME, 0) == 1;
        } else {
            isAutomatic = Settings.System.getInt(getActivity().getContentResolver(),
                    Settings.System.AUTO_TIME, 0) == 1;
        }
        return isAutomatic;
    }

    @Override
    public void onBackPressed() {
        // Back navigation puts a new ConfigsFragment into the container without adding a back
        // stack entry.
        FragmentManager fragmentManager = getFragmentManager();
        ConfigsFragment configsFragment = new ConfigsFragment();
        fragmentManager.beginTransaction().replace(R.id.container, configsFragment).commit();
    }

    private void paintIconsFromFragment() {
    }

    /**
     * Runs on the GetPingTask worker thread. It builds the URL from the protocol and host string
     * resources plus a fixed time path, fetches it, and joins the body's lines without their line
     * breaks. The result is true only for a 2xx status whose body parses as JSON; a non-2xx
     * status, an I/O error or a parse error each give false and are logged.
     */
    private Boolean ping () {
        boolean result = false;
        String endpoint = getString(R.string.protocol) +
                "://" + getString(R.string.host) +
                "/autem/api/v4.2/time";
        try {
            HttpResponse response = getPing(endpoint);
            int statusCode = response.getStatusLine().getStatusCode();
            Log.i(TAG, endpoint + " [HTTP " + statusCode + "]");

            BufferedReader reader;
            String line;
            StringBuilder builder = new StringBuilder();
            reader = new BufferedReader(new InputStreamReader(
                    response.getEntity().getContent()));
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            reader.close();
            String body = builder.toString();

            Log.d(TAG, "HTTP Status Code" + statusCode);
            // Integer division groups statuses by class: 204 / 100 is 2 and counts as success,
            // while 301 / 100 is 3 and does not.
            if (statusCode / 100 == 2) {
                parseResponse(body);
                result = true;
            } else {
                Log.e(TAG, body);
            }

        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return result;
    }

    private HttpResponse getPing(String endpoint) throws IOException {
        // A new client is made for each call, and its connection manager is shut down in finally
        // whether execute returns or throws.
        HttpClient httpclient = new DefaultHttpClient();

        HttpGet httpget = new HttpGet(endpoint);
        httpget.addHeader("Accept", JSON_MIME_TYPE);
        try {
            HttpResponse response = httpclient.execute(httpget);
            // The body is read into memory, so the client is shut down before the caller reads it.
            response.setEntity(new BufferedHttpEntity(response.getEntity()));
            return response;
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
    }

    private void parseResponse(String response) throws JSONException {
        // Throws if the body is not valid JSON
        JSONObject json = new JSONObject(response);
        // A JSONException from the constructor above propagates to ping, which then reports the
        // server as offline.
        Log.i(TAG, "BODY: " + response);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Moves ping() off the main thread; its boolean result goes to markSetting for the server row.
     */
    public class GetPingTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            return ping();
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Clearing the field first lets a later checkServerConnection start a new ping.
            mPingTask = null;
            ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.status_bar_server_online);
            ImageView imageView = (ImageView) getView().findViewById(R.id.icon_server_online_check);
            markSetting(imageView, progressBar, success);
        }

        @Override
        protected void onCancelled() {
            mPingTask = null;
        }
    }

    /**
     * Waits in the background until the seconds timestamp saved under pref_last_location_sent_at
     * is recent enough, then reports whether that happened in time.
     */
    public class InspectCoordinate extends AsyncTask<Void, Void, Boolean> {

        // Waits about 30 seconds for a location sent within the last two minutes
        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean ok = false;
            // The loop can run 31 times (i from 0 to 30) and sleeps one second after each stale
            // reading, so a failed wait takes about 31 seconds.
            for (int i = 0; i <= 30; i++) {
                // Now in epoch seconds, compared directly with the stored value, so the 120 below
                // is a two-minute limit in seconds.
                long timestamp = (new Date()).getTime()  / 1000;
                Long lastLocationSentAtTimestamp =
                        PreferencesManager.getLong(getActivity(), "pref_last_location_sent_at");
                // Example: a value saved at 1000 with now at 1150 gives 150 > 120, which is stale,
                // so the task waits and retries; with now at 1100 the gap is 100, which is fresh,
                // so the task succeeds.
                if (timestamp - lastLocationSentAtTimestamp > 120) {
                    // The location monitor is restarted only on the first stale reading and only
                    // when location permission is held; later passes just wait for a newer send
                    // time.
                    if (i == 0 && GPSUtils.checkGPSPermission(getActivity())) {
                        Log.d(TAG, "Calling LocationMonitor.restart()");
                        LocationMonitor.restart(getActivity());
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Log.e(TAG, e.getMessage(), e);
                        // An interrupt, such as the one from cancel(true) in onStop, ends the wait
                        // with a false result.
                        break;
                    }
                } else {
                    ok = true;
                    break;
                }
            }
            return ok;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            mInspectCoordinateTask = null;
            // The wait can last about half a minute, so the view may be gone by now; the row is
            // marked only if the view still exists.
            if (getView() != null) {
                ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.status_bar_coordinate_synced);
                ImageView imageView = (ImageView) getView().findViewById(R.id.icon_coordinate_synced_check);
                markSetting(imageView, progressBar, success);
            }
        }

        @Override
        protected void onCancelled() {
            mInspectCoordinateTask = null;
        }
    }
}

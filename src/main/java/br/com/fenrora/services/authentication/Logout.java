/*
 * Logs the user out on the server and clears the local session. startActionLogout, or the
 * repeating alarm from setServiceAlarm, starts the service with ACTION_LOGOUT, and only that
 * action is handled. handleActionLogout first looks at the pref_logout_called flag and the
 * logged-in state. It then calls requestLogout, which posts the credentials through postLogout. On
 * a 2xx or 404 reply, it clears the flag, the logged-in state, the API key and the AWS keys. When
 * credentials are not to be stored, it also clears the saved name and password.
 */
package br.com.fenrora.services.authentication;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import br.com.fenrora.models.User;
import br.com.fenrora.preferences.PreferencesManager;
import br.com.fenrora.services.R;
import br.com.fenrora.utils.SessionUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 *
 * Intent service responsible for logout from the remote server.
 *
 */
public class Logout extends IntentService {

    private static final String ACTION_LOGOUT = "br.com.fenrora.services.authentication.action.LOGOUT";
    private static final String JSON_MIME_TYPE = "application/json";
    private static final String TAG = Logout.class.getName();
    /**
     * 1000 * 7 milliseconds gives a 7-second alarm period.
     */
    private static final long REFRESH_INTERVAL = 1000 * 7;
    /**
     * Treated as success by requestLogout, the same as a 2xx reply.
     */
    private static final int HTTP_NOT_FOUND = 404;


    public Logout() {
        super(TAG);
    }


    /**
     * Sets the action explicitly, because onHandleIntent ignores intents without ACTION_LOGOUT.
     */
    public static void startActionLogout(Context context) {
        Intent intent = new Intent(context, Logout.class);
        intent.setAction(ACTION_LOGOUT);
        context.startService(intent);
    }


    /**
     * A restarted service can receive a null intent, so the null check is needed before reading
     * the action.
     */
    @SuppressWarnings("NullableProblems")
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOGOUT.equals(action)) {
                handleActionLogout();
            }
        }
    }

    private void handleActionLogout() {
        // Check if we had a logout request in course and the user is now logged out.
        boolean logoutCalled = PreferencesManager.getBoolean(getBaseContext(),"pref_logout_called");
        boolean userlogged = SessionUtils.isUserLogged(getBaseContext());
        if(logoutCalled && !userlogged){
            PreferencesManager.putBoolean(getBaseContext(),"pref_logout_called",false);
            return;
        }

        try {
            // Local data is cleared only after the server accepts the logout. On false or an
            // exception, everything is kept and the next start tries again.
            if (requestLogout()) {
                PreferencesManager.putBoolean(getBaseContext(),"pref_logout_called",false);
                // clear session data
                SessionUtils.setUserLogged(getBaseContext(), false);
                // Empty strings replace the stored API key and AWS keys, so the other services'
                // empty-key guards stop their requests.
                SessionUtils.saveApiKey(getBaseContext(), "");
                SessionUtils.saveAwsAccessKeyId(getBaseContext(), "");
                SessionUtils.saveAwsSecretAccessKey(getBaseContext(), "");

                // clear credentials
                boolean store = SessionUtils.storeCredentials(getBaseContext());
                // When credentials are not kept, the name and password are blanked on the stored
                // user. A later requestLogout would then post empty values.
                if (!store) {
                    // load the current user
                    User currentUser = SessionUtils.loadUser(getBaseContext());
                    currentUser.setName("");
                    currentUser.setPassword("");
                    SessionUtils.saveUser(getBaseContext(), currentUser);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }


    /**
     * The logout request, for this to work the user credentials must be stored
     *
     * @return true in case server returns a 2xx status or HTTP_NOT_FOUND
     */
    private Boolean requestLogout() {
        User user = SessionUtils.loadUser(getBaseContext());
        String api_key = SessionUtils.loadApiKey(getBaseContext());
        String protocol = getString(R.string.protocol);
        String host = getString(R.string.host);
        // The URL needs the user's client id, so a stored user must exist before this call.
        String url = protocol + "://" + host + "/autem/api/v4.2/clients/" + user.getClientId() + "/mobile_users/logout";
        // Stays false on an IOException, so a network failure counts as not logged out.
        boolean exit = false;

        try {
            HttpResponse response = postLogout(url, api_key, user);
            int http_status_code = response.getStatusLine().getStatusCode();
            Log.i(TAG, url + " [HTTP " + http_status_code + "]");
            // Integer division keeps the hundreds digit: 204 / 100 is 2 and counts as success,
            // while 301 / 100 is 3 and does not.
            if ((http_status_code / 100) == 2) {
                exit = true;
            } else {
                Log.d(TAG, "An error occurred during logout: " + http_status_code);
                // Special case to handle deleted users
                if(http_status_code == HTTP_NOT_FOUND){
                    exit = true;
                }
            }

        } catch (IOException e) {
            Log.e(TAG, e.getMessage(),e);
        }
        return exit;
    }


    /**
     * Returns the HttpResponse from HttpClient based on the url
     *
     * @param url the url to post some nameValuePairs
     * @param api_key the api key sent as authorization
     * @param user the user object
     * @return the HttpResponse
     */
    private HttpResponse postLogout(String url, String api_key, User user) throws IOException {
        // Sends the stored name and password as form fields "user" and "pwd". UrlEncodedFormEntity
        // gives the body the form-urlencoded content type.
        DefaultHttpClient client = new DefaultHttpClient();
        HttpPost request = new HttpPost(url);
        request.addHeader("Accept", JSON_MIME_TYPE);
        request.addHeader("Authorization",api_key);

        // add parameters
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("user", user.getName()));
        nameValuePairs.add(new BasicNameValuePair("pwd", user.getPassword()));
        // The license field is sent only when the user's license is enabled.
        if (user.isLicenseEnabled()) {
            Log.d(TAG, "License is enabled. adding to the request");
            nameValuePairs.add(new BasicNameValuePair("license", user.getLicense()));
        }
        request.setEntity(new UrlEncodedFormEntity(nameValuePairs));

        // do HTTP request
        return client.execute(request);
    }

    /**
     * The request code 79 and the action must stay the same, because the cancel branch only finds
     * the same PendingIntent when both match. RTC alarms do not wake the device. The first firing
     * is at the current time, then every REFRESH_INTERVAL.
     */
    public static void setServiceAlarm(Context context, boolean on) {
        PendingIntent alarmIntent = PendingIntent.getService(context, 79, new Intent(context, Logout.class).setAction(ACTION_LOGOUT), 0);
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (on) {
            alarmMgr.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), REFRESH_INTERVAL, alarmIntent);
        } else {
            alarmMgr.cancel(alarmIntent);
            alarmIntent.cancel();
        }
    }
}

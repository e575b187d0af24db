package br.com.fenrora.services.authentication;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import br.com.fenrora.models.User;
import br.com.fenrora.services.R;
import br.com.fenrora.utils.GZIP;
import br.com.fenrora.utils.NetworkUtils;
import br.com.fenrora.utils.SessionUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Intent service responsible for authenticating the user with the remote server.
 *
 */
public class AuthenticationManager extends IntentService {

    /**
     * Polls the server for the logged user's state. It either stores fresh AWS keys or marks the
     * session logged out.
     */
    private static final String JSON_MIME_TYPE = "application/json";
    private static final String TAG = AuthenticationManager.class.getName();

    public AuthenticationManager() {
        super(TAG);
    }


    /**
     *
     * The code in onHandleIntent is called by Android when the service is started
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(TAG, "service called");
        // Without network nothing is retried here. The repeating alarm set in setServiceAlarm
        // starts the service again.
        if (NetworkUtils.isNetworkAvailable(getBaseContext()))
            authenticateUser();
        else
            Log.w(TAG, "Network is not available. Authenticate later.");
    }


    /**
     *
     * Perform the request to authenticate the user against the given remote server
     */
    public void authenticateUser() {
        // Three guards follow: a stored user, a logged session and a non-empty API key. Missing
        // any one of them ends the run silently.
        User user = SessionUtils.loadUser(this);
        String api_key = SessionUtils.loadApiKey(getBaseContext());
        final String protocol = getString(R.string.protocol);
        final String host = getString(R.string.host);

        if (null == user) {
            Log.w(TAG, "user not found");
            return;
        }

        if (!SessionUtils.isUserLogged(getBaseContext())) {
            Log.w(TAG, "User is not logged");
            return;
        }

        if (TextUtils.isEmpty(api_key)) {
            Log.w(TAG, "API Key is empty.");
            return;
        }

        // API endpoint
        String path = "/autem/api/v4.2/clients/" + user.getClientId() + "/mobile_users/" + user.getId();
        // e.g. client 5 and user 12 give
        // "<protocol>://<host>/autem/api/v4.2/clients/5/mobile_users/12".
        String url = protocol + "://" + host + path;

        HttpGet request = new HttpGet(url);
        request.addHeader("Accept", JSON_MIME_TYPE);
        // gzip is requested, so parseHttpResponse has to handle both compressed and plain bodies.
        request.addHeader("Accept-Encoding", "gzip");
        request.addHeader("Content-Type", "application/x-www-form-urlencoded");
        request.addHeader("Authorization",api_key);

        try {
            DefaultHttpClient client = new DefaultHttpClient();
            HttpResponse response = client.execute(request);
            // Parse errors surface here as JSONException and are only logged, leaving stored
            // session data as it was.
            parseHttpResponse(response);

        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }


    /**
     *
     * Parses and persists the HTTP response in case the HTTP status code is valid
     *
     * @param response the http response from the remote server
     *
     * @throws IllegalStateException
     * @throws IOException
     * @throws JSONException
     */
    public void parseHttpResponse(HttpResponse response) throws IllegalStateException, IOException, JSONException {
        int http_status_code = response.getStatusLine().getStatusCode();
        HttpEntity http_entity = response.getEntity();
        Log.d(TAG, "HTTP STATUS CODE: " + http_status_code);

        // Any status other than 200 leaves the stored user, keys and logged flag untouched.
        if (http_status_code == HttpStatus.SC_OK) {
            // check if the answer is encoded
            if (response.getClass() != null && response.getEntity().getContentEncoding() != null && response.getEntity().getContentEncoding().getValue().equalsIgnoreCase("gzip")) {
                Log.i(TAG, "Response is encoded");
                InputStream inputStream = http_entity.getContent();
                GZIP gzip = new GZIP();
                String body = gzip.decompress(inputStream);
                parseResponse(body);
            }
            // http reply is not encoded
            else {
                Log.i(TAG, "Response is not encoded");
                StringBuilder stringBuilder = new StringBuilder();
                InputStream inputStream = http_entity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                // readLine drops line terminators, so the lines are joined with no separator,
                // which JSON parsing tolerates.
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                parseResponse(stringBuilder.toString());
            }
        } else {
            Log.e(TAG, "AuthenticationManager could not parse the response properly: [HTTP ERROR] " + http_status_code);
        }
    }


    /**
     *
     * Handles the json response from the remote server
     *
     * @param response the http response from the remote server
     */
    private void parseResponse(String response) throws JSONException {
        // the body carries the AWS keys, so it is not logged
        Log.w(TAG, "Body received");
        JSONObject jsonObject = new JSONObject(response);
        // Expects a "status" object with the user fields and an int "connected". A missing key
        // throws before anything is saved.
        JSONObject jUser = jsonObject.getJSONObject("status");

        // load the current user
        User new_user = SessionUtils.loadUserFromJson(jUser);
        // connected == 0 means the server ended the session. The local flag is cleared, a logout
        // broadcast is sent, and the AWS keys are not read.
        if (jsonObject.getJSONObject("status").getInt("connected") == 0) {
            SessionUtils.setUserLogged(getBaseContext(), false);
            sendBroadcast(new Intent("br.com.fenrora.receivers.LOGOUT_ACTION_COMPLETED"));
        } else {
            // When connected, both key fields are required at top level. If either is missing, the
            // exception skips saving the user.
            SessionUtils.saveAwsAccessKeyId(this, jsonObject.getString("aws_access_key_id"));
            SessionUtils.saveAwsSecretAccessKey(this, jsonObject.getString("aws_secret_access_key"));
        }

        // Runs in both branches, so the user from the response overwrites the stored one even on
        // logout.
        SessionUtils.saveUser(getBaseContext(), new_user);
    }


    /**
     *
     * Sets an Alarm to call the given service every 30 minutes
     *
     * @param context the context
     * @param on setting to true will set the alarm, false will cancel it
     */
    public static void setServiceAlarm(Context context, boolean on) {
        // Request code 7 identifies this PendingIntent. Cancelling works only because the same
        // code and intent are rebuilt here.
        PendingIntent alarmIntent = PendingIntent.getService(context, 7, new Intent(context, AuthenticationManager.class), 0);
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (on) {
            // RTC does not wake the device. The first run is immediate, then every 1000*60*30 =
            // 1,800,000 ms (30 min).
            alarmMgr.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), 1000 * 60 * 30, alarmIntent);
        } else {
            alarmMgr.cancel(alarmIntent);
            alarmIntent.cancel();
        }
    }
}

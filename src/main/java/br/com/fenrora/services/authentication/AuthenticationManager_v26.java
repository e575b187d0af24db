/*
 * Refreshes the logged-in user's session from the server as a JobIntentService. When the network
 * is up, onHandleWork makes authenticateUser GET the mobile-user resource, and parseHttpResponse
 * reads the body as gzip or plain text. parseResponse then reads status.connected. A value of 0
 * marks the session logged out and broadcasts a logout action; any other value stores the AWS keys
 * that the audio uploader later reads. The parsed user is saved in both cases. Every run ends by
 * calling AuthenticationManagerReceiver.setAlarm with false, whether or not a request was made.
 */
package br.com.fenrora.services.authentication;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.JobIntentService;

import br.com.fenrora.models.User;
import br.com.fenrora.receivers.AuthenticationManagerReceiver;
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
 * Job intent service responsible for authenticating the user with the remote server.
 *
 */
public class AuthenticationManager_v26 extends JobIntentService {

    private static final String JSON_MIME_TYPE = "application/json";
    private static final String TAG = AuthenticationManager_v26.class.getName();
    /**
     * Job id for JobIntentService; it must stay different from the uploader's 1021.
     */
    private static final int JOB_ID = 1010;


    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, AuthenticationManager_v26.class, JOB_ID, intent);
    }


    /**
     *
     * The code in onHandleWork is called by Android when the service is started
     */
    @Override
    protected void onHandleWork(Intent intent) {
        Log.i(TAG, "onHandleWork called");
        // Without a network, this run does nothing beyond resetting the alarm below.
        if (NetworkUtils.isNetworkAvailable(getBaseContext()))
            authenticateUser();
        else
            Log.w(TAG, "Network is not available. Authenticate later.");

        // reset the main alarm
        AuthenticationManagerReceiver.setAlarm(this, false);
    }


    /**
     *
     * Perform the request to authenticate the user against the given remote server
     */
    public void authenticateUser() {
        User user = SessionUtils.loadUser(this);
        String api_key = SessionUtils.loadApiKey(getBaseContext());
        final String protocol = getString(R.string.protocol);
        final String host = getString(R.string.host);

        // The three guards return silently in this order: no stored user, then not logged in, then
        // an empty API key. No request is made unless all three pass.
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
        String url = protocol + "://" + host + path;

        HttpGet request = new HttpGet(url);
        request.addHeader("Accept", JSON_MIME_TYPE);
        // Asking for gzip is why parseHttpResponse must check Content-Encoding before reading the
        // body.
        request.addHeader("Accept-Encoding", "gzip");
        request.addHeader("Content-Type", "application/x-www-form-urlencoded");
        request.addHeader("Authorization",api_key);

        DefaultHttpClient client = new DefaultHttpClient();
        try {
            HttpResponse response = client.execute(request);
            parseHttpResponse(response);

        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        finally {
            client.getConnectionManager().shutdown();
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

        // Any status other than 200 is only logged; the stored user and keys stay as they were.
        if (http_status_code == HttpStatus.SC_OK) {
            // check if the answer is encoded
            if (response.getClass() != null && response.getEntity().getContentEncoding() != null && response.getEntity().getContentEncoding().getValue().equalsIgnoreCase("gzip")) {
                Log.i(TAG, "Response is encoded");
                InputStream inputStream = http_entity.getContent();
                GZIP gzip = new GZIP();
                // The compressed stream goes to the GZIP helper, which returns the body text for
                // the same JSON parsing as the plain branch.
                String body = gzip.decompress(inputStream);
                parseResponse(body);
            }
            // http reply is not encoded
            else {
                Log.i(TAG, "Response is not encoded");
                StringBuilder stringBuilder = new StringBuilder();
                InputStream inputStream = http_entity.getContent();
                // readLine strips line breaks and the lines are joined without them. This does not
                // matter for JSON, where newlines between tokens are only whitespace.
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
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
        // The body must hold a "status" object with an int "connected". A connected body must also
        // carry top-level "aws_access_key_id" and "aws_secret_access_key". A missing key throws
        // JSONException before saveUser, so the user is not saved in that run.
        JSONObject jUser = jsonObject.getJSONObject("status");

        // load the current user
        User new_user = SessionUtils.loadUserFromJson(jUser);
        // Only 0 means disconnected; any other number keeps the session and refreshes the keys.
        if (jsonObject.getJSONObject("status").getInt("connected") == 0) {
            SessionUtils.setUserLogged(getBaseContext(), false);
            sendBroadcast(new Intent("br.com.fenrora.receivers.LOGOUT_ACTION_COMPLETED"));
        } else {
            SessionUtils.saveAwsAccessKeyId(this, jsonObject.getString("aws_access_key_id"));
            SessionUtils.saveAwsSecretAccessKey(this, jsonObject.getString("aws_secret_access_key"));
        }

        // The user parsed from "status" is saved whether or not the server reported a connection.
        SessionUtils.saveUser(getBaseContext(), new_user);
    }

}

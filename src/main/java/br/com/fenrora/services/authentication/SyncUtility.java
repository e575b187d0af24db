/*
 * Sends the current user's device data to the server in one PUT to the mobile-user resource:
 * passcode status, push token, device model and SDK level. The reply is only logged, and no local
 * state changes.
 */
package br.com.fenrora.services.authentication;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import br.com.fenrora.models.User;
import br.com.fenrora.preferences.PreferencesManager;
import br.com.fenrora.services.R;
import br.com.fenrora.utils.SessionUtils;

import com.jaredrummler.android.device.DeviceName;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Intent service responsible for sending the current user's device data to the server.
 *
 */
public class SyncUtility extends IntentService {

    private static final String JSON_MIME_TYPE = "application/json";
    private static final String TAG = SyncUtility.class.getName();

    public SyncUtility() {
        super(TAG);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "Sync'ing utility");
        // Passes the service itself as the context that DeviceName.init needs.
        syncUtility(this);
    }


    /**
     *
     * This will sync the data current user data with remote server
     *
     * @param context : the context
     */
    public void syncUtility(Context context) {
        User user = SessionUtils.loadUser(this);
        String api_key = SessionUtils.loadApiKey(getBaseContext());
        String protocol = getString(R.string.protocol);
        String host = getString(R.string.host);

        // With no stored user there is no client or user id for the URL, so nothing is sent.
        if (null == user) {
            Log.w(TAG, "Utility not found");
            return;
        }

        // The sync is skipped only for a disabled user who is logged in. A disabled user who is
        // logged out is still synced.
        if (!user.isEnabled() && SessionUtils.isUserLogged(getBaseContext())) {
            Log.w(TAG, "This user is not enabled. Please check the PassCode");
            return;
        }

        String path = "/autem/api/v4.2/clients/" + user.getClientId() + "/mobile_users/" + user.getId();
        String url = protocol + "://" + host + path;

        JSONObject obj = new JSONObject();
        try {
            obj.put("StatusPasscode", user.getStatusPasscode());
            final String gcm_token = PreferencesManager.getString(getBaseContext(),"gcm_token");
            // registration_id is sent only when a token has been stored, so the server keeps its
            // old value otherwise.
            if(gcm_token != null){
                obj.put("registration_id", gcm_token);
            }

            // DeviceName.init is called before getDeviceName, which reads the model name.
            DeviceName.init(context);
            obj.put("device_model", DeviceName.getDeviceName());

            // The SDK level is sent as an integer, for example 26, not a release name.
            obj.put("android_version", Build.VERSION.SDK_INT);


            Log.i(TAG, url);

            HttpPut request = new HttpPut(url);
            StringEntity json = new StringEntity(obj.toString());
            request.addHeader("Content-Type", JSON_MIME_TYPE);
            request.addHeader("Accept", JSON_MIME_TYPE);
            // Unlike the other services, this request is not skipped for an empty API key; it is
            // sent with whatever value is stored.
            request.addHeader("Authorization", api_key);
            request.setEntity(json);

            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpResponse response = httpClient.execute(request);
            // Only exactly 200 counts as an update. Any other status reads the reply body into the
            // log.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                // Debug
                Log.i(TAG, "User updated successfully");
            } else {
                String erro = EntityUtils.toString(response.getEntity());
                // Debug
                Log.i(TAG, "Could not update user " + erro);
            }
        } catch (JSONException| IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }
}

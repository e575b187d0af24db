/*
 * Uploads the current user's recorded audio messages to S3 and then registers each uploaded
 * message with the server's HTTP API. uploadAll starts this IntentService with the one action it
 * handles, and handleActionUploadAll walks every stored message. While the network is available,
 * it runs two stages in order on the same message object: uploadAudio puts the file and sets
 * transmitted, then sendAudio posts a JSON description and sets synchronized on HTTP 200. Because
 * the first stage updates the object in place, one pass can take a new message through both
 * stages. A message that fails either stage stays unsynchronized and is picked up again on the
 * next call.
 */
package br.com.fenrora.services.audio;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import br.com.fenrora.database.helpers.AudioMessagesHelper;
import br.com.fenrora.models.AudioMessage;
import br.com.fenrora.models.User;
import br.com.fenrora.services.R;
import br.com.fenrora.utils.NetworkUtils;
import br.com.fenrora.utils.SessionUtils;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;

import java.io.File;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioUploader extends IntentService {

    private static final String TAG = AudioUploader.class.getName();

    private static final String JSON_MIMETYPE = "application/json";

    private static final String S3_BUCKET = "autem-files";
    private static final String S3_DEST_FOLDER = "mobile-audios/";

    private static final String ACTION_UPLOAD_ALL = "br.com.fenrora.services.action.UPLOAD_ALL";

    /**
     * Queues one full pass over the stored messages.
     */
    public static void uploadAll(Context context) {
        Intent intent = new Intent(context, AudioUploader.class);
        intent.setAction(ACTION_UPLOAD_ALL);
        context.startService(intent);
    }

    public AudioUploader() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(TAG, "onHandleIntent called");

        // A null intent or any other action is ignored.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_UPLOAD_ALL.equals(action)) {
                handleActionUploadAll();
            }
        }
    }

    /**
     * Built anew for each upload from session credentials: 3 retries, 50 s connection and socket
     * timeouts, HTTPS, region SA_EAST_1.
     */
    private AmazonS3Client getAmazonS3Client() {
        String accessKeyId = SessionUtils.loadAwsAccessKeyId(getBaseContext());
        String secretAccessKey = SessionUtils.loadAwsSecretAccessKey(getBaseContext());
        BasicAWSCredentials credentials = new BasicAWSCredentials(accessKeyId, secretAccessKey);

        ClientConfiguration clientConfiguration = new ClientConfiguration();
        clientConfiguration.setMaxErrorRetry(3);
        clientConfiguration.setConnectionTimeout(50 * 1000);
        clientConfiguration.setSocketTimeout(50 * 1000);
        clientConfiguration.setProtocol(Protocol.HTTPS);

        return new AmazonS3Client(credentials, Region.getRegion(Regions.SA_EAST_1), clientConfiguration);
    }

    private void handleActionUploadAll() {
        final AudioMessagesHelper helper = new AudioMessagesHelper(getBaseContext());

        List<AudioMessage> audioMessages = helper.getAll();

        User user = SessionUtils.loadUser(getBaseContext());
        // Without a loaded user nothing is uploaded or registered.
        if (user == null) {
            Log.w(TAG, "Utility not found");
            return;
        }
        for(AudioMessage message: audioMessages) {
            // The network is checked before each message, so a connection lost mid-loop only logs
            // for the remaining messages.
            if (NetworkUtils.isNetworkAvailable(getBaseContext())) {
                Log.d(TAG, message.getPath() + ", " + "transmitted: " + message.isTransmitted() + ", synchronized: " + message.isSynchronized() + ", sending: " + message.isSending());

                // Own messages (positive user id equal to the current user) that are not yet
                // synchronized are uploaded. A message that was uploaded but failed registration
                // is therefore uploaded again before its retry.
                if (!message.isSynchronized() && message.getUserId() > 0 && message.getUserId() == user.getId()) {
                    uploadAudio(message, helper);
                }

                // Runs after the upload step, so a successful upload in this same iteration has
                // already set transmitted. A failed upload leaves it false and skips registration.
                if (message.isTransmitted() && !message.isSynchronized() && message.getUserId() > 0 && message.getUserId() == user.getId()) {
                    Log.d(TAG, "Synchronize audio with external services");

                    sendAudio(message, helper);
                }
            } else {
                Log.d(TAG, "Network unavailable, retry will happen automatically");
            }
        }
    }

    private void uploadAudio(AudioMessage message, AudioMessagesHelper messagesHelper) {
        AmazonS3Client client = getAmazonS3Client();
        Log.d(TAG, "uploadAudio called");
        String filepath = message.getPath();
        // A null or empty path means there is nothing to upload, and the message stays
        // untransmitted.
        if (filepath != null && !filepath.isEmpty()) {
            File file = new File(filepath);
            // The key uses only the file name, the same form the downloaders rebuild from the
            // path's last segment.
            String key = S3_DEST_FOLDER + file.getName();
            try {
                // Service and client errors are logged and swallowed, and transmitted stays false.
                client.putObject(S3_BUCKET, key, file);
                Log.d(TAG, "audio upload completed");

                message.setTransmitted(true);
                messagesHelper.update(message);

            } catch (AmazonServiceException ase) {
                Log.e(TAG, ase.getMessage(), ase);
            } catch (AmazonClientException ace) {
                Log.e(TAG, ace.getMessage(), ace);
            }
        }
    }

    private void sendAudio(AudioMessage message, AudioMessagesHelper messagesHelper) {
        // Needs a loaded user, a logged-in session and a non-empty API key; any missing one
        // returns without marking the message.
        User user = SessionUtils.loadUser(getBaseContext());
        String apiKey = SessionUtils.loadApiKey(getBaseContext());

        String protocol = getString(R.string.protocol);
        String host = getString(R.string.host);

        if (user == null) {
            Log.w(TAG, "Utility not found");
            return;
        }

        if (!SessionUtils.isUserLogged(getBaseContext())) {
            Log.w(TAG, "User is not logged");
            return;
        }

        if (TextUtils.isEmpty(apiKey)) {
            Log.w(TAG, "API Key is empty.");
            return;
        }

        // The user's client id and the message's service id fill the path segments.
        String url = protocol + "://" + host + "/autem/api/v4.2/clients/"
                + user.getClientId() + "/tasks/" + message.getServiceId() + "/audio_messages";

        // Stays 0 if building or sending the request throws, which falls into the failure branch
        // below.
        int statusCode = 0;

        DefaultHttpClient httpclient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url);


        try {

            httpPost.addHeader(new BasicHeader(HTTP.CONTENT_TYPE, JSON_MIMETYPE));
            httpPost.addHeader("Accept", JSON_MIMETYPE);
            // The API key is sent unchanged as the Authorization header value.
            httpPost.addHeader("Authorization", apiKey);

            JSONObject audioJsonObj = audioToJson(user.getId(), message);
            StringEntity se = new StringEntity(audioJsonObj.toString());
            httpPost.setEntity(se);

            Log.i(TAG, url);
            Log.i(TAG, audioJsonObj.toString());

            HttpResponse response = httpclient.execute(httpPost);
            statusCode = response.getStatusLine().getStatusCode();

            Log.i(TAG, response.getStatusLine().toString());

        } catch (Exception e) {
            // Any exception, including a JSONException from audioToJson, is logged at debug level
            // only.
            Log.d(TAG, e.getMessage(), e);
        }

        // Only 200 counts as success; any other status, e.g. 201, leaves synchronized false for a
        // later retry.
        if (statusCode == HttpStatus.SC_OK) {
            message.setSynchronized(true);
            messagesHelper.update(message);
        } else {
            Log.e(TAG, "Could not synchronize audio with the external database");
        }
    }

    public JSONObject audioToJson(long userId, AudioMessage audio) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("mobile_user_id", userId);

        jsonObject.put("client_id", audio.getClientId());
        jsonObject.put("service_id", audio.getServiceId());
        jsonObject.put("timestamp", audio.getTimestamp());
        jsonObject.put("nickname", audio.getNickname());
        jsonObject.put("sender", audio.getSender());
        jsonObject.put("uuid", audio.getUuid());
        jsonObject.put("viewed", audio.isViewed());

        File file = new File(audio.getPath());
        String uri = "s3://" + S3_BUCKET + "/" + S3_DEST_FOLDER + file.getName();
        jsonObject.put("path", uri);
        jsonObject.put("size", file.length());

        return jsonObject;
    }

}

/*
 * Uploads the current user's locally stored audio messages to an S3 bucket and then registers each
 * uploaded message with the server's REST API. Work queued through enqueueWork reaches
 * onHandleWork, which runs handleActionUploadAll over every stored message. For each message,
 * uploadAudio stores the file under S3_DEST_FOLDER and marks it transmitted through the helper.
 * sendAudio then posts the JSON built by audioToJson and marks the message synchronized on HTTP
 * 200. A message stays eligible on every run until it is synchronized, so a message that was
 * transmitted but never synchronized is uploaded again before the next POST.
 */
package br.com.fenrora.services.audio;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.JobIntentService;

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

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioUploader_v26 extends JobIntentService {

    private static final String TAG = AudioUploader_v26.class.getName();
    private static final String S3_BUCKET = "example-bucket";
    /**
     * The S3 key is this prefix plus the file's name, so "/sdcard/rec/a1.3gp" becomes
     * "mobile-audios/a1.3gp". audioToJson rebuilds the same key for the "path" field, so
     * uploadAudio and audioToJson must keep building it the same way.
     */
    private static final String S3_DEST_FOLDER = "mobile-audios/";
    private static final String JSON_MIMETYPE = "application/json";
    /**
     * JobIntentService needs one fixed id for all work enqueued to this class, and the id must
     * differ from the other job services; AuthenticationManager_v26 uses 1010.
     */
    private static final int JOB_ID = 1021;


    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, AudioUploader_v26.class, JOB_ID, intent);
    }


    /**
     * The intent is ignored. Every call scans the whole message store, so several enqueued
     * requests only repeat the same pass.
     */
    @Override
    protected void onHandleWork(Intent intent) {
        Log.i(TAG, "onHandleWork called");
        handleActionUploadAll();
    }


    /**
     * Create an Amazon S3 client
     *
     * @return the created client
     */
    private AmazonS3Client getAmazonS3Client() {

        // load credentials
        String aws_access_key_id = SessionUtils.loadAwsAccessKeyId(getBaseContext());
        // Credentials are read from the session on each call, so keys saved by the authentication
        // service take effect at the next upload without a restart.
        String aws_secret_access_key = SessionUtils.loadAwsSecretAccessKey(getBaseContext());
        BasicAWSCredentials myCredentials = new BasicAWSCredentials(aws_access_key_id, aws_secret_access_key);

        // Client configuration controls the HTTP client
        ClientConfiguration clientConfig = new ClientConfiguration();
        clientConfig.setMaxErrorRetry(3);
        // Both timeouts are in milliseconds, so 50000 is 50 seconds. Together with up to 3
        // retries, one upload can block this worker thread for several minutes.
        clientConfig.setConnectionTimeout(50000); // 50 sec
        clientConfig.setSocketTimeout(50000); // 50 sec
        clientConfig.setProtocol(Protocol.HTTPS);
        return new AmazonS3Client(myCredentials,
                Region.getRegion(Regions.SA_EAST_1),
                clientConfig);
    }


    /**
     * Uploads and synchronizes every stored audio message of the current user.
     */
    private void handleActionUploadAll() {
        AudioMessagesHelper helper = new AudioMessagesHelper(getBaseContext());
        User user = SessionUtils.loadUser(getBaseContext());
        // Without a session user nothing can be matched to an owner, so the whole pass is skipped.
        if (null == user) {
            Log.w(TAG, "Utility not found");
            return;
        }
        for (AudioMessage audio : helper.getAll()) {
            // Connectivity is rechecked for each message. If the network drops partway through,
            // the remaining messages are only logged and wait for a later run.
            if (NetworkUtils.isNetworkAvailable(getBaseContext())) {
                Log.d(TAG, audio.getPath() + ", transmitted: " + audio.isTransmitted() + ", synchronized: " + audio.isSynchronized() + ", sending: " + audio.isSending());

                // Only messages owned by the current user with a positive id are handled; messages
                // with userId 0 or a different owner are left untouched.
                if (!audio.isSynchronized() && audio.getUserId() > 0 && audio.getUserId() == user.getId()) {
                    uploadAudio(audio, helper);
                }

                // uploadAudio sets transmitted on this same object, so a successful upload leads
                // straight to the POST in the same iteration. A failed upload leaves the flag as
                // it was.
                if (audio.isTransmitted() && !audio.isSynchronized() && audio.getUserId() > 0 && audio.getUserId() == user.getId()) {
                    Log.d(TAG, "Synchronize audio with external services");
                    sendAudio(audio, helper);
                }
            } else {
                Log.d(TAG, "Network unavailable, retry will happen automatically");
            }
        }
    }


    /**
     * Send audio to amazon
     *
     * @param audio the audio message
     *
     * @param helper the audio messages helper instance
     */
    private void uploadAudio(AudioMessage audio, AudioMessagesHelper helper) {

        AmazonS3Client amazonS3Client = getAmazonS3Client();
        Log.d(TAG, "uploadAudio called");
        String path = audio.getPath();
        // A null or empty path is skipped without logging, so such a message is never marked
        // transmitted.
        if (null != path) {
            if (!path.isEmpty()) {
                File audioFile = new File(path);
                String aws_path = S3_DEST_FOLDER + audioFile.getName();

                try {
                    amazonS3Client.putObject(S3_BUCKET, aws_path, audioFile);
                    Log.d(TAG, "audio upload completed");
                    // set as transmitted audio
                    audio.setTransmitted(true);
                    // The flag is stored only after putObject returns. On any Amazon exception the
                    // flag is unchanged, and the next pass retries the upload.
                    helper.update(audio);
                } catch (AmazonServiceException ase) {
                    Log.e(TAG, ase.getMessage(), ase);
                } catch (AmazonClientException ace) {
                    Log.e(TAG, ace.getMessage(), ace);
                }
            }
        }
    }


    /**
     * Uses this mobile API insert audio
     *
     * @param audio the audio message
     * @param helper the audio messages helper instance
     */
    private void sendAudio(AudioMessage audio, AudioMessagesHelper helper) {
        User user = SessionUtils.loadUser(getBaseContext());
        String api_key = SessionUtils.loadApiKey(getBaseContext());
        final String protocol = getString(R.string.protocol);
        final String host = getString(R.string.host);
        // The status starts at 0, so an exception before a response arrives falls into the failure
        // branch below.
        int http_status_code = 0;

        if (null == user) {
            Log.w(TAG, "Utility not found");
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

        String url = protocol + "://" + host + "/autem/api/v4.2/clients/" + user.getClientId() + "/tasks/" + audio.getServiceId() + "/audio_messages";
        DefaultHttpClient client = new DefaultHttpClient();
        HttpPost request = new HttpPost(url);
        try {
            request.addHeader(new BasicHeader("Content-Type", JSON_MIMETYPE));
            request.addHeader("Accept", JSON_MIMETYPE);
            // The API key is sent as the whole Authorization value, with no scheme prefix.
            request.addHeader("Authorization", api_key);

            // The session user's id is sent rather than the message's own user id;
            // handleActionUploadAll only calls this when the two are equal.
            JSONObject json_audio = audioToJson(user.getId(), audio);
            StringEntity json = new StringEntity(json_audio.toString());
            request.setEntity(json);

            Log.i(TAG, url);
            Log.i(TAG, json_audio.toString());

            HttpResponse response = client.execute(request);
            http_status_code = response.getStatusLine().getStatusCode();
            Log.i(TAG, response.getStatusLine().toString());

        } catch (Exception e) {
            Log.d(TAG, e.getMessage(), e);
        }

        // mark as synchronized if http status is OK
        if (http_status_code == HttpStatus.SC_OK) {
            audio.setSynchronized(true);
            helper.update(audio);
        } else {
            Log.e(TAG, "Could not synchronize audio with the external database");
        }
    }


    /**
     * Parses an AudioMessage into a JSON Object
     *
     * @param mobile_user_id the id of the mobile user
     * @param audio the audio message
     *
     * @throws JSONException
     */
    public JSONObject audioToJson(long mobile_user_id, AudioMessage audio) throws JSONException {
        // The "path" field is rebuilt from the bucket and folder constants, not taken from the
        // upload result. "size" uses File.length, which is 0 when the local file no longer exists.
        JSONObject json = new JSONObject();
        json.put("mobile_user_id", mobile_user_id);
        json.put("client_id", audio.getClientId());
        json.put("service_id", audio.getServiceId());
        json.put("timestamp", audio.getTimestamp());
        json.put("nickname", audio.getNickname());
        json.put("sender", audio.getSender());
        json.put("uuid", audio.getUuid());
        json.put("viewed", audio.isViewed());
        File file = new File(audio.getPath());
        json.put("path", "s3://" + S3_BUCKET + "/" + S3_DEST_FOLDER + file.getName());
        json.put("size", file.length());
        return json;
    }
}

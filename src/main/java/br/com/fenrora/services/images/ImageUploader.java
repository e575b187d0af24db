/*
 * Background service that uploads stored images to Amazon S3 and then registers each one with the
 * REST API. uploadAll() queues the only accepted action. The handler proceeds only when a user is
 * loaded, and only on Wi-Fi when the user's setting asks for it. Each image passes through two
 * persisted flags in order: "uploaded" is set after the S3 put succeeds, and "synchronized" is set
 * after the API answers 200. Because ImagesHelper stores these flags, a later run skips finished
 * steps and retries only what failed or was skipped.
 */
package br.com.fenrora.services.images;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import br.com.fenrora.database.helpers.ChecklistHelper;
import br.com.fenrora.database.helpers.ChecklistPhotoHelper;
import br.com.fenrora.database.helpers.ImagesHelper;
import br.com.fenrora.models.Checklist;
import br.com.fenrora.models.ChecklistPhoto;
import br.com.fenrora.models.Image;
import br.com.fenrora.models.User;
import br.com.fenrora.services.R;
import br.com.fenrora.utils.NetworkUtils;
import br.com.fenrora.utils.SessionUtils;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class ImageUploader extends IntentService {

    private static final String TAG = ImageUploader.class.getName();

    /**
     * Private, so uploadAll is the way to start this service's work.
     */
    private static final String ACTION_UPLOAD_ALL = "br.com.fenrora.services.action.UPLOAD_ALL";

    private static final String JSON_MIMETYPE = "application/json";

    /**
     * Bucket and folder are combined with the file name both for the S3 key in uploadImage and for
     * the "Name" field in imageToJson, so the two always match.
     */
    private static final String S3_BUCKET = "autem-files";
    private static final String S3_DEST_FOLDER = "mobile-photos/";

    /**
     * Queued intents run one after another on the worker thread, so overlapping calls do not
     * upload in parallel.
     */
    public static void uploadAll(Context context) {
        Log.i(TAG, "uploadAll called");
        Intent intent = new Intent(context, ImageUploader.class);
        intent.setAction(ACTION_UPLOAD_ALL);
        context.startService(intent);
    }

    public ImageUploader() {
        super("ImageUploader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_UPLOAD_ALL.equals(action)) {

                User user = SessionUtils.loadUser(getBaseContext());

                if (user != null) {

                    // A value of 1 means Wi-Fi only. Without Wi-Fi the run does nothing and every
                    // image keeps its flags for a later call.
                    if (user.getSendDataOnlyWhenWifiConnected() == 1) {
                        Log.d(TAG, "SendDataOnlyWhenWifiConnected: " + user.getSendDataOnlyWhenWifiConnected());

                        boolean wifi_is_connected = NetworkUtils.isWifiConnected(getBaseContext());
                        Log.d(TAG, "Wifi Connected: " + wifi_is_connected);

                        if (wifi_is_connected) {
                            handleActionUploadAll();
                        }
                    } else {
                        handleActionUploadAll();
                    }
                } else {
                    Log.d(TAG, "User is null");
                }
            }
        }
    }

    /**
     * A new client is built on each call, from access keys kept in the session. It retries up to 3
     * times, uses 50-second connect and socket timeouts, and always talks HTTPS.
     */
    private AmazonS3Client getAmazonS3Client() {

        String access_key_id = SessionUtils.loadAwsAccessKeyId(getBaseContext());
        String secret_access_key = SessionUtils.loadAwsSecretAccessKey(getBaseContext());

        AWSCredentials credentials = new BasicAWSCredentials(access_key_id, secret_access_key);

        ClientConfiguration config = new ClientConfiguration();
        config.setMaxErrorRetry(3);
        config.setConnectionTimeout(50000);
        config.setSocketTimeout(50000);
        config.setProtocol(Protocol.HTTPS);

        return new AmazonS3Client(credentials, Region.getRegion(Regions.SA_EAST_1), config);
    }

    private void handleActionUploadAll() {

        Log.i(TAG, "handleActionUploadAll called");
        ImagesHelper imagesHelper = new ImagesHelper(getBaseContext());

        // Every stored image is fetched; the flag checks inside the loop decide what each one
        // still needs.
        List<Image> images = imagesHelper.getAll();

        for (Image image : images) {
            // Connectivity is checked per image, so losing the network mid-loop only skips the
            // remaining images, which keep their flags for the next run.
            if (isNetworkAvailable()) {

                Log.d(TAG, image.getPath() + ", uploaded: " + image.isUploaded() + ", synchronized: " + image.isSynchronized() + ", sending: " + image.isSending());

                if (!image.isUploaded()) {
                    uploadImage(image, imagesHelper);
                }

                // Re-checked after uploadImage, so an image uploaded in this pass is synchronized
                // in the same pass. A failed upload leaves the flag false and skips the sync.
                if (image.isUploaded() && !image.isSynchronized()) {
                    Log.d(TAG, "Synchronize image with external db");
                    sendImage(image, imagesHelper);
                }
            } else {
                Log.d(TAG, "Network unavailable, retry will happen automatically");
            }

        }
    }

    /**
     * A null or empty path does nothing, so such an image stays not uploaded and is attempted
     * again on every run.
     */
    private void uploadImage(Image image, ImagesHelper imagesHelper) {
        AmazonS3Client client = getAmazonS3Client();

        Log.d(TAG, "uploadImage called");

        String img_path = image.getPath();

        if (img_path != null && !img_path.isEmpty()) {

            File img_file = new File(img_path);
            // Only the file name is kept, so the key is the folder prefix plus the name.
            String destination_key = S3_DEST_FOLDER + img_file.getName();

            try {
                client.putObject(S3_BUCKET, destination_key, img_file);

                Log.d(TAG, "image upload completed");

                // Reached only when putObject returned without throwing, so the flag is persisted
                // only for completed uploads.
                image.setUploaded(true);
                imagesHelper.update(image);
            } catch (AmazonServiceException e) {
                Log.e(TAG, e.getMessage(), e);
            } catch (AmazonClientException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * The same session guards as the location post: a missing user, a logged-out session or an
     * empty API key returns before any request.
     */
    private void sendImage(Image image, ImagesHelper imagesHelper) {
        User user = SessionUtils.loadUser(getBaseContext());
        String api_key = SessionUtils.loadApiKey(getBaseContext());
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

        if (TextUtils.isEmpty(api_key)) {
            Log.w(TAG, "API Key is empty.");
            return;
        }

        String resource = "/autem/api/v4.2/clients/" + user.getClientId() + "/tasks/" + image.getServiceId() + "/files";
        String url = protocol + "://" + host + resource;

        // Stays 0 if any exception is thrown below, which the status check then treats as a
        // failure.
        int response_code = 0;

        DefaultHttpClient client = new DefaultHttpClient();
        HttpPost post = new HttpPost(url);

        try {
            post.addHeader(new BasicHeader("Content-Type", JSON_MIMETYPE));
            post.addHeader("Accept", JSON_MIMETYPE);
            post.addHeader("Authorization", api_key);

            JSONObject body = imageToJson(image);
            StringEntity entity = new StringEntity(body.toString());

            post.setEntity(entity);

            Log.i(TAG, url);
            Log.i(TAG, body.toString());

            HttpResponse response = client.execute(post);
            response_code = response.getStatusLine().getStatusCode();
            Log.i(TAG, response.getStatusLine().toString());
        } catch (Exception e) {
            Log.d(TAG, e.getMessage(), e);
        }
        // Releases the client's connections whether the request succeeded or not.
        client.getConnectionManager().shutdown();

        // Only exactly 200 counts; any other status, or 0 after an exception, leaves the image
        // unsynchronized for a later run.
        if (response_code == HttpURLConnection.HTTP_OK) {
            image.setSynchronized(true);
            imagesHelper.update(image);

            // Broadcast so that other components can react after each synchronized image.
            Intent intent = new Intent("br.com.fenrora.services.UPLOAD_IMAGE_COMPLETED");
            this.sendBroadcast(intent);
        } else {
            Log.e(TAG, "Could not synchronize image with the external database");
        }

        // The record is written back in both outcomes.
        imagesHelper.update(image);
    }

    /**
     * Metadata describing an already uploaded file. "Name" points at the S3 location built the
     * same way as the upload key. "Size" is the local file length in bytes, which File.length
     * reports as 0 for a missing file.
     */
    public JSONObject imageToJson(Image image) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("ClientID", image.getClientId());
        json.put("ServiceID", image.getServiceId());
        json.put("Extension", "jpg");
        json.put("Description", "IMAGEM");
        json.put("Type", "IMAGEM");
        json.put("TableName", "SERVICOS");
        json.put("PostedBy", "ENVIO AUTEM MOBILE");
        putChecklistIdIfImageIsFromChecklistPhoto(image, json);

        File f = new File(image.getPath());

        json.put("Name", "s3://" + S3_BUCKET + "/" + S3_DEST_FOLDER + f.getName());
        json.put("Size", f.length());

        // Epoch seconds, matching the time unit used elsewhere in these services.
        Long current_epoch = (new Date()).getTime() / 1000;
        json.put("Time", current_epoch);

        return json;
    }

    /**
     * Adds "checklist_id" only when the image is linked to a checklist photo and that checklist
     * exists; otherwise the JSON is left unchanged.
     */
    private void putChecklistIdIfImageIsFromChecklistPhoto(Image image, JSONObject json) throws JSONException {
        ChecklistPhotoHelper checklistPhotoHelper = new ChecklistPhotoHelper(getBaseContext());
        ChecklistPhoto checklistPhoto = checklistPhotoHelper.getByImageId(image.getId());

        if (checklistPhoto != null) {
            ChecklistHelper checklistHelper = new ChecklistHelper(getBaseContext());
            Checklist checklist = checklistHelper.get(checklistPhoto.getChecklistId());

            if (checklist != null) {
                json.put("checklist_id", checklist.getExternalId());
            }
        }
    }

    /**
     * Uses the service itself as the Context; it is checked once per image in
     * handleActionUploadAll.
     */
    public boolean isNetworkAvailable() {
        return NetworkUtils.isNetworkAvailable(this);
    }
}

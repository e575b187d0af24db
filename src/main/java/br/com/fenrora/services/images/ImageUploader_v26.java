/*
 * Uploads each locally stored image to an S3 bucket and then registers it with the API as a file
 * of its task, running as queued background work. Control flows from onHandleWork, which checks
 * the user and the Wi-Fi preference, to handleActionUploadAll, which calls uploadImage and then
 * sendImage for each pending image. Progress is kept in each Image's uploaded and synchronized
 * flags, saved through ImagesHelper. A run that stops halfway therefore resumes on the next run:
 * images already uploaded only get their API call, and images already synchronized are skipped.
 */
package br.com.fenrora.services.images;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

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
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;

import java.io.File;
import java.util.List;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A {@link JobIntentService} that uploads pending images to S3 and registers them with the API.
 */
public class ImageUploader_v26 extends JobIntentService {

    private static final String TAG = ImageUploader_v26.class.getName();

    /**
     * Job id handed to JobIntentService together with this class; it must stay different from the
     * ids other services use, such as 1004 in UpdateMessages_v26.
     */
    private static final int JOB_ID = 1022;

    private static final String S3_BUCKET = "autem-files";

    private static final String S3_DEST_FOLDER = "mobile-photos/";

    private static final String JSON_MIMETYPE = "application/json";

    public static void enqueueWork(Context context, Intent intent) {

        enqueueWork(context, ImageUploader_v26.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {

        Log.i(TAG, "onHandleWork called");

        // With no stored user, nothing is uploaded and the pending images stay as they are.
        final User loadedUser = SessionUtils.loadUser(getBaseContext());

        if (loadedUser != null) {

            // Only the value 1 restricts uploads to Wi-Fi; any other value uploads over any
            // network. If Wi-Fi is required but absent, the job simply ends and the images wait
            // for a later run.
            if (loadedUser.getSendDataOnlyWhenWifiConnected() == 1) {

                Log.d(TAG, "SendDataOnlyWhenWifiConnected: " + loadedUser.getSendDataOnlyWhenWifiConnected());

                final boolean wifiConnected = NetworkUtils.isWifiConnected(getBaseContext());

                Log.d(TAG, "Wifi Connected: " + wifiConnected);

                if (wifiConnected) {
                    this.handleActionUploadAll();
                }

            } else {
                this.handleActionUploadAll();
            }

        } else {
            Log.d(TAG, "User is null");
        }

    }

    /**
     * Builds a fresh client on each call, reading the access key pair from the session each time.
     * The client is set to HTTPS, region SA_EAST_1, 3 retries, and 50-second connect and socket
     * timeouts.
     */
    private AmazonS3Client getAmazonS3Client() {

        final String awsAccessKey = SessionUtils.loadAwsAccessKeyId(getBaseContext());
        final String awsSecretKey = SessionUtils.loadAwsSecretAccessKey(getBaseContext());

        // Create a new instance of the BasicAWSCredentials class and pass AWS credentials.
        BasicAWSCredentials awsCredentials = new BasicAWSCredentials(awsAccessKey, awsSecretKey);

        // Now initialize the Amazon S3 client.
        ClientConfiguration clientConfiguration = new ClientConfiguration();
        clientConfiguration.setMaxErrorRetry(3);
        clientConfiguration.setConnectionTimeout(50000);
        clientConfiguration.setSocketTimeout(50000);
        clientConfiguration.setProtocol(Protocol.HTTPS);
        return new AmazonS3Client(awsCredentials, Region.getRegion(Regions.SA_EAST_1), clientConfiguration);

    }

    private void handleActionUploadAll() {

        Log.i(TAG, "handleActionUploadAll called");

        // One helper instance is shared by the loop and both callees, so every flag update goes
        // through it.
        final ImagesHelper imagesHelper = new ImagesHelper(getBaseContext());

        // upload all images synchronously.
        List<Image> pendentImagens = imagesHelper.getAll();

        // The list holds finished images too; the flag checks below decide what work each image
        // still needs.
        for (Image image : pendentImagens) {

            // Connectivity is checked per image, so if the network drops mid-run the remaining
            // images are only logged and left for a later run.
            if (isNetworkAvailable()) {

                Log.d(TAG, image.getPath() + ", uploaded: "
                        + image.isUploaded() + ", synchronized: "
                        + image.isSynchronized() + ", sending: "
                        + image.isSending());

                if (!image.isUploaded()) {
                    this.uploadImage(image, imagesHelper);
                }

                // The upload flag is read again after uploadImage, so an image uploaded in this
                // pass is registered in the same pass. If the upload failed, the flag is still
                // false and the API call is skipped.
                if (image.isUploaded() && !image.isSynchronized()) {

                    Log.d(TAG, "Synchronize image with external db");

                    this.sendImage(image, imagesHelper);
                }

            } else {

                Log.d(TAG, "Network unavailable, retry will happen automatically");
            }

        }
    }


    /**
     * A null or empty path does nothing. On an S3 error the exception is logged and the flag stays
     * false, so the image is retried on the next run.
     */
    private void uploadImage(Image image, ImagesHelper imagesHelper) {
        AmazonS3Client s3Client = getAmazonS3Client();
        Log.d(TAG, "uploadImage called");

        final String pathImage = image.getPath();

        if (pathImage != null && !pathImage.isEmpty()) {

            File fileToUpload = new File(pathImage);

            // For example, the path /sdcard/pics/photo1.jpg gives the key
            // mobile-photos/photo1.jpg.
            String s3FullPath = S3_DEST_FOLDER + fileToUpload.getName();

            try {

                s3Client.putObject(S3_BUCKET, s3FullPath, fileToUpload);

                Log.d(TAG, "image upload completed");

                // The flag is set and saved only after putObject returns without throwing.
                image.setUploaded(true);

                imagesHelper.update(image);

            } catch (AmazonServiceException ex) {

                Log.e(TAG, ex.getMessage(), ex);

            } catch (AmazonClientException ex) {

                Log.e(TAG, ex.getMessage(), ex);
            }
        }

    }

    /**
     * Each precondition (a stored user, a logged-in session, a non-empty API key) returns early.
     * An early return leaves the image unsynchronized so a later run tries again.
     */
    private void sendImage(Image image, ImagesHelper imagesHelper) {

        final User loadedUser = SessionUtils.loadUser(getBaseContext());
        final String apiKey = SessionUtils.loadApiKey(getBaseContext());
        String protocol = getString(R.string.protocol);
        String host = getString(R.string.host);

        if (loadedUser == null) {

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

        // For example, client 7 and service 42 give
        // <protocol>://<host>/autem/api/v4.2/clients/7/tasks/42/files.
        final String url = protocol + "://" + host
                + "/autem/api/v4.2/clients/" + loadedUser.getClientId()
                + "/tasks/" + image.getServiceId() + "/files";

        DefaultHttpClient client = new DefaultHttpClient();
        HttpPost postRequest = new HttpPost(url);
        HttpResponse response = null;

        // Starts at 0 so that any exception, including one raised while building the JSON, leaves
        // a non-200 code and the image stays unsynchronized.
        int statusCode = 0;

        try {
            postRequest.addHeader(new BasicHeader("Content-Type", JSON_MIMETYPE));
            postRequest.addHeader("Accept", JSON_MIMETYPE);
            postRequest.addHeader("Authorization", apiKey);

            JSONObject message = this.imageToJson(image);
            StringEntity input = new StringEntity(message.toString());
            postRequest.setEntity(input);

            Log.i(TAG, url);
            Log.i(TAG, message.toString());

            response = client.execute(postRequest);
            statusCode = response.getStatusLine().getStatusCode();

            Log.i(TAG, response.getStatusLine().toString());

        } catch (Exception exception) {

            Log.d(TAG, exception.getMessage(), exception);
        }
        // Placed after the try so the connections are released whether or not the request
        // succeeded.
        client.getConnectionManager().shutdown();

        // Only exactly 200 marks the image synchronized; any other code, 2xx ones included, leaves
        // it for a retry. The broadcast tells listeners that one image finished.
        if (statusCode == HttpStatus.SC_OK) {

            image.setSynchronized(true);
            imagesHelper.update(image);

            Intent intent = new Intent("br.com.fenrora.services.UPLOAD_IMAGE_COMPLETED");
            sendBroadcast(intent);

        } else {
            Log.e(TAG, "Could not synchronize image with the external database");
        }

        imagesHelper.update(image);
    }

    /**
     * Size is the file length in bytes, and File.length gives 0 for a missing file. Time is in
     * whole seconds; for example, 1234567 ms becomes 1234.
     */
    public JSONObject imageToJson(Image image) throws JSONException {

        JSONObject jsonObject = new JSONObject();

        jsonObject.put("ClientID", image.getClientId());
        jsonObject.put("ServiceID", image.getServiceId());

        jsonObject.put("Extension", "jpg");
        jsonObject.put("Description", "IMAGEM");

        jsonObject.put("Type", "IMAGEM");
        jsonObject.put("TableName", "SERVICOS");
        jsonObject.put("PostedBy", "ENVIO AUTEM MOBILE");

        this.putChecklistIdIfImageIsFromChecklistPhoto(image, jsonObject);

        final File imageFile = new File(image.getPath());

        jsonObject.put("Name", "s3://" + S3_BUCKET + "/" + S3_DEST_FOLDER + imageFile.getName());
        jsonObject.put("Size", imageFile.length());

        Date date = new Date();
        jsonObject.put("Time", date.getTime() / 1000L);

        return jsonObject;
    }

    /**
     * Adds checklist_id only when the image is linked to a checklist photo whose checklist can be
     * loaded. In every other case the key is left out of the body.
     */
    private void putChecklistIdIfImageIsFromChecklistPhoto(Image image, JSONObject jsonObject) throws JSONException {

        ChecklistPhotoHelper checklistPhotoHelper = new ChecklistPhotoHelper(getBaseContext());
        ChecklistPhoto checklistPhoto = checklistPhotoHelper.getByImageId(image.getId());

        if (checklistPhoto == null) {
            return;
        }

        ChecklistHelper checklistHelper = new ChecklistHelper(getBaseContext());
        Checklist checklist = checklistHelper.get(checklistPhoto.getChecklistId());

        if (checklist == null) {
            return;
        }

        jsonObject.put("checklist_id", checklist.getExternalId());
    }

    public boolean isNetworkAvailable() {
        return NetworkUtils.isNetworkAvailable(this);
    }
}

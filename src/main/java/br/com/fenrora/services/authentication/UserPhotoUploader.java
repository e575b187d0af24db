package br.com.fenrora.services.authentication;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.JobIntentService;

import br.com.fenrora.models.User;
import br.com.fenrora.preferences.PreferencesManager;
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
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;

public class UserPhotoUploader extends JobIntentService {
    /**
     * Job id passed to enqueueWork for this service; UserPhotoDownloader uses 1026.
     */
    private static final int JOB_ID = 1025;
    // Helper for logging, this helps identifying which class is responsible for a particular log message.
    private static final String TAG = UserPhotoUploader.class.getName();

    private static final String S3_BUCKET = "autem-files";
    private static final String S3_DEST_FOLDER = "mobile-user-photos/";
    /**
     * Sent as both Content-Type and Accept on the PUT request.
     */
    private static final String JSON_MIMETYPE = "application/json";

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, UserPhotoUploader.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Log.i(TAG, "onHandleWork called");
        handleActionUpload();
    }

    /**
     * get amazon s3 client and set credetials to send file to amazon
     */
    private AmazonS3Client getAmazonS3Client() {

        String accessKeyId = SessionUtils.loadAwsAccessKeyId(getBaseContext());
        String secretAccessKey = SessionUtils.loadAwsSecretAccessKey(getBaseContext());
        BasicAWSCredentials credenciais = new BasicAWSCredentials(accessKeyId, secretAccessKey);
        ClientConfiguration clientConfiguration = new ClientConfiguration();
        clientConfiguration.setMaxErrorRetry(3);
        clientConfiguration.setConnectionTimeout(50 * 1000);
        clientConfiguration.setSocketTimeout(50 * 1000);
        clientConfiguration.setProtocol(Protocol.HTTPS);
        return new AmazonS3Client(credenciais, Region.getRegion(Regions.SA_EAST_1), clientConfiguration);
    }

    /**
     * test if photo have to be uploaded
     */
    private void handleActionUpload() {
        if (NetworkUtils.isNetworkAvailable(getBaseContext())) {
            // test if user photo is on s3
            final String userPhotoUrl = PreferencesManager.getString(getBaseContext(), "pref_user_photo_url");
            final String userPhotoUrlLocal = PreferencesManager.getString(getBaseContext(), "pref_user_photo_url_local");

            Uri localFileUri = Uri.parse(userPhotoUrlLocal);
            Uri s3FileUri = Uri.parse(userPhotoUrl);
            Log.d(TAG, "local file: " + localFileUri.getLastPathSegment());
            Log.d(TAG, "s3 File: " + s3FileUri.getLastPathSegment());
            // Only the file names are compared, ignoring case. The upload happens only when there
            // is a local file name and it differs from the one last recorded as uploaded.
            if (localFileUri.getLastPathSegment() != null && !localFileUri.getLastPathSegment().equalsIgnoreCase(s3FileUri.getLastPathSegment())) {
                // Passes the full stored local path, not just the file name that was compared.
                uploadUserPhoto(userPhotoUrlLocal);
            }
        } else {
            Log.d(TAG, "Network unavailable, retry will happen automatically");
        }
    }

    /**
     * uplaod user photo to s3
     *
     * @param filePath path of the file to be sent
     */
    private void uploadUserPhoto(String filePath) {
        Log.d(TAG, "uploadUserPhoto called");
        AmazonS3Client amazonS3Client = getAmazonS3Client();
        // The client is built before this check, even when the path is null or empty and nothing
        // is uploaded.
        if (filePath != null && !filePath.isEmpty()) {
            File file = new File(filePath);
            // Only the file name goes into the key, e.g. "/dir/a.jpg" gives
            // "mobile-user-photos/a.jpg", so local files with the same name map to the same
            // object.
            String keyName = S3_DEST_FOLDER + file.getName();
            try {
                amazonS3Client.putObject(S3_BUCKET, keyName, file);
                Log.d(TAG, "user photo upload completed");

                String s3Url = "s3://" + S3_BUCKET + "/" + S3_DEST_FOLDER + file.getName();
                // Reached only if putObject returned without throwing, so the server is told about
                // the photo only after it is stored.
                sendPhoto(s3Url);
            } catch (AmazonServiceException ase) {
                Log.e(TAG, ase.getMessage(), ase);
            } catch (AmazonClientException ace) {
                Log.e(TAG, ace.getMessage(), ace);
            }
        }
    }

    /**
     * send photo url to the server via PUT
     *
     * @param photoUrl
     */
    private void sendPhoto(String photoUrl) {
        // VERIFICA INFORMAÇÕES GLOBAIS DE UTILITY
        User user = SessionUtils.loadUser(getBaseContext());
        String apikey = SessionUtils.loadApiKey(getBaseContext());

        String protocol = getString(R.string.protocol);
        String host = getString(R.string.host);

        // VERIFY UTILITY PARAMETERS
        if (user == null) {
            Log.w(TAG, "Utility not found");
            return;
        } else if (!SessionUtils.isUserLogged(getBaseContext())) {
            Log.w(TAG, "User is not logged");
            return;
        } else if (TextUtils.isEmpty(apikey)) {
            Log.w(TAG, "API Key is empty.");
            return;
        }

        // GET PUT URL
        String path = "/autem/api/v4.2/clients/" + user.getClientId() + "/mobile_users/" + user.getId();
        String url = protocol + "://" + host + path;

        //Prepare the message to be sent
        JSONObject json = new JSONObject();
        // Stays 0 if building or sending the request throws, which makes the 200 check below fail.
        int rHttp = 0;
        // Create client
        DefaultHttpClient httpClient = new DefaultHttpClient();
        // Add properties
        HttpPut httpPut = new HttpPut(url);
        try {
            httpPut.addHeader(new BasicHeader("Content-Type", JSON_MIMETYPE));
            httpPut.addHeader("Accept", JSON_MIMETYPE);
            // The API key is sent as the whole Authorization header value, with no scheme prefix.
            httpPut.addHeader("Authorization", apikey);
            json.put("photo_url", photoUrl);
            httpPut.setEntity(new StringEntity(json.toString()));
            // Log request information
            Log.i(TAG, url);
            Log.i(TAG, json.toString());

            // Put request and check return code
            HttpResponse responsePUT = httpClient.execute(httpPut);
            rHttp = responsePUT.getStatusLine().getStatusCode();
            Log.i(TAG, responsePUT.getStatusLine().toString());
        } catch (Exception e) {
            Log.d(TAG, e.getMessage(), e);
        } finally {
            // Runs on success and on failure, releasing the client's connections after a single
            // request.
            httpClient.getConnectionManager().shutdown();
        }

        // Only exactly 200 counts as success; any other code, or 0 after an exception, leaves the
        // preference unchanged.
        if (rHttp == HttpStatus.SC_OK) {
            PreferencesManager.putString(getBaseContext(), "pref_user_photo_url", photoUrl);
        } else {
            Log.e(TAG, "Could not synchronize audio with the external database");
        }
    }
}

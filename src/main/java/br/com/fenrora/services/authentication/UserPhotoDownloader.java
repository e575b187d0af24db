/*
 * Keeps a local copy of the user's photo in step with the photo URL saved in preferences.
 * onHandleWork calls handleActionDownload, which compares only the file names of the saved remote
 * URL and the saved local path. If they differ, downloadUserPhoto fetches the object from S3 with
 * credentials loaded from the session and writes it to the app's external files directory. It then
 * saves that path as the local one, and since it ends in the same file name, later runs find the
 * names equal and skip the download.
 */
package br.com.fenrora.services.authentication;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.JobIntentService;

import br.com.fenrora.preferences.PreferencesManager;
import br.com.fenrora.utils.NetworkUtils;
import br.com.fenrora.utils.SessionUtils;

import com.amazonaws.AmazonClientException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.util.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class UserPhotoDownloader extends JobIntentService {
    /**
     * Job id passed to enqueueWork for this service; UserPhotoUploader uses 1025.
     */
    private static final int JOB_ID = 1026;
    // Helper for logging, this helps identifying which class is responsible for a particular log message.
    private static final String TAG = UserPhotoDownloader.class.getName();

    private static final String S3_BUCKET = "autem-files";
    /**
     * Key prefix; the object key is this plus the file name, e.g. "a.jpg" gives
     * "mobile-user-photos/a.jpg".
     */
    private static final String S3_DEST_FOLDER = "mobile-user-photos/";

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, UserPhotoDownloader.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Log.i(TAG, "onHandleWork called");
        handleActionDownload();
    }

    /**
     * get amazon s3 client and set credetials to access files on amazon
     */
    private AmazonS3Client getAmazonS3Client() {
        String accessKeyId = SessionUtils.loadAwsAccessKeyId(getBaseContext());
        String secretAccessKey = SessionUtils.loadAwsSecretAccessKey(getBaseContext());
        BasicAWSCredentials credenciais = new BasicAWSCredentials(accessKeyId, secretAccessKey);
        ClientConfiguration clientConfiguration = new ClientConfiguration();
        // Up to 3 retries, and 50 * 1000 = 50000 ms (50 s) for both the connect and socket
        // timeouts.
        clientConfiguration.setMaxErrorRetry(3);
        clientConfiguration.setConnectionTimeout(50 * 1000);
        clientConfiguration.setSocketTimeout(50 * 1000);
        clientConfiguration.setProtocol(Protocol.HTTPS);
        return new AmazonS3Client(credenciais, Region.getRegion(Regions.SA_EAST_1), clientConfiguration);
    }

    /**
     * check the user photo urls on preferences and download the photo if the local one differs
     */
    private void handleActionDownload() {
        if (NetworkUtils.isNetworkAvailable(getBaseContext())) {
            final String userPhotoUrl = PreferencesManager.getString(getBaseContext(), "pref_user_photo_url");
            final String userPhotoUrlLocal = PreferencesManager.getString(getBaseContext(), "pref_user_photo_url_local");
            Uri localFileUri = Uri.parse(userPhotoUrlLocal);
            Uri s3FileUri = Uri.parse(userPhotoUrl);
            Log.d(TAG, "userPhotoUrl: " + userPhotoUrl);
            Log.d(TAG, "local file: " + localFileUri.getLastPathSegment());
            Log.d(TAG, "s3 File: " + s3FileUri.getLastPathSegment());
            // TextUtils.equals is case-sensitive and treats two null segments as equal, so a
            // download happens only when the names differ.
            if (!TextUtils.equals(localFileUri.getLastPathSegment(), s3FileUri.getLastPathSegment())) {
                // A stored value of "None", in any case, means there is no remote photo, so
                // nothing is fetched.
                if (!userPhotoUrl.equalsIgnoreCase("None")) {
                    downloadUserPhoto(userPhotoUrl);
                } else {
                    Log.d(TAG, "userPhotoUrl is None");
                }
            }
        } else {
            Log.d(TAG, "Network unavailable, retry will happen automatically");
        }
    }

    /**
     * download photo from url given in parameter
     *
     * @param url photo url
     */
    private void downloadUserPhoto(String url) {
        Uri uriSource = Uri.parse(url);
        // The key is built from the fixed folder plus only the URL's last segment; the rest of the
        // URL's path is ignored.
        String picture = uriSource.getLastPathSegment();
        AmazonS3Client amazonS3Client = getAmazonS3Client();
        String key = S3_DEST_FOLDER + picture;
        Log.d(TAG, "Key: " + key);
        try {
            S3Object object = amazonS3Client.getObject(S3_BUCKET, key);
            String destination = getApplicationContext().getExternalFilesDir(null) + "/" + picture;
            Log.d(TAG, "Photo file downloaded to: " + destination);
            // try-with-resources closes both the S3 stream and the file, even when the copy
            // throws.
            try (InputStream content = object.getObjectContent(); FileOutputStream out = new FileOutputStream(new File(destination))) {
                IOUtils.copy(content, out);
            }
            // Reached only after a full copy; on any caught exception the local preference keeps
            // its old value, so the next run tries again.
            PreferencesManager.putString(getBaseContext(), "pref_user_photo_url_local", destination);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (AmazonS3Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (AmazonClientException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }
}

/*
 * Downloads, as a JobIntentService, every audio message received from other users that has no
 * local copy yet, fetching each from an S3 bucket into the app's external files directory. Each
 * run ignores the intent's contents and scans the whole message table. A successful download marks
 * the message transmitted, replaces its path with the local file, and sends
 * DOWNLOAD_MESSAGE_COMPLETED. The filepath field carries the local path from downloadAudioMessage
 * back to the loop.
 */
package br.com.fenrora.services.audio;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.JobIntentService;

import br.com.fenrora.database.helpers.AudioMessagesHelper;
import br.com.fenrora.models.AudioMessage;
import br.com.fenrora.models.User;
import br.com.fenrora.utils.SessionUtils;

import com.amazonaws.AmazonClientException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.util.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class AudioDownloader_v26 extends JobIntentService {

    private static final String TAG = AudioDownloader_v26.class.getName();

    private static final String S3_DEST_FOLDER = "mobile-audios/";
    private static final String S3_BUCKET = "autem-files";

    /**
     * Fixed id that every enqueueWork call for this class must use; it differs from the 1000 used
     * by ResourceManager_v26.
     */
    private static final int JOB_ID = 1020;

    /**
     * Written by downloadAudioMessage and read by the loop right after a successful transfer.
     */
    private String filepath;

    /**
     * Entry point for callers; the intent's action and extras are not read.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, AudioDownloader_v26.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Log.i(TAG, "onHandleWork called");

        // Every run does a full pass, whatever was enqueued.
        handleActionDownloadAll();
    }

    private void handleActionDownloadAll() {
        final AudioMessagesHelper helper = new AudioMessagesHelper(getBaseContext());

        List<AudioMessage> audioMessages = helper.getAll();

        User user = SessionUtils.loadUser(getBaseContext());
        // Without a loaded user nothing is downloaded.
        if (user == null) {
            Log.w(TAG, "Utility not found");
            return;
        }

        for(AudioMessage message: audioMessages) {
            // Pending messages with a positive owner id other than the current user, i.e. received
            // ones.
            if (!message.isTransmitted() && message.getUserId() > 0 && message.getUserId() != user.getId()) {
                Log.i(TAG, "Downloading audio message " + message.getPath() + ", from " + message.getSender());

                // A failed download leaves the message pending for the next pass and sends no
                // broadcast.
                if (downloadAudioMessage(message.getPath())) {
                    message.setTransmitted(true);
                    message.setPath(filepath);

                    helper.update(message);

                    sendBroadcast(new Intent("br.com.fenrora.receivers.DOWNLOAD_MESSAGE_COMPLETED"));
                }
            }
        }
    }

    private boolean downloadAudioMessage(String path) {
        Uri uri = Uri.parse(path);
        // The key and the local file share the last path segment, e.g. path /x/a1.m4a gives key
        // mobile-audios/a1.m4a and the local file a1.m4a.
        String filename = uri.getLastPathSegment();

        AmazonS3Client client = getAmazonS3Client();
        String key = S3_DEST_FOLDER + filename;

        Log.d(TAG, "Key: " + key);
        filepath = getApplicationContext().getExternalFilesDir(null) + "/" + filename;
        // Both streams are closed by try-with-resources; IO and S3 client errors return false.
        try (S3Object object = client.getObject(S3_BUCKET, key); FileOutputStream out = new FileOutputStream(new File(filepath))) {
            IOUtils.copy(object.getObjectContent(), out);
            return true;
        } catch (IOException | AmazonClientException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Fresh client per download: 3 retries, 50 s timeouts, HTTPS, region SA_EAST_1, and
     * credentials from the session.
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
}

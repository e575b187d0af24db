/*
 * Downloads audio messages stored in an S3 bucket into the app's external files directory and
 * records the local copy in the audio-message database. Callers use startDownload for one message
 * looked up by uuid, or startDownloadAll for every pending message received from other users. Both
 * start this IntentService, which routes by intent action. downloadAudioMessage derives the S3 key
 * from the last segment of the stored path and leaves the local path in the filepath field, which
 * the caller writes back to the message along with transmitted = true. Each successful download
 * sends a DOWNLOAD_MESSAGE_COMPLETED broadcast.
 */
package br.com.fenrora.services.audio;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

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

public class AudioDownloader extends IntentService {

    private static final String TAG = AudioDownloader.class.getName();

    private static final String ACTION_DOWNLOAD = "br.com.fenrora.services.audio.action.DOWNLOAD";
    private static final String ACTION_DOWNLOAD_ALL = "br.com.fenrora.services.audio.action.DOWNLOAD_ALL";

    private static final String EXTRA_UUID = "br.com.fenrora.services.audio.extra.UUID";

    private static final String S3_DEST_FOLDER = "mobile-audios/";
    private static final String S3_BUCKET = "autem-files";

    /**
     * Output of downloadAudioMessage: set before each transfer and read right after a successful
     * one. IntentService handles intents one at a time on one worker thread, so runs do not
     * interleave.
     */
    private String filepath;

    public AudioDownloader() {
        super("AudioDownloader");
    }

    /**
     * Queues a single-message download; the uuid must match a stored message or the handler only
     * logs an error.
     */
    public static void startDownload(Context context, String uuid) {
        Intent intent = new Intent(context, AudioDownloader.class);
        intent.setAction(ACTION_DOWNLOAD);
        intent.putExtra(EXTRA_UUID, uuid);
        context.startService(intent);
    }

    /**
     * Queues a pass over every stored message.
     */
    public static void startDownloadAll(Context context) {
        Intent intent = new Intent(context, AudioDownloader.class);
        intent.setAction(ACTION_DOWNLOAD_ALL);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or an unknown action does nothing.
        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_DOWNLOAD.equals(action)) {
                final String uuid = intent.getStringExtra(EXTRA_UUID);
                handleActionDownload(uuid);
            } else if (ACTION_DOWNLOAD_ALL.equals(action)) {
                handleActionDownloadAll();
            }
        }
    }

    private void handleActionDownload(String uuid) {
        final AudioMessagesHelper helper = new AudioMessagesHelper(getBaseContext());
        AudioMessage message = helper.getByUuid(uuid);

        if (message != null) {
            String path = message.getPath();

            // Here transmitted means a local copy already exists, so such a message keeps its path
            // and is not fetched again.
            if (!message.isTransmitted()) {
                Log.i(TAG, "Downloading audio message from: " + path);

                // On failure the message is left unchanged and no broadcast is sent, so a later
                // request retries it.
                if (downloadAudioMessage(path)) {
                    message.setTransmitted(true);
                    message.setPath(filepath);

                    helper.update(message);

                    sendBroadcast(new Intent("br.com.fenrora.receivers.DOWNLOAD_MESSAGE_COMPLETED"));
                }
            } else {
                Log.i(TAG, "Message already downloaded from: " + path);
            }
        } else {
            Log.e(TAG, "audio message not found: " + uuid);
        }
    }

    private void handleActionDownloadAll() {
        final AudioMessagesHelper helper = new AudioMessagesHelper(getBaseContext());

        List<AudioMessage> audioMessages = helper.getAll();

        // The user is required before any download starts; without one, nothing is fetched.
        User user = SessionUtils.loadUser(getBaseContext());
        if (user == null) {
            Log.w(TAG, "Utility not found");
            return;
        }

        for(AudioMessage message: audioMessages) {
            // Only pending messages with a positive owner id different from the current user are
            // fetched, i.e. messages received from others.
            if (!message.isTransmitted() && message.getUserId() > 0 && message.getUserId() != user.getId()) {
                Log.i(TAG, "Downloading audio message " + message.getPath() + ", from " + message.getSender());

                // Downloads run one after another; a failure only skips that message and the loop
                // continues.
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
        // Only the file name is kept. For a path ending in /a1.m4a, the key becomes
        // mobile-audios/a1.m4a and the file is written as a1.m4a under the external files
        // directory.
        Uri uri = Uri.parse(path);
        String filename = uri.getLastPathSegment();

        AmazonS3Client client = getAmazonS3Client();
        String key = S3_DEST_FOLDER + filename;

        Log.d(TAG, "Key: " + key);
        filepath = getApplicationContext().getExternalFilesDir(null) + "/" + filename;
        // try-with-resources closes both the S3 object and the output file. Any IO or S3 client
        // error is printed and returns false.
        try (S3Object object = client.getObject(S3_BUCKET, key); FileOutputStream out = new FileOutputStream(new File(filepath))) {
            IOUtils.copy(object.getObjectContent(), out);
            return true;
        } catch (IOException | AmazonClientException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A new client is built for each download from credentials kept in the session: up to 3
     * retries, 50 s connection and socket timeouts, HTTPS, region SA_EAST_1.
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

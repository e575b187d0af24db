package br.com.fenrora.services.checklists;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.JobIntentService;

import br.com.fenrora.database.helpers.CarImageHelper;
import br.com.fenrora.database.helpers.ChecklistHelper;
import br.com.fenrora.database.helpers.ChecklistPhotoHelper;
import br.com.fenrora.database.helpers.ImagesHelper;
import br.com.fenrora.database.helpers.SignatureHelper;
import br.com.fenrora.exceptions.ImageNotFoundException;
import br.com.fenrora.models.CarImage;
import br.com.fenrora.models.Checklist;
import br.com.fenrora.models.ChecklistPhoto;
import br.com.fenrora.models.Image;
import br.com.fenrora.models.Signature;
import br.com.fenrora.utils.NetworkUtils;
import br.com.fenrora.utils.SessionUtils;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.PutObjectResult;

import java.io.File;
import java.util.List;

public class UploadChecklistAttachment extends JobIntentService {
    /**
     * Both actions are enqueued under this one ID and are handled one at a time by onHandleWork.
     */
    public static final int JOB_ID = 1011;
    public static final String SLASH = "/";
    public static final String UPLOADED = ", uploaded: ";
    public static final String UPLOADING_FILE = "uploading file: ";
    // Helper for logging, this helps identifying which class is responsible for a particular log message.
    private static final String TAG = UploadChecklistAttachment.class.getName();
    private static final String UPLOAD_ATTACHMENT = "br.com.fenrora.tasks.services.action.UPLOAD_CHECKLIST";
    private static final String UPLOAD_ALL_ATTACHMENTS = "br.com.fenrora.tasks.services.action.UPLOAD_ALL_ATTACHMENTS";

    // used for uploading files.
    private static final String CHECKLIST_ID = "br.com.fenrora.tasks.services.extra.CHECKLIST_ID";
    private static final String S3_BUCKET = "autem-files";
    private static final String S3_DEST_FOLDER_SIGNATURES = "mobile-signatures/";
    private static final String S3_DEST_FOLDER_CAR_IMAGES = "mobile-car-images/";
    private static final String S3_DEST_FOLDER_CHECKLIST_PHOTOS = "mobile-photos/";

    public static void startUploadAllChecklistAttachmentsAction(Context context) {
        Log.d(TAG, "startUploadAllChecklistAttachmentsAction called");
        Intent intent = new Intent(context, UploadChecklistAttachment.class);
        intent.setAction(UPLOAD_ALL_ATTACHMENTS);
        enqueueWork(context, UploadChecklistAttachment.class, JOB_ID, intent);
    }

    public static void startUploadAttachmentsAction(Context context, String checklistId) {
        Log.d(TAG, "startUploadAttachmentsAction called");
        Intent intent = new Intent(context, UploadChecklistAttachment.class);
        intent.setAction(UPLOAD_ATTACHMENT);
        intent.putExtra(CHECKLIST_ID, checklistId);
        enqueueWork(context, UploadChecklistAttachment.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        final String action = intent.getAction();
        // A null or unknown action is ignored.
        if (UPLOAD_ATTACHMENT.equals(action)) {
            handleUploadChecklistAttachmentAction(intent.getStringExtra(CHECKLIST_ID));
        } else if (UPLOAD_ALL_ATTACHMENTS.equals(action)) {
            handleUploadAllChecklistAttachmentsAction();
        }
    }

    /**
     * Handle action UploadChecklistAndAttachment, upload attachement os checklist and then send checklist to server.
     */
    private void handleUploadChecklistAttachmentAction(String checklistExternalId) {
        final ChecklistHelper checklistHelper = new ChecklistHelper(getBaseContext());

        // Create a database call, which runs a SQL select query to obtain the checklist.
        final Checklist checklist = checklistHelper.get(checklistExternalId);

        // Upload the Signatures from the checklist
        long checklistId = checklist.getId();
        // Attachments are looked up by the local database id, while the external id is used for
        // the lookup above and for the follow-up job. Each upload step checks the network on its
        // own. If the network drops partway, later attachments stay unsent and the completeness
        // check fails. uploadedSync then stays false, so handleUploadAllChecklistAttachmentsAction
        // picks the checklist up again.
        uploadSignaturesFromChecklist(checklistId);

        // Then upload the Car Images from the checklist
        uploadCarImagesFromChecklist(checklistId);

        // Finally, upload the Checklist Photos from the checklist
        uploadChecklistPhotosFromChecklist(checklistId);

        // if all attachments was uploaded correctly, mark the checklist as uploaded and send it
        if (isAllCarImagesUploaded(checklistId) && isAllSignaturesUploaded(checklistId) && isAllChecklistPhotosUploaded(checklistId)) {
            // process the complete update after 5 seconds
            final Handler handler = new Handler(Looper.getMainLooper());
            // The block only runs when all three checks pass. An empty attachment list counts as
            // uploaded, and any exception while checking counts as not uploaded. The callback runs
            // on the main thread 5000 ms later, after onHandleWork has returned. It tests the
            // Checklist loaded before the delay, not a fresh read from the database.
            handler.postDelayed(() -> {
                // just change upload status if not completed yet
                if (!checklist.isUploadedSync()) {
                    // Update the database
                    checklist.setUploaded(true);
                    checklist.setUploadedSync(true);
                    // An answered checklist has its answered-sync flag cleared, marking the
                    // answers as not yet synced.
                    if (checklist.isAnswered()) {
                        checklist.setAnsweredSync(false);
                    }
                    // Saved before the follow-up job is queued, so uploadedSync is already true in
                    // the database on the next scan.
                    checklistHelper.update(checklist);

                    // Answered checklists go to the full upload action, others to the partial one.
                    if (checklist.isAnswered()) {
                        // start checklist with images service to upload answered checklist
                        UploadChecklist.startUploadChecklistAction(getBaseContext(), checklistExternalId);
                    } else {
                        // start checklist with images service to upload partial checklist
                        UploadChecklist.startUploadChecklistPartialAction(getBaseContext(), checklistExternalId);
                    }
                }
            }, 5000);
        }
    }

    /**
     * Handle action UploadAllChecklistsAttachments
     */
    private void handleUploadAllChecklistAttachmentsAction() {
        Log.i(TAG, "handleUploadAllChecklistAttachmentsAction called");
        final ChecklistHelper checklistHelper = new ChecklistHelper(getBaseContext());
        List<Checklist> checklists = checklistHelper.getAll();

        for (Checklist checklist : checklists) {
            Log.d(TAG, "Upload Checklist: " + checklist.getExternalId() + " answered: " + checklist.isAnswered() + " uploaded: " + checklist.isUploaded() + " uploaded_sync: "
                    + checklist.isUploadedSync() + " answered_sync: " + checklist.isAnsweredSync());
            // uploadedSync is set only in the delayed callback. A checklist can therefore be
            // picked up again if another run starts within those 5 seconds.
            if (!checklist.isUploadedSync()) {
                Log.d(TAG, "Uploading checklist: " + checklist.getExternalId());
                handleUploadChecklistAttachmentAction(checklist.getExternalId());
            }
        }
    }

    /**
     * build an amazon s3 client from the saved aws credentials, or null if it fails
     */
    private AmazonS3Client getAmazonS3Client() {
        // Any failure building the client returns null. Callers then skip the upload and leave the
        // uploaded flag false, so the file stays pending.
        try {
            String accessKeyId = SessionUtils.loadAwsAccessKeyId(getBaseContext());
            String secretAccessKey = SessionUtils.loadAwsSecretAccessKey(getBaseContext());
            BasicAWSCredentials credenciais = new BasicAWSCredentials(accessKeyId, secretAccessKey);
            ClientConfiguration clientConfiguration = new ClientConfiguration();
            clientConfiguration.setMaxErrorRetry(3);
            clientConfiguration.setConnectionTimeout(50 * 1000);
            clientConfiguration.setSocketTimeout(50 * 1000);
            clientConfiguration.setProtocol(Protocol.HTTPS);
            return new AmazonS3Client(credenciais, Region.getRegion(Regions.SA_EAST_1), clientConfiguration);
        } catch (Exception e) {
            Log.e(TAG, "getAmazonS3Client: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * upload signature from checklist id
     *
     * @param checklistId
     */
    private void uploadSignaturesFromChecklist(final long checklistId) {
        // if network not available, do not try to upload signature files
        if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            Log.d(TAG, "Network not available to send signatures");
            return;
        }

        // getting checklist signatures
        final SignatureHelper signatureHelper = new SignatureHelper(getBaseContext());

        final List<Signature> signatures = signatureHelper.getAllByChecklist(checklistId);
        for (final Signature signature : signatures) {
            Log.d(TAG, signature.getPath() + ", uploaded: " + signature.isUploaded());
            // Signatures not yet uploaded are sent first. The second test then re-sends an
            // uploaded signature that has no URL. A signature with no path stores an empty URL, so
            // it is sent again in the same pass and in every later pass.
            if (!signature.isUploaded()) {
                uploadSignature(signature, signatureHelper);
            }
            // recover external_url data from a file already uploaded.
            if (signature.isUploaded() && (signature.getExternalUrl() == null || signature.getExternalUrl().equals(""))) {
                uploadSignature(signature, signatureHelper);
            }
        }
    }

    /**
     * upload car images from checklist id
     *
     * @param checklistId
     */
    private void uploadCarImagesFromChecklist(final long checklistId) {
        // if network not available, do not try to upload photo file
        if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            Log.d(TAG, "Network not available to send car images");
            return;
        }
        // Getting car images from checklist: allows the checklist to have multiple car images
        final CarImageHelper carImageHelper = new CarImageHelper(getBaseContext());
        final List<CarImage> carImages = carImageHelper.getAllByChecklist(checklistId);
        for (final CarImage carImage : carImages) {
            Log.d(TAG, carImage.getPath() + ", uploaded: " + carImage.isUploaded());
            // The same URL recovery as for signatures applies to car images.
            if (!carImage.isUploaded()) {
                // upload the car photo
                uploadCarImage(carImage, carImageHelper);
            }
            // recover external_url data from a file already uploaded.
            if (carImage.isUploaded() && (carImage.getExternalUrl() == null || carImage.getExternalUrl().equals(""))) {
                uploadCarImage(carImage, carImageHelper);
            }
        }
    }

    /**
     * upload checklist photos from checklist id
     *
     * @param checklistId
     */
    private void uploadChecklistPhotosFromChecklist(final long checklistId) {
        try {
            // if network not available, do not try to upload photo file
            if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                Log.d(TAG, "Network not available to send checklist photos");
                return;
            }

            // Getting checklist photos from checklist: allows the Checklist to have multiple photos
            final ChecklistPhotoHelper checklistPhotoHelper = new ChecklistPhotoHelper(getBaseContext());
            // An image id of 0 or less means no image is attached yet. Such photos are neither
            // uploaded nor counted against completion.
            final List<ChecklistPhoto> checklistPhotos = checklistPhotoHelper.getAllByChecklist(checklistId);
            // Upload Checklist Photos
            for (final ChecklistPhoto checklistPhoto : checklistPhotos) {
                // if the photo was configured yet
                if (checklistPhoto.getImageId() > 0) {
                    // Create an image data access object for the task helper
                    final ImagesHelper imageHelper = new ImagesHelper(getBaseContext());

                    // Create a database call, which runs a SQL select query to get the Image
                    final Image image = imageHelper.get(checklistPhoto.getImageId());
                    Log.d(TAG, checklistPhoto.getLabel() + ", uploaded: " + image.isUploaded());
                    if (!image.isUploaded()) {
                        // Turn Checklist Photo file into a File object in order to upload to S3
                        uploadChecklistPhoto(image, imageHelper);
                    }
                }
            }
        } catch (Exception | ImageNotFoundException e) {
            // A failed image lookup ends the loop, so the remaining photos of this checklist wait
            // for a later run.
            Log.e(TAG, "uploadChecklistPhotosFromChecklist: " + e.getMessage(), e);
        }
    }

    /**
     * test if all car images are uploaded
     *
     * @param checklistId
     */
    private boolean isAllCarImagesUploaded(final long checklistId) {
        try {
            // Getting car images from checklist: allows the checklist to have multiple car images
            final CarImageHelper carImageHelper = new CarImageHelper(getBaseContext());
            final List<CarImage> carImages = carImageHelper.getAllByChecklist(checklistId);
            for (final CarImage carImage : carImages) {
                Log.d(TAG, carImage.getPath() + ", uploaded: " + carImage.isUploaded());
                // Any attachment not flagged returns false; an empty list returns true.
                if (!carImage.isUploaded()) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "isAllCarImagesUploaded: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * test if all signatures are uploaded
     *
     * @param checklistId
     */
    private boolean isAllSignaturesUploaded(final long checklistId) {
        try {
            // getting checklist signatures
            final SignatureHelper signatureHelper = new SignatureHelper(getBaseContext());

            final List<Signature> signatures = signatureHelper.getAllByChecklist(checklistId);
            for (final Signature signature : signatures) {
                Log.d(TAG, signature.getPath() + ", uploaded: " + signature.isUploaded());
                if (!signature.isUploaded()) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "isAllSignaturesUploaded: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * test if all checklist photos are uploaded
     *
     * @param checklistId
     */
    private boolean isAllChecklistPhotosUploaded(final long checklistId) {
        try {
            // Getting checklist photos from checklist: allows the checklist to have multiple photos
            final ChecklistPhotoHelper checklistPhotoHelper = new ChecklistPhotoHelper(getBaseContext());
            final List<ChecklistPhoto> checklistPhotos = checklistPhotoHelper.getAllByChecklist(checklistId);

            // Check Checklist Photos
            for (final ChecklistPhoto checklistPhoto : checklistPhotos) {
                // if the photo was configured yet
                if (checklistPhoto.getImageId() > 0) {
                    // Create an image data access object for the task helper
                    final ImagesHelper imageHelper = new ImagesHelper(getBaseContext());

                    // Create a database call, which runs a SQL select query to get the Image
                    final Image image = imageHelper.get(checklistPhoto.getImageId());
                    Log.d(TAG, checklistPhoto.getLabel() + ", uploaded: " + image.isUploaded());
                    if (!image.isUploaded()) {
                        return false;
                    }
                }
            }
            return true;
        } catch (Exception | ImageNotFoundException e) {
            // A missing image makes the checklist count as incomplete, so it is not finalized.
            Log.e(TAG, "isAllChecklistPhotosUploaded: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * send car image to amazon
     *
     * @param carImage
     * @param carImageHelper
     */
    private void uploadCarImage(final CarImage carImage, CarImageHelper carImageHelper) {
        try {
            // A new S3 client is built for every file.
            AmazonS3Client amazonS3Client = getAmazonS3Client();
            if (amazonS3Client != null) {
                Log.d(TAG, "uploadCarImage called");
                String data = carImage.getPath();
                if (data != null && !data.isEmpty()) {
                    Log.d(TAG, "uploading file: " + data);
                    final File file = new File(data);
                    // The key holds only the file name, so files with the same name in different
                    // folders overwrite each other.
                    String keyName = S3_DEST_FOLDER_CAR_IMAGES + file.getName();
                    amazonS3Client.putObject(S3_BUCKET, keyName, file);
                    Log.d(TAG, "car image upload completed");

                    String s3Url = "s3://" + S3_BUCKET + "/" + S3_DEST_FOLDER_CAR_IMAGES + file.getName();
                    // The flag and URL are set only after putObject returned. If it throws,
                    // nothing is saved and the image stays pending.
                    carImage.setUploaded(true);
                    carImage.setExternalUrl(s3Url);
                } else {
                    Log.d(TAG, "could not get path: ");
                    // A missing path is marked uploaded with an empty URL, so it does not block
                    // completion of the checklist.
                    carImage.setUploaded(true);
                    carImage.setExternalUrl("");
                }
                // Update the external_url in the database
                carImageHelper.update(carImage);
            }
        } catch (Exception e) {
            Log.e(TAG, "uploadCarImage: " + e.getMessage(), e);
        }
    }

    /**
     * send signature to amazon
     *
     * @param signature
     * @param signatureHelper
     */
    private void uploadSignature(final Signature signature, SignatureHelper signatureHelper) {
        try {
            AmazonS3Client amazonS3Client = getAmazonS3Client();
            if (amazonS3Client != null) {
                Log.d(TAG, "uploadSignature called");
                String data = signature.getPath();
                if (data != null && !data.isEmpty()) {
                    Log.d(TAG, "uploading file: " + data);
                    final File file = new File(data);
                    String keyName = S3_DEST_FOLDER_SIGNATURES + file.getName();
                    final PutObjectResult result = amazonS3Client.putObject(S3_BUCKET, keyName, file);
                    Log.d(TAG, "putObjectResult: " + result.getMetadata().getLastModified());
                    Log.d(TAG, "signature upload completed");

                    String s3Url = "s3://" + S3_BUCKET + "/" + S3_DEST_FOLDER_SIGNATURES + file.getName();
                    signature.setUploaded(true);
                    signature.setExternalUrl(s3Url);
                } else {
                    Log.d(TAG, "could not get path. ");
                    signature.setUploaded(true);
                    signature.setExternalUrl("");
                }
                // Update the external_url in the database
                signatureHelper.update(signature);
            }
        } catch (Exception e) {
            Log.e(TAG, "uploadSignature: " + e.getMessage(), e);
        }
    }

    /**
     * send checklist photo to amazon
     *
     * @param image
     * @param imageHelper
     */
    private void uploadChecklistPhoto(final Image image, final ImagesHelper imageHelper) {
        try {
            AmazonS3Client amazonS3Client = getAmazonS3Client();
            if (amazonS3Client != null) {
                Log.d(TAG, "uploadCheklistPhoto called");
                String data = image.getPath();
                if (data != null && !data.isEmpty()) {
                    Log.d(TAG, "uploading file: " + data);
                    final File file = new File(data);
                    // For checklist photos only the uploaded flag is saved; no S3 URL is recorded.
                    String keyName = S3_DEST_FOLDER_CHECKLIST_PHOTOS + file.getName();
                    amazonS3Client.putObject(S3_BUCKET, keyName, file);
                    Log.d(TAG, "checklist photos upload completed");
                }
                // usado para processar tambem a lista de fotos sem imagens
                image.setUploaded(true);
                // update image uploaded status
                imageHelper.update(image);
            }
        } catch (Exception e) {
            Log.e(TAG, "uploadChecklistPhoto: " + e.getMessage(), e);
        }
    }
}

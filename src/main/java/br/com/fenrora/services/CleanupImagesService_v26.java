/*
 * Runs the same cleanup as the IntentService version, but as a JobIntentService queued under job
 * id 1006 through enqueueWork: tasks finished over four days ago with status "JL" lose the files
 * and records of their uploaded images. After the pass it calls HDAlarmReceiver.setAlarm with
 * false.
 */
package br.com.fenrora.services;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import br.com.fenrora.contentprovider.BaseContentProvider;
import br.com.fenrora.database.helpers.ImagesHelper;
import br.com.fenrora.models.Image;
import br.com.fenrora.receivers.HDAlarmReceiver;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * The cleaup images service class
 */
public class CleanupImagesService_v26 extends JobIntentService {

	/**
	 * Unique job ID for this service.
	 */
	private static final int JOB_ID = 1006;

	private static final String TAG = CleanupImagesService_v26.class.getName();

	public static void enqueueWork(Context context, Intent work) {
		enqueueWork(context, CleanupImagesService_v26.class, JOB_ID, work);
	}

	@Override
	protected void onHandleWork(@NonNull Intent intent) {
		Log.i(TAG, "onHandleIntent called");

		String[] taskColumns = { "_id" };

		// Tasks finished more than four days ago
		String taskWhere = "timeF < ? AND pStatus = ?";
		// Cutoff in seconds: now minus 345600, which is four days of 86400 seconds each.
		String[] taskArgs = new String[] { String.valueOf((new Date().getTime() / 1000) - 345600L), "JL" };

		Cursor taskCursor = getContentResolver().query(BaseContentProvider.CONTENT_TASKS_URI, taskColumns, taskWhere, taskArgs, null);
		taskCursor.moveToFirst();

		while (!taskCursor.isAfterLast()) {
			long taskId = taskCursor.getLong(taskCursor.getColumnIndex("_id"));

			Log.d(TAG, "Search for images to be removed in task: " + taskId);

			ImagesHelper helper = new ImagesHelper(getBaseContext());
			List<Image> images = helper.getAllByTask((int) taskId);

			for (Image image : images) {
				if (image.isUploaded()) {
					Log.d(TAG, "Image to be removed: " + image.getPath());
					boolean removed = new File(image.getPath()).delete();
					// The record goes even if File.delete returned false; the outcome is only
					// logged.
					helper.delete(image);
					Log.d(TAG, "Image removed: " + removed);
				}
			}

			taskCursor.moveToNext();
		}
		taskCursor.close();

		// Reached once every matching task has been processed and the cursor is closed.
		HDAlarmReceiver.setAlarm(this, false);
	}
}

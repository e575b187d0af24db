/*
 * Deletes the stored image files of tasks finished more than four days ago with status "JL", once
 * their images are uploaded, and schedules that cleanup through AlarmManager. Each run walks the
 * matching tasks, loads their images through ImagesHelper and, for every uploaded image, removes
 * the file and then its record; the intent argument is not read.
 */
package br.com.fenrora.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import br.com.fenrora.contentprovider.BaseContentProvider;
import br.com.fenrora.database.helpers.ImagesHelper;
import br.com.fenrora.models.Image;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * The cleaup images service class
 */
public class CleanupImagesService extends IntentService {
	private static final String TAG = CleanupImagesService.class.getName();

	public CleanupImagesService() {
		super("CleanupImagesService");
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		Log.i(TAG, "onHandleIntent called");

		String[] taskColumns = { "_id" };

		// Tasks finished more than four days ago
		String taskWhere = "timeF < ? AND pStatus = ?";
		// Cutoff in seconds: 345600 is 4 × 86400, so at second 1,000,000 only tasks with timeF
		// below 654,400 match.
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
					// The record is deleted even when the file delete returned false; that result
					// is only logged.
					helper.delete(image);
					Log.d(TAG, "Image removed: " + removed);
				}
			}

			taskCursor.moveToNext();
		}
		taskCursor.close();
	}

	/**
	 * Method to set the service alarm
	 * 
	 * @param context
	 *            The application context
	 * @param setAlarm
	 *            State of the alarm
	 */
	public static void setServiceAlarm(Context context, boolean setAlarm) {
		// Both branches build the PendingIntent with request code 10 and the same target, so
		// cancel matches the alarm that was set earlier.
		PendingIntent pending_intent = PendingIntent.getService(context, 10, new Intent(context, CleanupImagesService.class), 0);
		AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		if (setAlarm) {
			// Repeats every 12 hours
			alarm.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), 43200000L, pending_intent);
		} else {
			alarm.cancel(pending_intent);
			pending_intent.cancel();
		}
	}
}

/*
 * After an image upload completes, refreshes the photo gallery registered on the application
 * object, if there is one.
 */
package br.com.fenrora.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import br.com.fenrora.application.AutemApplication;

public class UploadImageCompleted extends BroadcastReceiver {

	private static final String TAG = UploadImageCompleted.class.getName();
	public static final String UPLOAD_IMAGE_COMPLETED = "br.com.fenrora.services.UPLOAD_IMAGE_COMPLETED";

	@Override
	public void onReceive(Context context, Intent intent) {
		AutemApplication application = (AutemApplication) context.getApplicationContext();

		// A null gallery is skipped, and only the log line runs.
		if (application.photoGallery != null)
			application.photoGallery.refreshUI();
		
		Log.i(TAG, "UploadImageCompleted event called");
	}

}

/*
 * Refreshes whichever screens are currently registered on the application object after a message
 * download completes: task details, message list, main list and checklist.
 */
package br.com.fenrora.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import br.com.fenrora.activities.MainActivity;
import br.com.fenrora.application.AutemApplication;
import br.com.fenrora.fragments.ChecklistFragment;
import br.com.fenrora.fragments.ListMessages;
import br.com.fenrora.fragments.TaskDetails;

public class DownloadMessageCompleted extends BroadcastReceiver {

	private static final String TAG = DownloadMessageCompleted.class.getName();
	public static final String DOWNLOAD_MESSAGE_COMPLETED = "br.com.fenrora.receivers.DOWNLOAD_MESSAGE_COMPLETED";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "DownloadMessageCompleted event called");
		
		// Each reference is read from the application object and may be null. A null one is
		// skipped, so only the screens currently registered get redrawn.
		TaskDetails taskDetails= ((AutemApplication) context.getApplicationContext()).taskDetails;
		
		if (taskDetails != null)
			taskDetails.paintUI(false);
		
		// The four refreshes are independent; none depends on the result of another.
		ListMessages messages= ((AutemApplication) context.getApplicationContext()).listMessages;
		
		if (messages != null)
			messages.refreshUI();
		
		MainActivity mainActivity = ((AutemApplication) context.getApplicationContext()).mainActivity;
		
		if (mainActivity != null)
			mainActivity.refreshList();
		
		ChecklistFragment checklistFragment = ((AutemApplication) context.getApplicationContext()).checklistFragment;
		
		if (checklistFragment != null)
			checklistFragment.paintUI();
	}

}

/*
 * Lists checklists as numbered cards, each with an icon-font mark coloured by whether the
 * checklist is answered. Tapping a card reloads the checklist by its external id from the
 * database. TaskUtils then decides, from the checklist's answer rules and its task, whether it may
 * be audited now. If allowed, a ChecklistFragment replaces the activity's container; if not,
 * TaskUtils shows a dialog.
 */
package br.com.fenrora.adapters;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.fenrora.contentprovider.BaseContentProvider;
import br.com.fenrora.database.helpers.ChecklistHelper;
import br.com.fenrora.fragments.ChecklistFragment;
import br.com.fenrora.models.Checklist;
import br.com.fenrora.services.R;
import br.com.fenrora.utils.FontManager;
import br.com.fenrora.utils.TaskUtils;

import java.util.List;

public class ChecklistsAdapter extends RecyclerView.Adapter<ChecklistsAdapter.ViewHolder> {
private static final String TAG = ChecklistsAdapter.class.getName();
private final List<Checklist> checklists;
private final Context context;

public ChecklistsAdapter(Context context, List<Checklist> checklists) {
	this.context = context;
	this.checklists = checklists;
}

@NonNull
@Override
public ChecklistsAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
	Log.d(TAG, "View Type: " + viewType);

	View checklistView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_checklists, viewGroup, false);
	return new ViewHolder(checklistView);
}

@Override
public void onBindViewHolder(@NonNull final ViewHolder viewHolder, int i) {
	Log.d(TAG, "i = " + i);
	Log.d(TAG, "images = " + checklists.size());

	initializeViewHolder(viewHolder, checklists.get(i), i);
}

@Override
public int getItemCount() {
	return checklists.size();
}

/**
 * The number shown is 1-based, so position 0 shows "1". The click handler keeps only the external
 * id, so navigation reads the checklist's current database state rather than the list entry.
 */
private void initializeViewHolder(ViewHolder viewHolder, Checklist checklist, int position) {
	viewHolder.title.setText(checklist.getTitle());
	viewHolder.container.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			navigateChecklist(checklist.getExternalId());
		}
	});
	viewHolder.checklistPosition.setText(String.valueOf(position + 1));

	viewHolder.checklistAnswered.setTypeface(FontManager.getTypeface(context, "fonts/awesome.otf"));
	// Only answered checklists get the green icon colour. Unanswered ones get the layout's grey,
	// which a recycled card may have lost.
	if (checklist.isAnswered()) {
		viewHolder.checklistAnswered.setTextColor(context.getResources().getColor(R.color.green_badge));
	} else {
		viewHolder.checklistAnswered.setTextColor(context.getResources().getColor(R.color.text_gray));
	}
}

/**
 * A checklist missing from the database only shows a toast. The context must be an
 * AppCompatActivity because of the cast. The fragment replaces R.id.container without adding to
 * the back stack, and receives the task's service id, this external id and an origin tag.
 */
public void navigateChecklist(String checklistId) {
	ChecklistHelper checklistHelper = new ChecklistHelper(context);
	Checklist checklist = checklistHelper.get(checklistId);

	if(checklist == null) {
		Toast.makeText(context, R.string.checklist_not_downloaded, Toast.LENGTH_SHORT).show();
	} else {
		TaskUtils taskUtils = new TaskUtils(context);

		// The task URI is the tasks content URI with the checklist's service id appended as the
		// last path segment.
		Uri taskUri = Uri.parse(BaseContentProvider.CONTENT_TASKS_URI + "/" + checklist.getServiceId());
		if (taskUtils.isChecklistAllowedToAudit(checklist.getAnswerMandatory(), checklist.isAnswerBefore(), taskUri)) {
			FragmentManager manager = ((AppCompatActivity) context).getSupportFragmentManager();
			ChecklistFragment checklistFragment = new ChecklistFragment();

			Bundle args = new Bundle();
			args.putLong("task_id", checklist.getServiceId());
			args.putString("checklist_id", checklistId);
			args.putString("origin", "checklists");
			checklistFragment.setArguments(args);

			manager.beginTransaction().replace(R.id.container, checklistFragment).commit();
		} else {
			taskUtils.showChecklistNotAllowedDialog(checklist.getAnswerMandatory());
		}
	}
}

/**
 * Caches the card's views once, so each bind only sets their values.
 */
static class ViewHolder extends RecyclerView.ViewHolder {
	public TextView title;
	public ConstraintLayout container;
	public TextView checklistPosition;
	public TextView checklistAnswered;

	public ViewHolder(View v) {
		super(v);
		title = v.findViewById(R.id.card_checklists_title);
		container = v.findViewById(R.id.card_checklists_container);
		checklistPosition = v.findViewById(R.id.card_checklists_position);
		checklistAnswered = v.findViewById(R.id.card_checklists_answered);
	}
}
}

/*
 * Lists the checklists of one task in a RecyclerView. onActivityCreated stores this instance on
 * the application object and reads the task id, the checklist id list and the task URI from the
 * arguments. paintUI then loads the checklists by task id through ChecklistHelper and binds them
 * with ChecklistsAdapter. The id list only decides whether loading happens; the rows themselves
 * come from the task-id query. Back builds a TaskDetails fragment for the same task.
 */
package br.com.fenrora.fragments;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.fenrora.adapters.ChecklistsAdapter;
import br.com.fenrora.application.AutemApplication;
import br.com.fenrora.contentprovider.BaseContentProvider;
import br.com.fenrora.database.helpers.ChecklistHelper;
import br.com.fenrora.events.OnBackPressedListener;
import br.com.fenrora.models.Checklist;
import br.com.fenrora.services.R;
import br.com.fenrora.utils.NavigationUtils;

import java.util.List;

public class ChecklistsFragment extends Fragment implements OnBackPressedListener {
    private static final String TAG = ChecklistsFragment.class.getName();
    public Uri taskUri;
    public long taskId;
    public List<String> checklistsId;
    public static final String TASK_ID = "task_id";
    public static final String CHECKLISTS_ID = "checklists_id";


    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.d(TAG, "onActivityCreated");

        ((AutemApplication)getActivity().getApplicationContext()).checklistsFragment = this;

        // getArguments() must be non-null here. A missing task id key yields 0, and a missing list
        // yields null.
        taskId = getArguments().getLong(TASK_ID);
        checklistsId = getArguments().getStringArrayList(CHECKLISTS_ID);
        taskUri = getArguments().getParcelable("vnd.android.cursor.item/task");

        Log.d(TAG, "Task ID: "+ taskId);

        paintUI();
        NavigationUtils.resetScrollPosition(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_checklists, container, false);
    }

    private void paintUI () {
        // A null or empty checklist id list leaves the list unpopulated and logs nothing.
        if (checklistsId != null && checklistsId.size() > 0) {
            ChecklistHelper checklistHelper = new ChecklistHelper(getActivity());
            // The query is keyed by the task id converted to text, so the returned rows are not
            // filtered by checklistsId.
            List<Checklist> checklistsList = checklistHelper.getListByServiceId(String.valueOf(taskId));

            if (checklistsList != null && checklistsList.size() > 0) {
                RecyclerView recyclerView = getActivity().findViewById(R.id.checklists_list);
                recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                Activity mActivity = this.getActivity();

                Log.d(TAG, "paintUI: "+ mActivity.getLocalClassName());

                RecyclerView.Adapter mAdapter = new ChecklistsAdapter(getActivity(), checklistsList);
                recyclerView.setAdapter(mAdapter);

            } else {
                Log.e(TAG, "Checklists not found from task: "+ taskId);
            }

        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager mFragmentManager = getFragmentManager();
        Fragment taskDetailFragment = new TaskDetails();
        Bundle mBundle = new Bundle();
        // The task URI is rebuilt as the tasks content URI plus "/" plus taskId, e.g. id 42 gives
        // ".../42". It is stored under the same key this fragment reads its own task URI from.
        mBundle.putParcelable("vnd.android.cursor.item/task", Uri.parse(BaseContentProvider.CONTENT_TASKS_URI +"/"+ taskId));
        taskDetailFragment.setArguments(mBundle);
        mFragmentManager.beginTransaction().replace(R.id.container, taskDetailFragment).commit();
    }
}

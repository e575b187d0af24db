/*
 * Lists the session user's tasks in a RecyclerView fed by a CursorLoader over the tasks content
 * URI, and opens a task's details when a row is picked. onCreateView wires the list and adapter
 * and starts loader 0, onCreateLoader builds the query, onLoadFinished hands the cursor to the
 * adapter and switches between the list and an empty-state view, and onLoaderReset drops the
 * cursor. The adapter calls back into onListItemSelected with the row id, which replaces the
 * container with TaskDetails.
 */
package br.com.fenrora.fragments;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.fenrora.adapters.TasksAdapter;
import br.com.fenrora.contentprovider.BaseContentProvider;
import br.com.fenrora.events.OnListItemSelected;
import br.com.fenrora.services.R;
import br.com.fenrora.utils.SessionUtils;

import java.util.Date;

public class TasksList extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, OnListItemSelected {

    private static final String TAG = TasksList.class.getName();

    private TasksAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;

    public TasksList() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_task_list, container, false);

        mRecyclerView = rootView.findViewById(R.id.list_task_items);

        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new TasksAdapter(getActivity(), this);
        // setHasStableIds throws once the adapter has observers, so it must run before setAdapter
        // registers the RecyclerView as one.
        mAdapter.setHasStableIds(true);
        mRecyclerView.setAdapter(mAdapter);

        // initLoader reuses loader 0 if it is already alive, so onCreateLoader runs only when none
        // exists.
        getLoaderManager().initLoader(0, null, this);

        return rootView;
    }

    /**
     * Rebinds every row, so counts the loader does not watch (the new messages) are read again.
     */
    public void refreshList() {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String sortOrder = "pStatusMobile ASC, timeS DESC";

        String users_id = String.valueOf(SessionUtils.loadUser(getActivity()).getId());

        // Tarefas não finalizadas (timeF = 0) ou finalizadas nas últimas 6 horas
        String[] args_where = new String[]{users_id, "RECUSADO", String.valueOf(0), String.valueOf(new Date().getTime()/1000 -21600)};

        // The cutoff is the current time in seconds minus 21600, which is six hours; with a
        // current time of 1,000,000 s it is 978,400, so a row with timeF 978,401 passes. The
        // arguments are fixed when the loader is built, so later reloads keep that same cutoff.
        return new CursorLoader(getActivity(), BaseContentProvider.CONTENT_TASKS_URI,

                // Projection para consulta
                new String[]{"_id", "timeS", "pOAddress", "pStatus", "deadline", "pVehicle", "pStatusMobile", "timeO", "hour", "type", "residential", "ServiceDescription", "timeADE", "pName", "icon"},

                // Selection Clause (na forma coluna = valor).
                "mobile_user_id=? AND pStatusMobile<>? AND (timeF=? OR timeF > ? )",

                //Selection arguments
                args_where,

                //Sort order
                sortOrder
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Log.i(TAG, "onLoadFinished");
        Log.d(TAG, "data size: " + data.getCount());
        mAdapter.setCursor(data);

        // Both views are looked up through the activity, so they must be in its hierarchy when
        // results arrive.
        mRecyclerView = getActivity().findViewById(R.id.list_task_items);
        View messageContainer = getActivity().findViewById(R.id.container_task_not_found);
        if(data.getCount() == 0){
            mRecyclerView.setVisibility(View.GONE);
            messageContainer.setVisibility(View.VISIBLE);
        }else{
            mRecyclerView.setVisibility(View.VISIBLE);
            messageContainer.setVisibility(View.GONE);
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.i(TAG, "onLoaderReset");
        // The loader owns and closes this cursor, so the adapter must stop holding it here.
        mAdapter.setCursor(null);
    }

    @Override
    public void onListItemSelected(long task_id) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        TaskDetails taskDetails = new TaskDetails();

        Bundle args = new Bundle();
        // The item URI is the tasks URI with the id appended; for example, id 42 gives the tasks
        // URI followed by /42.
        args.putParcelable("vnd.android.cursor.item/task", Uri.parse(BaseContentProvider.CONTENT_TASKS_URI + "/" + task_id));
        taskDetails.setArguments(args);

        // No back-stack entry is added, so popping the fragment manager does not bring this list
        // back.
        fragmentManager.beginTransaction()
                .replace(R.id.container, taskDetails)
                .commit();
    }
}

/*
 * Lists the signed-in user's scheduled tasks in a RecyclerView fed by a CursorLoader over the
 * tasks content provider. onCreateView builds the list and its adapter and starts loader 0, whose
 * query onCreateLoader defines. onLoadFinished hands the cursor to the adapter and switches
 * between the list and an empty-state view, and onLoaderReset detaches the cursor again. Selecting
 * a row opens TaskDetails for that task's URI in place of this fragment.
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

import br.com.fenrora.adapters.ScheduledTasksAdapter;
import br.com.fenrora.contentprovider.BaseContentProvider;
import br.com.fenrora.events.OnListItemSelected;
import br.com.fenrora.services.R;
import br.com.fenrora.utils.SessionUtils;

import java.util.Date;

public class ScheduledTasksList extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor>, OnListItemSelected {

    private static final String TAG = ScheduledTasksList.class.getName();

    private RecyclerView mRecyclerView;

    private ScheduledTasksAdapter mAdapter;

    private LinearLayoutManager mLayoutManager;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        View rootView = inflater.inflate(R.layout.fragment_task_list, container, false);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.list_task_items);
        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new ScheduledTasksAdapter(getActivity(), this);
        // Stable ids let RecyclerView match items across cursor changes; this relies on the
        // adapter's getItemId returning each row's own id.
        mAdapter.setHasStableIds(true);
        mRecyclerView.setAdapter(mAdapter);

        // initLoader reuses a loader that already has id 0, with its last cursor, instead of
        // starting a new query.
        getLoaderManager().initLoader(0, null, this);
        return rootView;
    }


    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        String[] projection = {
                "_id",
                "timeS",
                "pOAddress",
                "pStatus",
                "deadline",
                "pVehicle",
                "pStatusMobile",
                "timeO",
                "hour",
                "timeA",
                "type",
                "timeADE",
                "residential",
                "ServiceDescription",
                "pName",
                "icon"
        };

        // Now in epoch seconds, used to build the cutoff for the timeF test.
        long today = (new Date()).getTime() / 1000;
        // Bound in order to the six placeholders in the selection: user id, deadline value, timeA
        // lower bound of 0, the excluded pStatusMobile value, then the two timeF tests. With now
        // at 100000, a row passes the last test if timeF is 0 or later than 78400.
        String[] selectionArgs = new String[]{
                String.valueOf(SessionUtils.loadUser(getActivity()).getId()),
                "AGENDAMENTO",
                String.valueOf(0),
                "RECUSADO",
                String.valueOf(0),
                // six hours ago
                String.valueOf(today - 21600L)
        };

        // Rows come back sorted by timeADE, newest first.
        return new CursorLoader(
                getActivity(),
                BaseContentProvider.CONTENT_TASKS_URI,
                projection,
                "mobile_user_id=? AND deadline=? AND timeA>? AND pStatusMobile<>? AND (timeF=? OR timeF > ? )",
                selectionArgs,
                "timeADE DESC"
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor data) {
        Log.i(TAG, "onLoadFinished");
        Log.d(TAG, "data size: " + data.getCount());

        // An empty cursor is still handed to the adapter; the count only decides which view is
        // visible.
        mAdapter.setCursor(data);
        mRecyclerView = (RecyclerView) getActivity().findViewById(R.id.list_task_items);
        View div = getActivity().findViewById(R.id.container_task_not_found);

        if (data.getCount() == 0) {
            mRecyclerView.setVisibility(View.GONE);
            div.setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            div.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.i(TAG, "onLoaderReset");
        // Dropping the cursor keeps the adapter from reading one that the loader is about to
        // close.
        mAdapter.setCursor(null);
    }

    @Override
    public void onListItemSelected(long id) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        TaskDetails taskDetailsFragment = new TaskDetails();
        Bundle arguments = new Bundle();
        // The task URI is the tasks URI with the row id appended; for example, id 42 gives
        // CONTENT_TASKS_URI/42. It is passed under the argument key vnd.android.cursor.item/task.
        arguments.putParcelable("vnd.android.cursor.item/task", Uri.parse(BaseContentProvider.CONTENT_TASKS_URI + "/" + id));
        taskDetailsFragment.setArguments(arguments);
        // The details fragment replaces this list in the container without a back stack entry.
        fragmentManager.beginTransaction().replace(R.id.container, taskDetailsFragment).commit();
    }
}

/*
 * Loads the current user's notifications through a CursorLoader and binds the resulting cursor to
 * a RecyclerView adapter. onCreateView builds the list, layout manager and adapter, then starts
 * the loader. onCreateLoader filters rows by the session user's id and sorts them by timestamp.
 * onLoadFinished hands the cursor to the adapter and switches between the list and the empty-state
 * container, and onLoaderReset detaches the cursor. The adapter is created before initLoader
 * because both loader callbacks call setCursor on it.
 */
package br.com.fenrora.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.fenrora.adapters.NotificationsAdapter;
import br.com.fenrora.contentprovider.BaseContentProvider;
import br.com.fenrora.services.R;
import br.com.fenrora.utils.SessionUtils;

/**
 * Lists the current user's notifications from the content provider, newest first, with an
 * empty-state view when there are none. Marking one as read is done by the adapter's dialog.
 */
public class NotificationList extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = NotificationList.class.getName();

    private RecyclerView mRecyclerView;

    private NotificationsAdapter mAdapter;

    private LinearLayoutManager mLayoutManager;

    public NotificationList() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        // Same list + empty-state layout as the task lists
        View rootView = inflater.inflate(R.layout.fragment_task_list, container, false);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.list_task_items);
        // Fixed size tells RecyclerView that changes to the items do not resize the list view
        // itself, so it can skip a full relayout.
        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new NotificationsAdapter(getActivity());
        mAdapter.setHasStableIds(true);
        mRecyclerView.setAdapter(mAdapter);

        // Loader id 0 is the only loader this fragment uses. onCreateLoader ignores the id.
        getLoaderManager().initLoader(0, null, this);
        return rootView;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // The columns NotificationsAdapter reads
        String[] projection = {
                "_id",
                "sender",
                "title",
                "_text",
                "icon",
                "timestamp",
                "viewedAt"
        };

        // The session user's id fills the single mobile_user_id=? placeholder, so a user with id
        // 42 gets selectionArgs {"42"} and only rows with mobile_user_id 42.
        String[] selectionArgs = new String[]{
                String.valueOf(SessionUtils.loadUser(getActivity()).getId())
        };

        return new CursorLoader(
                getActivity(),
                BaseContentProvider.CONTENT_NOTIFICATIONS_URI,
                projection,
                "mobile_user_id=?",
                selectionArgs,
                "timestamp DESC"
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor data) {
        Log.i(TAG, "onLoadFinished");
        Log.d(TAG, "data size: " + data.getCount());

        mAdapter.setCursor(data);
        // getView() is the root returned by onCreateView, and the empty-state container comes from
        // the same fragment_task_list layout.
        View div = getView().findViewById(R.id.container_task_not_found);

        // With zero rows the list is hidden and the empty-state container is shown; otherwise it
        // is the reverse. Both views are set on every load, so a list that refills after being
        // empty shows again.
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
        // The adapter drops its cursor here so that it no longer reads from a cursor the loader is
        // about to release.
        mAdapter.setCursor(null);
    }
}

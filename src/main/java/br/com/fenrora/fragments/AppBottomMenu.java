/*
 * Drives the bottom navigation bar: it removes entries the user cannot use, swaps the main
 * container fragment when an item is selected, and shows badges counting new tasks and unseen
 * notifications. onActivityCreated sets the listener, removes items, then starts two cursor
 * loaders. onCreateLoader builds each query, and onLoadFinished turns the row count into a badge
 * through paintBadge. The loader id picks both the query and the menu item whose badge shows the
 * count.
 */
package br.com.fenrora.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import br.com.fenrora.contentprovider.BaseContentProvider;
import br.com.fenrora.database.helpers.MobilePagesHelper;
import br.com.fenrora.models.User;
import br.com.fenrora.services.R;
import br.com.fenrora.utils.SessionUtils;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.Date;

public class AppBottomMenu extends Fragment implements BottomNavigationView.OnNavigationItemSelectedListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = AppBottomMenu.class.getName();

    /**
     * Loader ids; onCreateLoader uses them to pick a query and onLoadFinished uses them to pick
     * the badge target.
     */
    private static final int NEW_TASKS_LOADER = 1;
    private static final int NEW_NOTIFICATIONS_LOADER = 2;

    /**
     * Last row counts reported by each loader.
     */
    private int mNewTasks = 0;
    private int mNewNotifications = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        BottomNavigationView navigation = (BottomNavigationView) getActivity().findViewById(R.id.bottom_navigation);
        navigation.setOnNavigationItemSelectedListener(this);

        User user = SessionUtils.loadUser(getActivity());
        // The stock tab is removed when the user is not stock-enabled.
        if (!user.isStockEnabled()) {
            navigation.getMenu().removeItem(R.id.nav_stock);
        }

        MobilePagesHelper mobilePagesHelper = new MobilePagesHelper(getActivity());
        // The more tab is removed when there are no mobile pages to list.
        if (mobilePagesHelper.getNumberOfMobilePages() == 0) {
            navigation.getMenu().removeItem(R.id.nav_more);
        }

        // initLoader reuses a loader that already has the same id, so when the activity is
        // recreated the existing queries are kept instead of started again.
        getLoaderManager().initLoader(NEW_TASKS_LOADER, null, this);
        getLoaderManager().initLoader(NEW_NOTIFICATIONS_LOADER, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView called");

        return inflater.inflate(R.layout.app_bottom_nav, container, false);
    }


    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // The stored screen position reference is reset before every tab switch, including
        // reselecting the current tab.
        SessionUtils.resetServiceScreenPositionReference(getActivity());

        switch (item.getItemId()) {
            case R.id.nav_tasks:

                item.setChecked(true);
                Fragment fragment = new TasksList();
                fragmentManager.beginTransaction().replace(R.id.container, fragment).commit();
                break;
            case R.id.nav_schedule:

                item.setChecked(true);
                fragment = new ScheduledTasksList();
                fragmentManager.beginTransaction().replace(R.id.container, fragment).commit();
                break;
            case R.id.nav_stock:

                item.setChecked(true);
                fragment = new StockList();
                fragmentManager.beginTransaction().replace(R.id.container, fragment).commit();
                break;
            case R.id.nav_notifications:

                item.setChecked(true);
                fragment = new NotificationList();
                fragmentManager.beginTransaction().replace(R.id.container, fragment).commit();
                break;
            case R.id.nav_more:

                item.setChecked(true);
                fragment = new CustomActionsList();
                fragmentManager.beginTransaction().replace(R.id.container, fragment).commit();
                break;
        }

        // Returning false tells BottomNavigationView not to select the item itself, so each case
        // marks its item with setChecked; an id with no case changes neither the item nor the
        // container.
        return false;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle arg1) {
        Log.d(TAG, "onCreateLoader called");

        // Seconds since the epoch, to match the cutoffs below, which are also in seconds.
        long currentTimestamp = new Date().getTime() / 1000;
        User user = SessionUtils.loadUser(getActivity());

        String[] projection;
        switch (id) {
            case NEW_TASKS_LOADER:

                projection = new String[]{"_id"};
                // Six hours is 21600 seconds. With now at 100000 the cutoff is 78400, so a task
                // counts if it belongs to the user, its pStatusMobile is not RECUSADO, timeF is 0
                // or above 78400, and timeA is 0.
                long sixHours = 6 * 60 * 60;
                String[] selectionArgs = {String.valueOf(user.getId()), "RECUSADO", String.valueOf(0), String.valueOf(currentTimestamp - sixHours)};

                // Only _id is projected because the cursor is used just for its row count.
                return new CursorLoader(getActivity(), BaseContentProvider.CONTENT_TASKS_URI,
                        projection, "mobile_user_id=? AND pStatusMobile<>? AND (timeF=? OR timeF > ? ) AND timeA = 0",
                        selectionArgs, "timeS DESC");
            case NEW_NOTIFICATIONS_LOADER:

                projection = new String[]{"_id"};
                // Seven days is 604800 seconds; only notifications with viewedAt 0 and a timestamp
                // newer than now minus that span are counted.
                long sevenDays = 7 * 24 * 60 * 60;
                selectionArgs = new String[]{String.valueOf(user.getId()), String.valueOf(currentTimestamp - sevenDays)};

                return new CursorLoader(getActivity(), BaseContentProvider.CONTENT_NOTIFICATIONS_URI,
                        projection, "mobile_user_id=? AND viewedAt = 0 AND timestamp > ?", selectionArgs, null);
        }

        // An unknown loader id yields no loader.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Log.d(TAG, "onLoadFinished called");

        // Each loader's row count becomes the badge number on its menu item.
        switch (loader.getId()) {
            case NEW_TASKS_LOADER:
                mNewTasks = cursor.getCount();
                paintBadge(R.id.nav_tasks, mNewTasks);
                break;
            case NEW_NOTIFICATIONS_LOADER:
                mNewNotifications = cursor.getCount();
                paintBadge(R.id.nav_notifications, mNewNotifications);
                break;
        }
    }

    /**
     * Nothing is released here; the counts and badges keep their last values.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    private void paintBadge(int id, int count) {

        BottomNavigationView navigation = (BottomNavigationView) getActivity().findViewById(R.id.bottom_navigation);

        // A zero count removes the badge if one exists instead of showing 0; when there is no
        // badge, there is nothing to remove.
        if (count == 0) {

            if (navigation.getBadge(id) != null) {
                navigation.removeBadge(id);
            }
        } else {
            // getOrCreateBadge reuses an existing badge, so repeated loads only update its number.
            navigation.getOrCreateBadge(id).setNumber(count);
        }
    }
}

/*
 * Lists the pages from MobilePagesHelper.getAll() in a vertical RecyclerView and serves as the
 * adapter's selection callback. The selected page's URI is passed to whatever app the system
 * resolves for ACTION_VIEW.
 */
package br.com.fenrora.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.fenrora.adapters.CustomActionsListAdapter;
import br.com.fenrora.database.helpers.MobilePagesHelper;
import br.com.fenrora.events.OnMobilePageSelected;
import br.com.fenrora.services.R;

/**
 * "More" tab: lists the client's mobile pages (custom actions). Picking one opens its URL outside
 * the app.
 */
public class CustomActionsList extends Fragment implements OnMobilePageSelected {

    private static final String TAG = CustomActionsList.class.getName();

    private RecyclerView mRecyclerView;

    /**
     * Fragments must keep a public no-argument constructor, because the framework recreates them
     * through it; any data must come from arguments, not constructor parameters.
     */
    public CustomActionsList() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_custom_actions, container, false);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.list_custom_actions);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The adapter adds its own header row before the pages
        CustomActionsListAdapter adapter = new CustomActionsListAdapter(getActivity(),
                new MobilePagesHelper(getActivity()).getAll(), this);
        // The pages are read from the database once, when the view is created; rows changed later
        // appear only after the view is rebuilt.
        mRecyclerView.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onMobilePageSelected(String uri) {
        Log.d(TAG, "Opening mobile page: " + uri);

        // This is an implicit intent: when no installed app can handle the URI, startActivity
        // throws ActivityNotFoundException, which is caught below so the tab shows a toast instead
        // of crashing.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
            Toast.makeText(getActivity(), R.string.custom_action_open_failed, Toast.LENGTH_SHORT).show();
        }
    }
}

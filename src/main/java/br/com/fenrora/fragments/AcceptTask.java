/*
 * Lets the user accept or reject an incoming task and hands the choice to the host activity.
 * onAttach keeps the host as an OnTaskArrivedListener, and onViewCreated wires the accept and
 * reject buttons to taskAccepted and taskRejected; the fragment holds no other state.
 */
package br.com.fenrora.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import br.com.fenrora.events.OnTaskArrivedListener;
import br.com.fenrora.services.R;

public class AcceptTask extends Fragment {

    private static final String TAG = AcceptTask.class.getName();

    private OnTaskArrivedListener onTaskArrivedListener;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement OnTaskArrivedListener; otherwise this cast throws
        // ClassCastException when the fragment attaches.
        onTaskArrivedListener = (OnTaskArrivedListener)context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.accept_fragment_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both buttons are looked up through the activity; if one is missing, it is only logged
        // and that choice gets no handler.
        Button button = (Button)getActivity().findViewById(R.id.button_accept);
        if (button != null) {

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    onTaskArrivedListener.taskAccepted();
                }
            });
        }
        else {
            Log.e(TAG, "accept_button not found");
        }

        button = (Button)getActivity().findViewById(R.id.button_reject);
        if (button != null) {

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    onTaskArrivedListener.taskRejected();
                }
            });
        }
        else {
            Log.e(TAG, "reject_button not found");
        }
    }

}

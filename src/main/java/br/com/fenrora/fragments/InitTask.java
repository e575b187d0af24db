package br.com.fenrora.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import br.com.fenrora.events.OnInitTaskListener;
import br.com.fenrora.services.R;

/**
 * Offers the start of an accepted task and forwards it to the host.
 */
public class InitTask extends Fragment {

    private static final String TAG = InitTask.class.getName();

    private OnInitTaskListener onInitTaskListener;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Throws ClassCastException if the host context does not implement OnInitTaskListener.
        onInitTaskListener = (OnInitTaskListener)context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.init_task_fragment_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The button is found through the activity; a missing one is logged and gets no listener.
        Button button = (Button)getActivity().findViewById(R.id.button_init_task);
        if (button != null) {

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    onInitTaskListener.onInitTask();
                }
            });
        }
        else {
            Log.e(TAG, "button_init_task not found");
        }
    }

}

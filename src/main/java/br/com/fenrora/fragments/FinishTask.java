package br.com.fenrora.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import br.com.fenrora.events.OnFinishTaskListener;
import br.com.fenrora.services.R;

/**
 * Offers the end of the task and forwards it to the host.
 */
public class FinishTask extends Fragment {

    private static final String TAG = FinishTask.class.getName();

    private OnFinishTaskListener onFinishTaskListener;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Throws ClassCastException if the host context does not implement OnFinishTaskListener.
        onFinishTaskListener = (OnFinishTaskListener)context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.finish_task_fragment_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The button is found through the activity; a missing one is logged and gets no listener.
        Button button = (Button)getActivity().findViewById(R.id.button_finish_task);
        if (button != null) {

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    onFinishTaskListener.onTaskFinished();
                }
            });
        }
        else {
            Log.e(TAG, "button_finish_task not found");
        }
    }

}

package br.com.fenrora.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import br.com.fenrora.events.OnOriginCheckpointListener;
import br.com.fenrora.services.R;

/**
 * Offers the arrival at the origin, with no plate asked, and forwards it to the host.
 */
public class OriginCheckpoint extends Fragment {

    private static final String TAG = OriginCheckpoint.class.getName();

    private OnOriginCheckpointListener onOriginCheckpointListener;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Throws ClassCastException if the host context does not implement OnOriginCheckpointListener.
        onOriginCheckpointListener = (OnOriginCheckpointListener)context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.origin_checkpoint_fragment_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The button is found through the activity; a missing one is logged and gets no listener.
        Button button = (Button)getActivity().findViewById(R.id.button_origin_checkpoint);
        if (button != null) {

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    onOriginCheckpointListener.onOriginCheckpoint();
                }
            });
        }
        else {
            Log.e(TAG, "button_origin_checkpoint not found");
        }
    }

}

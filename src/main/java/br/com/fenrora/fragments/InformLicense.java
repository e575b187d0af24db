package br.com.fenrora.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import br.com.fenrora.events.OnInformLicenseListener;
import br.com.fenrora.services.R;

/**
 * Asks the plate at the origin and forwards the field to the host, which validates it. The host
 * also reads the field by its id textview_license.
 */
public class InformLicense extends Fragment {

    private static final String TAG = InformLicense.class.getName();

    private OnInformLicenseListener onInformLicenseListener;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Throws ClassCastException if the host context does not implement OnInformLicenseListener.
        onInformLicenseListener = (OnInformLicenseListener)context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.inform_license_fragment_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The views are found through the activity; a missing button is logged and gets no
        // listener.
        final EditText editText = (EditText)getActivity().findViewById(R.id.textview_license);

        Button button = (Button)getActivity().findViewById(R.id.button_inform_license);
        if (button != null) {

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    onInformLicenseListener.onInformLicense(editText);
                }
            });
        }
        else {
            Log.e(TAG, "button_inform_license not found");
        }
    }

}

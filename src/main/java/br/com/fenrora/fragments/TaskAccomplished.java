/*
 * Shows the static task_accomplished_fragment_layout with no data or behavior of its own,
 * inflating it unattached so that the fragment manager places it.
 */
package br.com.fenrora.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import br.com.fenrora.services.R;

public class TaskAccomplished extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.task_accomplished_fragment_layout, container, false);
    }
}

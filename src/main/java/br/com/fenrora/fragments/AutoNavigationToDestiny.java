/*
 * Shows the text of the auto-navigation-to-destination screen: a fixed warning about a pending
 * checklist when the flag is true, otherwise a string resource. The flag is carried in the
 * arguments Bundle so it survives the framework recreating the fragment through the empty
 * constructor.
 */
package br.com.fenrora.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import br.com.fenrora.services.R;

public class AutoNavigationToDestiny extends Fragment {
    boolean hasChecklistPending;

    public AutoNavigationToDestiny() {
    }

    public AutoNavigationToDestiny(boolean hasChecklistPending) {
        this.hasChecklistPending = hasChecklistPending;
        Bundle arguments = new Bundle();
        arguments.putBoolean("hasChecklistPending", hasChecklistPending);
        setArguments(arguments);
    }

    @Override
    public View onCreateView (
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // The flag is read from the arguments rather than the field because a recreated instance
        // has only its arguments. requireArguments throws if none were ever set.
        hasChecklistPending = requireArguments().getBoolean("hasChecklistPending");

        View view = inflater.inflate(
                R.layout.auto_destiny_navigation_layout, container, false);

        TextView cityView = view.findViewById(R.id.detail_destiny_city);

        if (hasChecklistPending) cityView.setText("EXISTE CHECKLIST PENDENTE NO DESTINO");

        else cityView.setText(R.string.auto_destiny_navigation_message);


        return view;
    }
}

/*
 * Shows the text of the auto-navigation-to-origin screen: a fixed warning about a pending
 * checklist at the origin when the flag is true, otherwise a string resource. The flag goes
 * through the arguments Bundle so it is still available after the fragment is recreated.
 */
package br.com.fenrora.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import br.com.fenrora.services.R;

public class AutoNavigationToOrigin extends Fragment {
    boolean hasChecklistPending;

    public AutoNavigationToOrigin() {
    }

    public AutoNavigationToOrigin(boolean hasChecklistPending) {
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
        // Reading from the arguments, not the field, keeps the flag after recreation.
        // requireArguments throws when no Bundle was set.
        hasChecklistPending = requireArguments().getBoolean("hasChecklistPending");

        View view = inflater.inflate(R.layout.auto_origin_navigation_layout, container, false);
        TextView cityView = (TextView) view.findViewById(R.id.detail_origin_city);

        if (hasChecklistPending) cityView.setText("EXISTE CHECKLIST PENDENTE NA ORIGEM");

        else cityView.setText(R.string.auto_origin_navigation_message);


        return view;
    }
}

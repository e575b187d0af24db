/*
 * Presents a list of ringtones by name under two adapter contracts at once, RecyclerView and
 * Spinner. Both paths inflate the platform's simple_spinner_dropdown_item row and put the ringtone
 * name, in the gotham_medium font, into its text1 view. Text is 14sp in the RecyclerView and 16sp
 * in the spinner, and only the spinner's closed view sets white text. The list passed to the
 * constructor is kept by reference and read by index on every call.
 */
package br.com.fenrora.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import br.com.fenrora.models.Ringtone;
import br.com.fenrora.services.R;

import java.util.ArrayList;

/**
 * SpinnerAdapter's getItemId and hasStableIds are satisfied by the public methods inherited from
 * RecyclerView.Adapter.
 */
public class RingtoneAdapter extends RecyclerView.Adapter<RingtoneAdapter.ViewHolder> implements SpinnerAdapter {

    private ArrayList<Ringtone> ringtones;
    private final LayoutInflater mInflater;
    private Context context;

    public RingtoneAdapter(Context context, ArrayList<Ringtone> ringtones) {
        this.context = context;
        this.ringtones = ringtones;
        // Used by the spinner methods; the RecyclerView path inflates with the parent's context
        // instead.
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        public TextView ringtone;

        public ViewHolder(View view) {
            super(view);

            ringtone = view.findViewById(android.R.id.text1);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        TextView ringtoneText = holder.ringtone;

        ringtoneText.setText(ringtones.get(position).getName());
        ringtoneText.setTypeface(ResourcesCompat.getFont(context, R.font.gotham_medium));
        ringtoneText.setTextSize(14);
    }

    @Override
    public int getItemCount() {
        return ringtones.size();
    }

    /**
     * No observers are stored, so registering and unregistering have no effect.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver dataSetObserver) {}

    @Override
    public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {}

    @Override
    public int getCount() {
        return ringtones.size();
    }

    /**
     * Returns the ringtone's name rather than the Ringtone object.
     */
    @Override
    public String getItem(int position) {
        return ringtones.get(position).getName();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call; convertView is not reused.
        final View view = mInflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
        TextView tv = (TextView) view.findViewById(android.R.id.text1);

        tv.setText(ringtones.get(position).getName());
        tv.setTextColor(context.getResources().getColor(R.color.white));
        tv.setTypeface(ResourcesCompat.getFont(context, R.font.gotham_medium));
        tv.setTextSize(16);

        return view;
    }

    @Override
    public View getDropDownView(int position, View view, ViewGroup parent) {
        // Same row as getView but keeps the layout's default text color.
        final View row = mInflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
        TextView tv = (TextView) row.findViewById(android.R.id.text1);

        tv.setText(ringtones.get(position).getName());
        tv.setTypeface(ResourcesCompat.getFont(context, R.font.gotham_medium));
        tv.setTextSize(16);

        return row;
    }

    /**
     * Both spinner views use one layout, so a single view type is reported.
     */
    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return ringtones.isEmpty();
    }
}

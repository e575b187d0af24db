/*
 * Shows one header row followed by one card per MobilePage. Every position after the first is
 * shifted by one, so position 0 is the header and position i shows pages.get(i - 1). Tapping a
 * page card passes that page's URL to the OnMobilePageSelected listener.
 */
package br.com.fenrora.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import br.com.fenrora.events.OnMobilePageSelected;
import br.com.fenrora.models.MobilePage;
import br.com.fenrora.services.R;
import br.com.fenrora.utils.FontManager;

import java.util.List;

/*
 * Mostra um cabeçalho usando RecyclerView + um layout adicional (header)
 */
public class CustomActionsListAdapter extends RecyclerView.Adapter<CustomActionsListAdapter.ViewHolder> {
	private static final String TAG = CustomActionsListAdapter.class.getName();
	private Context context;
	private List<MobilePage> pages;
	/**
	 * These two values are the only view types getItemViewType returns, and onCreateViewHolder
	 * switches on them.
	 */
	private final static int HEADER = 1;
	private final static int CUSTOM_ACTION_ITEM = 2;

	private final OnMobilePageSelected listener;

	//Construtor
	public CustomActionsListAdapter(Context context, List<MobilePage> pages, OnMobilePageSelected listener) {
		this.context = context;
		this.pages = pages;
		this.listener = listener;
	}

	@Override
	public int getItemViewType(int position) {
		// The first row is always the header, even when the page list is empty.
		if (position == 0) {
			return HEADER;
		} else {
			return CUSTOM_ACTION_ITEM;
		}
	}

	@NonNull
	@Override
	public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
		Log.d(TAG, "View Type: " + viewType);

		// Stays null only for a view type other than the two above, which getItemViewType never
		// returns.
		ViewHolder viewHolder = null;

		switch (viewType) {
			case HEADER:
				View headerView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.custom_actions_header, viewGroup, false);
				viewHolder = new HeaderViewHolder(headerView);
				break;
			case CUSTOM_ACTION_ITEM:
				View sectionCardView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.custom_action_item, viewGroup, false);
				viewHolder = new CustomActionItemViewHolder(sectionCardView);
				break;

		}
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
		if (i != 0 && viewHolder instanceof CustomActionItemViewHolder) {
			// The page icon string is parsed as a base-16 Unicode code point and drawn with the
			// icon font. A non-hex string throws NumberFormatException, and code points above
			// 0xFFFF become two chars. The header row skips all binding.
			final MobilePage mobilePage = pages.get(i - 1);

			((CustomActionItemViewHolder) viewHolder).icon.setText(new String(Character.toChars(Integer.parseInt(mobilePage.getIcon(), 16))));
			((CustomActionItemViewHolder) viewHolder).title.setText(mobilePage.getTitle());
			((CustomActionItemViewHolder) viewHolder).description.setText(mobilePage.getDescription());
			((CustomActionItemViewHolder) viewHolder).icon.setTypeface(FontManager.getTypeface(context, "fonts/awesome.otf"));
			((CustomActionItemViewHolder) viewHolder).card.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					listener.onMobilePageSelected(mobilePage.getUrl());
				}
			});
		} else {
			Log.d(TAG, "None populate question method called.");
		}
	}

	@Override
	public int getItemCount() {
		// One extra row for the header, e.g. 3 pages give 4 rows, and an empty list still shows
		// the header.
		return pages.size() + 1;
	}

	class ViewHolder extends RecyclerView.ViewHolder {
		public ViewHolder(@NonNull View itemView) {
			super(itemView);
		}
	}

	/**
	 * Its subtitle view is looked up, but this adapter never sets its text.
	 */
	class HeaderViewHolder extends ViewHolder {
		public TextView subtitle;

		public HeaderViewHolder(@NonNull View itemView) {
			super(itemView);
			this.subtitle = itemView.findViewById(R.id.subtitle);
		}
	}

	class CustomActionItemViewHolder extends ViewHolder {
		public TextView title;
		public TextView description;
		public TextView icon;
		public CardView card;

		public CustomActionItemViewHolder(@NonNull View itemView) {
			super(itemView);
			this.card = itemView.findViewById(R.id.card_view);
			this.title = itemView.findViewById(androidx.media.R.id.title);
			this.description = itemView.findViewById(R.id.description);
			this.icon = itemView.findViewById(androidx.media.R.id.icon);
		}
	}
}

/*
 * Shows a list of stock products with a summary row first. Position 0 shows how many products
 * there are, and each later position p shows products.get(p - 1) with its name, sale price,
 * quantity and registration date and time. The adapter keeps the caller's list and makes no notify
 * calls of its own, so whoever changes that list must notify the adapter.
 */
package br.com.fenrora.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.fenrora.models.StockProduct;
import br.com.fenrora.services.R;
import br.com.fenrora.utils.StringUtils;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Adapter for Stock Item
 */
public class StockListAdapter extends RecyclerView.Adapter<StockListAdapter.ViewHolder> {

    private static final String TAG = StockListAdapter.class.getName();

    /**
     * View type codes; getItemViewType returns STOCK_HEADER only for position 0.
     */
    private static final int STOCK_HEADER = 1;
    private static final int STOCK_ITEM = 2;

    private Context context;
    /**
     * Must be non-null, since getItemCount calls size() on it.
     */
    private List<StockProduct> products;

    /**
     * Base class that each Viewholder in the {@link RecyclerView} this adapter will
     * use must extend
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Inner class to initialize the views of stock items
     */
    class StockItemViewHolder extends ViewHolder {
        public TextView name;
        public TextView quantity;
        public TextView price;
        public TextView date;
        public TextView hour;

        public StockItemViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.name);
            quantity = (TextView) itemView.findViewById(R.id.quantity);
            price = (TextView) itemView.findViewById(R.id.price);
            date = (TextView) itemView.findViewById(R.id.date);
            hour = (TextView) itemView.findViewById(R.id.hour);
        }
    }

    /**
     * Inner class to initialize the views of header
     */
    class HeaderViewHolder extends ViewHolder {
        public TextView subtitlePart1;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            subtitlePart1 = (TextView) itemView.findViewById(R.id.subtitle_part1);
        }
    }

    public StockListAdapter(Context context, List<StockProduct> products) {
        this.context = context;
        this.products = products;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        Log.d(TAG, "View Type: " + viewType);
        // Stays null only for a view type other than the two codes, which getItemViewType never
        // returns.
        ViewHolder viewHolder = null;

        switch (viewType) {
            case STOCK_HEADER:
                View headerView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.stock_header, viewGroup, false);
                viewHolder = new HeaderViewHolder(headerView);
                break;

            case STOCK_ITEM:
                View stockItemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.stock_item, viewGroup, false);
                viewHolder = new StockItemViewHolder(stockItemView);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        if (position == 0) {
            if (holder instanceof HeaderViewHolder) {


                // Only exactly one product uses the singular, so 0 products show "0 itens" and 3
                // show "3 itens".
                if (products.size() == 1) {
                    ((HeaderViewHolder) holder).subtitlePart1.setText(products.size() + " item");
                } else {
                    ((HeaderViewHolder) holder).subtitlePart1.setText(products.size() + " itens");
                }

            } else {
                Log.e(TAG, "None populate question method called.");
            }

        } else if (holder instanceof StockItemViewHolder) {
            // Position 0 is the header, so products are shifted by one
            StockProduct product = products.get(position - 1);
            StockItemViewHolder stockItemViewHolder = (StockItemViewHolder) holder;

            stockItemViewHolder.name.setText(StringUtils.capitalizeInitials(product.getName().toUpperCase()));

            // "0.00" always prints two decimals, and the dot is swapped for a comma, e.g. 12.5
            // becomes "12,50" and the price "R$ 12,50". The pattern uses the default locale's
            // symbols, so where the separator is already a comma the replace changes nothing.
            DecimalFormat decimalFormat = new DecimalFormat("0.00");

            //Set price
            String formattedPrice = "R$ " + decimalFormat.format(product.getPriceSale()).replace(".", ",");
            stockItemViewHolder.price.setText(formattedPrice);

            //Set quantity
            if (product.getUnit().equalsIgnoreCase("UN")) {
                // Unit "UN" in any case is shown as "unidades"; any other unit is appended as
                // stored, e.g. quantity 2.5 with "KG" gives "2,50 KG".
                stockItemViewHolder.quantity.setText(decimalFormat.format(product.getQtd()).replace(".", ",") + " unidades");
            } else {
                stockItemViewHolder.quantity.setText(decimalFormat.format(product.getQtd()).replace(".", ",") + " " + product.getUnit());
            }

            //Set date
            Date date = new Date(product.getTimeReg() * 1000L); // *1000 is to convert seconds to milliseconds

            // Both patterns render in the device's default time zone: a day/month/two-digit-year
            // date and a 24-hour time to which "h" is appended.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");

            String dateString = sdf.format(date);

            stockItemViewHolder.date.setText(dateString);

            //Set hour
            DateFormat df = new SimpleDateFormat("HH:mm");

            String hourString = df.format(date) + "h";

            stockItemViewHolder.hour.setText(hourString);

        } else {
            Log.e(TAG, "None populate question method called.");
        }
    }

    @Override
    public int getItemCount() {
        // Always one more than the product count, so an empty list still shows the summary row.
        return products.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0)
            return STOCK_HEADER;

        return STOCK_ITEM;
    }
}

/*
 * Fetches the signed-in user's product stock from the server and shows it as a list.
 * onActivityCreated loads the API key and starts GetStock. Its background step downloads the JSON
 * and parses it into the products list. Back on the main thread, onPostExecute hides the spinner
 * and then either renders the list with a new adapter or shows the not-found message. The products
 * list is written on the worker thread and read by onPostExecute after the task completes, an
 * order that AsyncTask guarantees.
 */
package br.com.fenrora.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.fenrora.adapters.StockListAdapter;
import br.com.fenrora.models.StockProduct;
import br.com.fenrora.models.User;
import br.com.fenrora.services.R;
import br.com.fenrora.utils.SessionUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StockList extends Fragment {

    private static final String TAG = StockList.class.getName();

    private static final String JSON_MIME_TYPE = "application/json";

    /**
     * Filled by parseResponse on the worker thread and handed to the adapter as is; each parse
     * clears it before refilling it.
     */
    private final List<StockProduct> products = new ArrayList<>();

    /**
     * Loaded in onActivityCreated before the task starts, then sent by getStock as the
     * Authorization header.
     */
    private String apiKey;

    /**
     * Holds the running fetch; cleared when it finishes or is cancelled.
     */
    private GetStock mGetStock = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_stock_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        apiKey = SessionUtils.loadApiKey(getActivity());
        mGetStock = new GetStock();
        mGetStock.execute();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    public class GetStock extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            return doGetStock();
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            mGetStock = null;
            if (getView() != null) {
                getView().findViewById(R.id.progress_bar_stocklist).setVisibility(View.GONE);
                // On failure only the spinner disappears, and neither the list nor the not-found
                // message appears; a successful response with an empty array shows the three
                // not-found views.
                if (success) {
                    if (products.size() > 0) {
                        renderStockList();
                    } else {
                        getView().findViewById(R.id.stock_product_not_found_part1).setVisibility(View.VISIBLE);
                        getView().findViewById(R.id.stock_product_not_found_part2).setVisibility(View.VISIBLE);
                        getView().findViewById(R.id.img_stock_product_not_found).setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
            mGetStock = null;
        }
    }

    /**
     * Runs on the worker thread and returns false without a request when the fragment has no
     * activity. The URL combines the protocol and host resources with the user's client id and
     * user id; for example, client 7 and user 12 give .../clients/7/mobile_users/12/stock.
     */
    private Boolean doGetStock() {
        boolean result = false;
        if (getActivity() != null) {
            String protocol = getString(R.string.protocol);
            String host = getString(R.string.host);
            User user = SessionUtils.loadUser(getActivity());
            String endpoint = protocol
                    + "://"
                    + host
                    + "/autem/api/v4.2/clients/"
                    + user.getClientId()
                    + "/mobile_users/"
                    + user.getId()
                    + "/stock";
            try {
                HttpResponse response = getStock(endpoint);
                int statusCode = response.getStatusLine().getStatusCode();
                Log.i(TAG, endpoint + " [HTTP " + statusCode + "]");

                BufferedReader reader;
                String line;
                StringBuilder builder = new StringBuilder();
                reader = new BufferedReader(new InputStreamReader(
                        response.getEntity().getContent()));
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                reader.close();
                String body = builder.toString();

                Log.d(TAG, "HTTP Status Code: " + statusCode);
                // Only 2xx bodies are parsed; a 2xx body without stock.employee throws
                // JSONException, so the result stays false.
                if (statusCode / 100 == 2) {
                    parseResponse(body);
                    result = true;
                } else {
                    Log.e(TAG, body);
                }

            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage(), e);
            }

        }
        return result;
    }

    private HttpResponse getStock(String endpoint) throws IOException {
        // A new client is made per request, and its connection manager is shut down in finally
        // whether execute returns or throws.
        HttpClient httpClient = new DefaultHttpClient();

        HttpGet httpget = new HttpGet(endpoint);
        httpget.addHeader("Authorization", apiKey);
        httpget.addHeader("Accept", JSON_MIME_TYPE);
        try {
            HttpResponse response = httpClient.execute(httpget);
            // The body is read into memory, so the client is shut down before the caller reads it.
            response.setEntity(new BufferedHttpEntity(response.getEntity()));
            return response;
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    private void parseResponse(String response) throws JSONException {
        Log.i(TAG, "BODY: " + response);
        // Expects an object whose stock field holds an employee array; getJSONObject and
        // getJSONArray throw if either is missing.
        JSONObject jsonObject = new JSONObject(response);
        JSONArray products = jsonObject
                .getJSONObject("stock")
                .getJSONArray("employee");

        // The list is cleared only after both lookups succeed, so a body without the array leaves
        // the previous list intact.
        this.products.clear();
        if (products.length() > 0) {
            for (int i = 0; i < products.length(); i++) {
                // Each item needs all six keys; a missing one throws and stops the parse partway,
                // and the items added before it stay in the list.
                JSONObject productJSON = products.getJSONObject(i);
                double priceSale = productJSON.getDouble("PriceSale");
                Long productId = productJSON.getLong("ProductID");
                String productName = productJSON.getString("ProductName");
                String unit = productJSON.getString("Unit");
                double quantity = productJSON.getDouble("qtd");
                long timeReg = productJSON.getLong("TimeReg");
                StockProduct product = new StockProduct(
                        productId,
                        priceSale,
                        productName,
                        timeReg,
                        unit,
                        quantity
                );
                this.products.add(product);
            }
        }
    }

    /**
     * Builds a new layout manager and adapter on each call, so a repeated call replaces the list
     * rather than updating it; the fragment's view must exist.
     */
    public void renderStockList() {
        RecyclerView recyclerView = (RecyclerView)getView().findViewById(R.id.list_stock_items);
        if (recyclerView.getVisibility() == View.GONE) {
            recyclerView.setVisibility(View.VISIBLE);
        }
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        StockListAdapter adapter = new StockListAdapter(getActivity(), this.products);
        recyclerView.setAdapter(adapter);
    }

}

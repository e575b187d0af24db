/*
 * Works out a finished task's travelled distance and route from locally stored positions, then
 * posts both to the server and marks the task as synced when the server accepts. Two static entry
 * points put intents on one JobIntentService job, and onHandleWork routes each intent to a
 * single-task upload or to a scan of all task rows. For each task, the task row's timeI/timeF
 * range is read once. Positions in that range are loaded twice, once to sum distances and once to
 * build LatLng points, and both results are posted as JSON. A 2xx reply sets polyline_sync to 1,
 * which keeps the task out of later scans; any other outcome leaves it at 0, so a later full scan
 * picks it up again.
 */
package br.com.fenrora.services.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.JobIntentService;

import br.com.fenrora.contentprovider.BaseContentProvider;
import br.com.fenrora.database.helpers.PositionsHelper;
import br.com.fenrora.models.Position;
import br.com.fenrora.models.User;
import br.com.fenrora.services.R;
import br.com.fenrora.services.gps.LocationWrapper;
import br.com.fenrora.utils.SessionUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateTasksPolyline extends JobIntentService {

    /**
     * Both start methods enqueue with this same ID, so single-task and full-scan requests go to
     * the same job and its queued work is handled one item at a time.
     */
    private static final int JOB_ID = 1031;
    private static final String TAG = UpdateTasksPolyline.class.getName();
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    // Actions and extras handled by this service
    private static final String UPDATE_POLYLINE = "br.com.fenrora.tasks.services.action.UPDATE_POLYLINE";
    private static final String UPDATE_ALL_POLYLINES = "br.com.fenrora.tasks.services.action.UPDATE_ALL_POLYLINES";
    /**
     * Carries the task's _id as a string, which later becomes part of both the content URI and the
     * API path.
     */
    private static final String TASK_ID = "br.com.fenrora.tasks.services.tasks.TASK_ID";

    /**
     * Enqueue the polyline update of a single task.
     */
    public static void start(Context context, String taskId) {
        Intent intent = new Intent(context, UpdateTasksPolyline.class);
        intent.setAction(UPDATE_POLYLINE);
        intent.putExtra(TASK_ID, taskId);
        enqueueWork(context, UpdateTasksPolyline.class, JOB_ID, intent);
    }

    /**
     * Enqueue the polyline update of all completed, unsynchronized tasks.
     */
    public static void startUpdateAllPolylinesAction(Context context) {
        Log.d(TAG, "startUpdateAllPolylinesAction called");
        Intent intent = new Intent(context, UpdateTasksPolyline.class);
        intent.setAction(UPDATE_ALL_POLYLINES);
        enqueueWork(context, UpdateTasksPolyline.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        String action = intent.getAction();
        // An intent whose action matches neither constant is dropped without any work.
        if (action.equals(UPDATE_ALL_POLYLINES)) {
            checkPolylinesToUpdate();
        } else if (action.equals(UPDATE_POLYLINE)) {
            // If the extra is absent the id is null, and sendPolylineDistance then does nothing.
            String taskId = intent.getStringExtra(TASK_ID);
            sendPolylineDistance(taskId);
        }
    }

    /**
     * Find all completed tasks (which has end time mark) and not synchronized.
     */
    private void checkPolylinesToUpdate() {
        String[] projection = {
                "_id",
                "timeF",
                "polyline_sync"
        };

        // No selection is passed, so every task row comes back and the filtering happens in the
        // loop below.
        Cursor cursor = getContentResolver().query(BaseContentProvider.CONTENT_TASKS_URI, projection,
                null, null, null);

        int polylineSync;
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                polylineSync = cursor.getInt(cursor.getColumnIndex("polyline_sync"));
                // A row qualifies only when timeF is positive (the task has ended) and
                // polyline_sync is 0; a row with timeF 0 is skipped. Each upload runs
                // synchronously inside the loop, so the scan lasts as long as all of its uploads
                // together.
                if (cursor.getLong(cursor.getColumnIndex("timeF")) > 0 && polylineSync == 0) {
                    sendPolylineDistance(cursor.getString(cursor.getColumnIndex("_id")));
                }
                cursor.moveToNext();
            }
        }
        cursor.close();
    }

    /**
     * Request the server update the task polyline and distance for a given task.
     *
     * @param taskId The Task ID to update
     */
    private void sendPolylineDistance(String taskId) {
        // A null or empty id returns before any query or network call.
        if (taskId != null && !taskId.equals("")) {
            Log.d(TAG, "starting sendPolylineDistance: " + System.currentTimeMillis());
            // The same cursor goes to both helpers, and each one calls moveToFirst itself, so
            // their order does not matter; the cursor is closed only after the upload.
            Cursor cursor = queryTaskTimeRange(taskId);
            float distance = calculateTotalDistanceFromPositions(cursor);
            List<LatLng> points = getPolylineList(cursor);
            // The upload still happens when no positions fall in the range, sending distance 0 and
            // an empty polyline.
            sendPositionToExternalDatabase(taskId, distance, points);
            cursor.close();
            Log.d(TAG, "finishing sendPolylineDistance: " + System.currentTimeMillis());
        }
    }

    /**
     * Query the positions within the task's time range in order to create a list of polyline points.
     */
    private List<LatLng> getPolylineList(Cursor cursor) {
        List<LatLng> polylineList = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            long timeI = cursor.getLong(cursor.getColumnIndex("timeI"));
            long timeF = cursor.getLong(cursor.getColumnIndex("timeF"));
            PositionsHelper positionsHelper = new PositionsHelper(getBaseContext());
            List<Position> positions = positionsHelper.getAllFromTimeRange(timeI, timeF);
            for (Position position : positions) {
                // Positions with a non-positive time are left out of the route. The distance sum
                // handles them differently: such a point can still end a segment.
                if (position.getTime() > 0) {
                    polylineList.add(new LatLng(position.getLatitude(), position.getLongitude()));
                }
            }
        }
        return polylineList;
    }

    /**
     * Send updated polyline and distance to the server.
     */
    private void sendPositionToExternalDatabase(String taskId, float distance, List<LatLng> polylines) {
        final String BASE_API_URL = "autem/api/v4.2/clients";
        User user = SessionUtils.loadUser(getBaseContext());
        String token = SessionUtils.loadApiKey(getBaseContext());
        // The server root comes from the protocol and host string resources, for example "https" +
        // "://" + host.
        String baseUrl = this.getString(R.string.protocol) + "://" + this.getString(R.string.host);

        // The checks run in this order. The first one that fails logs a warning, and no request is
        // sent, so polyline_sync stays 0.
        if (user == null) {
            Log.w(TAG, "Utility not found");
        } else if (!SessionUtils.isUserLogged(getBaseContext())) {
            Log.w(TAG, "User is not logged");
        } else if (TextUtils.isEmpty(token)) {
            Log.w(TAG, "API Key is empty.");
        } else {
            // For client 7, user 3 and task 42 the path ends with
            // /clients/7/mobile_users/3/tasks/42/polyline.
            String url = baseUrl + "/" + BASE_API_URL + "/" + user.getClientId() + "/mobile_users/" + user.getId() + "/tasks/" + taskId + "/polyline";
            Log.i(TAG, url);

            OkHttpClient client = new OkHttpClient();

            String json;
            try {
                json = synchronizePolylineToJson(distance, polylines);

                Log.d(TAG, "URL: " + url);
                Log.d(TAG, "BODY: " + json);

                RequestBody body = RequestBody.create(JSON, json);
                Request request = new Request.Builder()
                        .url(url)
                        .addHeader("Authorization", token)
                        .post(body)
                        .build();
                // execute() blocks until the reply arrives. This is acceptable here because
                // JobIntentService calls onHandleWork on a background thread.
                Response response = client.newCall(request).execute();
                // Integer division maps any 2xx code to 2; for example 204/100 = 2, while 302/100
                // = 3 falls to the failure branch.
                if (response.code() / 100 == 2) {
                    Uri taskUri = Uri.parse(BaseContentProvider.CONTENT_TASKS_URI + "/" + taskId);
                    Log.i(TAG, "Updating polyline upload property successfully");
                    ContentValues values = new ContentValues();

                    values.put("polyline_sync", 1);
                    // The flag is written through the task's item URI with no selection, so only
                    // that one row is changed.
                    getBaseContext().getContentResolver().update(taskUri, values, null, null);
                } else {
                    String responseString = response.toString();
                    Log.i(TAG, "Could not synchronize polyline " + taskId + ". Retry will happen automatically.");
                    if (response.body() != null) {
                        Log.d(TAG, "Error while trying to sync: " + responseString + " - " + response.body().toString());
                    }
                }
            } catch (IOException ioe) {
                // Network and JSON errors are only logged, and the task stays unsynced for a later
                // scan.
                Log.e(TAG, ioe.getMessage(), ioe);
            } catch (JSONException je) {
                Log.e(TAG, je.getMessage(), je);
            }
        }
    }

    /**
     * Encode the points as a polyline and build the JSON containing it and the distance in kilometers.
     */
    private String synchronizePolylineToJson(float distance, List<LatLng> polylines) throws JSONException {
        BigDecimal dist = convertMeterToKilometer(distance);
        // PolyUtil.encode turns the points into the Google encoded polyline string; an empty list
        // encodes to an empty string.
        String polyline = PolyUtil.encode(polylines);
        Log.d(TAG, "synchronizePolylineToJson: Polyline found: " + polyline);
        JSONObject jsonBuilder = new JSONObject();
        jsonBuilder.put("polyline", polyline);
        jsonBuilder.put("distance", dist.doubleValue());
        return jsonBuilder.toString();
    }

    /**
     * Convert meters to kilometers, rounded to two decimal places.
     */
    private BigDecimal convertMeterToKilometer(float valueInMeters) {
        float valueInKilometer = valueInMeters / 1000;
        String dist = Float.toString(valueInKilometer);
        // Going through Float.toString keeps the short decimal form instead of the float's full
        // binary expansion. For 1235 m the text is "1.235", and HALF_EVEN rounds this tie to the
        // even digit, giving 1.24. For 1234.5 m the value is 1.2345, which gives 1.23. Very small
        // values such as "1.0E-4" also parse and become 0.00.
        return new BigDecimal(dist).setScale(2, BigDecimal.ROUND_HALF_EVEN);
    }

    /**
     * Query the task row holding its time range.
     */
    private Cursor queryTaskTimeRange(String taskId) {
        // Appending the id gives the single-row URI, so the cursor holds at most that task's row.
        Uri taskUri = Uri.parse(BaseContentProvider.CONTENT_TASKS_URI + "/" + taskId);
        String[] projection = {
                "_id",
                "timeI",
                "timeF",
                "polyline_sync"
        };
        return getBaseContext().getContentResolver().query(taskUri,
                projection, null, null, null);
    }

    /**
     * Sum the geodesical distances between consecutive positions of the task (in meters).
     *
     * @return the total distance covered.
     */
    private float calculateTotalDistanceFromPositions(Cursor cursor) {
        float totalDistance = 0.0F;
        // A null cursor or a missing task row yields 0 meters.
        if (cursor == null || !cursor.moveToFirst()) {
            return totalDistance;
        }

        long timeI = cursor.getLong(cursor.getColumnIndex("timeI"));
        long timeF = cursor.getLong(cursor.getColumnIndex("timeF"));
        PositionsHelper positionsHelper = new PositionsHelper(getBaseContext());
        List<Position> positions = positionsHelper.getAllFromTimeRange(timeI, timeF);
        // A fresh Position stands in as the previous point. A segment is added only when the
        // previous point's time is positive, so the first real position only starts the chain.
        Position lastPosition = new Position();

        for (Position position : positions) {
            if (lastPosition.getTime() > 0) {
                // Creating "from" location (previous position)
                Location from = new Location("from");
                Location to = new Location("to");
                from.setLatitude(lastPosition.getLatitude());
                from.setLongitude(lastPosition.getLongitude());

                // Creating "to" location (current position)
                to.setLatitude(position.getLatitude());
                to.setLongitude(position.getLongitude());

                // Calculating the distance between the two (from and to) positions.
                totalDistance += LocationWrapper.calculateGeodesicalDistance(from, to);
            }
            // Every position becomes the previous point, including zero-time ones. So for A, B
            // (time 0), C, the segment A→B is counted but B→C is not.
            lastPosition = position;
        }
        return totalDistance;
    }
}

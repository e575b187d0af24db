/*
 * Shows notification rows from a database cursor in a RecyclerView, picking an unread or read card
 * layout from each row's viewedAt column. Binding fills the title, the text, an icon-font glyph,
 * the hour and a relative day label (today, yesterday or a weekday name). It also wires a click
 * that opens a dialog with the same values. Closing the dialog of an unread notification writes
 * viewedAt and clears _sync through the notifications content provider, then queues a sync job if
 * a row changed. The cursor comes in through setCursor, and the binding methods expect it to carry
 * these columns.
 */
package br.com.fenrora.adapters;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.fenrora.contentprovider.BaseContentProvider;
import br.com.fenrora.services.R;
import br.com.fenrora.services.notifications.SyncNotifications;
import br.com.fenrora.utils.FontManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.ViewHolder> {

    /**
     * View types returned by getItemViewType: NEW is used when viewedAt is zero or negative, OLD
     * when it is positive.
     */
    private final static int NEW_NOTIFICATION_CARD = 1;
    private final static int OLD_NOTIFICATION_CARD = 2;

    private final static String TAG = NotificationsAdapter.class.getName();

    /**
     * Supplied and replaced through setCursor; this adapter never closes it, so the caller keeps
     * ownership of each cursor it passes in.
     */
    private Cursor mCursor;
    private Context mContext;

    public NotificationsAdapter(Context context) {
        mContext = context;
    }

    /**
     * Caches the row's views; both card layouts must contain all six ids or the matching field is
     * null.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        public View container;
        public TextView title;
        public TextView text;
        public TextView day;
        public TextView hour;
        public TextView icon;

        public ViewHolder(View view) {
            super(view);

            container = view.findViewById(R.id.notification_container);
            title = view.findViewById(androidx.media.R.id.title);
            text = view.findViewById(androidx.media.R.id.text);
            day = view.findViewById(R.id.day);
            hour = view.findViewById(R.id.hour);
            icon = view.findViewById(androidx.media.R.id.icon);
        }
    }

    @Override
    public NotificationsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        switch (viewType) {
            case NEW_NOTIFICATION_CARD:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_item_new, parent, false);
                break;
            case OLD_NOTIFICATION_CARD:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_item_old, parent, false);
                break;
            // Any unknown view type falls back to the read-card layout.
            default:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_item_old, parent, false);
                break;
        }

        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return mCursor != null ? mCursor.getCount() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Moving here leaves the cursor on this position, and onBindViewHolder reads from wherever
        // the cursor currently points.
        mCursor.moveToPosition(position);
        long viewedAt = mCursor.getLong(mCursor.getColumnIndex("viewedAt"));

        // Only a positive viewedAt counts as read, so 0 and negative values both give the new-card
        // layout.
        return viewedAt > 0 ? OLD_NOTIFICATION_CARD : NEW_NOTIFICATION_CARD;
    }

    @Override
    public long getItemId(int position) {
        if (mCursor != null && mCursor.moveToPosition(position)) {
            int primaryKeyColumnIndex = mCursor.getColumnIndex("_id");

            return mCursor.getLong(primaryKeyColumnIndex);
        }

        // Returned when there is no cursor or the position cannot be reached.
        return 0;
    }

    @Override
    public void onBindViewHolder(NotificationsAdapter.ViewHolder holder, int position) {
        Log.d(TAG, "onBindViewHolder");

        // Never moves the cursor itself, so it depends on an earlier moveToPosition for this same
        // position, such as the one in getItemViewType.
        final long id = mCursor.getLong(mCursor.getColumnIndex("_id"));
        final String sender = mCursor.getString(mCursor.getColumnIndex("sender"));

        final String title = mCursor.getString(mCursor.getColumnIndex("title"));
        holder.title.setText(title);

        final String text = mCursor.getString(mCursor.getColumnIndex("_text"));
        holder.text.setText(text);

        // the icon is stored as a hexadecimal code point of the icon font
        final String icon = mCursor.getString(mCursor.getColumnIndex("icon"));
        // The hex string becomes a single character, e.g. "41" parses to 0x41 and becomes "A",
        // which the icon font draws as a glyph.
        holder.icon.setText(new String(Character.toChars(Integer.parseInt(icon, 16))));
        holder.icon.setTypeface(FontManager.getTypeface(mContext, "fonts/awesome.otf"));

        // 24-hour hour and minute in the device's default time zone, e.g. 13:05.
        DateFormat dateFormat = new SimpleDateFormat("HH:mm");
        // The column holds seconds and Date needs milliseconds, e.g. 60 becomes 60000.
        long timestamp = mCursor.getLong(mCursor.getColumnIndex("timestamp")) * 1000L;
        holder.hour.setText(dateFormat.format(timestamp));

        final long viewedAt = mCursor.getLong(mCursor.getColumnIndex("viewedAt"));

        Date today = new Date();
        Calendar calendarToday = Calendar.getInstance();
        calendarToday.setTimeZone(TimeZone.getDefault());
        calendarToday.setTime(today);

        Date notificationDate = new Date(timestamp);
        Calendar calendarNotifications = Calendar.getInstance();
        calendarNotifications.setTimeZone(TimeZone.getDefault());
        calendarNotifications.setTime(notificationDate);

        // Both year and day-of-year must match, because the same day number repeats every year.
        boolean isToday = calendarToday.get(Calendar.YEAR) == calendarNotifications.get(Calendar.YEAR)
                && calendarToday.get(Calendar.DAY_OF_YEAR) == calendarNotifications.get(Calendar.DAY_OF_YEAR);
        String date;

        if (isToday) {
            date = "Hoje";
        } else {
            Log.d(TAG, "Today: " + calendarToday.get(Calendar.DAY_OF_YEAR));
            Log.d(TAG, "Notification day: " + calendarNotifications.get(Calendar.DAY_OF_YEAR));

            // Cloning keeps calendarToday unchanged. Stepping back from January 1 gives December
            // 31 of the previous year, which is why the year is compared as well.
            Calendar calendarYesterday = (Calendar) calendarToday.clone();
            calendarYesterday.add(Calendar.DAY_OF_YEAR, -1);
            boolean isYesterday = calendarYesterday.get(Calendar.YEAR) == calendarNotifications.get(Calendar.YEAR)
                    && calendarYesterday.get(Calendar.DAY_OF_YEAR) == calendarNotifications.get(Calendar.DAY_OF_YEAR);
            if (isYesterday) {
                date = "Ontem";
            } else {
                // Anything older than yesterday gets only a weekday name, even if it is weeks old.
                date = getWeekDay(calendarNotifications.get(Calendar.DAY_OF_WEEK));
            }
        }

        // The comma separates the day label from the hour, e.g. "Ontem," then "13:05".
        holder.day.setText(date + ",");

        // Unlike the layout choice, this needs exactly zero, so a negative viewedAt gets a new
        // card but is not marked read on dismiss.
        final boolean unread = viewedAt == 0;

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click uses the values captured at bind time, not the cursor, which may have
                // moved by then.
                showNotification(id, title, text, sender, icon, unread);
            }
        });
    }

    public Cursor getCursor() {
        return mCursor;
    }

    /**
     * Swapping the cursor triggers a full rebind; passing null makes the list empty through
     * getItemCount.
     */
    public void setCursor(Cursor cursor) {
        Log.d(TAG, "setCursor");
        mCursor = cursor;
        notifyDataSetChanged();
    }

    private void showNotification(final long id, String title, String text, String author, String icon, boolean markAsRead) {
        final Dialog dialog = new Dialog(mContext);
        dialog.setContentView(R.layout.dialog_notification);

        // The dismiss listener is attached only for unread items, so reopening a read notification
        // keeps its first viewedAt.
        if (markAsRead) {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    if (mContext != null) {
                        // Targets the single row by appending the _id to the notifications content
                        // URI.
                        Uri uri = Uri.parse(BaseContentProvider.CONTENT_NOTIFICATIONS_URI + "/" + id);
                        ContentValues contentValues = new ContentValues();

                        Log.i(TAG, "Updating notification in local db: " + uri);

                        Date now = new Date();
                        // Stored in seconds, the same scale that onBindViewHolder multiplies by
                        // 1000.
                        long timestamp = now.getTime() / 1000;

                        contentValues.put("viewedAt", timestamp);
                        // Setting _sync to 0 flags the row so the sync job queued below picks up
                        // the change.
                        contentValues.put("_sync", 0);

                        int rows = mContext.getContentResolver().update(uri, contentValues, null, null);

                        // The sync is queued only when the update actually changed a row, and it
                        // receives an empty Intent.
                        if (rows > 0) {
                            SyncNotifications.enqueueWork(mContext, new Intent());
                        }
                    }
                }
            });
        }

        ((TextView) dialog.findViewById(androidx.media.R.id.title)).setText(title);
        ((TextView) dialog.findViewById(androidx.media.R.id.text)).setText(text);

        final TextView iconDialogView = (TextView) dialog.findViewById(R.id.notification_icon);
        iconDialogView.setTypeface(FontManager.getTypeface(mContext, "fonts/awesome.otf"));
        iconDialogView.setText(new String(Character.toChars(Integer.parseInt(icon, 16))));

        ((TextView) dialog.findViewById(R.id.author)).setText(author);

        // A transparent window background leaves only what the dialog layout itself draws.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();
    }

    /**
     * Maps Calendar day-of-week constants to short Portuguese names; any other value gives an
     * empty string.
     */
    private String getWeekDay(int dayOfWeek) {
        String date;

        switch (dayOfWeek) {
            case Calendar.SUNDAY:
                date = "Domingo";
                break;
            case Calendar.MONDAY:
                date = "Segunda";
                break;
            case Calendar.TUESDAY:
                date = "Terça";
                break;
            case Calendar.WEDNESDAY:
                date = "Quarta";
                break;
            case Calendar.THURSDAY:
                date = "Quinta";
                break;
            case Calendar.FRIDAY:
                date = "Sexta";
                break;
            case Calendar.SATURDAY:
                date = "Sábado";
                break;
            default:
                date = "";
        }

        return date;
    }
}

/*
 * Binds a task list from a database cursor into a RecyclerView, with a fixed header row at
 * position 0 followed by one row per cursor row, so every cursor access uses the position minus
 * one. getItemViewType picks the new-task layout (with accept and reject buttons) or the regular
 * task layout from each row's pStatusMobile and timeO. onBindViewHolder fills it with address,
 * service type, title, hour, status tint, icon, team badge and a day separator computed against
 * the previous cursor row. The cursor is shared positional state that each bind moves, so a row's
 * reads must finish before it is moved to the neighbour. Accept and reject update the task through
 * the content resolver, stop the beeper service and start a sync service.
 */
package br.com.fenrora.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import br.com.fenrora.components.CircleTransform;
import br.com.fenrora.contentprovider.BaseContentProvider;
import br.com.fenrora.database.helpers.AttributionHelper;
import br.com.fenrora.database.helpers.AudioMessagesHelper;
import br.com.fenrora.database.helpers.MessagesHelper;
import br.com.fenrora.events.OnListItemSelected;
import br.com.fenrora.models.ScheduledTimeFormatType;
import br.com.fenrora.models.User;
import br.com.fenrora.preferences.PreferencesManager;
import br.com.fenrora.services.Beeper;
import br.com.fenrora.services.R;
import br.com.fenrora.services.tasks.UpdateTasks;
import br.com.fenrora.services.tasks.UpdateTasks_v26;
import br.com.fenrora.utils.FontManager;
import br.com.fenrora.utils.SessionUtils;
import br.com.fenrora.utils.StringUtils;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Needs setCursor before rows appear; until then getItemCount reports zero, so no bind or type
 * lookup touches the null cursor.
 */
public class TasksAdapter extends RecyclerView.Adapter<TasksAdapter.ViewHolder> {

    private static final String TAG = TasksAdapter.class.getName();

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder; HEADER is
     * returned only for position 0.
     */
    private static final int HEADER = 1, TASK = 2, NEW_TASK = 3;
    private Context mContext;
    /**
     * Shared by every bind, getItemViewType and getItemId, each of which repositions it; nothing
     * here restores an earlier position. Null until setCursor.
     */
    private Cursor mCursor;

    /**
     * Queried on every task bind for the per-task message badge count.
     */
    private MessagesHelper messagesHelper;
    private AudioMessagesHelper audioMessagesHelper;

    /**
     * Session user read once in the constructor; its flags (scheduled time format, name on list,
     * hiding addresses before acceptance) stay as loaded for the adapter's lifetime.
     */
    private User user;
    /**
     * Receives the task _id when a row's container is tapped.
     */
    private OnListItemSelected onListItemSelected;

    /**
     * Builds the database helpers from the given context and loads the session user; the cursor is
     * left null until setCursor.
     */
    public TasksAdapter(Context context, OnListItemSelected onListItemSelected) {
        mContext = context;
        messagesHelper = new MessagesHelper(context);
        audioMessagesHelper = new AudioMessagesHelper(context);
        user = SessionUtils.loadUser(context);
        this.onListItemSelected = onListItemSelected;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType is one of the three codes from getItemViewType; each layout is inflated without
        // attaching to the parent, because RecyclerView attaches the view itself.
        ViewHolder viewHolder = null;
        View v;

        switch (viewType) {
            case TASK:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.task_item, parent, false);

                viewHolder = new TaskViewHolder(v);
                break;
            case NEW_TASK:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_task_item, parent, false);

                viewHolder = new NewTaskViewHolder(v);
                break;
            case HEADER:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.tasks_header, parent, false);

                viewHolder = new HeaderViewHolder(v);
                break;
        }

        return viewHolder;
    }

    @Override
    public int getItemCount() {
        // One extra slot for the header row: 5 cursor rows give 6 items. A null cursor gives 0,
        // not 1, so even the header is absent before setCursor.
        return (mCursor != null) ? mCursor.getCount() + 1 : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        Log.d(TAG, "onBindViewHolder");

        // The header row has no cursor data, so nothing is bound for it.
        if (position == 0) {
            Log.e(TAG, "None populate question method called.");

        } else if (holder instanceof TasksAdapter.TaskViewHolder) {

            // Item positions are shifted by the header: item 1 is cursor row 0.
            mCursor.moveToPosition(position - 1);

            // Get the ID of this item.
            int idIndex = mCursor.getColumnIndex("_id");
            // Captured as final so the click listener reports this row's id even after the cursor
            // has moved to other rows.
            final long id = mCursor.getLong(idIndex);

            final TaskViewHolder taskViewHolder = (TaskViewHolder) holder;
            taskViewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onListItemSelected.onListItemSelected(id);
                }
            });

            // populateTeamIcon reads _id from the current cursor row, so it has to run while the
            // cursor still sits on this row.
            populateTeamIcon(taskViewHolder);

            int addressIndex = mCursor.getColumnIndex("pOAddress");
            String address = mCursor.getString(addressIndex);
            Log.d(TAG, "Address: " + address);
            taskViewHolder.address.setText(StringUtils.capitalizeInitials(address.toLowerCase()));

            int typeIndex = mCursor.getColumnIndex("type");
            String typeOfService = mCursor.getString(typeIndex);
            // When a hyphen is present only the second segment is shown: "ABC-DEF" shows "DEF",
            // "A-B-C" shows "B"; a value without a hyphen is shown whole.
            String[] parts = typeOfService.split("-");
            if (parts.length == 1) {
                typeOfService = parts[0];
            } else {
                typeOfService = parts[1];
            }
            taskViewHolder.type.setText(StringUtils.capitalizeInitials(typeOfService.toLowerCase()));

            // getServiceTitle reads from the current cursor row, which is still this item here.
            String label = getServiceTitle();
            taskViewHolder.vehicle.setText(label);

            // Assigned in every branch below and reused further down as this row's date for the
            // day separator.
            long timeInMillis;

            // Formats in the device's default time zone, so the hour shown is local time.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

            int deadlineIndex = mCursor.getColumnIndex("deadline");
            String deadline = mCursor.getString(deadlineIndex);

            // Only rows whose deadline equals "AGENDAMENTO" (any case) honour the user's scheduled
            // time format; every other row always uses timeS.
            if (deadline.equalsIgnoreCase("AGENDAMENTO")) {
                int timeSIndex = mCursor.getColumnIndex("timeS");
                // Uppercased so the stored setting matches enum constant names; an empty setting
                // falls back to DEFAULT, while a value naming no constant makes valueOf throw
                // IllegalArgumentException.
                String scheduledTimeFormat = user.getScheduledTimeFormat().toUpperCase();

                ScheduledTimeFormatType scheduledTimeFormatType;

                if (TextUtils.isEmpty(scheduledTimeFormat)) {
                    scheduledTimeFormatType = ScheduledTimeFormatType.DEFAULT;
                } else {
                    scheduledTimeFormatType = ScheduledTimeFormatType.valueOf(scheduledTimeFormat);
                }

                // Stored times are in seconds and become milliseconds by multiplying by 1000, e.g.
                // 90 becomes 90000. Only SHOW_INIT_ONLY reads timeADE; every other case,
                // SHOW_NOTHING included, reads timeS so the day separator still has a date.
                switch (scheduledTimeFormatType) {
                    case DEFAULT:
                        timeInMillis = mCursor.getLong(timeSIndex) * 1000;
                        break;

                    case SHOW_INIT_ONLY:
                        int startTimeIndex = mCursor.getColumnIndex("timeADE");
                        timeInMillis = mCursor.getLong(startTimeIndex) * 1000;
                        break;

                    case SHOW_END_ONLY:
                        timeInMillis = mCursor.getLong(timeSIndex) * 1000;
                        break;

                    case SHOW_NOTHING:
                        timeInMillis = mCursor.getLong(timeSIndex) * 1000;
                        break;

                    default:
                        timeInMillis = mCursor.getLong(timeSIndex) * 1000;
                        break;
                }

                // SHOW_NOTHING hides the hour and its icon; the else branches set them visible
                // again, which matters because a recycled holder may arrive with them hidden.
                if (scheduledTimeFormatType.equals(ScheduledTimeFormatType.SHOW_NOTHING)) {
                    taskViewHolder.hour.setVisibility(View.GONE);
                    taskViewHolder.iconHour.setVisibility(View.GONE);

                } else {
                    String rawDate = sdf.format(timeInMillis);
                    taskViewHolder.hour.setText(rawDate + "h");
                    taskViewHolder.hour.setVisibility(View.VISIBLE);
                    taskViewHolder.iconHour.setVisibility(View.VISIBLE);
                }

            } else {
                int timeMilliIndex = mCursor.getColumnIndex("timeS");
                timeInMillis = mCursor.getLong(timeMilliIndex) * 1000;

                String rawDate = sdf.format(timeInMillis);
                taskViewHolder.hour.setText(rawDate + "h");
                taskViewHolder.hour.setVisibility(View.VISIBLE);
                taskViewHolder.iconHour.setVisibility(View.VISIBLE);
            }

            // load status icon
            int statusIndex = mCursor.getColumnIndex("pStatus");
            // AC, EA, EN and AT tint the status icon orange, OK and JL green; any other status
            // leaves the icon's current tint as it is.
            String status = mCursor.getString(statusIndex);
            if (status.equalsIgnoreCase("AC")) {
                taskViewHolder.statusIcon.setColorFilter(ContextCompat.getColor(mContext, R.color.orange_circle), PorterDuff.Mode.SRC_IN);
            } else if (status.equalsIgnoreCase("EA")) {
                taskViewHolder.statusIcon.setColorFilter(ContextCompat.getColor(mContext, R.color.orange_circle), PorterDuff.Mode.SRC_IN);
            } else if (status.equalsIgnoreCase("EN")) {
                taskViewHolder.statusIcon.setColorFilter(ContextCompat.getColor(mContext, R.color.orange_circle), PorterDuff.Mode.SRC_IN);
            } else if (status.equalsIgnoreCase("OK")) {
                taskViewHolder.statusIcon.setColorFilter(ContextCompat.getColor(mContext, R.color.green_circle), PorterDuff.Mode.SRC_IN);
            } else if (status.equalsIgnoreCase("AT")) {
                taskViewHolder.statusIcon.setColorFilter(ContextCompat.getColor(mContext, R.color.orange_circle), PorterDuff.Mode.SRC_IN);
            } else if (status.equalsIgnoreCase("JL")) {
                taskViewHolder.statusIcon.setColorFilter(ContextCompat.getColor(mContext, R.color.green_circle), PorterDuff.Mode.SRC_IN);
            }

            // loads icon font
            int iconIndex = mCursor.getColumnIndex("icon");
            String iconName = mCursor.getString(iconIndex);

            // The icon column holds a hexadecimal code point drawn as a glyph from the bundled
            // font: "41" parses to 65 and becomes "A". A null or empty value shows the iconType
            // image instead.
            if (iconName != null && !iconName.equals("")) {
                // Sets fontawesome icon typeface
                int charInt = Integer.parseInt(iconName, 16);
                // Character.toChars yields a surrogate pair for code points above 0xFFFF, so the
                // resulting String may hold two chars.
                taskViewHolder.iconLabel.setText(new String(Character.toChars(charInt)));
                taskViewHolder.iconLabel.setTypeface(FontManager.getTypeface(mContext, "fonts/awesome.otf"));

                taskViewHolder.iconLabel.setVisibility(View.VISIBLE);
                taskViewHolder.iconType.setVisibility(View.GONE);
            } else {
                taskViewHolder.iconLabel.setVisibility(View.GONE);
                taskViewHolder.iconType.setVisibility(View.VISIBLE);
            }

            // The badge shows the number of messages stored for this task id; zero hides it.
            int messageNumber = messagesHelper.getMessagesNumberForTask(id);
            if (messageNumber > 0) {
                taskViewHolder.notificationsIcon.setVisibility(View.VISIBLE);
                taskViewHolder.notificationsIcon.setText(String.valueOf(messageNumber));

            } else {
                taskViewHolder.notificationsIcon.setVisibility(View.GONE);
            }

            // Populates date separator of sections
            Log.d(TAG, "Position: " + position);

            // Stays 0 for the first data row, where isDifferentDay already forces the separator,
            // so its value is never decisive there.
            long previousDateInMillis = 0;
            boolean isDifferentDay = false;
            // Position 1 is the first task row, so it always gets a day separator.
            if (position - 1 == 0) {
                Log.d(TAG, "It's a header");
                isDifferentDay = true;
            } else {
                // Moves the shared cursor to the previous task row; every read for the current row
                // has to happen before this line.
                mCursor.moveToPosition(position - 2);

                // The previous row is dated by its timeS, while this row's date is whatever
                // timeInMillis was chosen above, which under SHOW_INIT_ONLY comes from timeADE.
                previousDateInMillis = mCursor.getLong(mCursor.getColumnIndex("timeS")) * 1000;
            }

            Date previousDate = new Date(previousDateInMillis);
            Calendar previousCalendar = Calendar.getInstance();
            previousCalendar.setTime(previousDate);

            Date taskDate = new Date(timeInMillis);
            Calendar taskCalendar = Calendar.getInstance();
            taskCalendar.setTime(taskDate);

            // Days are compared by year and day of year in the default time zone, so tasks at
            // 23:50 and at 00:10 the next day are given separate separators.
            boolean sameDay = taskCalendar.get(Calendar.YEAR) == previousCalendar.get(Calendar.YEAR) &&
                    taskCalendar.get(Calendar.DAY_OF_YEAR) == previousCalendar.get(Calendar.DAY_OF_YEAR);

            // When true, the date header is shown; otherwise it is hidden.
            boolean showDateHeader = isDifferentDay || !sameDay;

            // The separator reads, for example, "Segunda-feira, " followed by " 5 de março."; the
            // names come from getWeekDay and getMonth.
            if (showDateHeader) {
                int dayOfWeek = taskCalendar.get(Calendar.DAY_OF_WEEK);
                String dayOfWeekLabel = getWeekDay(dayOfWeek);

                int monthOfYear = taskCalendar.get(Calendar.MONTH);
                String monthOfYearLabel = getMonth(monthOfYear);

                taskViewHolder.header.setVisibility(View.VISIBLE);
                taskViewHolder.weekDay.setText(dayOfWeekLabel + ", ");

                taskViewHolder.dayAndMonth.setText(" " + taskCalendar.get(Calendar.DAY_OF_MONTH) + " de " + monthOfYearLabel + ".");
            } else {
                taskViewHolder.header.setVisibility(View.GONE);
            }

        } else if (holder instanceof NewTaskViewHolder) {

            // New-task rows read the same header-shifted cursor row; the steps mirror the task
            // branch, with accept and reject actions added and no status or message badge.
            mCursor.moveToPosition(position - 1);

            // Get the ID of this item.
            int idIndex = mCursor.getColumnIndex("_id");
            final long id = mCursor.getLong(idIndex);

            final NewTaskViewHolder newTaskViewHolder = (NewTaskViewHolder) holder;
            newTaskViewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onListItemSelected.onListItemSelected(id);
                }
            });

            populateNewTaskTeamIcon(newTaskViewHolder);

            // A flag value of 1 hides the address and its marker icon for rows not yet accepted.
            if (user.getHideOriginDestinyCardBeforeAcceptance() == 1) {
                newTaskViewHolder.addressIcon.setVisibility(View.GONE);
                newTaskViewHolder.address.setVisibility(View.GONE);

            } else {
                int addressIndex = mCursor.getColumnIndex("pOAddress");
                String address = mCursor.getString(addressIndex);
                newTaskViewHolder.address.setText(StringUtils.capitalizeInitials(address.toLowerCase()));
            }

            int typeIndex = mCursor.getColumnIndex("type");
            String typeOfService = mCursor.getString(typeIndex);
            String[] parts = typeOfService.split("-");
            if (parts.length == 1) {
                typeOfService = parts[0];
            } else {
                typeOfService = parts[1];
            }
            newTaskViewHolder.type.setText(StringUtils.capitalizeInitials(typeOfService.toLowerCase()));

            String label = getServiceTitle();
            newTaskViewHolder.vehicle.setText(label);

            // Starts at 0 because SHOW_NOTHING leaves it untouched, and 0 then means no hour to
            // the check below.
            long timeInMillis = 0;

            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

            int deadlineIndex = mCursor.getColumnIndex("deadline");
            String deadline = mCursor.getString(deadlineIndex);

            if (deadline.equalsIgnoreCase("AGENDAMENTO")) {
                int timeSIndex = mCursor.getColumnIndex("timeS");
                String scheduledTimeFormat = user.getScheduledTimeFormat().toUpperCase();

                ScheduledTimeFormatType scheduledTimeFormatType;

                if (TextUtils.isEmpty(scheduledTimeFormat)) {
                    scheduledTimeFormatType = ScheduledTimeFormatType.DEFAULT;
                } else {
                    scheduledTimeFormatType = ScheduledTimeFormatType.valueOf(scheduledTimeFormat);
                }

                switch (scheduledTimeFormatType) {
                    case DEFAULT:
                        timeInMillis = mCursor.getLong(timeSIndex) * 1000;
                        break;

                    case SHOW_INIT_ONLY:
                        int startTimeIndex = mCursor.getColumnIndex("timeADE");
                        timeInMillis = mCursor.getLong(startTimeIndex) * 1000;
                        break;

                    case SHOW_END_ONLY:
                        timeInMillis = mCursor.getLong(timeSIndex) * 1000;
                        break;

                    case SHOW_NOTHING:
                        // timeInMillis zero value
                        break;

                    default:
                        timeInMillis = mCursor.getLong(timeSIndex) * 1000;
                        break;
                }
            } else {
                int timeMilliIndex = mCursor.getColumnIndex("timeS");
                timeInMillis = mCursor.getLong(timeMilliIndex) * 1000;
            }

            // The hour is shown only for a positive time, so SHOW_NOTHING and a stored time of 0
            // both hide it.
            if (timeInMillis > 0) {
                String rawDate = sdf.format(timeInMillis);
                newTaskViewHolder.hour.setText(rawDate + "h");
                newTaskViewHolder.hour.setVisibility(View.VISIBLE);
                newTaskViewHolder.iconHour.setVisibility(View.VISIBLE);
            } else {
                newTaskViewHolder.hour.setVisibility(View.GONE);
                newTaskViewHolder.iconHour.setVisibility(View.GONE);
            }

            // Both buttons address the task by appending its id to the tasks content URI, e.g. id
            // 42 gives CONTENT_TASKS_URI + "/42"; listeners are replaced on every bind so a
            // recycled holder acts on its current row.
            newTaskViewHolder.acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri uri = Uri.parse(BaseContentProvider.CONTENT_TASKS_URI + "/" + id);
                    acceptTask(v.getContext(), uri);
                }
            });

            newTaskViewHolder.rejectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri uri = Uri.parse(BaseContentProvider.CONTENT_TASKS_URI + "/" + id);
                    rejectTask(v.getContext(), uri);
                }
            });

            int iconIndex = mCursor.getColumnIndex("icon");
            String iconName = mCursor.getString(iconIndex);
            if (iconName != null && !iconName.equals("")) {
                // Sets fontawesome icon typeface
                int charInt = Integer.parseInt(iconName, 16);
                newTaskViewHolder.iconLabel.setText(new String(Character.toChars(charInt)));
                newTaskViewHolder.iconLabel.setTypeface(FontManager.getTypeface(mContext, "fonts/awesome.otf"));

                newTaskViewHolder.iconLabel.setVisibility(View.VISIBLE);
                newTaskViewHolder.iconLabel.setTextColor(mContext.getResources().getColor(R.color.white));
                newTaskViewHolder.iconType.setVisibility(View.GONE);
            } else {
                newTaskViewHolder.iconLabel.setVisibility(View.GONE);
                newTaskViewHolder.iconType.setVisibility(View.VISIBLE);
            }

            newTaskViewHolder.hour.setText(sdf.format(timeInMillis) + "h");

            // SHOW_NOTHING left timeInMillis at 0 to hide the hour. The day separator still dates
            // the row by its timeS, read here before the cursor moves to the previous row.
            if (timeInMillis == 0) {
                timeInMillis = mCursor.getLong(mCursor.getColumnIndex("timeS")) * 1000;
            }

            // Populates date separator of sections
            Log.d(TAG, "Position: " + position);

            long previousDateInMillis = 0;
            boolean isDifferentDay = false;
            if (position - 1 == 0) {
                Log.d(TAG, "It's a header");
                isDifferentDay = true;
            } else {
                // As in the task branch, this moves the cursor off the current row, which is why
                // the timeS fallback above must run first.
                mCursor.moveToPosition(position - 2);

                int timeMilliIndex = mCursor.getColumnIndex("timeS");
                long previousTimeInMillis = mCursor.getLong(timeMilliIndex) * 1000;
                previousDateInMillis = previousTimeInMillis;
            }

            Date previousDate = new Date(previousDateInMillis);
            Calendar previousCalendar = Calendar.getInstance();
            previousCalendar.setTime(previousDate);

            Date taskDate = new Date(timeInMillis);
            Calendar taskCalendar = Calendar.getInstance();
            taskCalendar.setTime(taskDate);

            boolean sameDay = taskCalendar.get(Calendar.YEAR) == previousCalendar.get(Calendar.YEAR) &&
                    taskCalendar.get(Calendar.DAY_OF_YEAR) == previousCalendar.get(Calendar.DAY_OF_YEAR);

            // Same separator rule as the task branch: the first data row or a change of calendar
            // day.
            boolean showDateHeader = isDifferentDay || !sameDay;
            if (showDateHeader) {
                int dayOfWeek = taskCalendar.get(Calendar.DAY_OF_WEEK);
                String dayOfWeekLabel = getWeekDay(dayOfWeek);

                int monthOfYear = taskCalendar.get(Calendar.MONTH);
                String monthOfYearLabel = getMonth(monthOfYear);

                newTaskViewHolder.header.setVisibility(View.VISIBLE);
                newTaskViewHolder.weekDay.setText(dayOfWeekLabel + ", ");

                newTaskViewHolder.dayAndMonth.setText(" " + taskCalendar.get(Calendar.DAY_OF_MONTH) + " de " + monthOfYearLabel + ".");
            } else {
                newTaskViewHolder.header.setVisibility(View.GONE);
            }
        } else {
            // Any other holder type is left unbound.
            Log.e(TAG, "None populate question method called.");
        }
    }

    /**
     * Reads the cursor's current row, so callers must position it first. Priority: the user's
     * display-name flag selects pName; otherwise residential rows use ServiceDescription, falling
     * back to pName when null or empty; all other rows use pVehicle. An empty result becomes "NÃO
     * INFORMADO". Unlike the bind code, columns are looked up with getColumnIndexOrThrow, so a
     * missing column throws IllegalArgumentException instead of yielding index -1.
     */
    private String getServiceTitle() {
        int residentialIndex = mCursor.getColumnIndexOrThrow("residential");
        int residential = mCursor.getInt(residentialIndex);
        String title;

        if (user.getDisplayNameOnMainList() == 1) {
            int nameIndex = mCursor.getColumnIndexOrThrow("pName");
            title = mCursor.getString(nameIndex);

        } else if (residential == 1) {
            int descriptionIndex = mCursor.getColumnIndexOrThrow("ServiceDescription");
            title = mCursor.getString(descriptionIndex);
            if (title == null || title.equals("")) {
                int nameIndex = mCursor.getColumnIndexOrThrow("pName");
                title = mCursor.getString(nameIndex);
            }

        } else {
            int vehicleIndex = mCursor.getColumnIndexOrThrow("pVehicle");
            title = mCursor.getString(vehicleIndex);
        }

        if (title.isEmpty()) {
            title = "NÃO INFORMADO";
        }

        Log.d(TAG, "residential: " + residential);
        Log.d(TAG, "serviceLabel: " + title);

        return title;
    }

    /**
     * findTeamUsersQuantity counts the users attributed to the current row's _id. With more than
     * one, the session user's photo is loaded and the rest are counted, e.g. 3 users show "2+".
     * One or zero hides the count, the portrait and the team icon.
     */
    private void populateTeamIcon(TaskViewHolder holder) {
        AttributionHelper attributionHelper = new AttributionHelper(mContext);

        // Get the ID of this item.
        int idIndex = mCursor.getColumnIndex("_id");
        long id = mCursor.getLong(idIndex);
        int teamUserQuantity = attributionHelper.findTeamUsersQuantity(id);
        if (teamUserQuantity > 1) {
            loadUserPicture(holder);
            holder.teamUserQuantity.setVisibility(View.VISIBLE);
            holder.teamUserQuantity.setText((teamUserQuantity - 1) + "+");
        } else {
            holder.teamUserQuantity.setVisibility(View.GONE);
            holder.teamUserPortrait.setVisibility(View.GONE);
            holder.teamIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Same team badge rule as populateTeamIcon, for new-task holders, using
     * loadNewTaskUserPicture.
     */
    private void populateNewTaskTeamIcon(NewTaskViewHolder holder) {
        AttributionHelper attributionHelper = new AttributionHelper(mContext);

        // Get the ID of this item.
        int idIndex = mCursor.getColumnIndex("_id");
        long id = mCursor.getLong(idIndex);
        int teamUserQuantity = attributionHelper.findTeamUsersQuantity(id);
        if (teamUserQuantity > 1) {
            loadNewTaskUserPicture(holder);
            holder.teamUserQuantity.setVisibility(View.VISIBLE);
            holder.teamUserQuantity.setText((teamUserQuantity - 1) + "+");
        } else {
            holder.teamUserQuantity.setVisibility(View.GONE);
            holder.teamUserPortrait.setVisibility(View.GONE);
            holder.teamIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the photo whose local path is stored in preferences; Picasso loads it asynchronously,
     * scaled down to fit 2048x1600 without upscaling and passed through CircleTransform. Without a
     * stored path only the team icon is made visible.
     */
    public void loadUserPicture(TaskViewHolder holder) {
        String photoUrl = PreferencesManager.getString(mContext, "pref_user_photo_url_local");

        if (!TextUtils.isEmpty(photoUrl)) {
            File file = new File(photoUrl);

            // A RuntimeException while building the request is printed and reported with a toast;
            // the portrait is still made visible afterwards.
            try {
                Picasso.get()
                        .load(file)
                        .resize(2048, 1600)
                        .onlyScaleDown()
                        .transform(new CircleTransform())
                        .centerInside()
                        .into(holder.teamUserPortrait);

            } catch (RuntimeException e) {
                e.printStackTrace();
                Toast.makeText(mContext, "Não foi possível carregar a imagem.", Toast.LENGTH_SHORT).show();
            }

            // Sets visibilities
            holder.teamUserPortrait.setVisibility(View.VISIBLE);
            holder.teamIcon.setVisibility(View.GONE);

        } else {
            holder.teamIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same request as loadUserPicture, but the whole body is guarded and failures are only
     * printed, so an exception skips the visibility updates and shows no toast.
     */
    public void loadNewTaskUserPicture(NewTaskViewHolder holder) {
        try {
            String photoUrl = PreferencesManager.getString(mContext, "pref_user_photo_url_local");

            if (!TextUtils.isEmpty(photoUrl)) {
                File file = new File(photoUrl);

                Picasso.get()
                        .load(file)
                        .resize(2048, 1600)
                        .onlyScaleDown()
                        .transform(new CircleTransform())
                        .centerInside()
                        .into(holder.teamUserPortrait);

                // Sets visibilities
                holder.teamUserPortrait.setVisibility(View.VISIBLE);
                holder.teamIcon.setVisibility(View.GONE);

            } else {
                holder.teamIcon.setVisibility(View.VISIBLE);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * The first item is always the header. A cursor row counts as a new task only when
     * pStatusMobile is empty and timeO is 0; any other pair, such as the "ACEITO" status written
     * by updateAcceptTaskAction, yields TASK. This also moves the shared cursor.
     */
    @Override
    public int getItemViewType(int position) {
        int type;

        if (position == 0) {
            type = HEADER;

        } else {
            mCursor.moveToPosition(position - 1);

            int pStatusMobileIndex = mCursor.getColumnIndex("pStatusMobile");
            String pStatusMobile = mCursor.getString(pStatusMobileIndex);
            int timeOIndex = mCursor.getColumnIndex("timeO");
            long timeO = mCursor.getLong(timeOIndex);

            if (pStatusMobile.equalsIgnoreCase("") && timeO == 0) {
                type = NEW_TASK;

            } else {
                type = TASK;
            }
        }

        return type;
    }

    public Cursor getCursor() {
        return mCursor;
    }

    /**
     * Replaces the cursor and redraws every item; the previous cursor is not closed here. Passing
     * null empties the list.
     */
    public void setCursor(Cursor cursor) {
        Log.d(TAG, "setCursor");
        mCursor = cursor;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Shifted by the header; for position 0 moveToPosition(-1) returns false, so the header
        // reports id 0, as do a null cursor and an out-of-range position.
        if (mCursor != null && mCursor.moveToPosition(position - 1)) {
            int columnIndex = mCursor.getColumnIndex("_id");
            return mCursor.getLong(columnIndex);
        }

        return 0;
    }

    /**
     * The beeper is stopped, the row is updated through the content resolver, and only after that
     * update returns is the sync service started; the selected section preference is then set to
     * 1.
     */
    public void acceptTask(Context context, Uri uri) {
        stopBeeper(context);
        updateAcceptTaskAction(context, uri);
        synchronizeWithExternalDb();
        PreferencesManager.putInt(context, "pref_section_selected", 1);
    }

    /**
     * From API 26 (Android O) starting services from the background is restricted, so the work is
     * enqueued on UpdateTasks_v26 there, while older versions start UpdateTasks directly. Uses the
     * adapter's context rather than the one passed to accept or reject.
     */
    private void synchronizeWithExternalDb() {
        int currentapiVersion = Build.VERSION.SDK_INT;

        Log.d(TAG, "Android SDK Version: " + currentapiVersion);

        if (currentapiVersion >= Build.VERSION_CODES.O) {
            Log.i(TAG, "Starting UpdateTasks");

            Intent intent = new Intent(mContext, UpdateTasks_v26.class);
            UpdateTasks_v26.enqueueWork(mContext, intent);

        } else {
            Log.i(TAG, "Starting UpdateTasks");

            Intent intent = new Intent(mContext, UpdateTasks.class);
            mContext.startService(intent);
        }
    }

    // Stops beeper services
    private void stopBeeper(Context context) {
        // Stops beeper
        Intent intent = new Intent(context, Beeper.class);
        // The stop request is delivered as a startService intent carrying this action string.
        intent.setAction("br.com.fenrora.services.beeper.ACTION_STOP");
        context.startService(intent);
    }

    /**
     * Writes the acceptance to the task row: timeA becomes the current time in seconds (e.g.
     * 1,234,567 ms gives 1234 s), pStatusMobile becomes "ACEITO" and pStatus "EA", and each
     * changed column's paired Sync column is set to 0.
     */
    private void updateAcceptTaskAction(Context context, Uri uri) {
        Date date = new Date();
        long timeInMillis = date.getTime();
        long timeInSec = timeInMillis / 1000;

        Log.i(TAG, "Timestamp Time_F: " + timeInSec);

        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        String strDate = df.format(date);

        // Updates Time_A
        ContentValues values = new ContentValues();
        values.put("timeA", timeInSec);
        values.put("timeASync", 0);

        values.put("pStatusMobile", "ACEITO");
        values.put("pStatusMobileSync", 0);

        values.put("pStatus", "EA");
        values.put("pStatusSync", 0);

        context.getContentResolver().update(uri, values, null, null);
    }

    /**
     * Rejection changes only pStatusMobile, to "RECUSADO" with its Sync column at 0; pStatus and
     * timeA are untouched. The beeper is stopped first and the sync service is started after the
     * update, followed by a toast and the section preference set to 1.
     */
    public void rejectTask(Context context, Uri uri) {
        stopBeeper(context);

        ContentValues values = new ContentValues();
        values.put("pStatusMobile", "RECUSADO");
        values.put("pStatusMobileSync", 0);

        context.getContentResolver().update(uri, values, null, null);
        synchronizeWithExternalDb();
        Toast.makeText(context, "Serviço recusado", Toast.LENGTH_SHORT).show();
        PreferencesManager.putInt(context, "pref_section_selected", 1);
    }

    /**
     * Maps the zero-based Calendar.MONTH value to a lowercase Portuguese month name, e.g.
     * Calendar.MARCH (2) gives "março"; any other value yields an empty string.
     */
    private String getMonth(int monthOfYear) {
        String label = "";

        switch (monthOfYear) {
            case Calendar.JANUARY:
                label = "janeiro";
                break;
            case Calendar.FEBRUARY:
                label = "fevereiro";
                break;
            case Calendar.MARCH:
                label = "março";
                break;
            case Calendar.APRIL:
                label = "abril";
                break;
            case Calendar.MAY:
                label = "maio";
                break;
            case Calendar.JUNE:
                label = "junho";
                break;
            case Calendar.JULY:
                label = "julho";
                break;
            case Calendar.AUGUST:
                label = "agosto";
                break;
            case Calendar.SEPTEMBER:
                label = "setembro";
                break;
            case Calendar.OCTOBER:
                label = "outubro";
                break;
            case Calendar.NOVEMBER:
                label = "novembro";
                break;
            case Calendar.DECEMBER:
                label = "dezembro";
                break;
        }

        return label;
    }

    /**
     * Maps Calendar.DAY_OF_WEEK, from SUNDAY (1) to SATURDAY (7), to a capitalised Portuguese
     * weekday name; values outside that range give an empty string.
     */
    private String getWeekDay(int dayOfWeek) {
        String label = "";
        switch (dayOfWeek) {
            case Calendar.SUNDAY:
                label = "Domingo";
                break;
            case Calendar.MONDAY:
                label = "Segunda-feira";
                break;
            case Calendar.TUESDAY:
                label = "Terça-feira";
                break;
            case Calendar.WEDNESDAY:
                label = "Quarta-feira";
                break;
            case Calendar.THURSDAY:
                label = "Quinta-feira";
                break;
            case Calendar.FRIDAY:
                label = "Sexta-feira";
                break;
            case Calendar.SATURDAY:
                label = "Sábado";
                break;
        }

        return label;
    }

    /**
     * Common base type so onCreateViewHolder can return any of the three holders; being
     * non-static, each holder keeps a reference to its adapter.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View v) {
            super(v);
        }
    }

    /**
     * Holds the header layout, which onBindViewHolder leaves unbound.
     */
    class HeaderViewHolder extends ViewHolder {

        public HeaderViewHolder(View v) {
            super(v);
        }
    }

    /**
     * Caches the task_item layout's views once per inflated view, so binds avoid repeated
     * findViewById lookups; an id missing from the layout leaves its field null.
     */
    class TaskViewHolder extends ViewHolder {

        public View container;
        public TextView sendButton;
        public ImageView statusIcon;
        public TextView address;
        public TextView vehicle;
        public TextView hour;
        public TextView type;
        public TextView notificationsIcon;
        public TextView weekDay;
        public TextView dayAndMonth;
        public View header;
        public TextView iconLabel;
        public ImageView iconType;
        public TextView teamIcon;
        public TextView teamUserQuantity;
        public ImageView teamUserPortrait;
        public TextView iconHour;

        public TaskViewHolder(View v) {
            super(v);

            container = v.findViewById(R.id.container_task_item);
            sendButton = (TextView) v.findViewById(R.id.send_button);
            statusIcon = (ImageView) v.findViewById(R.id.icon_status_service);
            address = (TextView) v.findViewById(R.id.address);
            vehicle = (TextView) v.findViewById(R.id.vehicle);
            hour = (TextView) v.findViewById(R.id.hour);
            type = (TextView) v.findViewById(R.id.type);
            notificationsIcon = (TextView) v.findViewById(R.id.icon_notifications_service);
            weekDay = (TextView) v.findViewById(R.id.weekday);
            dayAndMonth = (TextView) v.findViewById(R.id.day_and_month);
            header = v.findViewById(R.id.header);
            iconLabel = (TextView) v.findViewById(R.id.icon_label);
            iconType = (ImageView) v.findViewById(R.id.icon_type);
            teamIcon = (TextView) v.findViewById(R.id.team_icon);
            teamUserQuantity = (TextView) v.findViewById(R.id.team_user_quantity);
            teamUserPortrait = (ImageView) v.findViewById(R.id.team_user_portrait);
            iconHour = (TextView) v.findViewById(R.id.icon_hour);
        }
    }

    /**
     * Same caching for new_task_item, adding the address marker and the accept and reject buttons;
     * it has no status icon or message badge fields.
     */
    class NewTaskViewHolder extends ViewHolder {

        public View container;
        public TextView sendButton;
        public ImageView addressIcon;
        public TextView address;
        public TextView vehicle;
        public TextView hour;
        public TextView type;
        public TextView acceptButton;
        public TextView rejectButton;
        public TextView weekDay;
        public TextView dayAndMonth;
        public View header;
        public TextView iconLabel;
        public ImageView iconType;
        public TextView teamIcon;
        public TextView teamUserQuantity;
        public ImageView teamUserPortrait;
        public TextView iconHour;

        public NewTaskViewHolder(View v) {
            super(v);

            container = v.findViewById(R.id.container_task_item);
            sendButton = (TextView) v.findViewById(R.id.send_button);
            addressIcon = (ImageView) v.findViewById(R.id.icon_marker);
            address = (TextView) v.findViewById(R.id.address);
            vehicle = (TextView) v.findViewById(R.id.vehicle);
            hour = (TextView) v.findViewById(R.id.hour);
            type = (TextView) v.findViewById(R.id.type);

            acceptButton = (TextView) v.findViewById(R.id.accept_button);
            rejectButton = (TextView) v.findViewById(R.id.reject_button);

            weekDay = (TextView) v.findViewById(R.id.weekday);
            dayAndMonth = (TextView) v.findViewById(R.id.day_and_month);
            header = v.findViewById(R.id.header);
            iconLabel = (TextView) v.findViewById(R.id.icon_label);
            iconType = (ImageView) v.findViewById(R.id.icon_type);
            teamIcon = (TextView) v.findViewById(R.id.team_icon);
            teamUserQuantity = (TextView) v.findViewById(R.id.team_user_quantity);
            teamUserPortrait = (ImageView) v.findViewById(R.id.team_user_portrait);
            iconHour = (TextView) v.findViewById(R.id.icon_hour);
        }
    }
}

/*
 * Shows a RecyclerView list of scheduled tasks read from a database Cursor, with one summary row
 * at position 0 and one task row per cursor row after it, so adapter position p maps to cursor row
 * p - 1. onBindViewHolder moves the shared cursor to the row it needs and then calls
 * getServiceTitle and populateTeamIcon, which read whatever row the cursor is on. Only after that
 * does it move back one row to compare days. getItemId moves the same cursor. A date header is
 * shown above a task whenever its calendar day differs from the previous task's, and the hour
 * label follows the time format stored on the user loaded at construction. Until setCursor is
 * called the list has no rows.
 */
package br.com.fenrora.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import br.com.fenrora.components.CircleTransform;
import br.com.fenrora.database.helpers.AttributionHelper;
import br.com.fenrora.database.helpers.AudioMessagesHelper;
import br.com.fenrora.database.helpers.MessagesHelper;
import br.com.fenrora.events.OnListItemSelected;
import br.com.fenrora.models.ScheduledTimeFormatType;
import br.com.fenrora.models.User;
import br.com.fenrora.preferences.PreferencesManager;
import br.com.fenrora.services.R;
import br.com.fenrora.utils.FontManager;
import br.com.fenrora.utils.SessionUtils;
import br.com.fenrora.utils.StringUtils;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Adapter for Scheduled tasks
 */
public class ScheduledTasksAdapter extends RecyclerView.Adapter<ScheduledTasksAdapter.ViewHolder> {

    private static final String TAG = ScheduledTasksAdapter.class.getName();

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder; only
     * position 0 gets HEADER.
     */
    private static final int HEADER = 1;
    private static final int TASK = 2;

    /**
     * Shared row pointer: onBindViewHolder and getItemId both move it, so every read must follow
     * its own moveToPosition call. Null until setCursor is called.
     */
    private Cursor mCursor;
    private Context mContext;
    /**
     * Loaded once in the constructor and read on every bind, both for the hour format and for the
     * rule that picks the service label.
     */
    private User user;

    /**
     * Queried once per bind for the number of messages attached to the task's _id.
     */
    private MessagesHelper messagesHelper;
    private AudioMessagesHelper audioMessagesHelper;

    /**
     * Receives the task's _id when a task row is tapped.
     */
    private OnListItemSelected onListItemSelected;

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
     * Inner class to initialize the views of header
     */
    class HeaderViewHolder extends ViewHolder {

        public TextView numberService;
        public TextView complement;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            numberService = (TextView) itemView.findViewById(R.id.number_services);
            complement = (TextView) itemView.findViewById(R.id.complement);
        }
    }

    /**
     * Inner class to initialize the views of service
     */
    class TaskViewHolder extends ViewHolder {

        public View container;
        public TextView sendButton;
        public ImageView statusIcon;
        public TextView address;
        public TextView vehicle;
        public TextView type;
        public TextView notificationsIcon;
        public TextView weekday;
        public TextView dayAndMonth;
        public View lastDash;
        public TextView hour;
        public View header;
        public TextView teamIcon;
        public TextView teamUserQuantity;
        public ImageView teamUserPortrait;
        public TextView iconLabel;
        public ImageView iconType;
        public TextView iconHour;

        public TaskViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.container_task_item);
            sendButton = (TextView) itemView.findViewById(R.id.send_button);
            statusIcon = (ImageView) itemView.findViewById(R.id.icon_status_service);
            address = (TextView) itemView.findViewById(R.id.address);
            vehicle = (TextView) itemView.findViewById(R.id.vehicle);
            type = (TextView) itemView.findViewById(R.id.type);
            notificationsIcon = (TextView) itemView.findViewById(R.id.icon_notifications_service);
            weekday = (TextView) itemView.findViewById(R.id.weekday);
            dayAndMonth = (TextView) itemView.findViewById(R.id.day_and_month);
            lastDash = itemView.findViewById(R.id.last_dash);
            hour = (TextView) itemView.findViewById(R.id.hour);
            header = itemView.findViewById(R.id.header);
            iconLabel = (TextView) itemView.findViewById(R.id.icon_label);
            iconType = (ImageView) itemView.findViewById(R.id.icon_type);
            teamIcon = (TextView) itemView.findViewById(R.id.team_icon);
            teamUserQuantity = (TextView) itemView.findViewById(R.id.team_user_quantity);
            teamUserPortrait = (ImageView) itemView.findViewById(R.id.team_user_portrait);
            iconHour = (TextView) itemView.findViewById(R.id.icon_hour);
        }
    }

    /**
     * Creates a new Adapter with no cursor set yet
     *
     * @param context Context in which this adapter will be created
     */
    public ScheduledTasksAdapter(Context context, OnListItemSelected onListItemSelected) {
        mContext = context;

        messagesHelper = new MessagesHelper(mContext);
        audioMessagesHelper = new AudioMessagesHelper(mContext);

        user = SessionUtils.loadUser(mContext);

        this.onListItemSelected = onListItemSelected;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null only for a viewType other than HEADER or TASK, which getItemViewType never
        // returns.
        ViewHolder viewHolder = null;

        switch (viewType) {
            case HEADER:
                View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.scheduled_tasks_header, parent, false);
                viewHolder = new HeaderViewHolder(headerView);
                break;

            case TASK:
                View taskView = LayoutInflater.from(parent.getContext()).inflate(R.layout.scheduled_task_item, parent, false);
                viewHolder = new TaskViewHolder(taskView);
                break;
        }

        return viewHolder;
    }

    @Override
    public int getItemCount() {
        // One extra slot for the summary row, e.g. 4 tasks give 5 items; with no cursor the list
        // has no rows at all, not even the summary.
        return mCursor != null ? mCursor.getCount() + 1 : 0;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        Log.d(TAG, "onBindViewHolder");

        // mCursor is non-null here because getItemCount returns 0 without it, so no header can be
        // bound. Example: a count of 1 gives "1 serviço" and " agendado.", 0 gives "Nenhum
        // serviço", and 3 gives "3 serviços" and " agendados.".
        if (holder.getItemViewType() == HEADER) {
            Integer numberOfServices = mCursor.getCount();
            final String numberAndServiceSuffix;
            final String complementSuffix;

            if (numberOfServices == 1) {
                numberAndServiceSuffix = numberOfServices + " serviço";
                complementSuffix = " agendado.";
            } else if (numberOfServices == 0) {
                numberAndServiceSuffix = "Nenhum serviço";
                complementSuffix = " agendado.";
            } else {
                numberAndServiceSuffix = numberOfServices + " serviços";
                complementSuffix = " agendados.";
            }

            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.numberService.setText(numberAndServiceSuffix);
            headerViewHolder.complement.setText(complementSuffix);
        }

        // Pick the cursor position for this row
        if (position == 0) {
            // Do nothing, this is the header
            Log.e(TAG, "None populate question method called.");
        } else if (holder instanceof TaskViewHolder) {
            // Populate UI elements using columns from the mCursor
            mCursor.moveToPosition(position - 1);
            // Gets the _id column for this particular task
            long id = mCursor.getLong(mCursor.getColumnIndex("_id"));

            final TaskViewHolder taskViewHolder = (TaskViewHolder) holder;

            // The listener captures this row's id, so a tap reports the task bound now even after
            // the shared cursor has moved elsewhere.
            taskViewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onListItemSelected.onListItemSelected(id);
                }
            });

            // Must run while the cursor is still on row position - 1, because populateTeamIcon
            // reads _id from the current row; the same holds for getServiceTitle below.
            populateTeamIcon(taskViewHolder); //Populate the icon with team indication

            //Set address
            String addressOriginal = mCursor.getString(mCursor.getColumnIndex("pOAddress"));
            // Expects a non-null pOAddress; the text is lower-cased before capitalizeInitials
            // receives it.
            taskViewHolder.address.setText(StringUtils.capitalizeInitials(addressOriginal.toLowerCase()));

            //Set type
            String typeRaw = mCursor.getString(mCursor.getColumnIndex("type"));

            //If the string have a '-' return only the word after
            String[] typeArray = typeRaw.split("-");
            // Example: "XX-INSTALACAO" gives "INSTALACAO", and "A-B-C" gives "B", the second piece
            // rather than the last; text with no dash is kept whole.
            String typeFormatted = (typeArray.length == 1) ? typeArray[0] : typeArray[1];

            taskViewHolder.type.setText(StringUtils.capitalizeInitials(typeFormatted.toLowerCase()));

            //Set service label
            String vehicle = getServiceTitle();
            taskViewHolder.vehicle.setText(vehicle);

            //Set status
            String status = mCursor.getString(mCursor.getColumnIndex("pStatus"));

            // AC, EA, EN and AT tint the status dot orange; OK and JL tint it green. Any other
            // code sets no filter, so a recycled view keeps the tint of the task it showed before.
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

            //Set the icon from the respective scheduled task
            String code = mCursor.getString(mCursor.getColumnIndex("icon"));

            if (code != null && !code.equals("")) {
                // The column holds a hexadecimal code point, e.g. "41" parses to 65. toChars also
                // handles values above 0xFFFF as a surrogate pair. Text that is not hex throws
                // NumberFormatException. A null or empty code shows the default type icon.
                int intCode = Integer.parseInt(code, 16);
                taskViewHolder.iconLabel.setText(new String(Character.toChars(intCode)));
                // The code point is drawn with the awesome.otf typeface, and the default type
                // image is hidden so only one of the two icons shows.
                taskViewHolder.iconLabel.setTypeface(FontManager.getTypeface(mContext, "fonts/awesome.otf"));
                taskViewHolder.iconLabel.setVisibility(View.VISIBLE);
                taskViewHolder.iconType.setVisibility(View.GONE);
            } else {
                taskViewHolder.iconLabel.setVisibility(View.GONE);
                taskViewHolder.iconType.setVisibility(View.VISIBLE);
            }

            //Number of messages
            int numberOfMessages = messagesHelper.getMessagesNumberForTask(id);
            // Zero messages hides the badge, so a recycled row never shows another task's count.
            if (numberOfMessages > 0) {
                taskViewHolder.notificationsIcon.setVisibility(View.VISIBLE);
                taskViewHolder.notificationsIcon.setText(String.valueOf(numberOfMessages));
            } else {
                taskViewHolder.notificationsIcon.setVisibility(View.GONE);
            }

            //Set hours
            long seconds = mCursor.getLong(mCursor.getColumnIndex("timeS"));
            // timeS and timeADE hold epoch seconds, so multiplying by 1000L gives milliseconds,
            // e.g. 3600 becomes 3,600,000 ms. HH:mm renders that instant in the device's default
            // time zone.
            SimpleDateFormat hoursFormat = new SimpleDateFormat("HH:mm");
            String timeS = hoursFormat.format(new Date(seconds * 1000L));

            seconds = mCursor.getLong(mCursor.getColumnIndex("timeADE"));
            String timeADE = hoursFormat.format(new Date(seconds * 1000L));

            // The cursor is still on row position - 1, so isLast is true only for the final task,
            // whose trailing dash is hidden.
            if (mCursor.isLast()) {
                taskViewHolder.lastDash.setVisibility(View.GONE);
            } else {
                taskViewHolder.lastDash.setVisibility(View.VISIBLE);
            }

            //Show the date header on the first item and whenever the day changes
            boolean sameDay = false;
            Log.d(TAG, "Position: " + position);

            //Compare this item's day with the previous one
            long past;
            // Read again because the earlier local was overwritten with timeADE.
            long atual = mCursor.getLong(mCursor.getColumnIndex("timeS")) * 1000L;

            boolean header = false;

            // Position 1 is the first task row and always gets the date header; past is set to the
            // epoch only so the Calendar code below has a value.
            if (position - 1 == 0) {
                Log.d(TAG, "It's a header");
                header = true;
                past = 0L;
            } else {
                // Moves the shared cursor to the previous task's row. Nothing after this reads the
                // current row, which is why every current-row read sits above.
                mCursor.moveToPosition(position - 2);
                past = mCursor.getLong(mCursor.getColumnIndex("timeS")) * 1000L;
            }

            Date dPast = new Date(past);
            Calendar calendarPast = Calendar.getInstance();
            calendarPast.setTime(dPast);

            Date dAtual = new Date(atual);
            Calendar calendarAtual = Calendar.getInstance();
            calendarAtual.setTime(dAtual);

            // Days are compared by year and day of year in the default time zone, so 23:30 and
            // 00:10 on the next day count as different days though only 40 minutes apart.
            if ((calendarAtual.get(Calendar.YEAR) == calendarPast.get(Calendar.YEAR) && calendarAtual.get(Calendar.DAY_OF_YEAR) == calendarPast.get(Calendar.DAY_OF_YEAR))) {
                sameDay = true;
            }

            int pastCalendarDate = calendarPast.get(Calendar.DATE);
            int atualCalendarDate = calendarAtual.get(Calendar.DATE);

            Log.d(TAG, "onBindViewHolder: " + pastCalendarDate);
            Log.d(TAG, "onBindViewHolder: " + atualCalendarDate);

            // Example: day of month 5 with Calendar.MARCH gives the label "5/03", shown after the
            // weekday text ending in ", ".
            if (!sameDay || header) {
                String weekday = getWeekDay(calendarAtual.get(Calendar.DAY_OF_WEEK));
                String month = getMonth(calendarAtual.get(Calendar.MONTH));

                String weekdayFinal = weekday + ", ";
                String dateLabel = calendarAtual.get(Calendar.DAY_OF_MONTH) + "/" + month;

                //Set margin
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) taskViewHolder.container.getLayoutParams();
                // The dp values are scaled by the system display density, e.g. at density 2.0
                // these margins become 32, 16, 32 and 28 px.
                layoutParams.setMargins(
                        (int) (16 * Resources.getSystem().getDisplayMetrics().density),
                        (int) (8 * Resources.getSystem().getDisplayMetrics().density),
                        (int) (16 * Resources.getSystem().getDisplayMetrics().density),
                        (int) (14 * Resources.getSystem().getDisplayMetrics().density));
                // requestLayout makes the changed margins take effect on a view that may already
                // be attached.
                taskViewHolder.container.requestLayout();

                //Set header
                taskViewHolder.header.setVisibility(View.VISIBLE);
                taskViewHolder.weekday.setText(weekdayFinal);
                taskViewHolder.dayAndMonth.setText(dateLabel);
            } else {
                // A recycled row may still carry a header and its margins; these are the layout's.
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) taskViewHolder.container.getLayoutParams();
                layoutParams.setMargins(
                        (int) (16 * Resources.getSystem().getDisplayMetrics().density),
                        (int) (4 * Resources.getSystem().getDisplayMetrics().density),
                        (int) (16 * Resources.getSystem().getDisplayMetrics().density),
                        (int) (4 * Resources.getSystem().getDisplayMetrics().density));
                taskViewHolder.container.requestLayout();
                taskViewHolder.header.setVisibility(View.GONE);
            }

            String hourInit = timeS + "h";
            String hourEnd = timeADE + "h";

            // The stored setting is upper-cased to match the enum constant names. An empty value
            // falls back to DEFAULT, and a name that matches no constant makes valueOf throw
            // IllegalArgumentException.
            String propertyFormat = user.getScheduledTimeFormat().toUpperCase();

            if (TextUtils.isEmpty(propertyFormat)) propertyFormat = ScheduledTimeFormatType.DEFAULT.name();

            ScheduledTimeFormatType format = ScheduledTimeFormatType.valueOf(propertyFormat);

            // With timeS 09:00 and timeADE 10:30: SHOW_NOTHING gives an empty label,
            // SHOW_INIT_ONLY gives "10:30h", SHOW_END_ONLY keeps "09:00h", and any other format
            // gives "10:30h - 09:00h".
            switch (format) {
                case SHOW_NOTHING:
                    hourInit = "";
                    break;
                case SHOW_INIT_ONLY:
                    hourInit = hourEnd;
                    break;
                case SHOW_END_ONLY:
                    //Nothing to do here
                    break;
                default:
                    hourInit = hourEnd + " - " + hourInit;
                    break;
            }

            //Checks if we have a value to populate
            if (null == hourInit || hourInit.equals("")) {
                // An empty label hides both the hour text and its icon.
                taskViewHolder.hour.setVisibility(View.GONE);
                taskViewHolder.iconHour.setVisibility(View.GONE);

            } else {
                taskViewHolder.hour.setText(hourInit);
            }
        } else {
            // Reached only when a non-header position is bound to a holder that is not a
            // TaskViewHolder.
            Log.e(TAG, "None populate question method called.");
        }
    }

    /**
     * Reads the row the cursor is currently on, so it must be called after moveToPosition(position
     * - 1). When the user's display-name flag is 1 it uses pName; otherwise residential rows use
     * ServiceDescription, falling back to pName when that is null or empty, and other rows use
     * pVehicle. getColumnIndexOrThrow throws IllegalArgumentException if a column is absent, and a
     * label still null or empty becomes "NÃO INFORMADO".
     */
    private String getServiceTitle() {
        String serviceLabel;
        int residential = mCursor.getInt(mCursor.getColumnIndexOrThrow("residential"));

        if (user.getDisplayNameOnMainList() == 1) {
            serviceLabel = (mCursor.getString(mCursor.getColumnIndexOrThrow("pName")));
        } else if (residential == 1) {
            serviceLabel = (mCursor.getString(mCursor.getColumnIndexOrThrow("ServiceDescription")));

            if (null == serviceLabel || serviceLabel.equals("")) {
                serviceLabel = (mCursor.getString(mCursor.getColumnIndexOrThrow("pName")));
            }
        } else {
            serviceLabel = (mCursor.getString(mCursor.getColumnIndexOrThrow("pVehicle")));
        }

        serviceLabel = (serviceLabel == null || serviceLabel.isEmpty()) ? "NÃO INFORMADO" : serviceLabel;
        Log.d(TAG, "residential: " + residential);
        Log.d(TAG, "serviceLabel: " + serviceLabel);
        return serviceLabel;
    }

    /**
     * Looks up how many users are attributed to the current row's task, through a new
     * AttributionHelper on each bind. Above one user, the portrait or team icon is shown with a
     * count of the others, e.g. 3 users give "2+". Otherwise all three team views are hidden,
     * which also clears them on recycled rows.
     */
    private void populateTeamIcon(final TaskViewHolder taskViewHolder) {
        //Check if we have another user in this task
        //If we do, show USER merged icon
        AttributionHelper attributionHelper = new AttributionHelper(mContext);
        int usersQuantity = attributionHelper.findTeamUsersQuantity(mCursor.getLong(mCursor.getColumnIndex("_id")));

        if (usersQuantity > 1) {
            //Load user picture
            loadUserPicture(taskViewHolder);

            //Set quantity
            taskViewHolder.teamUserQuantity.setVisibility(View.VISIBLE);
            taskViewHolder.teamUserQuantity.setText((usersQuantity - 1) + "+");
        } else {
            taskViewHolder.teamUserQuantity.setVisibility(View.GONE);
            taskViewHolder.teamUserPortrait.setVisibility(View.GONE);
            taskViewHolder.teamIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the locally stored photo path from preferences, not anything in the task row, so every
     * team row shows the same picture. Picasso loads the file into the view asynchronously,
     * scaling it down only when it is larger than 2048x1600 and applying CircleTransform. A
     * RuntimeException thrown while building the request is printed and reported with a toast, and
     * the portrait view is still made visible. With no stored path, the generic team icon is shown
     * instead.
     */
    public void loadUserPicture(final TaskViewHolder taskViewHolder) {
        String filepath = PreferencesManager.getString(mContext, "pref_user_photo_url_local");

        if (!TextUtils.isEmpty(filepath)) {
            File imagefile = new File(filepath);

            try {
                Picasso.get()
                        .load(imagefile)
                        .resize(2048, 1600)
                        .onlyScaleDown()
                        .transform(new CircleTransform())
                        .centerInside()
                        .into(taskViewHolder.teamUserPortrait);
            } catch (RuntimeException error) {
                error.printStackTrace();
                Toast.makeText(mContext, "Não foi possível carregar a imagem.", Toast.LENGTH_SHORT).show();
            }

            taskViewHolder.teamUserPortrait.setVisibility(View.VISIBLE);
            taskViewHolder.teamIcon.setVisibility(View.GONE);

        } else {
            taskViewHolder.teamIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Gets the cursor associated with this adapter
     *
     * @return The cursor associated with this adapter
     */
    public Cursor getCursor() {
        // Returns the live cursor, whose position may have been moved by the last bind or
        // getItemId call.
        return mCursor;
    }

    /**
     * Sets/replaces the cursor for the data in this adapter
     *
     * @param cursor The cursor to set/replace
     */
    public void setCursor(Cursor cursor) {
        Log.d(TAG, "setCursor");
        // The previous cursor is neither closed nor returned here, so its owner must close it.
        // notifyDataSetChanged then rebinds every row, the summary included.
        mCursor = cursor;

        notifyDataSetChanged();
    }

    /**
     * Returns the ID of the item in the dataset at the given position
     *
     * @param position The position of the item in the dataset
     * @return The long ID of this item in the dataset, or 0 if the cursor is null or the cursor
     * could not move to the desired position
     */
    @Override
    public long getItemId(int position) {
        // Position 0 asks for row -1, where moveToPosition returns false, so the summary row gets
        // id 0; a task at position p gets the _id of row p - 1. This call also moves the shared
        // cursor.
        long id = 0;
        if (mCursor != null && mCursor.moveToPosition(position - 1)) {
            int columnIndex = mCursor.getColumnIndex("_id");
            id = mCursor.getLong(columnIndex);
        }
        return id;
    }

    /**
     * Maps a zero-based Calendar month constant to a two-digit string, e.g. Calendar.MARCH (2)
     * gives "03"; any value outside 0 to 11 gives "".
     */
    private String getMonth(int monthOfYear) {
        String month = "";
        switch (monthOfYear) {
            case Calendar.JANUARY:
                month = "01";
                break;
            case Calendar.FEBRUARY:
                month = "02";
                break;
            case Calendar.MARCH:
                month = "03";
                break;
            case Calendar.APRIL:
                month = "04";
                break;
            case Calendar.MAY:
                month = "05";
                break;
            case Calendar.JUNE:
                month = "06";
                break;
            case Calendar.JULY:
                month = "07";
                break;
            case Calendar.AUGUST:
                month = "08";
                break;
            case Calendar.SEPTEMBER:
                month = "09";
                break;
            case Calendar.OCTOBER:
                month = "10";
                break;
            case Calendar.NOVEMBER:
                month = "11";
                break;
            case Calendar.DECEMBER:
                month = "12";
                break;
        }

        return month;
    }

    /**
     * Maps a Calendar day-of-week constant (SUNDAY is 1) to its Portuguese short name, e.g.
     * Calendar.THURSDAY gives "Quinta"; values outside 1 to 7 give "".
     */
    private String getWeekDay(int dayOfWeek) {
        String weekday = "";
        switch (dayOfWeek) {
            case Calendar.SUNDAY:
                weekday = "Domingo";
                break;
            case Calendar.MONDAY:
                weekday = "Segunda";
                break;
            case Calendar.TUESDAY:
                weekday = "Terça";
                break;
            case Calendar.WEDNESDAY:
                weekday = "Quarta";
                break;
            case Calendar.THURSDAY:
                weekday = "Quinta";
                break;
            case Calendar.FRIDAY:
                weekday = "Sexta";
                break;
            case Calendar.SATURDAY:
                weekday = "Sábado";
                break;
        }
        return weekday;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the first position is the summary row and all others are tasks, matching the
        // position - 1 offset used when binding.
        if (position == 0)
            return HEADER;

        return TASK;
    }
}

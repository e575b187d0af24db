/*
 * Shows one task, read through a content provider at the URI passed in the fragment arguments, and
 * drives it through its work steps. paintUI reads the row, fills the status, origin, destination,
 * assistance and client cards, and puts a step fragment into the child container chosen from the
 * status columns and timestamps. The step callbacks each write timestamps or status to the same
 * row, putting 0 in the matching Sync columns, then start the update service, and most of them
 * swap the main container back to TasksList. hasDestiny, residential, hasChecklist,
 * checklistQuantity and checklistsExternalId are filled by paintUI and read later by the buttons
 * and callbacks. For that reason onActivityCreated paints before it wires the buttons. A broadcast
 * receiver is registered in onResume and unregistered in onPause.
 */
package br.com.fenrora.fragments;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import br.com.fenrora.application.AutemApplication;
import br.com.fenrora.database.helpers.AudioMessagesHelper;
import br.com.fenrora.database.helpers.ChecklistHelper;
import br.com.fenrora.database.helpers.MessagesHelper;
import br.com.fenrora.events.OnBackPressedListener;
import br.com.fenrora.events.OnCarDeliveredListener;
import br.com.fenrora.events.OnFinishTaskListener;
import br.com.fenrora.events.OnInformLicenseListener;
import br.com.fenrora.events.OnInitTaskListener;
import br.com.fenrora.events.OnOriginCheckpointListener;
import br.com.fenrora.events.OnTaskArrivedListener;
import br.com.fenrora.exceptions.TaskCoordinateNotFoundException;
import br.com.fenrora.models.Checklist;
import br.com.fenrora.models.ScheduledTimeFormatType;
import br.com.fenrora.models.User;
import br.com.fenrora.preferences.PreferencesManager;
import br.com.fenrora.receivers.AutoUpdateStepCompleted;
import br.com.fenrora.services.Beeper;
import br.com.fenrora.services.R;
import br.com.fenrora.services.tasks.UpdateTasks;
import br.com.fenrora.services.tasks.UpdateTasksPolyline;
import br.com.fenrora.services.tasks.UpdateTasks_v26;
import br.com.fenrora.utils.NavigationUtils;
import br.com.fenrora.utils.SessionUtils;
import br.com.fenrora.utils.TaskUtils;

import com.google.android.gms.maps.model.LatLng;
import com.marcok.stepprogressbar.StepProgressBar;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Each listener callback below ends in one of three ways: it stops at a checklist or validation
 * dialog, it repaints in place (taskAccepted), or it writes the task row and replaces
 * R.id.container with a new TasksList.
 */
public class TaskDetails extends Fragment implements OnInformLicenseListener,
		OnCarDeliveredListener, OnOriginCheckpointListener,
		OnFinishTaskListener, OnTaskArrivedListener, OnBackPressedListener,
		OnInitTaskListener {

	private static final String TAG = TaskDetails.class.getName();
	/**
	 * Built in onActivityCreated together with receiver, so both must exist before onResume
	 * registers them.
	 */
	private IntentFilter intentFilter;
	/**
	 * The same instance is registered in onResume and unregistered in onPause, so the two calls
	 * always pair on one object.
	 */
	private AutoUpdateStepCompleted receiver;
	/**
	 * Its last path segment is parsed with Long.valueOf wherever a numeric task id is needed
	 * (chat, photos, checklist list, message badge).
	 */
	private Uri taskUri;
	private User user;
	/**
	 * Set on every paint, but setButtonsListeners reads it only once, so the checklist button
	 * keeps the visibility decided after the first paint.
	 */
	private boolean hasChecklist = false;
	/**
	 * Expected number of checklists for the task; compared with checklistsExternalId.size() to
	 * tell whether every checklist has been downloaded.
	 */
	private int checklistQuantity = 0;
	/**
	 * True when the has_destiny column equals "SIM", ignoring case; the route button listener
	 * reads it at click time, so it follows later repaints.
	 */
	private boolean hasDestiny = false;
	/**
	 * Holds the residential column; a value of 1 relaxes the plate validation in onInformLicense
	 * to a three-character minimum.
	 */
	private int residential = 0;
	/**
	 * External ids of the task's downloaded checklists, cleared and refilled on each paint; the
	 * checklist gates and mandatory-answer checks loop over it.
	 */
	private final ArrayList<String> checklistsExternalId = new ArrayList<>();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d(TAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);

		// getArguments() must be non-null and carry the task URI under this MIME-type key, or the
		// following lines fail.
		taskUri = getArguments().getParcelable("vnd.android.cursor.item/task");
		Log.i(TAG, "Task URI: " + taskUri.toString());

		// Publishing this instance on the application's taskDetails field lets code that holds the
		// application reach the fragment that is showing.
		AutemApplication app = (AutemApplication) getActivity().getApplicationContext();
		app.taskDetails = this;

		receiver = new AutoUpdateStepCompleted();
		// Only broadcasts with exactly this action string reach the receiver once it is
		// registered.
		intentFilter = new IntentFilter("br.com.fenrora.services.AUTO_UPDATE_STEP_COMPLETED");

		// Loaded before paintUI because the painting methods read several user flags (hide masks,
		// license validation type, display options).
		user = SessionUtils.loadUser(getActivity());

		if (taskUri != null) {
			// Must come before setButtonsListeners: the checklist button's visibility depends on
			// the hasChecklist value that this paint sets.
			paintUI(false);
		}

		setButtonsListeners(user);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView called");

		return inflater.inflate(R.layout.fragment_task_details, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().registerReceiver(receiver, intentFilter);
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(receiver);
	}

	/**
	 * With isAutoUpdate true the cards are refreshed but initFragment leaves the current step
	 * fragment in place; false also replaces the step fragment.
	 */
	public void paintUI(boolean isAutoUpdate) {
		Log.d(TAG, "paintUI() called.");
		// Returns without doing anything when the fragment is detached, so a repaint requested
		// after the activity is gone touches no views.
		if (getActivity() == null) {
			Log.d(TAG, "paintUI() called but there is no context activity attached.");
			return;
		}

		// Every column that the populate and set methods below look up must be listed here;
		// getColumnIndexOrThrow throws IllegalArgumentException for a missing column, and
		// getColumnIndex returns -1.
		String[] projection = { "_id",
				"company",
				"product",
				"type",
				"pVehicle",
				"pColor",
				"pOAddress",
				"pOBlock",
				"pORef",
				"pOCity",
				"pDAddress",
				"pDBlock",
				"pDCity",
				"pDRef",
				"pLicense",
				"pStatusMobile",
				"pStatus",
				"timeO",
				"timeI",
				"timeD",
				"hour",
				"number",
				"timeS",
				"timeF",
				"pName",
				"pObs",
				"mobile_auto_update",
				"has_destiny",
				"deadline",
				"pPhone",
				"pCellphone",
				"ServiceDescription",
				"residential",
				"_object",
				"timeADE",
				"has_checklist",
				"checklist_quantity"
		};

		Cursor cursor = getActivity().getContentResolver().query(taskUri,
				projection, null, null, null);
		if (cursor != null) {
			// Only the first row is used; an empty result leaves the views and the fields as the
			// previous paint left them.
			if (cursor.moveToFirst()) {
				String hasDestinyString = cursor.getString(cursor.getColumnIndex("has_destiny"));
				hasDestiny = hasDestinyString.equalsIgnoreCase("SIM");

				residential = cursor.getInt(cursor.getColumnIndexOrThrow("residential"));

				populateStatusCard(cursor, isAutoUpdate);

				// Applies only when the user's flag is 1: a task with empty pStatusMobile and
				// timeO 0 has its origin, destination and route button hidden. Any other task has
				// them revealed. With any other flag value their visibility is left untouched
				// here.
				if (user.getHideOriginDestinyCardBeforeAcceptance() == 1) {
					long timeOrigin = cursor.getLong(cursor.getColumnIndex("timeO"));
					String pStatusMobile = cursor.getString(cursor.getColumnIndex("pStatusMobile"));
					if (pStatusMobile.equalsIgnoreCase("") && timeOrigin == 0) {
						hideDestinyCard();
						hideOriginCard();
						hideTraceRouteButton();
					} else {
						revealOriginCard();
						revealDestinyCard();
						revealTraceRouteButton();
					}
				}

				populateOriginCard(cursor);

				// Runs after the reveal above, so a task without a destination keeps its
				// destination card hidden even when revealDestinyCard just showed it.
				if (hasDestiny) {
					populateDestinyCard(cursor);
				} else {
					hideDestinyCard();
				}

				populateAssistanceInformationCard(cursor);

				populateClientInformationCard(cursor);

				// setHasChecklist must run before populateChecklistExternalIds, which only loads
				// ids when hasChecklist is true.
				setHasChecklist(cursor);
				setChecklistQuantity(cursor);
				populateChecklistExternalIds(cursor);
				// Runs on every paint, so the stored preference always names the task most
				// recently painted.
				setCurrentPositionedService(cursor);
			}
			cursor.close();
		}
	}

	private void populateChecklistExternalIds(Cursor cursor) {
		// Clearing first keeps repeated paints from adding the same ids twice; when hasChecklist
		// is false the list stays empty.
		checklistsExternalId.clear();
		if (hasChecklist) {
			String taskId = cursor.getString(cursor.getColumnIndex("_id"));
			List<Checklist> checklists = new ChecklistHelper(getActivity()).getListByServiceId(taskId);
			if (checklists != null && checklists.size() > 0) {
				for (Checklist checklist : checklists) {
					checklistsExternalId.add(checklist.getExternalId());
					Log.d(TAG, "Checklist external ID: " + checklist.getExternalId());
				}
			}
		}
	}

	private void setCurrentPositionedService(Cursor cursor) {
		long taskId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		// Stores the painted task's id in preferences under this key, overwriting any previous
		// value.
		PreferencesManager.putLong(getActivity(), "pref_current_service_positioned_task_id", taskId);
	}

	private void hideTraceRouteButton() {
		getActivity().findViewById(R.id.button_routes)
				.setVisibility(View.GONE);
	}

	private void revealOriginCard() {
		getActivity().findViewById(R.id.cardview_origin_information)
				.setVisibility(View.VISIBLE);
	}

	private void revealDestinyCard() {
		getActivity().findViewById(R.id.cardview_destiny_information)
				.setVisibility(View.VISIBLE);
	}

	private void revealTraceRouteButton() {
		getActivity().findViewById(R.id.button_routes)
				.setVisibility(View.VISIBLE);
	}

	private void hideOriginCard() {
		getActivity().findViewById(R.id.cardview_origin_information)
				.setVisibility(View.GONE);
	}

	private void hideDestinyCard() {
		getActivity().findViewById(R.id.cardview_destiny_information)
				.setVisibility(View.GONE);
	}

	private void setHasChecklist(Cursor cursor) {
		// Any positive has_checklist value counts as having a checklist; 0 or a negative value
		// does not.
		hasChecklist = cursor.getInt(cursor
				.getColumnIndex("has_checklist")) > 0;
	}

	private void setChecklistQuantity(Cursor cursor) {
		checklistQuantity = cursor.getInt(cursor.getColumnIndex("checklist_quantity"));
	}

	/**
	 * Nothing happens when the activity has no step_progress_bar view; in that case the step
	 * fragment is not replaced either.
	 */
	private void populateStatusCard(Cursor cursor, boolean isAutoUpdate) {
		StepProgressBar stepProgressBar = (StepProgressBar) requireActivity().findViewById(R.id.step_progress_bar);

		if (stepProgressBar != null) {

			Fragment fragment;
			long taskId = cursor.getLong(cursor.getColumnIndex("_id"));
			String pStatusMobile = cursor.getString(cursor.getColumnIndex("pStatusMobile"));
			String pStatus = cursor.getString(cursor.getColumnIndex("pStatus"));
			long timeO = cursor.getLong(cursor.getColumnIndex("timeO"));
			long timeD = cursor.getLong(cursor.getColumnIndex("timeD"));
			long timeI = cursor.getLong(cursor.getColumnIndex("timeI"));
			int mobileAutoUpdate = cursor.getInt(cursor.getColumnIndex("mobile_auto_update"));
			String hasDestinyString = cursor.getString(cursor.getColumnIndex("has_destiny"));
			// Recomputed from the same column as the hasDestiny field in paintUI, so both hold the
			// same value during a paint.
			boolean hasDestiny = hasDestinyString.equalsIgnoreCase("SIM");
			// The global auto-update preference; the auto-navigation fragments are used only when
			// it and the row's mobile_auto_update are both 1.
			int pref_auto_update_enabled = PreferencesManager.getInt(
					getActivity(),
					"pref_auto_update_enabled");

			// Pick the step fragment from the task's status and recorded timestamps
			if (pStatusMobile.equalsIgnoreCase("") && timeO == 0) {
				fragment = new AcceptTask();
				stepProgressBar.setCurrentProgressDot(0);
			} else if (timeI == 0 && pStatus.equalsIgnoreCase("EA")) {
				fragment = new InitTask();
				stepProgressBar.setCurrentProgressDot(0);
			} else if (timeO != 0 && !hasDestiny && pStatus.equalsIgnoreCase("EA")) {
				fragment = new FinishTask();
				stepProgressBar.setCurrentProgressDot(2);
			} else if (timeD != 0 && pStatus.equalsIgnoreCase("EA")) {
				fragment = new FinishTask();
				stepProgressBar.setCurrentProgressDot(2);
			} else if (timeO == 0 && pStatus.equalsIgnoreCase("EA")) {
				if (pref_auto_update_enabled == 1 && mobileAutoUpdate == 1) {
					// Tells the auto-navigation fragment whether an unanswered checklist must be
					// answered at the origin.
					boolean isChecklistsPendingForOrigin = checkIfHasChecklistsPending(String.valueOf(taskId), "AT_ORIGIN");
					fragment = new AutoNavigationToOrigin(isChecklistsPendingForOrigin);
				} else {
					String licenseValidationType = user.getLicenseValidationType();
					Log.d(TAG, "License validation type: " + licenseValidationType);
					if (licenseValidationType.equalsIgnoreCase("NONE")) {
						fragment = new OriginCheckpoint();
					} else {
						fragment = new InformLicense();
					}
				}
				stepProgressBar.setCurrentProgressDot(0);
			} else if (pStatus.equalsIgnoreCase("AC")) {
				if (pref_auto_update_enabled == 1 && mobileAutoUpdate == 1) {
					boolean isChecklistsPendingForOrigin = checkIfHasChecklistsPending(String.valueOf(taskId), "AT_ORIGIN");
					fragment = new AutoNavigationToOrigin(isChecklistsPendingForOrigin);
				} else {
					String licenseValidationType = user.getLicenseValidationType();
					Log.d(TAG, "License validation type: " + licenseValidationType);
					if (licenseValidationType.equalsIgnoreCase("NONE")) {
						fragment = new OriginCheckpoint();
					} else {
						fragment = new InformLicense();
					}
				}
				stepProgressBar.setCurrentProgressDot(0);
			} else if (pStatus.equalsIgnoreCase("EA") && timeD == 0) {
				if (pref_auto_update_enabled == 1 && mobileAutoUpdate == 1) {
					boolean isChecklistsPendingForDestiny = checkIfHasChecklistsPending(String.valueOf(taskId), "AT_DESTINY");
					fragment = new AutoNavigationToDestiny(isChecklistsPendingForDestiny);
				} else {
					fragment = new DeliverCar();
				}
				stepProgressBar.setCurrentProgressDot(1);
			} else if (pStatus.equalsIgnoreCase("EN")) {
				fragment = new FinishTask();
				stepProgressBar.setCurrentProgressDot(2);
			} else if (pStatus.equalsIgnoreCase("OK")) {
				fragment = new TaskAccomplished();
				stepProgressBar.setCurrentProgressDot(3);
			} else if (pStatus.equalsIgnoreCase("JL")) {
				fragment = new TaskAccomplished();
				stepProgressBar.setCurrentProgressDot(3);
			} else {
				fragment = new AcceptTask();
				stepProgressBar.setCurrentProgressDot(0);
			}

			initFragment(fragment, isAutoUpdate);
		}
	}

	/**
	 * Returns true at the first checklist whose answer-mandatory moment equals checkAt and that is
	 * not yet answered. Checklists with a null moment, or a moment for another step, never count.
	 */
	private boolean checkIfHasChecklistsPending(String taskId, String checkAt) {
		List<Checklist> checklists = new ChecklistHelper(getActivity()).getListByServiceId(taskId);
		for (Checklist checklist : checklists) {
			if (checklist.getAnswerMandatory() != null
					&& checklist.getAnswerMandatory().equals(checkAt)
					&& !checklist.isAnswered()) {
				return true;
			}
		}
		return false;
	}

	private void populateAssistanceInformationCard(Cursor cursor) {

		TextView infoLabelCompany = (TextView) getActivity().findViewById(
				R.id.inf_label_company);
		TextView textViewCompany = (TextView) getActivity().findViewById(
				R.id.label_company);
		TextView textViewProduct = (TextView) getActivity().findViewById(
				R.id.label_product);
		TextView textViewNumber = (TextView) getActivity().findViewById(
				R.id.label_number);
		TextView textViewTaskTime = (TextView) getActivity().findViewById(
				R.id.label_task_time);
		TextView textViewDeadline = (TextView) getActivity().findViewById(
				R.id.label_deadline);
		TextView textViewType = (TextView) getActivity().findViewById(
				R.id.label_type);
		TextView serviceDescriptionLabel = (TextView) getActivity().findViewById(
				R.id.label_service_description);
		RelativeLayout serviceDescriptionContainer = (RelativeLayout) getActivity().findViewById(
				R.id.service_description_info);

		String company = cursor.getString(cursor.getColumnIndexOrThrow("company"));
		String product = cursor.getString(cursor.getColumnIndexOrThrow("product"));
		String type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
		String serviceDescription = cursor.getString(cursor.getColumnIndexOrThrow("ServiceDescription"));
		String number = cursor.getString(cursor.getColumnIndexOrThrow("number"));
		String deadline = cursor.getString(cursor.getColumnIndex("deadline"));
		long timeS = cursor.getLong(cursor.getColumnIndex("timeS"));
		long timeADE = cursor.getLong(cursor.getColumnIndex("timeADE"));

		// The displayed title is the segment after the first "-": "12-Company" gives "Company",
		// "a-b-c" gives "b", and a value without "-" is shown whole. The same rule applies to
		// product, type and service description.
		String[] companyItems = company.split("-");

		String companyTitle = companyItems.length == 1 ? companyItems[0] : companyItems[1];

		String[] productItems = product.split("-");

		String productTitle = productItems.length == 1 ? productItems[0] : productItems[1];

		String[] typeItems = type.split("-");


		String typeTitle = typeItems.length == 1 ? typeItems[0] : typeItems[1];

		String[] serviceDescriptionItems = serviceDescription.split("-");

		String serviceDescriptionTitle = serviceDescriptionItems.length == 1
				? serviceDescriptionItems[0]
				: serviceDescriptionItems[1];

		String scheduledTime;

		// A deadline equal to the localized scheduled-task string selects the scheduled formats;
		// any other value is treated as a number of minutes.
		if (deadline.equalsIgnoreCase(getString(R.string.scheduled_task))) {
			// valueOf throws IllegalArgumentException for a name not in ScheduledTimeFormatType;
			// only an empty value falls back to DEFAULT.
			String scheduledTimeFormat = user.getScheduledTimeFormat().toUpperCase();

			ScheduledTimeFormatType scheduledTimeFormatType = TextUtils.isEmpty(scheduledTimeFormat) ?
					ScheduledTimeFormatType.DEFAULT : ScheduledTimeFormatType.valueOf(scheduledTimeFormat);
			SimpleDateFormat fullDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
			SimpleDateFormat dayMonthAndTimeFormat = new SimpleDateFormat("dd/MM HH:mm");
			SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
			SimpleDateFormat dayMonthFormat = new SimpleDateFormat("dd/MM");

			// timeADE and timeS hold seconds, so they are multiplied by 1000L into milliseconds;
			// the long literal keeps the product from overflowing int arithmetic.
			Date deadlineDate = new Date((timeADE * 1000L));
			Date terminalServiceDate = new Date((timeS * 1000L));

			switch (scheduledTimeFormatType) {
				case DEFAULT:
					// DEFAULT shows the day, month and start time, then only the end time, in the
					// form "dd/MM HH:mm - HH:mm".
					scheduledTime = dayMonthAndTimeFormat.format(deadlineDate) + " - " + timeFormat.format(terminalServiceDate);
					break;
				case SHOW_INIT_ONLY:
					scheduledTime = fullDateFormat.format(deadlineDate);
					break;
				case SHOW_END_ONLY:
					scheduledTime = fullDateFormat.format(terminalServiceDate);
					break;
				case SHOW_NOTHING:
					scheduledTime = dayMonthFormat.format(deadlineDate);
					break;
				default:
					scheduledTime = dayMonthAndTimeFormat.format(deadlineDate) + " - " + timeFormat.format(terminalServiceDate);
			}
		} else {
			// A non-scheduled task shows its timeS moment as a full date and time, using the
			// device's default time zone.
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
			Date operationTime = new Date((timeS * 1000L));
			scheduledTime = sdf.format(operationTime);
		}

		int pref_hide_classified_info = PreferencesManager.getInt(getActivity(),
				"pref_hide_classified_information");

		// When the preference is 1, the task number is replaced by the not-informed text below.
		boolean isHideClassifiedInfo = pref_hide_classified_info == 1;

		String deadlineString = getString(R.string.scheduled_task);
		if (!deadline.equalsIgnoreCase(deadlineString)) {
			// A minutes value of "30" is shown as "30 min"; a scheduled task keeps the
			// scheduled-task text itself.
			deadlineString = deadline + " min";
		}

		if (isHideClassifiedInfo) {
			number = getResources().getString(R.string.content_not_informed);
		}

		Log.d(TAG, "Hide Field Mask: " + user.getHideFieldsMask());
		// Bit 0 of the mask hides the company row: mask 5 (binary 101) gives 1 and hides it, mask
		// 6 (binary 110) gives 0 and shows it.
		int hideCompany = user.getHideFieldsMask() & 1;

		Log.d(TAG, "Hide Field Mask Result: " + hideCompany);

		if (hideCompany == 1) {
			textViewCompany.setVisibility(View.GONE);
			infoLabelCompany.setVisibility(View.GONE);
		} else {
			fillTextViewOrHide(textViewCompany, infoLabelCompany, companyTitle);
		}

		textViewProduct.setText(productTitle);
		textViewType.setText(typeTitle);
		textViewNumber.setText(number);
		textViewTaskTime.setText(scheduledTime);
		textViewDeadline.setText(deadlineString);

		int showServiceDescription = user.getShowServiceDescription();

		Log.d(TAG, "Show Service Description: " + showServiceDescription);

		// The container is hidden when the user's flag is 0 or the title is empty; the else branch
		// only sets text and never makes the container visible again.
		if (showServiceDescription == 0 || serviceDescriptionTitle.isEmpty()) {
			serviceDescriptionContainer.setVisibility(View.GONE);
		} else {
			serviceDescriptionLabel.setText(serviceDescriptionTitle);
		}
	}

	private void populateClientInformationCard(Cursor cursor) {
		TextView serviceTitle = (TextView) getActivity().findViewById(
				R.id.service_title);
		TextView infoLabelClientName = (TextView) getActivity().findViewById(
				R.id.inf_label_name);
		TextView textViewClientName = (TextView) getActivity().findViewById(
				R.id.label_name);
		TextView infoLabelClientPhone = (TextView) getActivity().findViewById(
				R.id.inf_label_phone);
		TextView infoLabelClientCellPhone = (TextView) getActivity().findViewById(
				R.id.inf_label_cellphone);
		TextView textViewClientPhone = (TextView) getActivity().findViewById(
				R.id.label_phone);
		TextView textViewClientCellPhone = (TextView) getActivity().findViewById(
				R.id.label_cellphone);
		TextView infoLabelVehicle = (TextView) getActivity().findViewById(
				R.id.inf_label_vehicle);
		TextView textViewVehicle = (TextView) getActivity().findViewById(
				R.id.label_vehicle);
		TextView infoLabelColor = (TextView) getActivity().findViewById(
				R.id.inf_label_color);
		TextView textViewColor = (TextView) getActivity().findViewById(
				R.id.label_color);
		TextView infoLabelLicense = (TextView) getActivity().findViewById(
				R.id.inf_license);
		TextView textViewLicense = (TextView) getActivity().findViewById(
				R.id.label_license);
		TextView infoLabelObject = (TextView) getActivity().findViewById(
				R.id.inf_object);
		TextView textViewObject = (TextView) getActivity().findViewById(
				R.id.label_object);
		TextView textViewObservation = (TextView) getActivity().findViewById(
				R.id.label_observation);

		String title = getServiceTitle(cursor);
		String vehicle = cursor.getString(cursor.getColumnIndexOrThrow("pVehicle"));
		String name = cursor.getString(cursor.getColumnIndexOrThrow("pName"));
		String license = cursor.getString(cursor.getColumnIndexOrThrow("pLicense"));
		String color = cursor.getString(cursor.getColumnIndexOrThrow("pColor"));
		String observation = cursor.getString(cursor.getColumnIndexOrThrow("pObs"));
		String phone = cursor.getString(cursor.getColumnIndexOrThrow("pPhone"));
		String cellPhone = cursor.getString(cursor.getColumnIndexOrThrow("pCellphone"));
		String object = cursor.getString(cursor.getColumnIndexOrThrow("_object"));

		Log.i(TAG, "PHONE: " + phone);
		// Only non-empty numbers are formatted; an empty number passes through unchanged, so
		// fillTextViewOrHide can hide its row.
		String clientPhoneFormatted = !TextUtils.isEmpty(phone) ? formatPhone(phone) : phone;
		String clientCellPhoneFormatted = !TextUtils.isEmpty(cellPhone) ? formatPhone(cellPhone) : cellPhone;

		// An "NI" plate, matched ignoring case, is shown as the localized not-informed text
		// instead.
		if (license.equalsIgnoreCase("NI")) {
			license = getResources().getString(R.string.content_not_informed);
		}

		serviceTitle.setText(title);

		fillTextViewOrHide(textViewClientName, infoLabelClientName, name);
		fillTextViewOrHide(textViewClientPhone, infoLabelClientPhone, clientPhoneFormatted);
		fillTextViewOrHide(textViewClientCellPhone, infoLabelClientCellPhone, clientCellPhoneFormatted);
		fillTextViewOrHide(textViewVehicle, infoLabelVehicle, vehicle);
		fillTextViewOrHide(textViewLicense, infoLabelLicense, license);
		fillTextViewOrHide(textViewColor, infoLabelColor, color);
		fillTextViewOrHide(textViewObject, infoLabelObject, object);
		// Unlike the rows above, an empty observation is not hidden; it shows "N/A".
		setTextViewContent(textViewObservation, observation);

		// Linkify scans the text already in the view, so these calls must follow the
		// fillTextViewOrHide calls that set the phone text.
		formatPhoneToClickableLink(textViewClientPhone);
		formatPhoneToClickableLink(textViewClientCellPhone);
	}

	/**
	 * Priority of the title: pName when the user's display-name flag is 1; otherwise, for
	 * residential tasks, ServiceDescription, falling back to pName when that is null or empty;
	 * otherwise pVehicle. An empty result becomes a fixed placeholder text.
	 */
	private String getServiceTitle(Cursor cursor) {
		int residential = cursor.getInt(cursor.getColumnIndexOrThrow("residential"));
		String serviceLabel;

		if (user.getDisplayNameOnMainList() == 1) {
			serviceLabel = cursor.getString(cursor.getColumnIndexOrThrow("pName"));
		} else {
			if (residential == 1) {
				String serviceDescription = cursor.getString(cursor.getColumnIndexOrThrow("ServiceDescription"));
				if (serviceDescription == null || serviceDescription.equals("")) {
					serviceDescription = cursor.getString(cursor.getColumnIndexOrThrow("pName"));
				}
				serviceLabel = serviceDescription;
			} else {
				serviceLabel = cursor.getString(cursor.getColumnIndexOrThrow("pVehicle"));
			}
		}

		if (serviceLabel.isEmpty()) {
			serviceLabel = "NÃO INFORMADO";
		}

		Log.d(TAG, "residential: " + residential);
		Log.d(TAG, "serviceLabel: " + serviceLabel);

		return serviceLabel;
	}

	private void formatPhoneToClickableLink(TextView textViewPhone) {
		if (textViewPhone == null) {
			return;
		}
		// Turns phone-shaped text into tel: links; setMovementMethod is what makes those link
		// spans respond to taps.
		Linkify.addLinks(textViewPhone, Patterns.PHONE, "tel:", Linkify.sPhoneNumberMatchFilter, Linkify.sPhoneNumberTransformFilter);
		textViewPhone.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Formats by length alone and never strips characters: "11987654321" gives "(11) 98765-4321",
	 * "1134567890" gives "(11) 3456-7890", 8 characters "34567890" give "3456-7890", 9 give a 5-4
	 * split, and any other length is returned unchanged.
	 */
	private String formatPhone(String phone) {
		if (phone.length() == 11) {
			return "(" + phone.substring(0, 2) + ") " +
					phone.substring(2, 7) + "-" + phone.substring(7, 11);
		} else if (phone.length() == 10) {
			return "(" + phone.substring(0, 2) + ") " +
					phone.substring(2, 6) + "-" + phone.substring(6, 10);
		} else if (phone.length() == 8) {
			return phone.substring(0, 4) + "-" + phone.substring(4, 8);
		} else if (phone.length() == 9) {
			return phone.substring(0, 5) + "-" + phone.substring(5, 9);
		}
		return phone;
	}

	private void populateOriginCard(Cursor cursor) {
		TextView textViewOriginAddress = (TextView) getActivity().findViewById(R.id.origin_address);
		TextView textViewOriginReference = (TextView) getActivity().findViewById(R.id.origin_reference);

		View containerRefOrigin = getActivity().findViewById(R.id.ref_origem_info);

		String address = cursor.getString(cursor.getColumnIndexOrThrow("pOAddress"));
		String block = cursor.getString(cursor.getColumnIndexOrThrow("pOBlock"));
		String city = cursor.getString(cursor.getColumnIndexOrThrow("pOCity"));
		String reference = cursor.getString(cursor.getColumnIndexOrThrow("pORef"));

		populateAddressLabel(textViewOriginAddress, address, block, city);

		// An empty reference hides the whole reference container; nothing here shows it again on a
		// later paint.
		setTextViewContent(textViewOriginReference, reference, containerRefOrigin);
	}

	private void populateDestinyCard(Cursor cursor) {
		TextView textViewDestinyAddress = (TextView) getActivity().findViewById(R.id.destiny_address);
		TextView textViewDestinyReference = (TextView) getActivity().findViewById(R.id.destiny_reference);

		View containerRefDestiny = getActivity().findViewById(R.id.ref_destino_info);

		String address = cursor.getString(cursor.getColumnIndexOrThrow("pDAddress"));
		String block = cursor.getString(cursor.getColumnIndexOrThrow("pDBlock"));
		String city = cursor.getString(cursor.getColumnIndexOrThrow("pDCity"));
		String reference = cursor.getString(cursor.getColumnIndexOrThrow("pDRef"));

		populateAddressLabel(textViewDestinyAddress, address, block, city);

		setTextViewContent(textViewDestinyReference, reference, containerRefDestiny);
	}

	/**
	 * Null or empty parts are skipped. The first remaining part starts the title and each later
	 * one is appended after " - ", so "Rua X", "", "Cidade" gives "Rua X - Cidade". A later part
	 * equal to the first restarts the title at that part.
	 */
	private void populateAddressLabel(TextView textViewAddress, String address, String block, String city) {
		String addressTitle = "";
		List<String> locationAddress = new ArrayList<>();

		if (address != null && !address.isEmpty() && !TextUtils.isEmpty(address)) {
			locationAddress.add(address);
		}

		if (block != null && !block.isEmpty() && !TextUtils.isEmpty(block)) {
			locationAddress.add(block);
		}

		if (city != null && !city.isEmpty() && !TextUtils.isEmpty(city)) {
			locationAddress.add(city);
		}

		for (String location : locationAddress) {
			if (locationAddress.size() == 1) {
				addressTitle = location;
			} else if (location.equals(locationAddress.get(0))) {
				addressTitle = location;
			} else {
				addressTitle += " - " + location;
			}
		}

		textViewAddress.setText(addressTitle);
	}

	/**
	 * On empty content the container is set to GONE and the old text is left in the view.
	 */
	public void setTextViewContent(TextView textView, String content, View container) {
		if (!content.isEmpty()) {
			textView.setText(content);
		} else {
			container.setVisibility(View.GONE);
		}
	}

	/**
	 * Empty content is shown as the literal "N/A" instead of hiding the view.
	 */
	public void setTextViewContent(TextView textView, String content) {
		if (!content.isEmpty()) {
			textView.setText(content);
		} else {
			textView.setText("N/A");
		}
	}

	private void setButtonsListeners(User user) {
		ImageView checklistButton = (ImageView) getActivity().findViewById(
				R.id.button_checklist);

		// Decided once from the first paint's hasChecklist; a task that has no checklist loses its
		// button for the life of this view.
		if (hasChecklist) {
			checklistButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					navigateChecklist();
				}
			});
		} else {
			checklistButton.setVisibility(View.GONE);
		}

		ImageView routeButton = (ImageView) getActivity().findViewById(
				R.id.button_routes);

		routeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// hasDestiny is read when tapped: without a destination the tap goes straight to
				// origin navigation, otherwise a dialog offers origin or destination.
				if (!hasDestiny) {
					navigateToOrigin();
				} else {
					showRoutesDialog();
				}
			}
		});

		ImageView messagesButton = (ImageView) getActivity().findViewById(
				R.id.button_messages);

		messagesButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				navigateChat();
			}
		});

		MessagesHelper messagesHelper = new MessagesHelper(getActivity());
		AudioMessagesHelper audioMessagesHelper = new AudioMessagesHelper(getActivity());

		TextView txtViewNewMsgNotification = (TextView) getActivity().findViewById(
				R.id.icon_notification_new_message);

		// Long.valueOf throws NumberFormatException if the URI's last segment is not numeric; a
		// count of 0 or less hides the badge.
		int totalNewMessages = messagesHelper.getMessagesNumberForTask(Long.valueOf(taskUri.getLastPathSegment()));

		if (totalNewMessages > 0) {
			txtViewNewMsgNotification.setVisibility(View.VISIBLE);
			txtViewNewMsgNotification.setText(String.valueOf(totalNewMessages));
		} else {
			txtViewNewMsgNotification.setVisibility(View.GONE);
		}

		ImageView photosButton = (ImageView) getActivity().findViewById(
				R.id.button_photo_gallery);

		if (!user.isPhotoEnabled()) {
			photosButton.setVisibility(View.GONE);
		} else {
			photosButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					navigatePhotoGallery();
				}
			});
		}

		TextView buttonKmControl = (TextView) getActivity().findViewById(
				R.id.button_km_control);

		buttonKmControl.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showKmControlDialog();
			}
		});
	}

	public void showKmControlDialog() {
		final Dialog dialog = new Dialog(getActivity());
		dialog.setContentView(R.layout.dialog_km_control);

		final EditText editTextInitialKm = (EditText) dialog.findViewById(R.id.editTextInitialKm);
		// The watchers are attached before the stored values are written, so loaded kilometres are
		// shown already grouped.
		setThousandSeparator(editTextInitialKm);
		final EditText editTextFinalKm = (EditText) dialog.findViewById(R.id.editTextFinalKm);
		setThousandSeparator(editTextFinalKm);

		String[] projection = { "KMI",
				"KMF" };

		Cursor cursor = getActivity().getContentResolver().query(taskUri,
				projection, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();

			// KMI and KMF are read as ints, so a stored null comes back as 0 and is shown as "0".
			editTextInitialKm.setText(String.valueOf(
					cursor.getInt(cursor.getColumnIndexOrThrow(
							"KMI"))));
			editTextFinalKm.setText(String.valueOf(
					cursor.getInt(cursor.getColumnIndexOrThrow(
							"KMF"))));
			Log.d(TAG, "KMF: " + cursor.getInt(cursor.getColumnIndexOrThrow(
					"KMF")));
		}

		cursor.close();

		TextView save = (TextView) dialog.findViewById(R.id.save_button);

		save.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Separators are stripped before parsing; an empty field counts as 0, and
				// non-numeric text throws NumberFormatException out of the click handler.
				Integer finalKm = removeThousandSeparators(editTextFinalKm.getText().toString());
				Integer initialKm = removeThousandSeparators(editTextInitialKm.getText().toString());
				insertKmControl(initialKm, finalKm);
				dialog.dismiss();
			}
		});

		TextView cancel = (TextView) dialog.findViewById(R.id.cancel_button);

		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	private void showRoutesDialog() {
		final Dialog dialog = new Dialog(getActivity());
		dialog.setContentView(R.layout.dialog_routes);

		dialog.findViewById(R.id.card_origin).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View view) {
						 navigateToOrigin();
						dialog.dismiss();
					}
				});
		dialog.findViewById(R.id.card_destiny).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View view) {
						 navigateToDestiny();
						dialog.dismiss();
					}
				});

		// The transparent window background lets the dialog layout's own cards show without the
		// default dialog frame.
		dialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);

		dialog.show();
	}

	protected void initFragment(Fragment fragment, boolean isAutoUpdate) {
		// Auto-update repaints never swap the step fragment, and no commit is attempted on a
		// finishing activity. The child fragment manager places the step inside this fragment's
		// detail_fragment container.
		if (!isAutoUpdate && !requireActivity().isFinishing()) {
			getChildFragmentManager()
					.beginTransaction()
					.replace(R.id.detail_fragment, fragment)
					.commit();
		}
	}

	@Override
	public void onCarDelivered() {
		// An unanswered checklist required at the destination shows the blocking dialog and stops
		// before any write.
		if (checkIfTaskCannotContinueByAnswerMandatory("AT_DESTINY")) { return; }
		// The row is written before the update service is started, and the screen then returns to
		// the task list.
		updateDeliverCarAction();
		synchronizeWithExternalDb();

		FragmentManager fragmentManager = getFragmentManager();
		TasksList tasksList = new TasksList();
		fragmentManager.beginTransaction().replace(R.id.container, tasksList)
				.commit();
	}

	private void updateDeliverCarAction() {
		Date time_D = new Date();
		// Milliseconds are integer-divided down to whole seconds, e.g. 5,999 ms gives 5, matching
		// the second-based time columns read in paintUI.
		long timeStamp = time_D.getTime() / 1000;
		Log.i(TAG, "Timestamp Time_D: " + timeStamp);

		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		String time_D_Formatted = formatter.format(time_D);

		ContentValues contentValues = new ContentValues();

		contentValues.put("timeD", timeStamp);
		contentValues.put("timeDSync", 0);

		getActivity().getContentResolver()
				.update(taskUri, contentValues, null, null);
	}

	/**
	 * Writes timeD alone without touching timeDSync; the origin callbacks call it for tasks with
	 * no destination, so the row also carries a delivery time.
	 */
	private void updateDeliverCarInternalDb() {
		Date time_D = new Date();
		long timeStamp = time_D.getTime() / 1000;

		ContentValues contentValues = new ContentValues();

		contentValues.put("timeD", timeStamp);

		getActivity().getContentResolver()
				.update(taskUri, contentValues, null, null);
	}

	private void sendFinishTask() {
		Date timeF = new Date();
		long timeStamp = timeF.getTime() / 1000;
		Log.i(TAG, "Timestamp Time_F: " + timeStamp);

		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		String timeFFormatted = formatter.format(timeF);

		ContentValues contentValues = new ContentValues();

		contentValues.put("timeF", timeStamp);
		contentValues.put("timeFSync", 0);

		// A "JL" status makes the next status-card paint choose TaskAccomplished at dot 3.
		contentValues.put("pStatus", "JL");
		contentValues.put("pStatusSync", 0);

		getActivity().getContentResolver()
				.update(taskUri, contentValues, null, null);

		synchronizeWithExternalDb();

		FragmentManager fragmentManager = getFragmentManager();
		TasksList tasksList = new TasksList();
		fragmentManager.beginTransaction().replace(R.id.container, tasksList)
				.commit();

	}

	private void synchronizeWithExternalDb() {
		int version = Build.VERSION.SDK_INT;
		Log.d(TAG, "Android SDK Version: " + version);
		Intent intent;

		// From API 26 (Android 8) the platform restricts starting background services, so work
		// goes through UpdateTasks_v26.enqueueWork; older versions use startService.
		if (version >= Build.VERSION_CODES.O) {
			Log.i(TAG, "Starting UpdateTasks");
			intent =  new Intent(getActivity(),
					UpdateTasks_v26.class);
			UpdateTasks_v26.enqueueWork(getActivity(), intent);
		} else {
			Log.i(TAG, "Starting UpdateTasks");
			intent =  new Intent(getActivity(),
					UpdateTasks.class);
			getActivity().startService(intent);
		}
	}

	private void updateInformLicenseAction(String licensePlate) {
		Date timeO = new Date();
		long timeStamp = timeO.getTime() / 1000;

		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		String time_O_Formatted = formatter.format(timeO);

		ContentValues contentValues = new ContentValues();

		// Setting "EA" with timeO recorded moves the status card past the origin branches on the
		// next paint.
		contentValues.put("pStatus", "EA");
		contentValues.put("pStatusSync", 0);
		contentValues.put("timeO", timeStamp);
		contentValues.put("timeOSync", 0);
		contentValues.put("pLicense", licensePlate);
		contentValues.put("pLicenseSync", 0);

		getActivity().getContentResolver()
				.update(taskUri, contentValues, null, null);
	}

	protected void insertKmControl(int kmi, int kmf) {
		// Only a positive final reading below the initial one is rejected with a toast and nothing
		// is saved. Example: kmi 1200, kmf 1150 gives the toast; kmi 1200, kmf 1350 stores KMT
		// 150.
		if (kmf < kmi && kmf > 0) {
			Toast.makeText(getActivity(),
					"Por favor, verifique a quilometragem", Toast.LENGTH_SHORT)
					.show();
		} else {
			ContentValues contentValues = new ContentValues();

			contentValues.put("KMI", kmi);
			contentValues.put("KMISync", 0);
			contentValues.put("KMF", kmf);
			contentValues.put("KMFSync", 0);
			contentValues.put("KMT", kmf - kmi);
			contentValues.put("KMTSync", 0);

			getActivity().getContentResolver().update(taskUri, contentValues, null, null);
			// Sync starts only after a successful local write; the rejected branch writes nothing
			// and starts no sync.
			synchronizeWithExternalDb();
		}
	}

	@Override
	public void taskAccepted() {
		// The beeper is stopped first, then the row is written, and the sync service is started
		// only after that write.
		stopBeeper();
		updateAcceptTaskAction();

		synchronizeWithExternalDb();

		PreferencesManager.putInt(getActivity(),
				"pref_section_selected", 1);
		// Unlike the other callbacks, acceptance stays on this screen. After the write,
		// pStatusMobile is "ACEITO" and pStatus "EA", so with timeI still 0 the repaint picks
		// InitTask.
		paintUI(false);
	}

	private void stopBeeper() {
		// The beeper service is started with its stop action rather than stopped directly, so the
		// beeper service handles the stop itself.
		Intent intentEventText = new Intent(getActivity(), Beeper.class);
		intentEventText.setAction("br.com.fenrora.services.beeper.ACTION_STOP");
		getActivity().startService(intentEventText);
	}

	private void updateAcceptTaskAction() {
		Date timeA = new Date();
		long timeStamp = timeA.getTime() / 1000;
		Log.i(TAG, "Timestamp Time_F: " + timeStamp);

		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		String timeAFormatted = formatter.format(timeA);

		ContentValues contentValues = new ContentValues();

		contentValues.put("timeA", timeStamp);
		contentValues.put("timeASync", 0);

		contentValues.put("pStatusMobile", "ACEITO");
		contentValues.put("pStatusMobileSync", 0);

		contentValues.put("pStatus", "EA");
		contentValues.put("pStatusSync", 0);

		getActivity().getContentResolver()
				.update(taskUri, contentValues, null, null);
	}

	@Override
	public void taskRejected() {
		stopBeeper();
		ContentValues contentValues = new ContentValues();

		// Only pStatusMobile changes; pStatus is left as it was before the rejection is synced.
		contentValues.put("pStatusMobile", "RECUSADO");
		contentValues.put("pStatusMobileSync", 0);

		getActivity().getContentResolver()
				.update(taskUri, contentValues, null, null);

		synchronizeWithExternalDb();

		Toast.makeText(getActivity(), "Serviço recusado", Toast.LENGTH_SHORT)
				.show();

		FragmentManager fragmentManager = getFragmentManager();
		TasksList tasksList = new TasksList();
		fragmentManager.beginTransaction().replace(R.id.container, tasksList)
				.commit();
	}

	public void navigateChecklist() {
		// Navigation needs at least one downloaded id, a locally stored first checklist, and at
		// least checklistQuantity ids. Example: checklistQuantity 2 with one id downloaded shows
		// the not-downloaded toast.
		if (checklistsExternalId.size() > 0) {
			Checklist checklist = new ChecklistHelper(getActivity()).get(
					checklistsExternalId.get(0));
			NavigationUtils.resetScrollPosition(getActivity());
			if (checklist != null
					&& checklistsExternalId.size() >= checklistQuantity) {
				if (checklist != null && checklistsExternalId.size() == 1) {
					TaskUtils taskUtils = new TaskUtils(getActivity());
					// A single checklist opens directly, but only when TaskUtils allows answering
					// it at the task's current step; otherwise TaskUtils shows its own dialog.
					if (taskUtils.isChecklistAllowedToAudit(
							checklist.getAnswerMandatory(), checklist.isAnswerBefore(), taskUri)) {
						FragmentManager fragmentManager = getFragmentManager();
						ChecklistFragment checklistFragment = new ChecklistFragment();
						Bundle bundle = new Bundle();
						bundle.putLong("task_id", checklist.getServiceId());
						bundle.putString("checklist_id", checklist.getExternalId());
						bundle.putString("origin", "task");
						checklistFragment.setArguments(bundle);
						fragmentManager.beginTransaction()
								.replace(R.id.container, checklistFragment)
								.commit();
					} else {
						taskUtils.showChecklistNotAllowedDialog(checklist.getAnswerMandatory());
					}
				} else if (checklist != null && checklistsExternalId.size() > 1) {
					FragmentManager fragmentManager = getFragmentManager();
					ChecklistsFragment checklistsFragment = new ChecklistsFragment();
					Bundle bundle = new Bundle();
					bundle.putLong("task_id", Long.valueOf(taskUri.getLastPathSegment()));
					bundle.putStringArrayList("checklists_id", checklistsExternalId);
					bundle.putParcelable("vnd.android.cursor.item/task", taskUri);
					checklistsFragment.setArguments(bundle);
					fragmentManager.beginTransaction()
							.replace(R.id.container, checklistsFragment)
							.commit();
				}
			} else {
				Toast.makeText(getActivity(), R.string.checklist_not_downloaded, Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(getActivity(), R.string.checklist_not_downloaded, Toast.LENGTH_SHORT).show();
		}
	}

	public void navigateChat() {
		FragmentManager fragmentManager = getFragmentManager();
		ListMessages listMessages = new ListMessages();
		Bundle bundle = new Bundle();
		bundle.putLong("task_id", Long.valueOf(taskUri.getLastPathSegment()));
		listMessages.setArguments(bundle);
		fragmentManager.beginTransaction()
				.replace(R.id.container, listMessages).commit();
	}

	public void navigatePhotoGallery() {
		FragmentManager fragmentManager = getFragmentManager();
		PhotoGallery photoGallery = new PhotoGallery();
		Bundle bundle = new Bundle();
		bundle.putLong("task_id", Long.valueOf(taskUri.getLastPathSegment()));
		bundle.putString("client_id", user.getClientId());
		photoGallery.setArguments(bundle);
		fragmentManager.beginTransaction()
				.replace(R.id.container, photoGallery).commit();
	}

	public void navigateToOrigin() {
		try {
			// A missing task row raises TaskCoordinateNotFoundException, whose message is shown as
			// a toast instead of starting navigation.
			String destinationAddress = getTaskOriginAddress(taskUri);
			startNavigationToAddress(destinationAddress);
		} catch (TaskCoordinateNotFoundException e) {
			Log.e(TAG, e.getMessage());
			Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT)
					.show();
		}
	}

	public void navigateToDestiny() {
		try {
			String destinationAddress = getTaskDestinyAddress(taskUri);
			startNavigationToAddress(destinationAddress);
		} catch (TaskCoordinateNotFoundException e) {
			Log.e(TAG, e.getMessage());
			Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT)
					.show();
		}
	}

	private void startNavigationToAddress(String destinationAddress) {
		String mapPackage;

		int pref_chosen_map_app = PreferencesManager.getInt(getActivity(),
				"pref_chosen_map_app");

		// Value 2 selects the Waze URL prefix; 1 and any other value, including an unset
		// preference, select the Google Maps prefix.
		switch (pref_chosen_map_app) {
			case 1:
				mapPackage = "http://maps.google.com/maps?daddr=";
				break;
			case 2:
				mapPackage = "https://waze.com/ul?q=";
				break;
			default:
				mapPackage = "http://maps.google.com/maps?daddr=";
		}

		// The address text is appended directly to the prefix, and ACTION_VIEW lets the system
		// pick the app that handles the resulting URI.
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(
				mapPackage + destinationAddress));

		startActivity(intent);
	}

	/**
	 * Unlike populateAddressLabel, all three parts are always joined: "Rua A", "Centro", "Cidade"
	 * gives "Rua A - Centro - Cidade", and empty parts leave bare separators.
	 */
	private String getTaskOriginAddress(Uri taskUri)
			throws TaskCoordinateNotFoundException {
		String[] projection = { "_id",
				"pOAddress",
				"pOBlock",
				"pOCity" };

		Cursor cursor = getActivity().getContentResolver().query(taskUri,
				projection, null, null, null);

		// The cursor is closed on both paths before returning or throwing.
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();

			String address = cursor.getString(cursor
					.getColumnIndex("pOAddress"));
			String block = cursor.getString(cursor
					.getColumnIndex("pOBlock"));
			String city = cursor.getString(cursor
					.getColumnIndex("pOCity"));
			Log.i(TAG, "Latitude: " + address);
			Log.i(TAG, "Block: " + block);
			Log.i(TAG, "City: " + city);

			cursor.close();

			return address + " - " + block + " - " + city;
		} else {
			if (cursor != null) {
				cursor.close();
			}
			throw new TaskCoordinateNotFoundException(
					"Não foi possível encontrar o endereço de origem");
		}
	}

	/**
	 * Same joining and exception rules as the origin lookup, applied to the destination columns.
	 */
	private String getTaskDestinyAddress(Uri taskUri)
			throws TaskCoordinateNotFoundException {
		String[] projection = { "_id",
				"pDAddress",
				"pDBlock",
				"pDCity" };

		Cursor cursor = getActivity().getContentResolver().query(taskUri,
				projection, null, null, null);

		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();

			String address = cursor.getString(cursor
					.getColumnIndex("pDAddress"));
			String block = cursor.getString(cursor
					.getColumnIndex("pDBlock"));
			String city = cursor.getString(cursor
					.getColumnIndex("pDCity"));
			Log.i(TAG, "Latitude: " + address);
			Log.i(TAG, "Block: " + block);
			Log.i(TAG, "City: " + city);

			cursor.close();

			return address + " - " + block + " - " + city;
		} else {
			if (cursor != null) {
				cursor.close();
			}
			throw new TaskCoordinateNotFoundException(
					"Não foi possível encontrar o endereço de origem");
		}
	}

	/**
	 * Reads the stored origin latitude and longitude as doubles from the task row; throws when the
	 * query returns no row.
	 */
	private LatLng getTaskOriginCoordinates(Uri taskUri)
			throws TaskCoordinateNotFoundException {

		String[] projection = { "_id",
				"POLat", "POLong" };

		Cursor cursor = getActivity().getContentResolver().query(taskUri,
				projection, null, null, null);

		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();

			double latitude = cursor.getDouble(cursor
					.getColumnIndex("POLat"));
			double longitude = cursor.getDouble(cursor
					.getColumnIndex("POLong"));
			Log.i(TAG, "Latitude: " + latitude);
			Log.i(TAG, "Longitude: " + longitude);

			cursor.close();

			return new LatLng(latitude, longitude);

		} else {
			if (cursor != null) {
				cursor.close();
			}
			throw new TaskCoordinateNotFoundException(
					"Não foi possível encontrar coordenadas para o endereço de origem");
		}
	}

	/**
	 * Destination counterpart of the origin coordinate lookup, using the PDLat and PDLong columns.
	 */
	private LatLng getTaskDestinyCoordinates(Uri taskUri)
			throws TaskCoordinateNotFoundException {

		String[] projection = { "_id",
				"PDLat", "PDLong" };

		Cursor cursor = getActivity().getContentResolver().query(taskUri,
				projection, null, null, null);

		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();

			double latitude = cursor.getDouble(cursor
					.getColumnIndex("PDLat"));
			double longitude = cursor.getDouble(cursor
					.getColumnIndex("PDLong"));
			Log.i(TAG, "Latitude: " + latitude);
			Log.i(TAG, "Longitude: " + longitude);

			cursor.close();

			return new LatLng(latitude, longitude);

		} else {
			if (cursor != null) {
				cursor.close();
			}
			throw new TaskCoordinateNotFoundException(
					"Não foi possível encontrar coordenadas para o endereço de origem");
		}
	}

	/**
	 * Strips every '.' and ',' before parsing: "1.234" gives 1234 and "1,5" gives 15. An empty
	 * string gives 0, while letters or values beyond int range throw NumberFormatException.
	 */
	private Integer removeThousandSeparators(String number) {
		if (number.contains(".")) {
			number =  number.replace(".", "");
		}

		if (number.contains(",")) {
			number =  number.replace(",", "");
		}

		if (number.isEmpty()) {
			return 0;
		} else {
			return Integer.parseInt(number);
		}
	}

	private void setThousandSeparator(EditText textView) {
		final EditText editText = textView;

		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				// The watcher removes itself before calling setText and re-adds itself afterwards;
				// otherwise its own setText would trigger afterTextChanged again without end.
				editText.removeTextChangedListener(this);

				try {
					String originalString = s.toString();

					if (!originalString.isEmpty()) {
						Integer longval = removeThousandSeparators(originalString);
						// Groups digits by three using the default locale's separator, e.g. 12345
						// gives "12,345" or "12.345". The cursor is then moved to the end of the
						// reformatted text.
						DecimalFormat formatter = new DecimalFormat("#,###,###");
						String formattedString = formatter.format(longval);

						editText.setText(formattedString);
						editText.setSelection(editText.getText().length());
					}
				} catch (NumberFormatException nfe) {
					Log.e(TAG, nfe.getMessage(), nfe);
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				}
				editText.addTextChangedListener(this);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
			}
		});
	}

	/**
	 * An empty value makes both label and value invisible and shrinks them to zero size, instead
	 * of using GONE. A value shows both again at their own size, for a repaint of an emptied row.
	 */
	private void fillTextViewOrHide(TextView textView, TextView titleTextView, String text) {
		if (!text.isEmpty() && !TextUtils.isEmpty(text)) {
			textView.setText(text);
			for (TextView view : new TextView[]{titleTextView, textView}) {
				view.setVisibility(View.VISIBLE);
				// setWidth(0) and setHeight(0) fix both the minimum and the maximum size, so each
				// bound is reset here; the line limits put the height back on line-based bounds.
				view.setMinWidth(0);
				view.setMaxWidth(Integer.MAX_VALUE);
				view.setMinLines(0);
				view.setMaxLines(Integer.MAX_VALUE);
			}
		} else {
			titleTextView.setVisibility(View.INVISIBLE);
			titleTextView.setWidth(0);
			titleTextView.setHeight(0);

			textView.setVisibility(View.INVISIBLE);
			textView.setWidth(0);
			textView.setHeight(0);
		}
	}

	@Override
	public void onInformLicense(EditText editText) {
		Log.d(TAG, "onInformLicense");
		// The plate is read from the activity's textview_license view, not from the EditText
		// passed to the callback, and is upper-cased with Locale.ENGLISH.
		EditText editTextLicense = (EditText) getActivity().findViewById(R.id.textview_license);

		String license = editTextLicense.getText().toString().toUpperCase(Locale.ENGLISH);

		// The origin checklist gate runs before the plate is validated, so a blocked task shows
		// the checklist dialog, not an input error.
		if (checkIfTaskCannotContinueByAnswerMandatory("AT_ORIGIN")) { return; }

		if (residential == 1) {
			Log.d(TAG, "Service is residential");
			// Residential tasks only need at least three characters of any kind.
			if (license.isEmpty() || license.length() < 3) {
				Toast.makeText(getActivity(), "Preenchimento Inválido",
						Toast.LENGTH_SHORT).show();
				return;
			}
		} else {
			// Other tasks need 7 to 10 characters of letters, digits or spaces, counted before
			// spaces are removed. Example: "ABC 1234" (8 characters) passes and is stored as
			// "ABC1234", while "AB-1234" fails the pattern.
			if (license.isEmpty() || license.length() < 7 || license.length() > 10) {
				Toast.makeText(getActivity(), "Preenchimento Inválido",
						Toast.LENGTH_SHORT).show();
				return;
			}

			String pattern = "[a-zA-Z0-9 ]+";

			if (!Pattern.compile(pattern).matcher(license).matches()) {
				Log.d(TAG, "Invalid characters");
				Toast.makeText(getActivity(), "Preenchimento Inválido.",
						Toast.LENGTH_SHORT).show();
				return;
			}
		}

		license = license.replace(" ", "");

		updateInformLicenseAction(license);

		// Without a destination, the delivery time is stamped locally right after the origin step.
		if (!hasDestiny) {
			updateDeliverCarInternalDb();
		}

		synchronizeWithExternalDb();

		FragmentManager fragmentManager = getFragmentManager();
		TasksList tasksList = new TasksList();
		fragmentManager.beginTransaction().replace(R.id.container, tasksList)
				.commit();
	}

	@Override
	public void onOriginCheckpoint() {
		if (checkIfTaskCannotContinueByAnswerMandatory("AT_ORIGIN")) { return; }

		Date timeO = new Date();
		long timeStamp = timeO.getTime() / 1000;

		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		String time_O_Formatted = formatter.format(timeO);

		ContentValues contentValues = new ContentValues();

		contentValues.put("pStatus", "EA");
		contentValues.put("pStatusSync", 0);
		contentValues.put("timeO", timeStamp);
		contentValues.put("timeOSync", 0);
		// pLicenseSync is reset even though no plate is written in this path.
		contentValues.put("pLicenseSync", 0);

		getActivity().getContentResolver()
				.update(taskUri, contentValues, null, null);

		if (!hasDestiny) {
			updateDeliverCarInternalDb();
		}

		synchronizeWithExternalDb();

		FragmentManager fragmentManager = getFragmentManager();
		TasksList tasksList = new TasksList();
		fragmentManager.beginTransaction().replace(R.id.container, tasksList)
				.commit();
	}

	@Override
	public void onInitTask() {
		// The step cannot start until every expected checklist has been downloaded; otherwise only
		// a toast is shown and nothing is written.
		if (checklistsExternalId.size() < checklistQuantity) {
			Toast.makeText(getActivity(), R.string.checklist_not_downloaded,
					Toast.LENGTH_SHORT).show();
		} else {
			Date timeI = new Date();
			long timeStamp = timeI.getTime() / 1000;

			ContentValues contentValues = new ContentValues();

			contentValues.put("timeI", timeStamp);
			contentValues.put("timeISync", 0);

			getActivity().getContentResolver()
					.update(taskUri, contentValues, null, null);

			synchronizeWithExternalDb();

			FragmentManager fragmentManager = getFragmentManager();
			TasksList tasksList = new TasksList();
			fragmentManager.beginTransaction().replace(R.id.container, tasksList)
					.commit();
		}
	}

	/**
	 * Returns true, after showing a blocking dialog, when any downloaded checklist requires an
	 * answer at answerType and is still unanswered. The loop stops at the first one found, and its
	 * title goes into the message.
	 */
	private boolean checkIfTaskCannotContinueByAnswerMandatory(String answerType) {
		boolean checklistCurrentMandatoryStatusIsFinished = true;
		String taskTitle = "";

		if (checklistsExternalId != null && checklistsExternalId.size() > 0) {
			for (String checklistExternalId : checklistsExternalId) {
				ChecklistHelper chkHelper = new ChecklistHelper(getActivity());
				Checklist taskChecklist = chkHelper.get(checklistExternalId);
				checklistCurrentMandatoryStatusIsFinished = checklistCurrentMandatoryStatusIsFinished(taskChecklist, answerType);

				if (!checklistCurrentMandatoryStatusIsFinished) {
					taskTitle = taskChecklist.getTitle();
					break;
				}
			}
		}

		if (!checklistCurrentMandatoryStatusIsFinished) {
			final Dialog dialog = new Dialog(getActivity());
			dialog.setContentView(R.layout.dialog_checklist);

			TextView ok = (TextView) dialog.findViewById(R.id.ok_button);
			TextView questionTextView = (TextView) dialog.findViewById(R.id.question);

			// The "before finishing" wording is used for the finish check and for the destination
			// check on tasks without a destination; every other case asks to fill the checklist
			// "before continuing".
			if (answerType.equals("AT_FINISH") || (!hasDestiny && answerType.equals("AT_DESTINY"))) {
				if (checklistsExternalId.size() > 1) {
					questionTextView.setText("Você precisa preencher o checklist " + taskTitle + " antes de finalizar este atendimento!");
				} else {
					questionTextView.setText("Você precisa preencher o checklist antes de finalizar este atendimento!");
				}
			} else {
				if (checklistsExternalId.size() > 1) {
					questionTextView.setText("Você precisa preencher o checklist " + taskTitle + " antes de continuar este atendimento!");
				} else {
					questionTextView.setText("Você precisa preencher o checklist antes de continuar este atendimento!");
				}
			}

			ok.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			dialog.show();
			return true;
		}

		return false;
	}

	@Override
	public void onTaskFinished() {
		// Both gates must pass: checklists due at finish first, then checklists due at the
		// destination.
		if (checkIfTaskCannotContinueByAnswerMandatory("AT_FINISH")) { return; }
		if (checkIfTaskCannotContinueByAnswerMandatory("AT_DESTINY")) { return; }

		boolean finishTask = true;
		ChecklistHelper chkHelper = new ChecklistHelper(getActivity());

		if (checklistsExternalId != null && checklistsExternalId.size() > 0) {
			for (String checklistExternalId : checklistsExternalId) {
				Checklist taskChecklist = chkHelper.get(checklistExternalId);
				Log.i(TAG, "Checklist is answered: " + taskChecklist.isAnswered());

				// A checklist that must be shared but is not shown as shared blocks finishing;
				// only the first such checklist gets a dialog, and its title appears only when
				// there is more than one checklist.
				if (taskChecklist.isShareMandatory() && !taskChecklist.isShared()) {
					finishTask = false;
					final Dialog dialog = new Dialog(getActivity());
					dialog.setContentView(R.layout.dialog_checklist_not_shared);

					if (checklistsExternalId.size() > 1) {
						TextView questionTextView = (TextView) dialog.findViewById(R.id.question);
						questionTextView.setText("Você precisa compartilhar o checklist " + taskChecklist.getTitle() + " antes de finalizar este atendimento!");
					}

					TextView ok = (TextView) dialog.findViewById(R.id.ok_button);
					ok.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});

					dialog.show();
					break;
				}
			}
		}

		if (finishTask) {
			PreferencesManager.putInt(getActivity(),
					"pref_section_selected", 1);
			// sendFinishTask writes the row, starts the sync and commits the task list; the
			// polyline upload then starts with the task id taken from the URI.
			sendFinishTask();
			Log.d(TAG, "Sending distance polyline.");
			UpdateTasksPolyline.start(getActivity(), taskUri.getLastPathSegment());
		}
	}

	/**
	 * True when the checklist has no required moment, requires a different moment, or is already
	 * answered. Example: required "AT_DESTINY" checked against "AT_ORIGIN" gives true, but checked
	 * against "AT_DESTINY" while unanswered gives false.
	 */
	private boolean checklistCurrentMandatoryStatusIsFinished(Checklist taskChecklist, String answerMandatory) {
		String taskChecklistAnswerMandatory = taskChecklist.getAnswerMandatory();
		return taskChecklistAnswerMandatory == null
				|| taskChecklistAnswerMandatory.equals("")
				|| !taskChecklistAnswerMandatory.equals(answerMandatory)
				|| taskChecklist.isAnswered();
	}

	@Override
	public void onBackPressed() {
		FragmentManager fragmentManager = getFragmentManager();
		TasksList tasksList = new TasksList();
		fragmentManager.beginTransaction().replace(R.id.container, tasksList)
				.commit();

		// After returning to the task list, the saved screen-position reference is cleared through
		// SessionUtils.
		SessionUtils.resetServiceScreenPositionReference(getActivity());
	}
}

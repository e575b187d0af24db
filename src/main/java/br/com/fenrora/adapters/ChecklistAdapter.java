/*
 * Builds the scrolling checklist screen for one task. The constructor flattens the header,
 * questions, car images, checklist photos, signatures and a button row into an ordered list of
 * ChecklistItem entries, and RecyclerView then calls getItemViewType, onCreateViewHolder and
 * onBindViewHolder against that list. Each item's type picks a layout and holder, and the populate
 * methods fill it and wire listeners that write answers straight back through the database helpers
 * as the user edits. Car images not yet answered and signatures not yet signed start other
 * activities after saving the scroll position. Bound answer widgets are cached in maps keyed by id
 * so callers can read answers back later.
 */
package br.com.fenrora.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.fenrora.activities.MarkImageCarActivity;
import br.com.fenrora.activities.SignActivity;
import br.com.fenrora.database.helpers.CheckHelper;
import br.com.fenrora.database.helpers.OptionHelper;
import br.com.fenrora.database.helpers.QuestionHelper;
import br.com.fenrora.events.OnChecklistActionListener;
import br.com.fenrora.events.OnTakeChecklistPhotoListener;
import br.com.fenrora.models.CarImage;
import br.com.fenrora.models.Check;
import br.com.fenrora.models.ChecklistItem;
import br.com.fenrora.models.ChecklistItemType;
import br.com.fenrora.models.ChecklistPhoto;
import br.com.fenrora.models.Option;
import br.com.fenrora.models.Question;
import br.com.fenrora.models.Signature;
import br.com.fenrora.services.R;
import br.com.fenrora.utils.NavigationUtils;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One adapter serves every row kind; the int constants below are its view types, and each value
 * must stay distinct because getItemViewType returns them and onCreateViewHolder switches on them
 * to pick a layout.
 */
public class ChecklistAdapter extends RecyclerView.Adapter<ChecklistAdapter.ViewHolder> {

	private static final String TAG = ChecklistAdapter.class.getName();
	// header
	private static final int HEADER = 13;
	// questions
	private static final int CHECK_QUESTION = 1;
	private static final int OPTION_QUESTION = 2;
	private static final int ESSAY_QUESTION = 3;
	// signatures
	private static final int SIGNATURE_BEFORE = 4;
	private static final int SIGNATURE_AFTER = 5;
	// car images
	private static final int IMG_CAR_BACK = 6;
	private static final int IMG_CAR_FRONT = 7;
	private static final int IMG_CAR_LEFT = 8;
	private static final int IMG_CAR_RIGHT = 9;
	private static final int IMG_CAR_UPPER = 10;
	private static final int IMG_CAR_SIDE_1 = 11;
	private static final int IMG_CAR_SIDE_2 = 12;
	private static final int IMG_BIKE_SIDE_1 = 17;
	private static final int IMG_BIKE_SIDE_2 = 18;
	private static final int IMG_TRUCK_SIDE_1 = 19;
	private static final int IMG_TRUCK_SIDE_2 = 20;
	private static final int IMG_SUV_SIDE_1 = 22;
	private static final int IMG_SUV_SIDE_2 = 23;
	// multi-check question
	private static final int MULTI_CHECK_QUESTION = 24;
	// check list photo
	private static final int CHECKLIST_PHOTO = 21;

	/**
	 * Passed to setTextSize(float), which Android reads as scaled pixels, for the radio buttons
	 * and checkboxes generated at bind time.
	 */
	private static final float TEXT_SIZE = 14f;

	// cards
	private static final int BUTTONS = 14;

	private final Context context;
	/**
	 * When false, every answer widget (edit text, checkbox, radio button, generated check) is
	 * disabled after binding; car image clicks, signature clicks and the buttons row do not read
	 * this flag.
	 */
	private final boolean enabled;
	private final long taskId;
	/**
	 * Passed along as an extra to the image-marking and signing activities, as the key for saving
	 * the scroll position, and to the nested photo adapter.
	 */
	private final String checklistExternalId;
	private final OnChecklistActionListener onChecklistActionListener;
	private final OnTakeChecklistPhotoListener onTakeChecklistPhotoListener;

	// questions, signatures and car images
	private final List<Question> questions;
	/**
	 * The constructor keeps these list references as given; checklistItems stores only ids, and
	 * the lookup methods scan these lists on every bind to turn an id back into its object.
	 */
	private final List<Signature> signatures;
	private final List<CarImage> carImages;
	private final List<ChecklistPhoto> checklistPhotos;

	// checklist sequence
	private final List<ChecklistItem> checklistItems;

	// helpers
	private final QuestionHelper questionHelper;
	private final OptionHelper optionHelper;
	private final CheckHelper checkHelper;

	// cached question
	private final Map<Long, EditText> editQuestionMap = new HashMap<>();
	/**
	 * These maps are filled during binding, so each holds entries only for rows RecyclerView has
	 * bound; the multi-check map is keyed by check id, while the other three are keyed by question
	 * id.
	 */
	private final Map<Long, CheckBox> checkQuestionMap = new HashMap<>();
	private final Map<Long, RadioGroup> optionQuestionMap = new HashMap<>();
	private final Map<Long, CheckBox> multiCheckQuestionMap = new HashMap<>();

	// constructor
	public ChecklistAdapter(Context context, List<Question> questions,
							List<Signature> signatures, List<CarImage> carImages,
							List<ChecklistPhoto> checklistPhotos, boolean enabled, long taskId,
							String checklistExternalId, OnChecklistActionListener onChecklistActionListener,
							OnTakeChecklistPhotoListener onTakeChecklistPhotoListener) {
		// populateChecklistItems runs last because it reads every list assigned in the lines
		// below.
		Log.i(TAG, "ChecklistAdapter created");
		this.context = context;
		this.questions = questions;
		this.signatures = signatures;
		this.carImages = carImages;
		this.checklistPhotos = checklistPhotos;
		this.enabled = enabled;
		this.questionHelper = new QuestionHelper(context);
		this.optionHelper = new OptionHelper(context);
		this.checkHelper = new CheckHelper(context);
		checklistItems = new ArrayList<>();
		this.taskId = taskId;
		this.checklistExternalId = checklistExternalId;
		this.onChecklistActionListener = onChecklistActionListener;
		this.onTakeChecklistPhotoListener = onTakeChecklistPhotoListener;
		populateChecklistItems();
	}

	/**
	 * Returns the live list, so any change a caller makes to it shifts adapter positions and the
	 * count.
	 */
	public List<ChecklistItem> getChecklistItems() {
		return checklistItems;
	}

	public List<Question> getQuestions() {
		return questions;
	}

	/*
			Populate the checklist items in order (header + questions + car images
			+ checklist photo + signatures + buttons) to drive the check list views
	 */
	private void populateChecklistItems() {
		// add header
		ChecklistItem checklistItemHeader = new ChecklistItem(1, ChecklistItemType.HEADER);
		// The header sits at position 0 with a fixed id of 1 that is never looked up; only its
		// type matters. Its presence is why the first question is numbered 1.
		checklistItems.add(checklistItemHeader);
		// add questions
		for (Question question : questions) {
			// Questions keep their list order and take positions 1 to n, which populate methods
			// show as the question number.
			ChecklistItem checklistItem = new ChecklistItem(question.getId(), ChecklistItemType.QUESTION);
			checklistItems.add(checklistItem);
		}
		// add car images
		for (CarImage carImage : carImages) {
			// Car images follow the questions; their type is resolved to a specific layout later
			// in getItemViewType.
			ChecklistItem checklistItem = new ChecklistItem(carImage.getId(), ChecklistItemType.IMG_CAR);
			checklistItems.add(checklistItem);
		}
		// add checklist photo
		if (checklistPhotos != null && checklistPhotos.size() > 0) {
			// A single row stands for all checklist photos, tagged with the first photo's id; the
			// nested grid in that row shows the whole list. A null or empty list adds no row.
			ChecklistItem checklistItem = new ChecklistItem(checklistPhotos.get(0).getId(), ChecklistItemType.CHECKLIST_PHOTO);
			checklistItems.add(checklistItem);
		}
		// add signatures
		for (Signature signature : signatures) {
			// Signatures come after the photo row; each one's signed state decides its layout at
			// display time.
			ChecklistItem checklistItem = new ChecklistItem(signature.getId(), ChecklistItemType.SIGNATURE);
			checklistItems.add(checklistItem);
		}
		// buttons
		ChecklistItem buttonItem = new ChecklistItem(101, ChecklistItemType.BUTTONS);
		// The buttons row always comes last, with a fixed id of 101 that is never looked up.
		checklistItems.add(buttonItem);
	}

	@Override
	public int getItemViewType(int position) {
		// Starts at -1 and keeps that value when neither the item type nor the question type
		// matches a branch below.
		int viewType = -1;
		ChecklistItem checklistItem = checklistItems.get(position);
		if (checklistItem.getType() == ChecklistItemType.QUESTION) {
			Question question = getQuestionById(checklistItem.getId());
			// The question type string is compared ignoring case against "check", "optional",
			// "essay" and "multi_check".
			if (question.getType().equalsIgnoreCase("check")) {
				viewType = CHECK_QUESTION;
			} else if (question.getType().equalsIgnoreCase("optional")) {
				viewType = OPTION_QUESTION;
			} else if (question.getType().equalsIgnoreCase("essay")) {
				viewType = ESSAY_QUESTION;
			} else if (question.getType().equalsIgnoreCase("multi_check")) {
				viewType = MULTI_CHECK_QUESTION;
			}
		} else if (checklistItem.getType() == ChecklistItemType.SIGNATURE) {
			Signature signature = getSignatureById(checklistItem.getId());
			// Because the layout depends on the signed flag read at each call, a signature row
			// that becomes signed is given the image layout the next time RecyclerView asks for
			// its view type.
			if (signature.isSigned()) {
				viewType = SIGNATURE_AFTER;
			} else {
				viewType = SIGNATURE_BEFORE;
			}
		} else if (checklistItem.getType() == ChecklistItemType.IMG_CAR) {
			CarImage carImage = getCarImageById(checklistItem.getId());
			// Each CarImage type maps one-to-one to its own view type, and so to its own layout in
			// onCreateViewHolder.
			switch (carImage.getType()) {
				case BACK:
					viewType = IMG_CAR_BACK;
					break;
				case FRONT:
					viewType = IMG_CAR_FRONT;
					break;
				case LEFT:
					viewType = IMG_CAR_LEFT;
					break;
				case RIGHT:
					viewType = IMG_CAR_RIGHT;
					break;
				case UPPER:
					viewType = IMG_CAR_UPPER;
					break;
				case SIDE_1:
					viewType = IMG_CAR_SIDE_1;
					break;
				case SIDE_2:
					viewType = IMG_CAR_SIDE_2;
					break;
				case BIKE_SIDE_1:
					viewType = IMG_BIKE_SIDE_1;
					break;
				case BIKE_SIDE_2:
					viewType = IMG_BIKE_SIDE_2;
					break;
				case TRUCK_SIDE_1:
					viewType = IMG_TRUCK_SIDE_1;
					break;
				case TRUCK_SIDE_2:
					viewType = IMG_TRUCK_SIDE_2;
					break;
				case SUV_SIDE_1:
					viewType = IMG_SUV_SIDE_1;
					break;
				case SUV_SIDE_2:
					viewType = IMG_SUV_SIDE_2;
					break;
			}
		} else if (checklistItem.getType() == ChecklistItemType.CHECKLIST_PHOTO) {
			viewType = CHECKLIST_PHOTO;
		} else if (checklistItem.getType() == ChecklistItemType.HEADER) {
			viewType = HEADER;
		} else if (checklistItem.getType() == ChecklistItemType.BUTTONS) {
			viewType = BUTTONS;
		}
		return viewType;
	}

	/*
		Populate views by checklist item type
	 */
	@Override
	public void onBindViewHolder(ViewHolder holder, final int position) {
		// bind holder content by type
		ChecklistItem checklistItem = checklistItems.get(position);
		if (checklistItem.getType() == ChecklistItemType.QUESTION) {
			final Question question = getQuestionById(checklistItem.getId());
			if (holder instanceof CheckQuestionViewHolder) {
				// Question holders are marked not recyclable, so RecyclerView will not rebind them
				// to another position; the listeners and cached widgets created below therefore
				// stay tied to one question.
				holder.setIsRecyclable(false);
				populateCheckQuestionViewHolder((CheckQuestionViewHolder) holder, question, position);
			} else if (holder instanceof OptionalQuestionViewHolder) {
				holder.setIsRecyclable(false);
				populateOptionalQuestionViewHolder((OptionalQuestionViewHolder) holder, question, position);
			} else if (holder instanceof EssayQuestionViewHolder) {
				holder.setIsRecyclable(false);
				populateEssayQuestionViewHolder((EssayQuestionViewHolder) holder, question, position);
			} else if (holder instanceof MultiCheckQuestionViewHolder) {
				holder.setIsRecyclable(false);
				populateMultiCheckQuestionViewHolder((MultiCheckQuestionViewHolder) holder, question, position);
			} else {
				Log.e(TAG, "None populate question method called.");
			}
		} else if (checklistItem.getType() == ChecklistItemType.SIGNATURE) {
			Log.d(TAG, "onBindViewHolder for signature item");
			Signature signature = getSignatureById(checklistItem.getId());
			if (holder instanceof SignatureBeforeViewHolder) {
				populateSignatureBeforeViewHolder((SignatureBeforeViewHolder) holder, signature, position);
			} else if (holder instanceof SignatureAfterViewHolder) {
				populateSignatureAfterViewHolder((SignatureAfterViewHolder) holder, signature);
			} else {
				Log.e(TAG, "None populate signature method called.");
			}
		} else if (checklistItem.getType() == ChecklistItemType.IMG_CAR) {
			Log.d(TAG, "onBindViewHolder for img car item");
			CarImage carImage = getCarImageById(checklistItem.getId());
			// Cast without a type check: every car image type maps to a view type whose holder is
			// an ImageCarViewHolder.
			populateImageCarViewHolder((ImageCarViewHolder) holder, carImage, position);
		} else if (checklistItem.getType() == ChecklistItemType.CHECKLIST_PHOTO) {
			Log.d(TAG, "onBindViewHolder for checklist photo");
			// The whole photo list is bound here; position is passed so the nested adapter knows
			// which outer row it lives in.
			populateChecklistPhotoViewHolder((ChecklistPhotoViewHolder) holder, position);
		} else if (checklistItem.getType() == ChecklistItemType.HEADER) {
			populateHeaderViewHolder((HeaderViewHolder) holder);
		} else if (checklistItem.getType() == ChecklistItemType.BUTTONS) {
			// Guarded with instanceof, unlike the header and image casts.
			if (holder instanceof ButtonsViewHolder) {
				populateButtonsViewHolder((ButtonsViewHolder) holder);
			}
		}
	}

	@Override
	public int getItemCount() {
		// Counts one header, every question, every car image, zero or one photo row, every
		// signature and one button row; e.g. 10 questions, 5 images, some photos and 2 signatures
		// give 1+10+5+1+2+1 = 20.
		return checklistItems.size();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		Log.d(TAG, "View Type: " + viewType);
		// create a new view
		ViewHolder viewHolder = null;
		// Each view type from getItemViewType picks one instantiate method; a value not listed
		// leaves viewHolder null.
		switch (viewType) {
			/******* QUESTIONS *******/
			case CHECK_QUESTION:
				viewHolder = instantiateCheckView(parent);
				break;
			case OPTION_QUESTION:
				viewHolder = instantiateOptionView(parent);
				break;
			case ESSAY_QUESTION:
				viewHolder = instantiateEssayView(parent);
				break;
			case MULTI_CHECK_QUESTION:
				viewHolder = instantiateMultiCheckView(parent);
				break;
			/******* SIGNATURES *******/
			case SIGNATURE_BEFORE:
				viewHolder = instantiateSignatureView(parent);
				break;
			case SIGNATURE_AFTER:
				viewHolder = instantiateSignedView(parent);
				break;
			/******* CAR IMAGES *******/
			case IMG_CAR_BACK:
				viewHolder = instantiateImgCarBack(parent);
				break;
			case IMG_CAR_FRONT:
				viewHolder = instantiateImgCarFront(parent);
				break;
			case IMG_CAR_LEFT:
				viewHolder = instantiateImgCarLeft(parent);
				break;
			case IMG_CAR_RIGHT:
				viewHolder = instantiateImgCarRight(parent);
				break;
			case IMG_CAR_UPPER:
				viewHolder = instantiateImgCarUpper(parent);
				break;
			case IMG_CAR_SIDE_1:
				viewHolder = instantiateImgCarSide1(parent);
				break;
			case IMG_CAR_SIDE_2:
				viewHolder = instantiateImgCarSide2(parent);
				break;
			case IMG_BIKE_SIDE_1:
				viewHolder = instantiateImgBikeSide1(parent);
				break;
			case IMG_BIKE_SIDE_2:
				viewHolder = instantiateImgBikeSide2(parent);
				break;
			case IMG_TRUCK_SIDE_1:
				viewHolder = instantiateImgTruckSide1(parent);
				break;
			case IMG_TRUCK_SIDE_2:
				viewHolder = instantiateImgTruckSide2(parent);
				break;
			case IMG_SUV_SIDE_1:
				viewHolder = instantiateImgSUVSide1(parent);
				break;
			case IMG_SUV_SIDE_2:
				viewHolder = instantiateImgSUVSide2(parent);
				break;
			/******* CHECKLIST PHOTO *******/
			case CHECKLIST_PHOTO:
				viewHolder = instantiateChecklistPhoto(parent);
				break;
			/******* HEADER *******/
			case HEADER:
				viewHolder = instantiateHeaderView(parent);
				break;
			/******* BUTTONS ********/
			case BUTTONS:
				viewHolder = instantiateButtonsView(parent);
				break;
		}
		return viewHolder;
	}

	/********************* view holders population **************************/

	private void populateEssayQuestionViewHolder(EssayQuestionViewHolder viewHolder, final Question question, int position) {
		// Essay rows show the question text above a free-text field that is saved to the database
		// as the user types.
		viewHolder.text.setText(question.getText());
		// The adapter position is the displayed number; with the header at position 0, the third
		// question shows "3".
		viewHolder.question_number.setText(Integer.toString(position));
		final String answer = question.getAnswer();
		if (answer != null && !answer.isEmpty()) {
			// The stored answer is set before either listener is attached, so loading it does not
			// trigger a save.
			viewHolder.editText.setText(answer);
		}
		if (!enabled) {
			viewHolder.editText.setEnabled(false);
		}
		// On losing focus, the field text is compared with the answer captured at bind time and
		// saved only when it differs.
		viewHolder.editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Log.d(TAG, "onEditorAction called");
				// when focus lost
				if (!hasFocus) {
					// get updated text
					String updatedAnswer = viewHolder.editText.getText().toString();
					// if answer has been changed, update question
					if (!updatedAnswer.equals(answer)) {
						Log.d(TAG, "Saving question: " + question.getText() +
								", with: " + updatedAnswer);
						// The shared Question object is updated first so later reads see the new
						// answer, then it is written through the helper.
						question.setAnswer(updatedAnswer);
						questionHelper.update(question);
					}
				}
			}

		});
		// Compares against the answer captured at bind time, not the last saved text, so once the
		// text differs every further keystroke writes the question again.
		viewHolder.editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// get updated text
				String updatedAnswer = s.toString();
				// if answer has been changed, update question
				if (!updatedAnswer.equals(answer)) {
					Log.d(TAG, "Saving question: " + question.getText() +
							", with: " + updatedAnswer);
					question.setAnswer(updatedAnswer);
					questionHelper.update(question);
				}
			}
		});
		// cache view
		editQuestionMap.put(question.getId(), viewHolder.editText);
	}

	/**
	 * Option rows rebuild their radio buttons from the database on each bind.
	 */
	private void populateOptionalQuestionViewHolder(OptionalQuestionViewHolder viewHolder, final Question question, int position) {
		viewHolder.text.setText(question.getText());
		viewHolder.question_number.setText(Integer.toString(position));
		// Options are read from the database on every bind, in the order the helper returns them.
		List<Option> options = optionHelper.getAllByQuestion(question.getId());
		final String answer = question.getAnswer();
		// reset view
		viewHolder.radioGroup.removeAllViews();
		// The listener is attached before buttons are added. checkedId is an option id used as a
		// view id, so the option is reloaded by it and its text, not its id, becomes the answer.
		viewHolder.radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				Option option = optionHelper.get(checkedId);
				question.setAnswer(option.getText());
				questionHelper.update(question);
			}
		});

		for (Option option : options) {

			// create radio buttons based on options
			RadioButton radioButton = new RadioButton(context);
			radioButton.setText(option.getText());
			// The option id is narrowed to int to serve as the view id, so option ids must fit in
			// an int for the lookup in the listener to find the right option.
			radioButton.setId((int) option.getId());

			radioButton.setTextSize(TEXT_SIZE);
			radioButton.setTextColor(context.getResources().getColor(R.color.text_gray));
			// Converts 4 dp to pixels with the system display density; at density 2.0 this gives 8
			// px of padding on each side, and the margin below uses the same value.
			radioButton.setPadding((int) (4 * Resources.getSystem().getDisplayMetrics().density), 0, (int) (4 * Resources.getSystem().getDisplayMetrics().density), 0);
			RadioGroup.LayoutParams rprms = new RadioGroup.LayoutParams(context, null);
			rprms.setMargins((int) (4 * Resources.getSystem().getDisplayMetrics().density), 0, (int) (4 * Resources.getSystem().getDisplayMetrics().density), 0);
			radioButton.setLayoutParams(rprms);
			// The font asset is loaded once per button on every bind.
			radioButton.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/gotham_medium.ttf"));
			// set checked if answered
			if (answer != null && !answer.isEmpty()) {
				// A stored answer is matched against the option text ignoring case, so a stored
				// "yes" checks an option labelled "Yes".
				if (answer.equalsIgnoreCase(option.getText())) {
					radioButton.setChecked(true);
				}
			}
			if (!enabled) {
				radioButton.setEnabled(false);
			}
			viewHolder.radioGroup.addView(radioButton);
		}
		// Cached by question id, so callers can read the checked radio button later.
		optionQuestionMap.put(question.getId(), viewHolder.radioGroup);
	}

	/**
	 * Check questions are a single checkbox whose label is the question text itself.
	 */
	private void populateCheckQuestionViewHolder(final CheckQuestionViewHolder viewHolder, final Question question, int position) {
		viewHolder.checkbox.setText(question.getText());
		viewHolder.question_number.setText(Integer.toString(position));
		// set checked if already answered
		String answer = question.getAnswer();
		if (answer != null && !answer.isEmpty()) {
			// Only "true" in any case checks the box; any other non-empty answer unchecks it, and
			// a null or empty answer leaves the state it was inflated with.
			if (answer.equalsIgnoreCase("true"))
				viewHolder.checkbox.setChecked(true);
			else
				viewHolder.checkbox.setChecked(false);
		}
		if (!enabled) {
			viewHolder.checkbox.setEnabled(false);
		}
		// A click listener rather than a checked-change listener, so only user taps save;
		// isChecked already reflects the toggle when onClick runs.
		viewHolder.checkbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (viewHolder.checkbox.isChecked()) {
					question.setAnswer("true");
				} else {
					question.setAnswer("false");
				}
				questionHelper.update(question);
			}
		});
		checkQuestionMap.put(question.getId(), viewHolder.checkbox);
	}

	private void populateImageCarViewHolder(ImageCarViewHolder viewHolder, final CarImage carImage, final int position) {
		viewHolder.description.setText(carImage.getDescription());
		// An image not yet answered opens the marking activity on tap; an answered one shows the
		// saved file instead.
		if (!carImage.isAnswered()) {
			// click event
			viewHolder.image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// saving current scroll position
					NavigationUtils.saveScrollPosition(context, checklistExternalId, position);
					// The scroll position is saved under this checklist's external id before the
					// activity starts.
					Log.d(TAG, "Click called for car image with id: " + carImage.getId());
					// The activity receives the car image id, checklist external id and task id as
					// extras.
					Intent intent = new Intent(context, MarkImageCarActivity.class);
					// pass the car image id to activity
					intent.putExtra("car_image_id", carImage.getId());
					intent.putExtra("checklist_external_id", checklistExternalId);
					intent.putExtra("task_id", taskId);
					context.startActivity(intent);
				}
			});
		} else {

			// set image onto view
			File imageFile = new File(carImage.getPath());
			Log.i(TAG, "File exists: " + imageFile.exists());
			Log.i(TAG, "File size [bytes]: " + imageFile.length());
			try {
				// Loads the saved file scaled down to fit inside 2048 by 1600 while keeping its
				// aspect ratio; onlyScaleDown leaves smaller images at their size. A
				// RuntimeException from this call is caught and shown as a short toast.
				Picasso.get().load(imageFile).resize(2048, 1600).onlyScaleDown().centerInside().into(viewHolder.image);
			} catch (RuntimeException e) {
				e.printStackTrace();
				Toast.makeText(context, "Não foi possível carregar a imagem.", Toast.LENGTH_SHORT).show();
			}

			// no clickable
			viewHolder.image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Answered images keep a click listener that only shows a toast, so a tap
					// never reopens the marking activity.
					Toast.makeText(context, "Imagem já marcada", Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/**
	 * Each of the three buttons forwards its click to the action listener with no work done here,
	 * so that listener must be non-null when a button is tapped.
	 */
	private void populateButtonsViewHolder(ButtonsViewHolder viewHolder) {
		// bind logic to each button click by calling the action listener
		viewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onChecklistActionListener.shareChecklist();
			}
		});

		viewHolder.saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onChecklistActionListener.syncChecklistWithExternalDb();
			}
		});

		viewHolder.sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onChecklistActionListener.sendChecklist();
			}
		});
	}

	private void populateHeaderViewHolder(HeaderViewHolder viewHolder) {
		// Shows the question count, e.g. 12 questions produce "12 perguntas sobre o serviço.".
		viewHolder.checklistDescription.setText(questions.size() + " perguntas sobre o serviço.");
	}

	private void populateSignatureBeforeViewHolder(SignatureBeforeViewHolder viewHolder, final Signature signature, final int position) {
		viewHolder.signee.setText(signature.getSignee());
		viewHolder.description.setText(signature.getDescription());
		// Like car images, the position is saved before the signing activity starts, and the
		// signature id, checklist external id and task id are passed as extras.
		viewHolder.signButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// saving current scroll position
				NavigationUtils.saveScrollPosition(context, checklistExternalId, position);
				Log.d(TAG, "Click called for signature with id: " + signature.getId());
				Intent intent = new Intent(context, SignActivity.class);
				// pass the signature id to activity
				intent.putExtra("signature_id", signature.getId());
				intent.putExtra("checklist_external_id", checklistExternalId);
				intent.putExtra("task_id", taskId);
				context.startActivity(intent);
			}
		});
	}

	private void populateSignatureAfterViewHolder(SignatureAfterViewHolder viewHolder, Signature signature) {
		// Text, logging and image loading share one try, so a RuntimeException anywhere here is
		// only printed and the row stays partly filled.
		try {
			viewHolder.signee.setText(signature.getSignee());
			viewHolder.description.setText(signature.getDescription());
			// set image onto view
			Log.i(TAG, "Signature image path: " + signature.getPath());
			File imageFile = new File(signature.getPath());
			Log.i(TAG, "File exists: " + imageFile.exists());
			Log.i(TAG, "File size [bytes]: " + imageFile.length());
			// Same scaling rules as the car images: scaled down to fit inside 2048 by 1600, never
			// enlarged.
			Picasso.get().load(imageFile).resize(2048, 1600).onlyScaleDown().centerInside().into(viewHolder.imageSignature);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	private void populateChecklistPhotoViewHolder(ChecklistPhotoViewHolder viewHolder, final int position) {
		// The title is fixed text; the photos themselves come from the nested grid below.
		viewHolder.description.setText("Registro Fotográfico");
		Log.d(TAG, "refreshUI() called.");
		// load checklist photos on recycler view
		RecyclerView recyclerView = viewHolder.recyclerView;
		recyclerView.setHasFixedSize(true);
		// The nested grid has two columns; a new layout manager and card adapter are created on
		// every bind.
		recyclerView.setLayoutManager(new GridLayoutManager(context, 2));
		// The nested adapter gets the full photo list, the photo listener and this row's position
		// for its own callbacks.
		ChecklistPhotoCardAdapter cardAdapter = new ChecklistPhotoCardAdapter(context, checklistPhotos,
				onTakeChecklistPhotoListener, checklistExternalId, position);
		recyclerView.setAdapter(cardAdapter);
	}

	/*
	***********************************************************************************************
	******************** Auxiliary methods enabling easy answer retrieval *************************
	***********************************************************************************************
	 */

	public Map<Long,EditText> getEditQuestions(){
		// These getters return the live maps, filled only for rows already bound.
		return editQuestionMap;
	}

	public Map<Long,CheckBox> getCheckQuestions(){
		return checkQuestionMap;
	}

	public Map<Long,RadioGroup> getOptionQuestions(){
		return optionQuestionMap;
	}

	public Map<Long,CheckBox> getMultiCheckQuestions(){
		return multiCheckQuestionMap;
	}

	/**
	 * Linear scan with no early exit, so on duplicate ids the last match wins; no match returns
	 * null.
	 */
	private Question getQuestionById(long questionId){
		Question question = null;
		for(Question q: questions){
			if(questionId==q.getId()){
				question = q;
			}
		}
		return question;
	}

	/**
	 * Same scan as getQuestionById: last match wins, null when absent.
	 */
	private Signature getSignatureById(long signatureId){
		Signature signature = null;
		for(Signature s: signatures){
			if(signatureId==s.getId()){
				signature = s;
			}
		}
		return signature;
	}

	/**
	 * Same scan: last match wins, null when absent.
	 */
	private CarImage getCarImageById(long carImageId){
		CarImage carImage = null;
		for(CarImage c: carImages){
			if(carImageId==c.getId()){
				carImage = c;
			}
		}
		return carImage;
	}

	/**
	 * Multi-check rows build one checkbox per Check stored for the question and keep the
	 * question's answer equal to whether any of them is ticked.
	 */
	private void populateMultiCheckQuestionViewHolder(final MultiCheckQuestionViewHolder viewHolder, final Question question, int position) {
		viewHolder.text.setText(question.getText());
		viewHolder.question_number.setText(Integer.toString(position));
		// Checks are read from the database on every bind; the group is then emptied so rebinding
		// does not duplicate boxes.
		final List<Check> checks = checkHelper.getAllByQuestion(question.getId());
		// reset view
		viewHolder.checkGroup.removeAllViews();
		// create checkbox
		for (final Check check : checks) {
			CheckBox checkbox = new CheckBox(context);
			checkbox.setText(check.getText());
			// The check id is narrowed to int to serve as the view id.
			checkbox.setId((int) check.getId());
			checkbox.setTextSize(TEXT_SIZE);
			checkbox.setTextColor(context.getResources().getColor(R.color.text_gray));
			checkbox.setPadding((int) (4 * Resources.getSystem().getDisplayMetrics().density), 0, (int) (4 * Resources.getSystem().getDisplayMetrics().density), 0);
			checkbox.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/gotham_medium.ttf"));
			// Unlike check questions, this comparison is case sensitive: only "true" exactly ticks
			// the box; null or anything else leaves it clear.
			if (check.getAnswer() != null && check.getAnswer().equals("true")) {
				checkbox.setChecked(true);
			} else {
				checkbox.setChecked(false);
			}
			if (!enabled)
				checkbox.setEnabled(false);
			// Attached after the initial setChecked above, so restoring the stored state does not
			// save anything.
			checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

					boolean markQuestionAnswered = false;

					// check if at least one check has been checked
					if(viewHolder.checkGroup.getChildCount()>0) {
						// Android updates a box's state before notifying, so this scan already
						// sees the toggle; with three boxes where only the second is ticked,
						// unticking it finds none and the question becomes "false".
						for (int i = 0; i < viewHolder.checkGroup.getChildCount(); i++) {
							// The cast holds because only the generated CheckBoxes are ever added
							// to this group.
							CheckBox checkBox = (CheckBox) viewHolder.checkGroup.getChildAt(i);
							if (checkBox.isChecked()) {
								markQuestionAnswered = true;
								break;
							}
						}
					}

					// update check
					CheckHelper cDB = new CheckHelper(context);
					// The check is reloaded by id before updating rather than using the captured
					// object, and its answer is stored as "true" or "false".
					Check updatedCheck = cDB.get(check.getId());
					if(isChecked){
						updatedCheck.setAnswer("true");
					}else{
						updatedCheck.setAnswer("false");
					}
					cDB.update(updatedCheck);

					// update pending question
					QuestionHelper qDB = new QuestionHelper(context);
					// The question's answer records only whether at least one box is ticked, not
					// which ones.
					String answer = "true";
					if(!markQuestionAnswered){
						answer = "false";
					}
					question.setAnswer(answer);
					qDB.update(question);

				}

			});
			viewHolder.checkGroup.addView(checkbox);
			// Cached by check id, not question id, so callers can read each box individually.
			multiCheckQuestionMap.put(check.getId(),checkbox);
		}
	}

	/*
	***********************************************************************************************
	************************************** View Holders ******************************************
	***********************************************************************************************
	 */

	class CheckQuestionViewHolder extends ViewHolder {

		public TextView question_number;
		/**
		 * The checkbox carries the question text itself; there is no separate text view.
		 */
		public CheckBox checkbox;

		public CheckQuestionViewHolder(View v) {
			super(v);
			question_number = v.findViewById(R.id.question_number);
			checkbox = v.findViewById(R.id.checkbox_text);
		}
	}

	class EssayQuestionViewHolder extends ViewHolder {

		public TextView question_number;
		public TextView text;
		public EditText editText;

		public EssayQuestionViewHolder(View v) {
			super(v);
			text = v.findViewById(R.id.essay_text);
			question_number = v.findViewById(R.id.question_number);
			editText = v.findViewById(R.id.essay_edittext);
		}
	}

	class OptionalQuestionViewHolder extends ViewHolder {

		public TextView question_number;
		public TextView text;
		public RadioGroup radioGroup;

		public OptionalQuestionViewHolder(View v) {
			super(v);
			text = v.findViewById(R.id.option_text);
			question_number = v.findViewById(R.id.question_number);
			radioGroup = v.findViewById(R.id.option_radiogroup);
		}
	}

	class MultiCheckQuestionViewHolder extends ViewHolder {

		public TextView question_number;
		public TextView text;
		/**
		 * A plain LinearLayout that receives only the generated CheckBoxes.
		 */
		public LinearLayout checkGroup;

		public MultiCheckQuestionViewHolder(View v) {
			super(v);
			text = v.findViewById(R.id.check_text);
			question_number = v.findViewById(R.id.question_number);
			checkGroup = v.findViewById(R.id.question_checkgroup);
		}
	}

	class SignatureBeforeViewHolder extends ViewHolder {

		public TextView signee;
		public TextView description;
		/**
		 * A CardView used as the tap target that opens the signing activity.
		 */
		public CardView signButton;

		public SignatureBeforeViewHolder(View v) {
			super(v);
			signee = v.findViewById(R.id.signee);
			description = v.findViewById(R.id.description);
			signButton = v.findViewById(R.id.card_sign);
		}
	}

	class SignatureAfterViewHolder extends ViewHolder {

		public TextView signee;
		public TextView description;
		public ImageView imageSignature;

		public SignatureAfterViewHolder(View v) {
			super(v);
			signee = v.findViewById(R.id.signee);
			description = v.findViewById(R.id.description);
			imageSignature = v.findViewById(R.id.img_signature);
		}
	}

	class ImageCarViewHolder extends ViewHolder {

		public TextView description;
		public ImageView image;

		public ImageCarViewHolder(View v) {
			super(v);
			description = v.findViewById(R.id.description);
			image = v.findViewById(R.id.img);
		}
	}

	class ChecklistPhotoViewHolder extends ViewHolder {

		public TextView description;
		/**
		 * Hosts the two-column grid of checklist photos filled by the nested card adapter.
		 */
		public RecyclerView recyclerView;

		public ChecklistPhotoViewHolder(View v) {
			super(v);
			description = v.findViewById(R.id.checklist_photo_description);
			recyclerView = v.findViewById(R.id.checklist_photo_items);
		}
	}

	class ButtonsViewHolder extends ViewHolder {

		/**
		 * Held as plain Views because only click listeners are set on them.
		 */
		public View shareButton;
		public View saveButton;
		public View sendButton;

		public ButtonsViewHolder(View v) {
			super(v);
			shareButton = v.findViewById(R.id.share_button);
			saveButton = v.findViewById(R.id.save_button);
			sendButton = v.findViewById(R.id.send_button);
		}
	}

	class HeaderViewHolder extends ViewHolder {

		public TextView checklistDescription;

		public HeaderViewHolder(View v) {
			super(v);
			checklistDescription = v.findViewById(R.id.checklist_about);
		}
	}

	/*
		***********************************************************************************************
		****************************** Checklist View Instantiation ***********************************
		***********************************************************************************************
	*/


	/*
		********************** Questions
	 */

	private ViewHolder instantiateCheckView(ViewGroup parent) {
		// create a new view
		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.check_question, parent, false);

		// Inflated with attachToRoot false because RecyclerView attaches the view itself; the
		// other instantiate methods follow the same pattern.
		return new CheckQuestionViewHolder(v);
	}

	private ViewHolder instantiateOptionView(ViewGroup parent) {
		// create a new view
		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.optional_question, parent, false);

		return new OptionalQuestionViewHolder(v);
	}

	private ViewHolder instantiateEssayView(ViewGroup parent) {
		// create a new view
		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.essay_question, parent, false);

		return new EssayQuestionViewHolder(v);
	}

	private ViewHolder instantiateMultiCheckView(ViewGroup parent) {
		// create a new view
		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.multi_check_question, parent, false);

		return new MultiCheckQuestionViewHolder(v);
	}
	/*
		********************** Signature
	 */

	private ViewHolder instantiateSignatureView(ViewGroup parent) {
		// create a new view
		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.signature_before, parent, false);

		return new SignatureBeforeViewHolder(v);

	}

	private ViewHolder instantiateSignedView(ViewGroup parent) {
		// create a new view
		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.signature_after, parent, false);

		return new SignatureAfterViewHolder(v);
	}

	/*
		********************** car images
	 */

	private ViewHolder instantiateImgCarBack(ViewGroup parent) {
		// create a new view
		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.car_back_image, parent, false);

		// All car image layouts share ImageCarViewHolder, so each must contain views with the
		// description and img ids that populateImageCarViewHolder fills.
		return new ImageCarViewHolder(v);

	}

	private ViewHolder instantiateImgCarFront(ViewGroup parent) {
		// create a new view
		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.car_front_image, parent, false);

		return new ImageCarViewHolder(v);
	}

	private ViewHolder instantiateImgCarLeft(ViewGroup parent) {
		// create a new view
		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.car_left_image, parent, false);

		return new ImageCarViewHolder(v);

	}

	private ViewHolder instantiateImgCarRight(ViewGroup parent) {
		// create a new view
		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.car_right_image, parent, false);

		return new ImageCarViewHolder(v);
	}

	private ViewHolder instantiateImgCarUpper(ViewGroup parent) {
		// create a new view
		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.car_upper_image, parent, false);

		return new ImageCarViewHolder(v);
	}

	private ViewHolder instantiateImgSUVSide1(ViewGroup parent) {
		// create a new view
		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.suv_side_1, parent, false);

		return new ImageCarViewHolder(v);
	}

	private ViewHolder instantiateImgSUVSide2(ViewGroup parent) {
		// create a new view
		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.suv_side_2, parent, false);

		return new ImageCarViewHolder(v);
	}

	private ViewHolder instantiateImgTruckSide1(ViewGroup parent) {
		// create a new view
		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.truck_side_1, parent, false);

		return new ImageCarViewHolder(v);
	}

	private ViewHolder instantiateImgTruckSide2(ViewGroup parent) {
		// create a new view
		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.truck_side_2, parent, false);

		return new ImageCarViewHolder(v);

	}

	private ViewHolder instantiateImgBikeSide1(ViewGroup parent) {
		// create a new view
		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.bike_side_1, parent, false);

		return new ImageCarViewHolder(v);

	}

	private ViewHolder instantiateImgBikeSide2(ViewGroup parent) {
		// create a new view
		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.bike_side_2, parent, false);

		return new ImageCarViewHolder(v);

	}

	private ViewHolder instantiateImgCarSide1(ViewGroup parent) {
		// create a new view
		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.car_side_1, parent, false);

		return new ImageCarViewHolder(v);

	}

	private ViewHolder instantiateImgCarSide2(ViewGroup parent) {
		// create a new view
		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.car_side_2, parent, false);

		return new ImageCarViewHolder(v);

	}

	/*
		********************** checklist photo
	 */

	private ViewHolder instantiateChecklistPhoto(ViewGroup parent) {
		// create a new view
		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.checklist_photo, parent, false);

		// The photo row layout must provide the description text and the nested RecyclerView ids.
		return new ChecklistPhotoViewHolder(v);
	}


	/*
		********************** header
	 */

	private ViewHolder instantiateHeaderView(ViewGroup parent) {
		// create a new view
		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.checklist_header, parent, false);

		// The header layout supplies the text view that shows the question count.
		return new HeaderViewHolder(v);
	}


	/*
		********************** buttons
	 */

	private ViewHolder instantiateButtonsView(ViewGroup parent) {
		// create a new view
		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.checklist_buttons, parent, false);

		// The buttons layout must contain the share, save and send views.
		return new ButtonsViewHolder(v);
	}

	/**
	 * Common supertype for every holder, letting the adapter declare one holder type while
	 * onBindViewHolder tells them apart with instanceof and casts.
	 */
	class ViewHolder extends RecyclerView.ViewHolder {

		public ViewHolder(View v) {
			super(v);
		}
	}


}

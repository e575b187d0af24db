/*
 * Shows one checklist's questions, signatures, car images and photo slots in a RecyclerView, and
 * lets the user save a draft, validate and submit it, share it as an encoded link, or attach
 * photos from the camera or the gallery. onActivityCreated reads the arguments and calls paintUI,
 * which loads the rows through the database helpers and builds a ChecklistAdapter with this
 * fragment as both the action and photo listener. Submission goes sendChecklist, then showDialog,
 * then UploadChecklistAnsweredAsync, which writes widget states to the database, marks the
 * checklist answered and starts the uploads. Photo requests store the target ChecklistPhoto in a
 * field before launching another activity. onActivityResult then hands the result to an AsyncTask
 * that inserts an Image row, links its id to that slot and repaints.
 */
package br.com.fenrora.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.fenrora.adapters.ChecklistAdapter;
import br.com.fenrora.adapters.ChecklistPhotoCardAdapter;
import br.com.fenrora.application.AutemApplication;
import br.com.fenrora.contentprovider.BaseContentProvider;
import br.com.fenrora.database.helpers.CarImageHelper;
import br.com.fenrora.database.helpers.CheckHelper;
import br.com.fenrora.database.helpers.ChecklistHelper;
import br.com.fenrora.database.helpers.ChecklistPhotoHelper;
import br.com.fenrora.database.helpers.ImagesHelper;
import br.com.fenrora.database.helpers.OptionHelper;
import br.com.fenrora.database.helpers.QuestionHelper;
import br.com.fenrora.database.helpers.SignatureHelper;
import br.com.fenrora.events.OnBackPressedListener;
import br.com.fenrora.events.OnChecklistActionListener;
import br.com.fenrora.events.OnTakeChecklistPhotoListener;
import br.com.fenrora.models.CarImage;
import br.com.fenrora.models.Check;
import br.com.fenrora.models.Checklist;
import br.com.fenrora.models.ChecklistItem;
import br.com.fenrora.models.ChecklistItemType;
import br.com.fenrora.models.ChecklistPhoto;
import br.com.fenrora.models.Image;
import br.com.fenrora.models.Option;
import br.com.fenrora.models.Question;
import br.com.fenrora.models.Signature;
import br.com.fenrora.models.User;
import br.com.fenrora.preferences.PreferencesManager;
import br.com.fenrora.services.R;
import br.com.fenrora.services.checklists.UploadChecklist;
import br.com.fenrora.services.checklists.UploadChecklistAttachment;
import br.com.fenrora.services.images.ImageCompressor;
import br.com.fenrora.utils.NavigationUtils;
import br.com.fenrora.utils.SessionUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The fragment handles checklist actions, photo requests and the back key in one class. State that
 * must survive between a request and its result, such as the pending photo slot and the current
 * file, lives in the fields below.
 */
public class ChecklistFragment extends Fragment implements OnChecklistActionListener,
        OnTakeChecklistPhotoListener, OnBackPressedListener {

    /**
     * These argument keys are read in onActivityCreated. TASK_ID is also reused as a key in the
     * bundle that onBackPressed builds for ChecklistsFragment.
     */
    public static final String TASK_ID = "task_id";
    public static final String CHECKLIST_ID = "checklist_id";
    public static final String ORIGIN = "origin";
    /**
     * Only ORIGIN_CHECKLISTS is compared, in onBackPressed. Any other origin, including a missing
     * one, leads back to TaskDetails.
     */
    public static final String ORIGIN_TASK = "task";
    public static final String ORIGIN_CHECKLISTS = "checklists";
    /**
     * onActivityResult treats this code as "share finished" and marks the checklist shared for any
     * result code.
     */
    public static final int REQUEST_SHARE_CHECKLIST = 3;
    private static final String TAG = ChecklistFragment.class.getName();

    /**
     * This is the photo slot that the pending camera or gallery result belongs to. It is set just
     * before the external activity starts and read by updateCheckListPhotoWithImageId afterwards,
     * so only one photo request can be pending at a time.
     */
    private ChecklistPhoto checklistPhoto;

    // Questions of type EDIT key: _id and value: answer.
    private final Map<Long, String> editQuestionsMap = new HashMap<>();

    // Questions of type CHECK key: _id and value: answer.
    private final Map<Long, String> checkQuestionsMap = new HashMap<>();

    // Questions of type OPTION. key: _id and value: answer.
    private final Map<Long, String> optionQuestionsMap = new HashMap<>();

    // Questions of type MULTI CHECK key: _id and value: answer.
    private final Map<Long, String> multiCheckQuestionsMap = new HashMap<>();

    // Files to save images
    private File currentFile;
    /**
     * This view is assigned in paintUI and scrolled by the three validators to the first
     * unanswered item they find.
     */
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    /**
     * The adapter is rebuilt on every paintUI. sendChecklist, the validators and the save methods
     * read its questions, items and widget maps, so they depend on paintUI having found the
     * checklist.
     */
    private ChecklistAdapter mAdapter;

    // Defining TaskID this checklist belongs to
    private long taskId;

    // Scroll position
    private int scrollPosition;

    /**
     * This is the string key used for helper lookups, the saved scroll position, uploads and image
     * file names. It differs from the numeric row id that paintUI and sendChecklist read from the
     * loaded Checklist.
     */
    private String checklistId;
    private String originFromFragment;
    /**
     * This holds the last share-marking task started from onActivityResult.
     */
    private MarkChecklistAsSharedTask markChecklistAsSharedTask;
    /**
     * The confirmation dialog is kept in a field so that both button lambdas in showDialog can
     * dismiss it.
     */
    private Dialog dialog;

    /**
     * The fragment framework recreates fragments through a public no-argument constructor, so all
     * input arrives through the arguments bundle instead.
     */
    public ChecklistFragment(){}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);

        // This stores a reference to this fragment in a field of the application object. Each new
        // instance overwrites the reference held by the previous one.
        AutemApplication application = (AutemApplication) getActivity().getApplicationContext();
        application.checklistFragment = this;

        // Task Id.
        taskId = getArguments().getLong(TASK_ID);
        // getArguments() must be non-null here. A missing TASK_ID yields 0, and a missing string
        // key yields null.
        checklistId = getArguments().getString(CHECKLIST_ID);
        originFromFragment = getArguments().getString(ORIGIN);

        Log.d(TAG, "Task ID: " + taskId);
        Log.d(TAG, "Checklist ID: " + checklistId);

        // Painting happens here, after onCreateView, because paintUI finds the RecyclerView
        // through getActivity().findViewById, and that only works once the inflated layout is
        // attached.
        paintUI();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView called");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_checklist, container, false);
    }

    /**
     * Paint user interface. Get all checklists and questions from database.
     */
    public void paintUI() {

        Log.d(TAG, "paintUI() called.");
        // paintUI is also called from onPostExecute of the photo tasks, which can finish after the
        // fragment has been detached. In that case there is no activity to load helpers or views
        // from.
        if (getActivity() == null) {
            Log.d(TAG, "paintUI() called but there is no context activity attached.");
            return;
        }

        final ChecklistHelper checklistHelper = new ChecklistHelper(getActivity());
        final QuestionHelper questionHelper = new QuestionHelper(getActivity());
        final SignatureHelper signatureHelper = new SignatureHelper(getActivity());
        final CarImageHelper carImageHelper = new CarImageHelper(getActivity());
        final ChecklistPhotoHelper checklistPhotoHelper = new ChecklistPhotoHelper(getActivity());

        // Load the checklist.
        final Checklist checklist = checklistHelper.get(checklistId);

        // When no checklist matches the stored string id, only an error is logged and any adapter
        // already set stays in place.
        if (checklist != null) {
            // This local variable shadows the string field. The numeric row id selects the child
            // rows below, while the adapter is given the string field through this.checklistId.
            final long checklistId = checklist.getId();

            final List<Question> questions = questionHelper.getAllByChecklist(checklistId);
            final List<Signature> signatures = signatureHelper.getAllByChecklist(checklistId);
            final List<CarImage> carImages = carImageHelper.getAllByChecklist(checklistId);
            final List<ChecklistPhoto> checklistPhotos = checklistPhotoHelper.getAllByChecklist(checklistId);

            Log.d(TAG, "Number of questions: " + questions.size());

            mRecyclerView = getActivity().findViewById(R.id.list_questions_fragment);
            // setHasFixedSize tells the RecyclerView that changes to the adapter's contents do not
            // change the view's own size, so it can skip a full relayout of the view.
            mRecyclerView.setHasFixedSize(true);
            mLayoutManager = new LinearLayoutManager(getActivity());
            mRecyclerView.setLayoutManager(mLayoutManager);

            // The saved position is requested before the adapter is attached. LinearLayoutManager
            // keeps it as a pending position and applies it on the first layout after setAdapter.
            moveToScrollPositionSaved();

            // Log the Activity Name
            Activity activity = getActivity();
            Log.d(TAG, "paintUI: " + activity.getLocalClassName());

            // The editable flag is true only while the checklist is not answered. Because a new
            // adapter replaces the old one, widget references from before a repaint are dropped,
            // including those repainted after each photo.
            mAdapter = new ChecklistAdapter(getActivity(), questions, signatures, carImages, checklistPhotos,
                    !checklist.isAnswered(), taskId, this.checklistId, this, this);
            mRecyclerView.setAdapter(mAdapter);
        }
        else {
            Log.e(TAG, "Checklist not found: " + this.checklistId);
        }
    }

    /**
     * This reads the position saved in shared preferences under this checklist's string id. A
     * value of 0 or less causes no scroll, so the list starts at the top.
     */
    private void moveToScrollPositionSaved() {
        // Verify if there is an scroll saved in sharedPreferences for this checklist
        scrollPosition = NavigationUtils.getScrollPosition(getActivity(), checklistId);
        if (scrollPosition > 0) {
            mRecyclerView.scrollToPosition(scrollPosition);
        }
    }

    /**
     * Navigates back to task.
     */
    private void navigateTask() {
        // This replaces the container with TaskDetails and passes the task as a content URI. For
        // example, taskId 42 gives CONTENT_TASKS_URI + "/42" under the
        // "vnd.android.cursor.item/task" key.
        final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        final TaskDetails fragment = new TaskDetails();

        final Bundle extras = new Bundle();
        final Uri task = Uri.parse(BaseContentProvider.CONTENT_TASKS_URI + "/" + taskId);
        extras.putParcelable("vnd.android.cursor.item/task", task);

        fragment.setArguments(extras);
        fragmentManager.beginTransaction().replace(R.id.container, fragment).commit();
    }

    /**
     * Validates the checklist and asks for confirmation before sending it.
     */
    @Override
    public void sendChecklist() {
        // The checklist is reloaded from the database so that the sent and synced flags checked
        // below are current.
        final Checklist checklist = new ChecklistHelper(getActivity()).get(checklistId);
        Log.d(TAG, "sendChecklist: " + checklistId);

        // The maps are cleared on every call so that answers from an earlier tap do not linger.
        // They are refilled from the Question objects the adapter holds; the widgets are not read
        // here.
        checkQuestionsMap.clear();
        optionQuestionsMap.clear();
        editQuestionsMap.clear();
        multiCheckQuestionsMap.clear();

        // Verify if all checklist items were answered!
        List<ChecklistItem> checklistItems = mAdapter.getChecklistItems();
        for (ChecklistItem item : checklistItems ) {

            // Items of any other type are skipped here. Car images, signatures and photos are
            // checked from their own database rows further down.
            if (item.getType() == ChecklistItemType.QUESTION) {

                // Check type of question
                Question question = getQuestionById(item.getId());

                // Type strings map to the four maps: "check", "optional", "essay" and
                // "multi_check". A question with a null or unrecognised type goes into no map, so
                // no validator sees it.
                if (question.getType() != null) {
                    // CHECK map
                    if (question.getType().equals("check")) {
                        checkQuestionsMap.put(question.getId(), question.getAnswer());

                    } else if (question.getType().equals("optional")) {
                        // Option map
                        optionQuestionsMap.put(question.getId(), question.getAnswer());
                    }
                    // EDIT map
                    else if (question.getType().equals("essay")) {
                        editQuestionsMap.put(question.getId(), question.getAnswer());
                    }
                    // MULTI CHECK map
                    else if (question.getType().equals("multi_check")) {
                        multiCheckQuestionsMap.put(question.getId(), question.getAnswer());
                    }
                }
            }
        }

        // The child rows are read by the numeric row id, the same way paintUI reads them.
        List<CarImage> carImages = new CarImageHelper(getActivity()).getAllByChecklist(checklist.getId());
        List<Signature> signatures = new SignatureHelper(getActivity()).getAllByChecklist(checklist.getId());
        List<ChecklistPhoto> checklistPhotos = new ChecklistPhotoHelper(getActivity()).getAllByChecklist(checklist.getId());

        // Checklist already sent and synced.
        if (checklist.isUploaded() && checklist.isAnswered() && checklist.isAnsweredSync()) {
            Toast.makeText(getActivity(), R.string.checklist_already_sent, Toast.LENGTH_SHORT).show();
        }
        else {
            // The log line itself calls the validator, so an empty option answer is already
            // scrolled to before the check below calls it again.
            Log.d(TAG, "validateOptionQuestions() " + validateOptionQuestions());

            // Validation only checks if a value has been marked to the questions with option type.
            if (!validateOptionQuestions()) {
                Toast.makeText(getActivity(), R.string.checklist_unfinished, Toast.LENGTH_SHORT).show();
            }

            // Verify mandatory questions.
            else if (!validateMandatoryQuestions()) {
                Toast.makeText(getActivity(), R.string.checklist_unfinished, Toast.LENGTH_SHORT).show();
            }

            // Verify multi check questions.
            else if (!validateMultiCheckQuestions()) {
                Toast.makeText(getActivity(), R.string.checklist_unfinished, Toast.LENGTH_SHORT).show();
            }

            else {
                // Verify car image images.
                if (carImages.size() > 0) {
                    for (CarImage carImage : carImages) {
                        // The first unanswered car image shows its toast and returns before the
                        // signature and photo checks run.
                        if (!carImage.isAnswered()) {
                            Toast.makeText(getActivity(), R.string.car_image_not_answered, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                }

                // Verify signatures.
                if (signatures.size() > 0) {
                    for (Signature signature : signatures) {
                        if (!signature.isSigned()) {
                            Toast.makeText(getActivity(), R.string.signature_not_collected, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                }

                // Verify checklist photo.
                if (checklistPhotos.size() > 0) {
                    for (ChecklistPhoto checklistPhoto : checklistPhotos) {
                        // An image id of 0 means no Image row has been linked yet. The photo tasks
                        // set a real id through updateCheckListPhotoWithImageId.
                        if (checklistPhoto.getImageId() == 0) {
                            Toast.makeText(getActivity(), R.string.checklist_photo_unfinished, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                }

                // Show dialog to confirm sending the checklist.
                showDialog();
            }
        }
    }

    /**
     * Retrieves a question by its id.
     *
     * @param questionId
     * @return Question
     */
    private Question getQuestionById(long questionId) {
        // This scans the adapter's questions linearly and keeps the last match. It returns null
        // when no question has the id.
        Question result = null;
        List<Question> questions = mAdapter.getQuestions();
        for (Question q : questions) {
            if (questionId == q.getId()) {
                result = q;
            }
        }
        return result;
    }

    /**
     * Each call builds a new Dialog from the dialog_save layout and replaces the field. Save
     * starts UploadChecklistAnsweredAsync, and cancel only dismisses.
     */
    private void showDialog() {
        dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.dialog_save);

        ((TextView) dialog.findViewById(R.id.question_title)).setText(R.string.send_checklist);

        ((TextView) dialog.findViewById(R.id.save_button)).setOnClickListener(v -> {
            // execute returns at once, so the dialog is dismissed while the task's own progress
            // dialog is showing.
            new UploadChecklistAnsweredAsync().execute();
            dialog.dismiss();
        });

        ((TextView) dialog.findViewById(R.id.cancel_button_save)).setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    /**
     * This runs on the background thread of UploadChecklistAnsweredAsync. It sets answered true
     * and resets both sync flags to false so that the checklist counts as pending again, and it
     * stamps answeredAt in seconds.
     */
    private void markChecklistAsAnswered() {
        ChecklistHelper checklistHelper = new ChecklistHelper(getActivity());
        Checklist checklist = checklistHelper.get(checklistId);
        checklist.setAnswered(true);
        checklist.setAnsweredSync(false);
        checklist.setUploadedSync(false);

        checklist.setAnsweredAt(getTimeToLong(new Date()));
        checklistHelper.update(checklist);
    }

    /**
     * Only uploadedSync is reset here. The answered flag is left alone, so a draft stays editable
     * and syncChecklistWithExternalDb refuses further drafts while the flag stays false.
     */
    private void markChecklistToUpload() {
        ChecklistHelper checklistHelper = new ChecklistHelper(getActivity());
        Checklist checklist = checklistHelper.get(checklistId);
        checklist.setUploadedSync(false);
        checklistHelper.update(checklist);
    }

    // Converts a date to seconds since the epoch
    private long getTimeToLong(Date date) {
        // Integer division truncates the milliseconds. For example, 12,345 ms becomes 12 seconds.
        return date.getTime() / 1000;
    }

    /**
     * An option question fails when its answer is null or empty, and the list scrolls to the item
     * with the same id. The map is a HashMap, so when several answers are empty, which one is
     * found first does not follow list order.
     */
    private boolean validateOptionQuestions() {

        Log.d(TAG, "validateOptionQuestions called");

        Log.d(TAG, "optionQuestionsMap.size(): " + optionQuestionsMap.size());

        for (Map.Entry<Long, String> entry : optionQuestionsMap.entrySet()) {

            String answer = entry.getValue();
            Log.d(TAG, "radioGroup.getCheckedRadioButtonId(): " + answer);

            if (answer == null || answer.equals("")) {
                // Find the question to scroll the view to it.
                List<ChecklistItem> checklistItems = mAdapter.getChecklistItems();
                for (int index = 0; index < checklistItems.size(); index++) {
                    ChecklistItem item = checklistItems.get(index);
                    if (item.getId() == entry.getKey()) {
                        Log.d(TAG, "question found");
                        mRecyclerView.scrollToPosition(index);
                        break;
                    }
                }

                return false;
            }
        }

        return true;
    }

    /**
     * Check if the mandatory questions has been answered.
     *
     * @return boolean
     */
    private boolean validateMandatoryQuestions() {

        Log.d(TAG, "validateMandatoryQuestions called");
        final QuestionHelper questionHelper = new QuestionHelper(getActivity());
        // A mandatory flag of 1 marks a required question. Any other value lets an empty answer
        // pass.
        final int MANDATORY = 1;

        Log.d(TAG, "editQuestionsMap.size(): " + editQuestionsMap.size());

        for (Map.Entry<Long, String> entry : editQuestionsMap.entrySet()) {

            // Each question is reloaded from the database only to read its mandatory flag. The
            // answer being checked still comes from the map that sendChecklist filled.
            Question question = questionHelper.get(entry.getKey());
            if (question.getMandatory() == MANDATORY) {

                Log.d(TAG, "question is mandatory");
                String answer = entry.getValue();

                // Only essay questions that are both mandatory and empty fail. A non-mandatory
                // essay with an empty answer passes.
                if (answer == null || answer.equals("")) {
                    // Find the question to scroll the view to it.
                    List<ChecklistItem> checklistItems = mAdapter.getChecklistItems();
                    for (int index = 0; index < checklistItems.size(); index++) {
                        ChecklistItem item = checklistItems.get(index);
                        if (item.getId() == entry.getKey()) {
                            Log.d(TAG, "question found");
                            mRecyclerView.scrollToPosition(index);
                            break;
                        }
                    }

                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Check if the multicheck questions has been answered.
     *
     * @return boolean
     */
    private boolean validateMultiCheckQuestions() {

        Log.d(TAG, "validateMandatoryQuestions called");
        final QuestionHelper questionHelper = new QuestionHelper(getActivity());
        final int MANDATORY = 1;

        Log.d(TAG, "multiCheckQuestionsMap.size(): " + multiCheckQuestionsMap.size());

        for (Map.Entry<Long, String> entry : multiCheckQuestionsMap.entrySet()) {

            Question question = questionHelper.get(entry.getKey());
            if (question.getMandatory() == MANDATORY) {

                Log.d(TAG, "question is mandatory");
                String answer = entry.getValue();

                // Besides null and empty, the literal "false" also counts as unanswered. For
                // example, a mandatory multi-check question whose answer is "false" fails and is
                // scrolled to, while "true" passes.
                if (answer == null || answer.equals("") || answer.equals("false")) {
                    // Find the question to scroll the view to it.
                    List<ChecklistItem> checklistItems = mAdapter.getChecklistItems();
                    for (int index = 0; index < checklistItems.size(); index++) {
                        ChecklistItem item = checklistItems.get(index);
                        if (item.getId() == entry.getKey()) {
                            Log.d(TAG, "question found");
                            mRecyclerView.scrollToPosition(index);
                            break;
                        }
                    }

                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public void syncChecklistWithExternalDb() {
        Log.d(TAG, "Calling syncChecklistWithExternalDb" + checklistId);

        Checklist checklist = new ChecklistHelper(getActivity()).get(checklistId);
        if (checklist != null) {
            if (checklist.isAnswered()) {
                Toast.makeText(getActivity(), R.string.checklist_already_sent, Toast.LENGTH_SHORT).show();
            }

            else if (!checklist.isUploadedSync()) {
                Toast.makeText(getActivity(), R.string.syncing_checklist_with_externaldb, Toast.LENGTH_SHORT).show();
            }

            else {
                // Start task in AsyncTask to change database information
                final SavePartialChecklistAsync task = new SavePartialChecklistAsync();
                task.execute();
            }
        }
        else {
            // A checklist that cannot be loaded is reported as not saved, and nothing is written.
            Toast.makeText(getActivity(), R.string.could_not_save_checklist, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * This copies the adapter's current widget states into the database in the order essay,
     * option, check, multi-check. Both upload tasks call it from doInBackground before they change
     * any flags.
     */
    public void saveChecklist() {
        final QuestionHelper questionHelper = new QuestionHelper(getActivity());
        saveEditQuestions(questionHelper);
        saveOptionQuestions(questionHelper);
        saveCheckQuestions(questionHelper);
        saveMultiCheckQuestions();
    }

    /**
     * Each checkbox becomes the string "true" or "false", and every question in the map is
     * written, including unchecked ones.
     */
    private void saveCheckQuestions(QuestionHelper questionHelper) {
        // Save all CHECK questions.
        Map<Long, CheckBox> checkQuestions = mAdapter.getCheckQuestions();
        for (Map.Entry entry : checkQuestions.entrySet()) {
            Question question = questionHelper.get((Long) entry.getKey());
            CheckBox checkBox = (CheckBox) entry.getValue();
            if (checkBox.isChecked()) {
                question.setAnswer("true");
            } else {
                question.setAnswer("false");
            }
            questionHelper.update(question);
        }
    }

    private void saveOptionQuestions(QuestionHelper questionHelper) {
        // Save all OPTION questions.
        Log.d(TAG, "saveOptionQuestions() called");
        // Each RadioGroup's checked button id is used as the Option row id.
        Map<Long, RadioGroup> optionQuestions = mAdapter.getOptionQuestions();
        OptionHelper optionHelper = new OptionHelper(getActivity());
        for (Map.Entry entry : optionQuestions.entrySet()) {
            Question question = questionHelper.get((Long) entry.getKey());
            RadioGroup radioGroup = (RadioGroup) entry.getValue();
            int optionChecked = radioGroup.getCheckedRadioButtonId();
            // -1 means no button is checked. That question is not updated, so its stored answer
            // keeps its previous value.
            if (optionChecked != -1) {
                Option option = optionHelper.get(optionChecked);
                // The stored answer is the option's text, not its id. For example, a checked
                // button with id 17 stores the text of option 17.
                question.setAnswer(option.getText());

                Log.d(TAG, "saving question: " + question.getText() + ", with option: " + option.getText());
                questionHelper.update(question);
            }
            else {
                Log.d(TAG, "Skip saving question: " + question.getText());
            }
        }
    }

    private void saveMultiCheckQuestions() {
        // Save all MULTICHECK options.
        CheckHelper checkHelper = new CheckHelper(getActivity());
        // The keys of this map are Check row ids, not question ids. Each Check is reloaded, given
        // "true" or "false" from its checkbox, and written back.
        Map<Long, CheckBox> multiCheckQuestions = mAdapter.getMultiCheckQuestions();
        Set<Long> questionIdAnsweredFalse = new HashSet<>();
        Set<Long> questionIdAnsweredTrue = new HashSet<>();
        for (Map.Entry entry : multiCheckQuestions.entrySet()) {
            Check check = checkHelper.get((Long) entry.getKey());
            CheckBox checkBox = (CheckBox) entry.getValue();
            if (checkBox.isChecked()) {
                check.setAnswer("true");
                // A question id moves to the true set as soon as any of its checks is checked. It
                // enters the false set only when none of its checks seen so far is checked.
                if (questionIdAnsweredFalse.contains(check.getQuestionId())) {
                    questionIdAnsweredFalse.remove(check.getQuestionId());
                }
                questionIdAnsweredTrue.add(check.getQuestionId());
            } else {
                check.setAnswer("false");
                if (!questionIdAnsweredTrue.contains(check.getQuestionId())) {
                    questionIdAnsweredFalse.add(check.getQuestionId());
                }
            }
            checkHelper.update(check);
        }
    }

    private void saveEditQuestions(QuestionHelper questionHelper) {
        // Save all EDIT questions.
        Map<Long, EditText> editQuestions = mAdapter.getEditQuestions();
        for (Map.Entry entry : editQuestions.entrySet()) {
            Question question = questionHelper.get((Long) entry.getKey());
            EditText editText = (EditText) entry.getValue();
            // The full text is stored as typed, so an empty field stores an empty string.
            question.setAnswer(editText.getText().toString());
            questionHelper.update(question);
        }
    }

    private void uploadChecklist(boolean isPartial) {
        // Attachment upload is started first for every call. The checklist itself then goes
        // through the partial (draft) or the full action, and both use the string id.
        UploadChecklistAttachment.startUploadAttachmentsAction(getActivity(), checklistId);
        if (isPartial) {
            UploadChecklist.startUploadChecklistPartialAction(getActivity(), checklistId);
        } else{
            UploadChecklist.startUploadChecklistAction(getActivity(), checklistId);
        }
        Log.d(TAG, "updateCheckList checklistId: " + checklistId);
    }

    @Override
    public void shareChecklist() {
        Log.d(TAG, "shareChecklist() called");

        // The logged-in user must be present, because its client id is part of the shared value.
        final User user = SessionUtils.loadUser(getActivity());

        final String[] projection = { "_id", "timeS" };
        final String[] selectionArgs = { Long.toString(taskId) };
        // The task id is passed as a bound selection argument and not joined into the SQL text.
        final String selection = "_id=?";
        final Cursor cursor = getActivity().getContentResolver().query(BaseContentProvider.CONTENT_TASKS_URI, projection,
                selection, selectionArgs, null);

        // The timestamp stays 0 when the task row is missing. If several rows match, the loop
        // keeps the last row's timeS.
        long timestamp = 0;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                timestamp = cursor.getLong(cursor.getColumnIndex("timeS"));
                cursor.moveToNext();
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        // Sequence: TASKID_JOBTIME_CLIENTID_CHECKLISTID
        final String raw = taskId + "_" + timestamp + "_" + user.getClientId() + "_" + checklistId;
        Log.d(TAG, "Raw: " + raw);

        // Trimming is needed because Base64.DEFAULT breaks lines and ends with a newline, which
        // would split the encoded value inside the message text.
        final String hash = base64Encode(raw, true);
        Log.d(TAG, "Hash: " + hash);

        // Create share intent
        Intent shareChecklistIntent = new Intent(Intent.ACTION_SEND);
        shareChecklistIntent.setType("text/plain");
        shareChecklistIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        shareChecklistIntent.putExtra(Intent.EXTRA_SUBJECT, "Checklist");
        // The encoded value is appended as the hash query parameter of the address in the message
        // text.
        shareChecklistIntent.putExtra(Intent.EXTRA_TEXT, "FieldCheck Mobile - Acesse seu checklist:\n" + "https://web.checklist.example/st/c/?hash=" + hash);
        // The chooser is started for a result so that onActivityResult can mark the checklist
        // shared when it returns.
        this.startActivityForResult(Intent.createChooser(shareChecklistIntent, "Compartilhar Checklist"), REQUEST_SHARE_CHECKLIST);
    }

    /**
     * Base64 encoder using the default flags.
     * @param src String to encode
     * @param trim If newlines should be removed from the result
     * @return A Base64 encoded String, without newlines when trim is set.
     */
    private static String base64Encode(String src, boolean trim) {
        // Base64.DEFAULT wraps lines at 76 characters and adds a trailing newline. For example,
        // the 14-byte "42_1000_c1_abc" encodes to 20 characters plus "\n", and trimming leaves the
        // 20 characters.
        Log.d(TAG, "Calling base64Encode");
        String returnString = new String(Base64.encode(src.getBytes(Charset.defaultCharset()), Base64.DEFAULT));
        // Clean up
        if (trim == true) {
            returnString = returnString.replaceAll("\n", ""); // Get rid of newlines
        }
        return returnString;
    }

    /**
     * Creates a image file
     */
    private File createImageFile() {
        try {
            // The name uses second resolution in the device's default locale. Two calls within the
            // same second for the same checklist and user give the same name, and a later write
            // replaces the earlier file.
            final String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

            // Load the user
            final User user = SessionUtils.loadUser(getActivity());

            String newImageName;
            if (user != null) {
                // The names follow the pattern checklistId_userId_yyyyMMdd_HHmmss.jpg, or
                // checklistId_yyyyMMdd_HHmmss.jpg when no user is stored.
                newImageName = checklistId + "_" + user.getId() + "_" + timeStamp + ".jpg";
            }
            else {
                newImageName = checklistId + "_" + timeStamp + ".jpg";
            }

            final File storageDir = getActivity().getApplicationContext().getExternalFilesDir(null);
            // This only builds a path inside the app-specific external files directory. The file
            // is created later by the camera app or by saveImage.
            return new File(storageDir, newImageName);

        } catch(Exception e) {
            // Any failure shows a long toast and returns null. Both callers check for null before
            // they use the file.
            Toast.makeText(getActivity(), "Não foi possível salvar a foto.\nVerifique o armazenamento e tente novamente!",
                    Toast.LENGTH_LONG).show();
            Log.e(TAG, "Error during car image file saving: " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * Saves image to external
     *
     * @param finalBitmap
     * @param newImageToSave
     * @throws IOException
     */
    public void saveImage(Bitmap finalBitmap, File newImageToSave) throws IOException {

        // The bitmap is compressed to JPEG at quality 90 in memory and then written out in one
        // call. The finally block closes the file even when the write throws, and the IOException
        // still reaches the caller.
        final FileOutputStream fileOutputStream = new FileOutputStream(newImageToSave);
        try {

            final ByteArrayOutputStream out = new ByteArrayOutputStream();

            // Converts bitmap to stream
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            fileOutputStream.write(out.toByteArray());

        } finally {
            fileOutputStream.close();
        }
    }

    /**
     * Start camera to take snapshot
     *
     * @param checklistPhoto
     */
    @Override
    public void onTakeChecklistPhoto(ChecklistPhoto checklistPhoto) {
        Log.d(TAG, "takeSnapshot() called.");

        // The slot is remembered before anything else so that the result handler knows which photo
        // the image belongs to.
        this.checklistPhoto = checklistPhoto;

        final Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // When no app can handle ACTION_IMAGE_CAPTURE, the method does nothing, with no message
        // and no file.
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            currentFile = createImageFile();

            // Continue only if the File was successfully created
            if (currentFile != null) {
                try {
                    // Save path as preference to check after taking a snapshot
                    PreferencesManager.putString(getActivity(), "pref_current_photo_path", currentFile.getPath());

                    // Verify API version to get the correct URI
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(currentFile));
                    }
                    else {
                        final Uri photoURI = FileProvider.getUriForFile(getActivity(), "br.com.fenrora.services.provider", currentFile);
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    }
                    // The request code comes from ChecklistPhotoCardAdapter and must match the one
                    // onActivityResult compares against.
                    startActivityForResult(takePictureIntent, ChecklistPhotoCardAdapter.REQUEST_TAKE_PHOTO);
                }
                catch(Exception e) {
                    Toast.makeText(getActivity(), "Não foi possível inicializar a foto. \nVerifique o armazenamento e tente novamente!",
                            Toast.LENGTH_LONG).show();
                    Log.e(TAG, "Error during car image file saving: " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Handles the results of the camera, the gallery and the share chooser.
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // The user is loaded for every result, because its client id is stamped on each Image row
        // the photo tasks insert.
        final User user = SessionUtils.loadUser(getActivity());
        final String clientId = user.getClientId();

        // Only RESULT_OK is handled. A cancelled camera leaves the photo slot's image id
        // unchanged.
        if (requestCode == ChecklistPhotoCardAdapter.REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            final RequestTakePhotoAsync task = new RequestTakePhotoAsync(taskId, clientId);
            task.execute();

        } else if (requestCode == ChecklistPhotoCardAdapter.REQUEST_GALLERY && resultCode == Activity.RESULT_OK) {
            // Get image from gallery
            final RequestGalleryAsync task = new RequestGalleryAsync(data.getData(), taskId, clientId);
            // getData() holds the content URI of the picked image, which RequestGalleryAsync
            // decodes into a new file.
            task.execute();
        } else if(requestCode == REQUEST_SHARE_CHECKLIST) {
            Log.d(TAG, "Marging checklsit as answered");
            markChecklistAsSharedTask = new MarkChecklistAsSharedTask(checklistId);
            markChecklistAsSharedTask.execute();
        }
    }

    /**
     * Update checklist photo with the image id.
     */
    private void updateCheckListPhotoWithImageId(int imageId) {
        // This relies on the checklistPhoto field set before the camera or gallery started. It
        // runs on a task's background thread.
        checklistPhoto.setImageId(imageId);
        new ChecklistPhotoHelper(getActivity()).update(checklistPhoto);
    }

    /**
     * Start gallery to get a photo.
     *
     * @param checklistPhoto
     */
    @Override
    public void onChoicePhotoFromGallery(ChecklistPhoto checklistPhoto) {
        // ACTION_PICK on the external images collection returns the chosen image's URI in the
        // result intent.
        final Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The target slot is set before the gallery opens, as in onTakeChecklistPhoto.
        this.checklistPhoto = checklistPhoto;
        startActivityForResult(intent, ChecklistPhotoCardAdapter.REQUEST_GALLERY);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Automatically triggered when a BACK key is pressed.
     *
     */
    @Override
    public void onBackPressed() {

        // If coming from checklists fragment, navigate back there.
        if (originFromFragment != null && originFromFragment.equals(ORIGIN_CHECKLISTS)) {
            // On this path the fragment returns to the list of checklists for the same service and
            // not to the task.
            ChecklistHelper checklistHelper = new ChecklistHelper(getActivity());

            // Get the service id for the task and try to find other checklists and go there too.
            final String serviceId = String.valueOf(checklistHelper.get(checklistId).getServiceId());
            // The service id is read from the stored checklist and converted to a string for the
            // lookup.
            List<Checklist> checklists = checklistHelper.getListByServiceId(serviceId);
            ArrayList<String> allChecklists = new ArrayList<>();

            // The external ids of the service's checklists go into the "checklists_id" list. When
            // the lookup finds nothing, the list is passed empty.
            if (checklists != null && checklists.size() > 0) {
                for (Checklist checklist : checklists) {
                    allChecklists.add(checklist.getExternalId());
                    Log.d(TAG, "Checklist external ID: " + checklist.getExternalId());
                }
            }

            final FragmentManager fragmentManager = getFragmentManager();
            final ChecklistsFragment fragment = new ChecklistsFragment();
            final Bundle extras = new Bundle();

            extras.putLong(TASK_ID, taskId);
            extras.putStringArrayList("checklists_id", allChecklists);

            // The task URI is built the same way as in navigateTask, so the target fragment can
            // load the task.
            final Uri task = Uri.parse(BaseContentProvider.CONTENT_TASKS_URI + "/" + taskId);
            extras.putParcelable("vnd.android.cursor.item/task", task);

            fragment.setArguments(extras);
            fragmentManager.beginTransaction().replace(R.id.container, fragment).commit();
        }
        else {
            // Navigate back to parent task
            final FragmentManager fragmentManager = getFragmentManager();
            // Any origin other than ORIGIN_CHECKLISTS, including a missing one, returns to
            // TaskDetails, the same as navigateTask.
            final Fragment fragment = new TaskDetails();
            final Bundle extras = new Bundle();
            final Uri task = Uri.parse(BaseContentProvider.CONTENT_TASKS_URI + "/" + taskId);
            extras.putParcelable("vnd.android.cursor.item/task", task);
            fragment.setArguments(extras);
            fragmentManager.beginTransaction().replace(R.id.container, fragment).commit();
        }
    }

    /**
     * Executes checklist saving.
     *
     */
    class UploadChecklistAnsweredAsync extends AsyncTask<Void, Void, Boolean> {

        /**
         * The progress dialog is built when the task is constructed, with the activity current at
         * that moment. It is shown in onPreExecute and dismissed in onPostExecute.
         */
        final ProgressDialog dialog = new ProgressDialog(getActivity());

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.setMessage("Por favor, aguarde...");
            dialog.show();
        }

        /**
         * The order matters: answers are written first, then the answered flags, then the upload
         * is started, so the upload sees both the saved answers and the flags.
         */
        @Override
        protected Boolean doInBackground(Void... voids) {
            // Save checklist into database.
            saveChecklist();

            // Mark checklist as answered and not synced
            markChecklistAsAnswered();

            // Send checklist to server.
            uploadChecklist(false);

            // The result is always true. Failures inside the helpers are not reported through it.
            return true;
        }

        /**
         * onPostExecute runs on the main thread, which makes it the place where the fragment can
         * be replaced with the task screen.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            dialog.dismiss();

            // Navigates to the task details
            navigateTask();

            super.onPostExecute(result);
        }
    }

    /**
     * This is the draft counterpart of UploadChecklistAnsweredAsync. It saves the answers, resets
     * only uploadedSync and starts the partial upload, and the fragment stays on screen
     * afterwards.
     */
    class SavePartialChecklistAsync extends AsyncTask<Void, Void, Boolean> {

        final ProgressDialog dialog = new ProgressDialog(getActivity());

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.setMessage("Por favor, aguarde...");
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            // Save checklist into database.
            saveChecklist();

            // Mark checklist as NOT UPLOADED in sync.
            markChecklistToUpload();

            // Send checklist partially as "draft" to External Database
            uploadChecklist(true);

            // The result is always true, so the syncing toast always shows.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            dialog.dismiss();

            if (result) {
                Toast.makeText(getActivity(), R.string.syncing_checklist_with_externaldb, Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * This links the file the camera just wrote to the pending photo slot. The file's path comes
     * from the preference written in onTakeChecklistPhoto, and clientId is captured when the task
     * is created.
     */
    class RequestTakePhotoAsync extends AsyncTask<Void, Void, Boolean> {

        final ProgressDialog dialog = new ProgressDialog(getActivity());

        private final long asyncTaskId;
        private final String clientId;

        RequestTakePhotoAsync(final long taskId, final String clientId) {
            this.asyncTaskId = taskId;
            this.clientId = clientId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.setMessage("Por favor, aguarde...");
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Log.i(TAG, "Snapshot taken successfully");

            final String imagePath = PreferencesManager.getString(getActivity(),
                    "pref_current_photo_path");
            Log.d(TAG, "Saving image to " + imagePath);

            // When the preference is missing, no Image row is inserted. The task still returns
            // true, so the list is repainted.
            if (imagePath != null) {
                Log.i(TAG, "Image successfully saved to: " + imagePath);

                // The creation time is stored in seconds, the same unit that getTimeToLong uses.
                final long createdAt = (new Date().getTime() / 1000);
                // The task id is cast to int, so it keeps only the low 32 bits of the long.
                final Image finalImage = new Image(0, (int)asyncTaskId, false, imagePath, false, false, clientId, createdAt);

                final ImagesHelper imageHelper = new ImagesHelper(getActivity());
                // insert's returned id becomes the photo slot's image id. From then on,
                // sendChecklist's check for an id of 0 passes for this slot.
                final int imageId = imageHelper.insert(finalImage);

                // Update checklist photo
                updateCheckListPhotoWithImageId(imageId);

                // Compress image
                ImageCompressor.compress(getActivity().getApplicationContext(), imageId);

            } else {
                Log.d(TAG, "Image could not be saved.");
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            dialog.dismiss();
            if (result) {
                // Repainting rebuilds the adapter so that the slot shows its new image.
                paintUI();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * This copies a gallery image into a new app file: it decodes the picked URI to a bitmap,
     * re-encodes it as JPEG in saveImage, and then inserts and links the Image row as the camera
     * path does.
     */
    class RequestGalleryAsync extends AsyncTask<Void, Void, Boolean> {

        final ProgressDialog dialog = new ProgressDialog(getActivity());
        private final Uri contentUri;
        private final long asyncTaskId;
        private final String clientId;

        RequestGalleryAsync(final Uri contentUri, final long taskId, final String clientId) {
            this.contentUri = contentUri;
            this.asyncTaskId = taskId;
            this.clientId = clientId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.setMessage("Por favor, aguarde...");
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Log.i(TAG, "Image loaded successfully");

            try {
                // The shared currentFile field is overwritten with the new target file.
                currentFile = createImageFile();

                if (currentFile != null) {
                    // getBitmap decodes the full image into memory before it is written out.
                    final Bitmap resultBitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), contentUri);
                    saveImage(resultBitmap, currentFile);

                    Log.i(TAG, "Image successfully saved to: " + currentFile.getPath());

                    // Save in Images table
                    final long createdAt = (new Date().getTime() / 1000);
                    final Image finalImage = new Image(0, (int)asyncTaskId, false, currentFile.getPath(), false, false, clientId, createdAt);
                    final ImagesHelper imageHelper = new ImagesHelper(getActivity());
                    final int imageId = imageHelper.insert(finalImage);

                    // Update checklist photo
                    updateCheckListPhotoWithImageId(imageId);

                    // Compress image
                    ImageCompressor.compress(getActivity().getApplicationContext(), imageId);
                }

            } catch (IOException e) {
                // An IOException is only logged. No row is linked, yet the task returns true and
                // repaints.
                Log.e(TAG, e.getMessage(), e);
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            dialog.dismiss();

            if (result) {
                paintUI();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * This sets the shared flag after the share chooser returns. The checklist id is copied in at
     * construction and not read from the fragment field later.
     */
    private class MarkChecklistAsSharedTask extends AsyncTask<Void, Void, Boolean> {

        private final String checklistId;
        final ProgressDialog dialog = new ProgressDialog(getActivity());

        MarkChecklistAsSharedTask(final String checklistId) {
            this.checklistId = checklistId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.setMessage("Por favor, aguarde...");
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            ChecklistHelper checklistHelper = new ChecklistHelper(getActivity());
            Log.i(TAG, "Updating checklist");

            Checklist checklist = checklistHelper.get(checklistId);
            // Only the shared flag changes. The answered and sync flags stay as they were.
            checklist.setShared(true);

            checklistHelper.update(checklist);
            // The result is always true, so the success log always prints.
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            dialog.dismiss();
            if (success) {
                Log.d(TAG, "onPostExecute: checklist shared saved");
            }
            super.onPostExecute(success);
        }
    }

}

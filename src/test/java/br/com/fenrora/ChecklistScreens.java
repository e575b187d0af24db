package br.com.fenrora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import br.com.fenrora.activities.MainActivity;
import br.com.fenrora.database.helpers.CarImageHelper;
import br.com.fenrora.database.helpers.ChecklistHelper;
import br.com.fenrora.database.helpers.ChecklistPhotoHelper;
import br.com.fenrora.database.helpers.ImagesHelper;
import br.com.fenrora.database.helpers.SignatureHelper;
import br.com.fenrora.models.CarImage;
import br.com.fenrora.models.ChecklistPhoto;
import br.com.fenrora.models.Image;
import br.com.fenrora.models.Signature;
import br.com.fenrora.services.R;
import br.com.fenrora.services.checklists.DownloadChecklist;
import br.com.fenrora.utils.TaskUtils;

/**
 * Test helper for the checklist of seed task 5002 (CouchDB document chk-5002 on the stub server):
 * downloads it as the app does, opens it in MainActivity and reaches the views of its rows.
 * Rows of ChecklistAdapter: 0 header, 1 check, 2 optional, 3 essay, 4 multi_check questions,
 * 5 FRONT car image, 6 photos, 7 signature, 8 buttons. Needs @Config(shadows = EnqueuedWork.class).
 */
public final class ChecklistScreens {

    public static final long TASK_ID = 5002;
    public static final String CHECKLIST_ID = "chk-5002";
    public static final int CHECK = 1, OPTIONAL = 2, ESSAY = 3, MULTI_CHECK = 4, CAR_IMAGE = 5, PHOTOS = 6, SIGNATURE = 7, BUTTONS = 8;

    private ChecklistScreens() { }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Logs joao in on the seed server, lists his tasks and runs the checklist download they enqueue. */
    public static void downloadChecklist() throws Exception {
        EnqueuedWork.clear();
        assertTrue(StubServer.login("joao", "senha123"));
        new TaskUtils(context()).downloadLastTasks();
        EnqueuedWork.run(DownloadChecklist.class);
    }

    /** MainActivity showing the checklist, opened as action_navigate_checklist does. */
    public static MainActivity openChecklist() {
        Intent intent = new Intent(context(), MainActivity.class)
                .putExtra(MainActivity.ACTION, MainActivity.ACTION_NAVIGATE_CHECKLIST)
                .putExtra(MainActivity.TASK_ID, TASK_ID)
                .putExtra(MainActivity.CHECKLIST_ID, CHECKLIST_ID);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        TaskScreens.idle();
        return activity;
    }

    /** Answers the four questions on the screen: checks the check and the first box, picks "Bom", writes the essay. */
    public static void answerQuestions(MainActivity activity) {
        ChecklistScreens.<CheckBox>rowView(activity, CHECK, R.id.checkbox_text).performClick();
        RadioGroup options = rowView(activity, OPTIONAL, R.id.option_radiogroup);
        options.getChildAt(0).performClick();
        ChecklistScreens.<EditText>rowView(activity, ESSAY, R.id.essay_edittext).setText("Sem avarias");
        ChecklistScreens.<LinearLayout>rowView(activity, MULTI_CHECK, R.id.question_checkgroup).getChildAt(0).performClick();
    }

    /**
     * Gives the car image a mark file, the signature a signed file and the photo slot an image, as
     * their screens would. The files get new names each time, so the server's S3 store holds none of them yet.
     */
    public static void completeAttachments() throws Exception {
        long checklistId = new ChecklistHelper(context()).get(CHECKLIST_ID).getId();
        CarImageHelper carImages = new CarImageHelper(context());
        CarImage carImage = carImages.getAllByChecklist(checklistId).get(0);
        carImage.setAnswered(true);
        carImage.setPath(pngFile("mark_"));
        carImages.update(carImage);
        SignatureHelper signatures = new SignatureHelper(context());
        Signature signature = signatures.getAllByChecklist(checklistId).get(0);
        signature.setSigned(true);
        signature.setPath(pngFile("sign_"));
        signatures.update(signature);
        ChecklistPhotoHelper photos = new ChecklistPhotoHelper(context());
        ChecklistPhoto photo = photos.getAllByChecklist(checklistId).get(0);
        photo.setImageId(new ImagesHelper(context()).insert(new Image(0, (int) TASK_ID, false,
                pngFile("photo_"), false, false, "C100", System.currentTimeMillis() / 1000)));
        photos.update(photo);
    }

    private static String pngFile(String prefix) throws Exception {
        File file = File.createTempFile(prefix, ".png", context().getExternalFilesDir(null));
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /** The view with that id in the row at that adapter position, scrolled into view. */
    public static <T extends View> T rowView(MainActivity activity, int position, int id) {
        RecyclerView list = activity.findViewById(R.id.list_questions_fragment);
        list.scrollToPosition(position);
        TaskScreens.idle();
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    /** The next activity started from that one with that class (others started meanwhile are passed over), or null. */
    public static Intent nextStarted(Activity from, Class<? extends Activity> started) {
        for (Intent intent; (intent = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(started.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** The next activity started for a result from that one with that action (others are passed over), or null. */
    public static ShadowActivity.IntentForResult nextStartedForResult(Activity from, String action) {
        for (ShadowActivity.IntentForResult started; (started = shadowOf(from).getNextStartedActivityForResult()) != null; ) {
            if (action.equals(started.intent.getAction())) {
                return started;
            }
        }
        return null;
    }

    /** Clicks the button with that text in the activity's layout (buttons declared with android:onClick). */
    public static void clickButton(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        TaskScreens.idle();
    }

    /** The checklist document in the server's CouchDB. */
    public static JSONObject serverDocument() throws Exception {
        return StubServer.state().getJSONObject("couchdb").getJSONObject(CHECKLIST_ID);
    }

    /** The object the server's S3 store holds under that bucket/key (plain HTTP on the app's server address). */
    public static byte[] s3Object(String bucketAndKey) throws Exception {
        String base = context().getString(R.string.protocol) + "://" + context().getString(R.string.host);
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "/" + bucketAndKey).openConnection();
        assertEquals(bucketAndKey, 200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    /** The server's checklist entry of task 5002 (its answered / revision_id state). */
    public static JSONObject serverReference() throws Exception {
        JSONArray checklists = StubServer.task(StubServer.state(), "joao", TASK_ID).getJSONArray("checklists");
        return checklists.getJSONObject(0);
    }
}

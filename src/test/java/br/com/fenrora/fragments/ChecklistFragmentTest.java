/*
 * Exercises the checklist screen's send and share buttons on a checklist downloaded from a freshly
 * reset stub server. ChecklistScreens supplies the download, the opening of the screen, row lookup
 * by question index and capture of started intents, and EnqueuedWork is installed as a shadow.
 * Sending is checked step by step. An unanswered mandatory question is refused by toast without a
 * dialog. Once the question is answered, the later car image check refuses instead.
 */
package br.com.fenrora.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

import br.com.fenrora.ChecklistScreens;
import br.com.fenrora.TaskScreens;
import br.com.fenrora.EnqueuedWork;
import br.com.fenrora.StubServer;
import br.com.fenrora.activities.MainActivity;
import br.com.fenrora.services.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EnqueuedWork.class)
public class ChecklistFragmentTest {

    @Before
    public void resetServer() throws Exception {
        StubServer.reset();
    }

    @Test
    public void sendingWithAMandatoryQuestionUnansweredIsRefused() throws Exception {
        JSONObject state = StubServer.state();
        // Question constants count from one, hence ESSAY - 1 into the zero-based JSON array.
        // Making the essay mandatory leaves it as the unanswered mandatory question.
        state.getJSONObject("couchdb").getJSONObject(ChecklistScreens.CHECKLIST_ID)
                .getJSONArray("questions").getJSONObject(ChecklistScreens.ESSAY - 1).put("mandatory", true);
        StubServer.setState(state);
        ChecklistScreens.downloadChecklist();
        MainActivity activity = ChecklistScreens.openChecklist();
        ChecklistScreens.<RadioGroup>rowView(activity, ChecklistScreens.OPTIONAL, R.id.option_radiogroup).getChildAt(0).performClick();
        // This is the dialog count before sending, so the assertion after the refusal can show
        // that no dialog was opened.
        int dialogs = ShadowDialog.getShownDialogs().size();

        clickSend(activity);
        assertEquals(activity.getString(R.string.checklist_unfinished), ShadowToast.getTextOfLatestToast());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        // with the essay written the questions pass, and the next check (the car image) refuses
        ChecklistScreens.<EditText>rowView(activity, ChecklistScreens.ESSAY, R.id.essay_edittext).setText("Sem avarias");
        clickSend(activity);
        assertEquals(activity.getString(R.string.car_image_not_answered), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheChecklistLink() throws Exception {
        ChecklistScreens.downloadChecklist();
        MainActivity activity = ChecklistScreens.openChecklist();

        ChecklistScreens.<View>rowView(activity, ChecklistScreens.BUTTONS, R.id.share_button).performClick();

        // The share button starts a chooser, and the actual send intent travels inside it as
        // EXTRA_INTENT.
        Intent chooser = ChecklistScreens.nextStartedForResult(activity, Intent.ACTION_CHOOSER).intent;
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertNotNull(send);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The expected hash is this fixed key's UTF-8 bytes in Base64 without line wrapping, as
        // the app appends it after hash=.
        String hash = Base64.encodeToString("5002_1797470000_C100_chk-5002".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        assertEquals("FieldCheck Mobile - Acesse seu checklist:\nhttps://web.checklist.example/st/c/?hash=" + hash,
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Clicks the send button row, then idles so the send checks, and any toast they raise, finish
     * before the assertions read them.
     */
    private static void clickSend(MainActivity activity) {
        ChecklistScreens.<View>rowView(activity, ChecklistScreens.BUTTONS, R.id.send_button).performClick();
        TaskScreens.idle();
    }
}

/*
 * Exercises UploadChecklist against the document store StubServer keeps for one downloaded
 * checklist. @Before resets the server and downloads the checklist before every test. Each test
 * then either drives the UI (open, answer, send or save, wait) or calls a startUploadChecklist
 * action directly. It runs the enqueued UploadChecklist work through EnqueuedWork and reads the
 * stored document back. Revisions are compared by their number prefix: one successful put turns a
 * 1- revision into 2-, and a stale 2- into 3-.
 */
package br.com.fenrora.services.checklists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import br.com.fenrora.ChecklistScreens;
import br.com.fenrora.TaskScreens;
import br.com.fenrora.EnqueuedWork;
import br.com.fenrora.StubServer;
import br.com.fenrora.activities.MainActivity;
import br.com.fenrora.database.helpers.ChecklistHelper;
import br.com.fenrora.database.helpers.ChecklistPhotoHelper;
import br.com.fenrora.fragments.TaskDetails;
import br.com.fenrora.models.ChecklistPhoto;
import br.com.fenrora.preferences.PreferencesManager;
import br.com.fenrora.services.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EnqueuedWork.class)
public class UploadChecklistTest {

    /**
     * Runs before each test, so every test starts from a reset server and a locally stored
     * checklist. Tests that alter server state do so after this.
     */
    @Before
    public void downloadChecklist() throws Exception {
        StubServer.reset();
        ChecklistScreens.downloadChecklist();
    }

    @Test
    public void sentChecklistIsStoredAnsweredAndItsAnswersReachTheServer() throws Exception {
        // Attachments are completed before the checklist is opened, so the screen opens with them
        // already present.
        ChecklistScreens.completeAttachments();
        MainActivity activity = ChecklistScreens.openChecklist();
        ChecklistScreens.answerQuestions(activity);

        ChecklistScreens.<View>rowView(activity, ChecklistScreens.BUTTONS, R.id.send_button).performClick();
        // Send opens a dialog, and the save_button inside it confirms. The draft test instead
        // clicks the save_button in the buttons row.
        ShadowDialog.getLatestDialog().findViewById(R.id.save_button).performClick();
        // The container showing TaskDetails again marks the end of the send flow; the local
        // isAnswered flag is checked only after that.
        TaskScreens.waitUntil("the way back to the task", () -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.container) instanceof TaskDetails);
        assertTrue(new ChecklistHelper(activity).get(ChecklistScreens.CHECKLIST_ID).isAnswered());

        EnqueuedWork.run(UploadChecklist.class);

        assertAnswersOnTheServer();
        JSONObject reference = ChecklistScreens.serverReference();
        // answered 1 marks a full send, while the draft test expects 0 at the same revision 2, so
        // each path makes one put.
        assertEquals(1, reference.getInt("answered"));
        assertEquals(2, reference.getInt("revision_id"));
    }

    @Test
    public void draftIsSentAsPartial() throws Exception {
        MainActivity activity = ChecklistScreens.openChecklist();
        ChecklistScreens.answerQuestions(activity);

        ChecklistScreens.<View>rowView(activity, ChecklistScreens.BUTTONS, R.id.save_button).performClick();
        TaskScreens.waitUntil("the draft to be saved", () -> activity.getString(R.string.syncing_checklist_with_externaldb)
                .equals(ShadowToast.getTextOfLatestToast()));
        EnqueuedWork.run(UploadChecklist.class);

        assertAnswersOnTheServer();
        JSONObject reference = ChecklistScreens.serverReference();
        assertEquals(0, reference.getInt("answered"));
        assertEquals(2, reference.getInt("revision_id"));
        // After the draft upload, the local checklist stays unanswered but is flagged as uploaded.
        assertFalse(new ChecklistHelper(activity).get(ChecklistScreens.CHECKLIST_ID).isAnswered());
        assertTrue(new ChecklistHelper(activity).get(ChecklistScreens.CHECKLIST_ID).isUploadedSync());
    }

    @Test
    public void staleRevisionIsFetchedAgainAndThePutSucceeds() throws Exception {
        JSONObject state = StubServer.state();
        // Giving the server document a revision the device never saw makes the locally stored
        // revision stale, so the first put conflicts.
        state.getJSONObject("couchdb").getJSONObject(ChecklistScreens.CHECKLIST_ID).put("_rev", "2-changedelsewhere");
        StubServer.setState(state);

        // The start method enqueues the partial upload without going through the UI.
        UploadChecklist.startUploadChecklistPartialAction(ChecklistScreens.context(), ChecklistScreens.CHECKLIST_ID);
        EnqueuedWork.run(UploadChecklist.class);

        String revision = ChecklistScreens.serverDocument().getString("_rev");
        // A 3- revision means the upload fetched 2-changedelsewhere and put on top of it. The
        // local checklist must then hold that same new revision.
        assertTrue(revision.startsWith("3-"));
        assertEquals(revision, new ChecklistHelper(ChecklistScreens.context()).get(ChecklistScreens.CHECKLIST_ID).getRevision());
    }

    @Test
    public void conflictWithNoRevisionToFetchIsLeftForALaterRun() throws Exception {
        JSONObject state = StubServer.state();
        state.getJSONObject("couchdb").getJSONObject(ChecklistScreens.CHECKLIST_ID).put("_rev", "2-changedelsewhere");
        StubServer.setState(state);
        // As after a download that found the document missing.
        PreferencesManager.putString(ChecklistScreens.context(), "checklist_missing" + ChecklistScreens.CHECKLIST_ID, ChecklistScreens.CHECKLIST_ID);

        // Both a partial and a full upload are tried while the missing-document flag is set. The
        // assertion requires the server revision to stay as set above after both.
        UploadChecklist.startUploadChecklistPartialAction(ChecklistScreens.context(), ChecklistScreens.CHECKLIST_ID);
        EnqueuedWork.run(UploadChecklist.class);
        UploadChecklist.startUploadChecklistAction(ChecklistScreens.context(), ChecklistScreens.CHECKLIST_ID);
        EnqueuedWork.run(UploadChecklist.class);

        assertEquals("2-changedelsewhere", ChecklistScreens.serverDocument().getString("_rev"));
    }

    @Test
    public void photoWhoseImageIsMissingLeavesTheOtherPhotosInTheDocument() throws Exception {
        ChecklistScreens.completeAttachments();   // the "Painel" photo gets an image
        ChecklistPhoto missing = new ChecklistPhoto();
        // The extra photo row belongs to the same local checklist, found through its string id.
        missing.setChecklistId(new ChecklistHelper(ChecklistScreens.context()).get(ChecklistScreens.CHECKLIST_ID).getId());
        missing.setLabel("Motor");
        // Image id 9999 refers to no image created in this test, which is how the photo's image
        // comes to be missing.
        missing.setImageId(9999);
        new ChecklistPhotoHelper(ChecklistScreens.context()).create(missing);

        UploadChecklist.startUploadChecklistPartialAction(ChecklistScreens.context(), ChecklistScreens.CHECKLIST_ID);
        EnqueuedWork.run(UploadChecklist.class);

        JSONArray photos = ChecklistScreens.serverDocument().getJSONArray("collect_photos");
        assertEquals(2, photos.length());
        assertTrue(photos.getJSONObject(0).getString("externalUrl").startsWith("s3://"));
        assertEquals("Motor", photos.getJSONObject(1).getString("label"));
    }

    /**
     * Shared by the UI tests. The document must be at revision 2 and carry the answers
     * answerQuestions enters. The fourth question is a multi-check whose first check holds the
     * answer.
     */
    private static void assertAnswersOnTheServer() throws Exception {
        JSONObject document = ChecklistScreens.serverDocument();
        assertTrue(document.getString("_rev").startsWith("2-"));
        JSONArray questions = document.getJSONArray("questions");
        assertEquals("true", questions.getJSONObject(0).getString("answer"));
        assertEquals("Bom", questions.getJSONObject(1).getString("answer"));
        assertEquals("Sem avarias", questions.getJSONObject(2).getString("answer"));
        assertEquals("true", questions.getJSONObject(3).getJSONArray("checks").getJSONObject(0).getString("answer"));
    }
}

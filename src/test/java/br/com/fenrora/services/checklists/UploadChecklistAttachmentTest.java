package br.com.fenrora.services.checklists;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import br.com.fenrora.ChecklistScreens;
import br.com.fenrora.TaskScreens;
import br.com.fenrora.EnqueuedWork;
import br.com.fenrora.StubServer;
import br.com.fenrora.activities.MainActivity;
import br.com.fenrora.database.helpers.CarImageHelper;
import br.com.fenrora.database.helpers.ChecklistHelper;
import br.com.fenrora.database.helpers.SignatureHelper;
import br.com.fenrora.services.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EnqueuedWork.class)
public class UploadChecklistAttachmentTest {

    @Test
    public void attachmentsGoToS3AndTheDocumentNamesThem() throws Exception {
        StubServer.reset();
        ChecklistScreens.downloadChecklist();
        ChecklistScreens.completeAttachments();
        MainActivity activity = ChecklistScreens.openChecklist();
        ChecklistScreens.<View>rowView(activity, ChecklistScreens.BUTTONS, R.id.save_button).performClick();
        // The toast showing the syncing text marks that the save went through; the upload work is
        // run only after it appears.
        TaskScreens.waitUntil("the draft to be saved", () -> activity.getString(R.string.syncing_checklist_with_externaldb)
                .equals(ShadowToast.getTextOfLatestToast()));

        EnqueuedWork.run(UploadChecklistAttachment.class);
        EnqueuedWork.run(UploadChecklist.class);

        // The string CHECKLIST_ID is resolved to the local numeric id, which keys the signature
        // and car-image rows. Index 0 takes the one of each that completeAttachments created.
        long checklistId = new ChecklistHelper(activity).get(ChecklistScreens.CHECKLIST_ID).getId();
        File signature = new File(new SignatureHelper(activity).getAllByChecklist(checklistId).get(0).getPath());
        File mark = new File(new CarImageHelper(activity).getAllByChecklist(checklistId).get(0).getPath());
        // The expected key is the folder prefix plus the local file name. For example, a signature
        // file sig1.png must be stored as autem-files/mobile-signatures/sig1.png.
        assertArrayEquals(Files.readAllBytes(signature.toPath()),
                ChecklistScreens.s3Object("autem-files/mobile-signatures/" + signature.getName()));
        assertArrayEquals(Files.readAllBytes(mark.toPath()),
                ChecklistScreens.s3Object("autem-files/mobile-car-images/" + mark.getName()));
        JSONObject document = ChecklistScreens.serverDocument();
        assertEquals("s3://autem-files/mobile-signatures/" + signature.getName(),
                document.getJSONArray("collect_signatures").getJSONObject(0).getString("externalUrl"));
        assertEquals("s3://autem-files/mobile-car-images/" + mark.getName(),
                document.getJSONArray("car_images").getJSONObject(0).getString("externalUrl"));
    }
}

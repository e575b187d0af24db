/*
 * Checks that ChecklistScreens.downloadChecklist, run with EnqueuedWork installed as a Robolectric
 * shadow, leaves checklist chk-5002 and its questions in the local database. The checklist is read
 * back by its string id through ChecklistHelper. Its questions are then read through
 * QuestionHelper using the numeric id that lookup returns.
 */
package br.com.fenrora.services.checklists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import br.com.fenrora.ChecklistScreens;
import br.com.fenrora.EnqueuedWork;
import br.com.fenrora.StubServer;
import br.com.fenrora.database.helpers.QuestionHelper;
import br.com.fenrora.database.helpers.ChecklistHelper;
import br.com.fenrora.models.Checklist;
import br.com.fenrora.models.Question;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EnqueuedWork.class)
public class DownloadChecklistTest {

    @Test
    public void checklistNamedByTheTaskIsDownloadedWithItsQuestions() throws Exception {
        StubServer.reset();
        ChecklistScreens.downloadChecklist();

        // get takes the server-side string id, while questions are fetched by the numeric getId of
        // the row it returns.
        Checklist checklist = new ChecklistHelper(ChecklistScreens.context()).get("chk-5002");
        assertNotNull(checklist);
        assertEquals(5002, checklist.getServiceId());
        assertEquals("Vistoria de retirada", checklist.getTitle());
        List<Question> questions = new QuestionHelper(ChecklistScreens.context()).getAllByChecklist(checklist.getId());
        // Four questions are expected; indexes 0 and 3 are checked for text and for the
        // multi_check type.
        assertEquals(4, questions.size());
        assertEquals("Veículo liga?", questions.get(0).getText());
        assertEquals("multi_check", questions.get(3).getType());
    }
}

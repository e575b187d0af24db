/*
 * Tests the list of a task's checklists. The first test checks that a downloaded checklist is
 * listed under its title and that its card opens the checklist screen. The second checks that a
 * recycled card drops the answered badge colour when bound to an unanswered checklist.
 * openChecklists shows the list fragment directly, passing the task id, checklist ids and task URI
 * as arguments, so neither test goes through the task details screen.
 */
package br.com.fenrora.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;

import br.com.fenrora.ChecklistScreens;
import br.com.fenrora.TaskScreens;
import br.com.fenrora.EnqueuedWork;
import br.com.fenrora.StubServer;
import br.com.fenrora.activities.MainActivity;
import br.com.fenrora.contentprovider.BaseContentProvider;
import br.com.fenrora.database.helpers.ChecklistHelper;
import br.com.fenrora.models.Checklist;
import br.com.fenrora.services.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EnqueuedWork.class)
public class ChecklistsFragmentTest {

    @Test
    public void taskChecklistsAreListedAndOpen() throws Exception {
        StubServer.reset();
        ChecklistScreens.downloadChecklist();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = openChecklists(activity);
        assertEquals(1, list.getAdapter().getItemCount());
        // The card title comes from the downloaded checklist's data.
        assertEquals("Vistoria de retirada", ((TextView) list.getChildAt(0).findViewById(R.id.card_checklists_title)).getText().toString());

        list.getChildAt(0).findViewById(R.id.card_checklists_container).performClick();
        TaskScreens.idle();
        // Opening replaces the container fragment rather than stacking a dialog, so the container
        // itself must now hold the checklist screen.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ChecklistFragment);
    }

    @Test
    public void aRecycledCardOfAnAnsweredChecklistShowsAnotherAsUnanswered() throws Exception {
        StubServer.reset();
        ChecklistScreens.downloadChecklist();
        // A second checklist is made by copying the downloaded one under a new external id and
        // marking it answered, so the list has one answered and one unanswered card.
        ChecklistHelper helper = new ChecklistHelper(TaskScreens.context());
        Checklist answered = helper.get(ChecklistScreens.CHECKLIST_ID);
        answered.setExternalId("answered-copy");
        answered.setAnswered(true);
        helper.create(answered);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = openChecklists(activity);
        int green = activity.getColor(R.color.green_badge);
        int first = ((TextView) list.getChildAt(0).findViewById(R.id.card_checklists_answered)).getCurrentTextColor();
        // The answered card is found by its badge colour. If child 0 is green it sits at position
        // 0, otherwise at 1.
        RecyclerView.ViewHolder card = list.findViewHolderForAdapterPosition(first == green ? 0 : 1);

        // Rebinding that holder to the other position mimics recycling, since 1 - position swaps 0
        // and 1. The badge must then lose the green colour set for the answered checklist.
        list.getAdapter().bindViewHolder(card, 1 - card.getAdapterPosition());

        assertNotEquals(green, ((TextView) card.itemView.findViewById(R.id.card_checklists_answered)).getCurrentTextColor());
    }

    /** Shows the task's checklists as TaskDetails.navigateChecklist opens them. */
    private static RecyclerView openChecklists(MainActivity activity) {
        ChecklistsFragment fragment = new ChecklistsFragment();
        Bundle args = new Bundle();
        args.putLong(ChecklistsFragment.TASK_ID, ChecklistScreens.TASK_ID);
        args.putStringArrayList(ChecklistsFragment.CHECKLISTS_ID, new ArrayList<>(Collections.singletonList(ChecklistScreens.CHECKLIST_ID)));
        // The task URI is stored under the task item MIME type string, used as the key.
        args.putParcelable("vnd.android.cursor.item/task", Uri.parse(BaseContentProvider.CONTENT_TASKS_URI + "/" + ChecklistScreens.TASK_ID));
        fragment.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        TaskScreens.idle();
        return activity.findViewById(R.id.checklists_list);
    }
}

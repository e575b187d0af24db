package br.com.fenrora.fragments;

import static org.junit.Assert.assertEquals;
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
import br.com.fenrora.services.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EnqueuedWork.class)
public class ChecklistsFragmentTest {

    @Test
    public void taskChecklistsAreListedAndOpen() throws Exception {
        StubServer.reset();
        ChecklistScreens.downloadChecklist();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // as TaskDetails.navigateChecklist opens the list
        ChecklistsFragment fragment = new ChecklistsFragment();
        Bundle args = new Bundle();
        args.putLong(ChecklistsFragment.TASK_ID, ChecklistScreens.TASK_ID);
        args.putStringArrayList(ChecklistsFragment.CHECKLISTS_ID, new ArrayList<>(Collections.singletonList(ChecklistScreens.CHECKLIST_ID)));
        args.putParcelable("vnd.android.cursor.item/task", Uri.parse(BaseContentProvider.CONTENT_TASKS_URI + "/" + ChecklistScreens.TASK_ID));
        fragment.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        TaskScreens.idle();

        RecyclerView list = activity.findViewById(R.id.checklists_list);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Vistoria de retirada", ((TextView) list.getChildAt(0).findViewById(R.id.card_checklists_title)).getText().toString());

        list.getChildAt(0).findViewById(R.id.card_checklists_container).performClick();
        TaskScreens.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ChecklistFragment);
    }
}

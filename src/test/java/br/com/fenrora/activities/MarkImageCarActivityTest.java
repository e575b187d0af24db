/*
 * Opens the car-image row of a downloaded checklist and follows the intent it starts into the
 * marking screen. The test touches the marks view once and saves through a confirmation dialog. It
 * then reads the CarImage row back by the id in that intent and checks that it is answered and
 * points to a non-empty PNG named from the checklist and car image ids. EnqueuedWork is installed
 * as a shadow for the whole class.
 */
package br.com.fenrora.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import br.com.fenrora.ChecklistScreens;
import br.com.fenrora.TaskScreens;
import br.com.fenrora.EnqueuedWork;
import br.com.fenrora.StubServer;
import br.com.fenrora.database.helpers.CarImageHelper;
import br.com.fenrora.models.CarImage;
import br.com.fenrora.services.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EnqueuedWork.class)
public class MarkImageCarActivityTest {

    @Test
    public void damageMarkIsSavedAndTheCarImageAnswered() throws Exception {
        StubServer.reset();
        ChecklistScreens.downloadChecklist();
        MainActivity checklist = ChecklistScreens.openChecklist();
        ChecklistScreens.<View>rowView(checklist, ChecklistScreens.CAR_IMAGE, R.id.img).performClick();
        Intent intent = ChecklistScreens.nextStarted(checklist, MarkImageCarActivity.class);
        MarkImageCarActivity activity = Robolectric.buildActivity(MarkImageCarActivity.class, intent).setup().get();
        TaskScreens.idle();

        View marks = activity.findViewById(R.id.marks);
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (50, 50) is the only mark, and dispatchTouchEvent returning true
        // shows that the view consumed it.
        MotionEvent touch = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0);
        assertTrue(marks.dispatchTouchEvent(touch));
        // MotionEvent.obtain takes events from a pool, so the event is recycled once it is
        // dispatched.
        touch.recycle();
        ChecklistScreens.clickButton(activity, "Salvar");
        // The Salvar button opens a dialog, and its save button is what completes the save.
        ShadowDialog.getLatestDialog().findViewById(R.id.save_button).performClick();

        long carImageId = intent.getLongExtra(MarkImageCarActivity.CAR_IMAGE_ID, 0);
        CarImage carImage = new CarImageHelper(activity).get(carImageId);
        assertTrue(carImage.isAnswered());
        // For example, with a car image id of 7 the expected file is mark_chk-5002_7.png in the
        // external files directory.
        File mark = new File(activity.getExternalFilesDir(null), "mark_chk-5002_" + carImageId + ".png");
        assertEquals(mark.getPath(), carImage.getPath());
        assertTrue(mark.length() > 0);
        // The save is expected to send the user back to MainActivity.
        assertNotNull(ChecklistScreens.nextStarted(activity, MainActivity.class));
    }
}

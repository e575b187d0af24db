/*
 * Draws a three-point stroke on the signature view of a downloaded checklist and saves it. The
 * test checks that the Signature row found by the intent's id is signed and points to a non-empty
 * image as wide as the view. It also checks that the screen returns to MainActivity carrying the
 * checklist id. Touches go through the touch helper, which fails the test if the view does not
 * consume an event.
 */
package br.com.fenrora.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.BitmapFactory;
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
import br.com.fenrora.components.SignatureView;
import br.com.fenrora.database.helpers.SignatureHelper;
import br.com.fenrora.models.Signature;
import br.com.fenrora.services.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EnqueuedWork.class)
public class SignActivityTest {

    @Test
    public void drawnSignatureIsSavedAsSignedPng() throws Exception {
        StubServer.reset();
        ChecklistScreens.downloadChecklist();
        MainActivity checklist = ChecklistScreens.openChecklist();
        ChecklistScreens.<View>rowView(checklist, ChecklistScreens.SIGNATURE, R.id.card_sign).performClick();
        Intent intent = ChecklistScreens.nextStarted(checklist, SignActivity.class);
        SignActivity activity = Robolectric.buildActivity(SignActivity.class, intent).setup().get();
        TaskScreens.idle();

        SignatureView view = activity.findViewById(R.id.signature);
        // The events go down, move, up, in that order, forming one stroke as a finger would.
        touch(view, MotionEvent.ACTION_DOWN, 20, 20);
        touch(view, MotionEvent.ACTION_MOVE, 120, 60);
        touch(view, MotionEvent.ACTION_UP, 200, 40);
        ChecklistScreens.clickButton(activity, "Salvar");
        ShadowDialog.getLatestDialog().findViewById(R.id.save_button).performClick();

        Signature signature = new SignatureHelper(activity).get(intent.getLongExtra(SignActivity.SIGNATURE_ID, 0));
        assertTrue(signature.isSigned());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight and allocates
        // no pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(signature.getPath(), bounds);
        assertTrue(new File(signature.getPath()).length() > 0);
        // Only the width is compared with the view; the height is not checked.
        assertEquals(view.getWidth(), bounds.outWidth);
        Intent back = ChecklistScreens.nextStarted(activity, MainActivity.class);
        assertNotNull(back);
        // The return intent must carry the same checklist id the test opened.
        assertEquals(ChecklistScreens.CHECKLIST_ID, back.getStringExtra(MainActivity.CHECKLIST_ID));
    }

    /**
     * Builds one event with equal down time and event time at the current uptime, dispatches it
     * and recycles it. The assert makes an ignored event fail at the touch that caused it.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        assertTrue(view.dispatchTouchEvent(event));
        event.recycle();
    }
}

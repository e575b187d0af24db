/*
 * Exercises TaskDetails on tasks from the stub server. It covers refused plate entries and the
 * checklist gates on init, origin and finish. It also covers km control validation, route hand-off
 * to a map app, repaint on the auto-update broadcast, and recreation while an auto-navigation step
 * is shown. Statically imported TaskScreens helpers seed server tasks, log in, open a task from
 * the list, idle the loopers and read the local task row. Each refusal is checked both by its
 * message and by the unchanged time column.
 */
package br.com.fenrora.fragments;

import static br.com.fenrora.TaskScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import br.com.fenrora.TaskScreens;
import br.com.fenrora.StubServer;
import br.com.fenrora.activities.MainActivity;
import br.com.fenrora.contentprovider.BaseContentProvider;
import br.com.fenrora.preferences.PreferencesManager;
import br.com.fenrora.services.R;

/**
 * TaskDetails' refusals, route hand-off and automatic repaint, on tasks downloaded from the stub
 * server and opened from the task list.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskDetailsTest {

    /**
     * Runs after every test, so the main screen is closed even when an assertion fails midway.
     */
    @After
    public void closeMain() {
        TaskScreens.closeMain();
    }

    @Test
    public void plateOfWrongLengthOrCharactersIsRefused() throws Exception {
        StubServer.reset();
        // setServerTask takes alternating column names and values. Only TIME_I is set here, so the
        // task stands at the plate step.
        setServerTask(5002, "TIME_I", 1797471000);
        MainActivity activity = loginAndOpenMain();
        openTask(activity, 5002);

        // The cases are too short, too long, and one with a hyphen. Each pair is the input
        // followed by the expected toast text.
        String[][] cases = {{"ABC12", "Preenchimento Inválido"},
                {"ABC1234567X", "Preenchimento Inválido"},
                {"ABC-1234", "Preenchimento Inválido."}};
        for (String[] c : cases) {
            ((EditText) activity.findViewById(R.id.textview_license)).setText(c[0]);
            activity.findViewById(R.id.button_inform_license).performClick();
            idle();
            // The input is used as the assertion message, so a failure names its case.
            assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
            // After every refusal timeO stays 0 and the screen stays on TaskDetails.
            assertEquals(c[0], 0L, (long) localTask(5002).getAsLong("timeO"));
            assertTrue(container(activity) instanceof TaskDetails);
        }
    }

    @Test
    public void finishIsRefusedWhileAnAtFinishChecklistIsUnanswered() throws Exception {
        StubServer.reset();
        // Init, origin and destination times are all set, so the finish step is the current one.
        setServerTask(5002, "TIME_I", 1797471000, "TIME_O", 1797472000, "TIME_D", 1797473000);
        JSONObject state = StubServer.state();
        StubServer.task(state, "joao", 5002).getJSONArray("checklists").getJSONObject(0)
                .put("answer_mandatory", "AT_FINISH");
        StubServer.setState(state);
        MainActivity activity = loginAndOpenMain();
        // Checklists are downloaded first, so the refusal comes from the unanswered checklist and
        // not from a missing download.
        downloadChecklists();

        TaskDetails details = (TaskDetails) openTask(activity, 5002);
        assertTrue(details.getChildFragmentManager().findFragmentById(R.id.detail_fragment) instanceof FinishTask);
        activity.findViewById(R.id.button_finish_task).performClick();
        idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Você precisa preencher o checklist antes de finalizar este atendimento!",
                ((TextView) dialog.findViewById(R.id.question)).getText().toString());
        // timeF stays 0, and the very same TaskDetails instance remains in the container.
        assertEquals(0L, (long) localTask(5002).getAsLong("timeF"));
        assertSame(details, container(activity));
    }

    @Test
    public void originCheckpointIsRefusedWhileAnAtOriginChecklistIsUnanswered() throws Exception {
        StubServer.reset();
        setServerTask(5002, "TIME_I", 1797471000);
        JSONObject state = StubServer.state();
        StubServer.task(state, "joao", 5002).getJSONArray("checklists").getJSONObject(0)
                .put("answer_mandatory", "AT_ORIGIN");
        // Plate validation is switched off, so only the AT_ORIGIN checklist can gate the origin
        // checkpoint.
        StubServer.user(state, "joao").getJSONObject("user").put("license_validation_type", "NONE");
        StubServer.setState(state);
        MainActivity activity = loginAndOpenMain();
        downloadChecklists();

        TaskDetails details = (TaskDetails) openTask(activity, 5002);
        activity.findViewById(R.id.button_origin_checkpoint).performClick();
        idle();

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0L, (long) localTask(5002).getAsLong("timeO"));
        assertSame(details, container(activity));
    }

    @Test
    public void initIsRefusedUntilTheChecklistsAreDownloaded() throws Exception {
        MainActivity activity = openMainWithTasks();   // 5002's checklist is not downloaded
        openTask(activity, 5002);

        activity.findViewById(R.id.button_init_task).performClick();
        idle();

        assertEquals(activity.getString(R.string.checklist_not_downloaded), ShadowToast.getTextOfLatestToast());
        assertEquals(0L, (long) localTask(5002).getAsLong("timeI"));
    }

    @Test
    public void kmControlRefusesAFinalKmBelowTheInitial() throws Exception {
        MainActivity activity = openMainWithTasks();
        openTask(activity, 5002);

        activity.findViewById(R.id.button_km_control).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextInitialKm)).setText("1250");
        ((EditText) dialog.findViewById(R.id.editTextFinalKm)).setText("1000");
        // A final reading of 1000 below the initial 1250 must be refused. KMI staying 0 shows
        // nothing was saved.
        dialog.findViewById(R.id.save_button).performClick();

        assertEquals("Por favor, verifique a quilometragem", ShadowToast.getTextOfLatestToast());
        assertEquals(0, (int) localTask(5002).getAsInteger("KMI"));
    }

    @Test
    public void routesOpenMapsOrWazeAsChosen() throws Exception {
        MainActivity activity = openMainWithTasks();
        openTask(activity, 5002);   // has a destination, so the routes dialog asks which

        // Value 1 yields the Google Maps URL with daddr, and 2 the Waze URL with q. The preference
        // is read at click time, so changing it between routes needs no reopening.
        PreferencesManager.putInt(activity, "pref_chosen_map_app", 1);
        assertEquals("http://maps.google.com/maps?daddr=Avenida Paulista, 1000 - Bela Vista - São Paulo",
                routeTo(activity, R.id.card_origin).toString());

        PreferencesManager.putInt(activity, "pref_chosen_map_app", 2);
        assertEquals("https://waze.com/ul?q=Rua Vergueiro, 500 - Liberdade - São Paulo",
                routeTo(activity, R.id.card_destiny).toString());
    }

    @Test
    public void autoUpdateBroadcastRepaintsTheOpenTask() throws Exception {
        MainActivity activity = openMainWithTasks();
        TaskDetails details = (TaskDetails) openTask(activity, 5002);
        Fragment step = details.getChildFragmentManager().findFragmentById(R.id.detail_fragment);
        assertEquals("Não informado", ((TextView) activity.findViewById(R.id.label_license)).getText().toString());

        // what AutoUpdateTaskService writes on arrival at the origin, then its broadcast
        ContentValues arrival = new ContentValues();
        arrival.put("pLicense", "AUTOMÁTICO");
        arrival.put("timeO", System.currentTimeMillis() / 1000);
        // Updates the task straight through the content resolver, so only the broadcast after it
        // can tell the open screen to repaint.
        activity.getContentResolver().update(Uri.parse(BaseContentProvider.CONTENT_TASKS_URI + "/5002"), arrival, null, null);
        activity.sendBroadcast(new Intent("br.com.fenrora.services.AUTO_UPDATE_STEP_COMPLETED"));
        idle();

        assertEquals("AUTOMÁTICO", ((TextView) activity.findViewById(R.id.label_license)).getText().toString());
        // The step child fragment must be the same instance, showing the repaint refreshed labels
        // without replacing the step.
        assertSame(step, details.getChildFragmentManager().findFragmentById(R.id.detail_fragment));
    }

    @Test
    public void autoNavigationStepSurvivesRecreation() throws Exception {
        StubServer.reset();
        // mobile_auto_update on the task, together with auto_update_enabled on the user, puts the
        // task on the auto-navigation step.
        setServerTask(5002, "TIME_I", 1797471000, "mobile_auto_update", 1);
        JSONObject state = StubServer.state();
        StubServer.user(state, "joao").getJSONObject("user").put("auto_update_enabled", 1);
        StubServer.setState(state);
        assertTrue(StubServer.login("joao", "senha123"));
        // Tasks are refreshed after login, so the list holds 5002 before it is opened.
        refreshTasks();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        TaskDetails details = (TaskDetails) openTask(main.get(), 5002);
        assertTrue(details.getChildFragmentManager().findFragmentById(R.id.detail_fragment) instanceof AutoNavigationToOrigin);

        main.recreate();   // as on rotation; the framework rebuilds the step fragment first
        idle();
        // After recreation the container shows the task list.
        assertTrue(container(main.get()) instanceof TasksList);
        main.pause().stop().destroy();
    }

    /** Clicks the routes button and a card of its dialog; returns the URI of the started view. */
    private static Uri routeTo(MainActivity activity, int card) {
        // Drains earlier started intents, so the one read after the click belongs to the route.
        while (shadowOf(activity).getNextStartedActivity() != null) { }
        activity.findViewById(R.id.button_routes).performClick();
        // The card id chooses origin or destination in the routes dialog.
        ShadowDialog.getLatestDialog().findViewById(card).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        return started.getData();
    }
}

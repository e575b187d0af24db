/*
 * Verifies that picking a notification sound in the audio settings stores both its content URI and
 * its title in preferences. A content provider registered under the media authority answers the
 * app's sound lookups, and the media player shadow is given fixed media info so the chosen sound
 * can be handled. The test then goes from settings to the sound screen, selects the spinner entry
 * and reads both preferences back.
 */
package br.com.fenrora.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import br.com.fenrora.StubServer;
import br.com.fenrora.activities.MainActivity;
import br.com.fenrora.preferences.PreferencesManager;
import br.com.fenrora.services.R;

@RunWith(RobolectricTestRunner.class)
public class AudioConfigFragmentTest {

    /** The device's media store, holding one notification sound. */
    public static class MediaStoreStandIn extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Every query gets a fresh cursor with these columns. Only URIs containing /internal/
            // get the single row, so queries on external storage come back empty.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "title", "title", "title_key"});
            if (uri.toString().contains("/internal/")) {
                cursor.addRow(new Object[]{7, "Sino", "Sino", "sino"});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Type, insert, delete and update are inert, answering null or zero and storing
            // nothing.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void chosenNotificationSoundPathIsStored() throws Exception {
        Robolectric.buildContentProvider(MediaStoreStandIn.class).create("media");
        // Every data source reports a 1000 ms duration with no preparation delay. This gives the
        // shadow media info for whatever sound URI the fragment sets.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        StubServer.reset();
        assertTrue(StubServer.login("joao", "senha123"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.sound_container).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Spinner notificationSound = activity.findViewById(R.id.custom_spinner);
        assertEquals("Sino", notificationSound.getItemAtPosition(1));
        notificationSound.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();

        // The stored path is the internal audio URI with the row's _id, 7, appended, so the id
        // column is what builds the path.
        assertEquals("content://media/internal/audio/media/7",
                PreferencesManager.getString(activity, "pref_notification_sound_path"));
        assertEquals("Sino", PreferencesManager.getString(activity, "pref_notification_sound"));
    }
}

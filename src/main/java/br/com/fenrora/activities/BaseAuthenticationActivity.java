package br.com.fenrora.activities;

import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import br.com.fenrora.receivers.LogoutActionReceived;

/**
 * Base for screens that need a logged-in session. While resumed it listens for a forced logout,
 * and abort() sends the user back to the login screen.
 */
public abstract class BaseAuthenticationActivity extends AppCompatActivity {

    private static final String TAG = BaseAuthenticationActivity.class.getName();

    /**
     * The logout broadcast is implicit, so a manifest receiver does not get it on API 26+. It is
     * registered here instead, while the screen is resumed.
     */
    private LogoutActionReceived logoutReceiver = new LogoutActionReceived();

    @Override
    protected void onResume() {
        super.onResume();

        registerReceiver(logoutReceiver, new IntentFilter(LogoutActionReceived.LOGOUT_ACTION_COMPLETED));
    }

    @Override
    protected void onPause() {
        unregisterReceiver(logoutReceiver);

        super.onPause();
    }

    /**
     * Clears the task, so back does not return to a logged-in screen.
     */
    public void abort() {
        Log.i(TAG, "abort() called");

        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}

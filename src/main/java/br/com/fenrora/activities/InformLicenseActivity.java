package br.com.fenrora.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import br.com.fenrora.models.User;
import br.com.fenrora.preferences.PreferencesManager;
import br.com.fenrora.services.R;
import br.com.fenrora.utils.SessionUtils;

/**
 * Asks the plate of the vehicle the driver drives today, stores it in the user and then goes on
 * to the main screen as a login without plate does.
 */
public class InformLicenseActivity extends AppCompatActivity {

    private static final String TAG = InformLicenseActivity.class.getName();

    // UI references.
    private EditText mLicenseView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inform_license);

        mLicenseView = (EditText) findViewById(R.id.edittext_license);

        Button mSaveLicenseButton = (Button) findViewById(R.id.button_save_license);
        mSaveLicenseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveLicense();
            }
        });
    }

    /**
     * An empty plate only shows an error on the field and the screen stays.
     */
    private void saveLicense() {
        mLicenseView.setError(null);

        String license = mLicenseView.getText().toString().trim();

        if ( TextUtils.isEmpty( license ) ) {
            mLicenseView.setError( getString( R.string.error_license_required ) );
            mLicenseView.requestFocus();
            return;
        }

        // saveUser writes the plate to pref_user_license.
        User user = SessionUtils.loadUser( getBaseContext() );
        user.setLicense( license );
        SessionUtils.saveUser( getBaseContext(), user );

        // Same preference and extras as LoginActivity sets when no plate is asked.
        PreferencesManager.putInt( getBaseContext(), "pref_section_selected", 1 );

        Intent intent = new Intent( getBaseContext(), MainActivity.class );
        intent.putExtra( "turn_location_receiver_on", 1 );
        intent.putExtra( "tasklist", 1 );

        startActivity( intent );
        finish();
    }
}

package br.com.fenrora.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import br.com.fenrora.models.User;
import br.com.fenrora.preferences.PreferencesManager;
import br.com.fenrora.services.R;
import br.com.fenrora.utils.SessionUtils;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the plate of the vehicle the driver drives today, sends it to the user's server record,
 * stores it in the user and then goes on to the main screen as a login without plate does.
 */
public class InformLicenseActivity extends AppCompatActivity {

    private static final String TAG = InformLicenseActivity.class.getName();
    private static final String JSON_MIME_TYPE = "application/json";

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

        new SendLicenseTask( license ).execute( (Void) null );
    }

    /**
     * PUTs the plate to the user's server record, as SyncUtility does with the device data. Only
     * 200 is success.
     */
    private boolean sendLicense( String license ) {
        User user = SessionUtils.loadUser( getBaseContext() );
        String url = getString( R.string.protocol ) + "://" + getString( R.string.host ) +
                "/autem/api/v4.2/clients/" + user.getClientId() + "/mobile_users/" + user.getId();
        try {
            JSONObject obj = new JSONObject();
            obj.put( "license", license );

            HttpPut request = new HttpPut( url );
            request.addHeader( "Content-Type", JSON_MIME_TYPE );
            request.addHeader( "Accept", JSON_MIME_TYPE );
            request.addHeader( "Authorization", SessionUtils.loadApiKey( getBaseContext() ) );
            request.setEntity( new StringEntity( obj.toString() ) );

            HttpResponse response = new DefaultHttpClient().execute( request );
            Log.i( TAG, url + " [HTTP " + response.getStatusLine().getStatusCode() + "]" );
            return response.getStatusLine().getStatusCode() == 200;
        } catch (JSONException | IOException e) {
            Log.e( TAG, e.getMessage(), e );
            return false;
        }
    }

    /**
     * Sends the plate off the main thread. When it fails, the no-connection text is shown and the
     * screen stays, so the driver can try again.
     */
    private class SendLicenseTask extends AsyncTask<Void, Void, Boolean> {

        private final String mLicense;

        SendLicenseTask( String license ) {
            mLicense = license;
        }

        @Override
        protected Boolean doInBackground( Void... params ) {
            return sendLicense( mLicense );
        }

        @Override
        protected void onPostExecute( final Boolean success ) {
            if ( !success ) {
                Toast.makeText( getBaseContext(), getString( R.string.error_network_not_available ), Toast.LENGTH_SHORT ).show();
                return;
            }

            // saveUser writes the plate to pref_user_license.
            User user = SessionUtils.loadUser( getBaseContext() );
            user.setLicense( mLicense );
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
}

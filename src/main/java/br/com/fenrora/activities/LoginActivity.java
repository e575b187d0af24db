/*
 * Implements a login screen that checks the user and password fields and then runs a background
 * task. When a logout flag is set, the task compares the credentials with the locally saved user;
 * otherwise it posts them as a form to a server endpoint. A successful server reply is parsed as
 * JSON, and its user, keys, app info and page list are stored through session helpers and a
 * database helper before background jobs are queued. The activity and its inner task share
 * mAuthTask, which blocks a second login while one is pending, and mErrorMessage, which the task
 * fills on failure and the UI shows as a toast.
 */
package br.com.fenrora.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import br.com.fenrora.database.helpers.MobilePagesHelper;
import br.com.fenrora.models.MobilePage;
import br.com.fenrora.models.User;
import br.com.fenrora.preferences.PreferencesManager;
import br.com.fenrora.services.R;
import br.com.fenrora.services.authentication.Logout;
import br.com.fenrora.services.authentication.UserPhotoDownloader;
import br.com.fenrora.services.notifications.DownloadNotifications;
import br.com.fenrora.services.tasks.RefreshTasks;
import br.com.fenrora.services.tasks.RefreshTasks_v26;
import br.com.fenrora.utils.NetworkUtils;
import br.com.fenrora.utils.SessionUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A login screen that offers login via user/password.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Uses the fully qualified class name as the log tag.
     */
    private static final String TAG = LoginActivity.class.getName();
    private static final String JSON_MIME_TYPE = "application/json";
    /**
     * User-facing message set only by the local credential check in doInBackground when the saved
     * user does not match.
     */
    private static final String INVALID_USER_ERROR_MESSAGE = "Usuário ou senha inválidos";
    /**
     * Fallback message for network failures and malformed replies, where no server error text can
     * be read.
     */
    private static final String DEFAULT_ERROR_MESSAGE = "Erro ao se conectar com o servidor";

    /**
     * Non-null only while a login task is pending. It is cleared in onPostExecute and onCancelled,
     * and attemptLogin returns early while it is set.
     */
    private LoginActivity.UserLoginTask mAuthTask = null;

    // UI references.
    private EditText mUserView;
    private EditText mPasswordView;
    private Switch mSwitchSaveUserData;
    private View mProgressView;
    private View mLoginFormView;

    /**
     * Written on the background thread by login() and doInBackground, and read on the UI thread in
     * onPostExecute. Each path in the task that returns false sets it first, so the toast never
     * shows a stale value from an earlier attempt on those paths.
     */
    private String mErrorMessage;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mErrorMessage = null;
        mUserView = (EditText) findViewById(R.id.username);
        mPasswordView = (EditText) findViewById(R.id.password);

        Button mEmailSignInButton = (Button) findViewById(R.id.email_sign_in_button);
        mEmailSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without connectivity only a toast appears, and no task is created.
                if ( NetworkUtils.isNetworkAvailable( getBaseContext() ) ) {
                    attemptLogin();
                }
                else {
                    Toast.makeText(
                            getBaseContext(),
                            getString( R.string.error_network_not_available ),
                            Toast.LENGTH_SHORT
                    ).show();
                }
            }
        });

        // The switch and the fields are only prefilled when the saved-credentials flag is on;
        // otherwise the switch keeps its layout default and the fields stay empty.
        mSwitchSaveUserData = (Switch) findViewById(R.id.switch_save_user_data);
        boolean storeCredentials = SessionUtils.storeCredentials(this);
        if (storeCredentials) {
            populateAutoComplete();
        }

        // These two views are swapped by showProgress while a request runs.
        mLoginFormView = findViewById(R.id.login_form);
        mProgressView = findViewById(R.id.login_progress);
    }

    @Override
    protected void onDestroy() {
        // A login still running would finish this screen, not the one that replaces it after a
        // rotation; that one starts its own.
        if ( mAuthTask != null ) {
            // Cancelling makes the framework call onCancelled instead of onPostExecute, so the
            // result never reaches this destroyed screen.
            mAuthTask.cancel( true );
        }
        super.onDestroy();
    }

    private void populateAutoComplete() {
        // The returned user is dereferenced directly, so loadUser must return an object whenever
        // the saved-credentials flag is on.
        User user = SessionUtils.loadUser(this);
        mSwitchSaveUserData.setChecked(true);
        mUserView.setText( user.getName() );
        mPasswordView.setText( user.getPassword() );
    }

    /**
     * Attempts to sign in the account specified by the login form.
     * If there are form errors (missing fields), the
     * errors are presented and no actual login attempt is made.
     */
    private void attemptLogin() {
        // Stops a second tap from starting another request while one is pending.
        if ( mAuthTask != null ) {
            return;
        }

        // Reset errors.
        mUserView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        String user = mUserView.getText().toString();
        String password = mPasswordView.getText().toString();

        boolean cancel = false;
        String toastMessage = null;
        View focusView = null;

        // Check for required user and password.
        if ( TextUtils.isEmpty( user ) ) {
            toastMessage = getString( R.string.error_user_required );
            focusView = mUserView;
            cancel = true;
        } else if ( TextUtils.isEmpty( password ) ) {
            toastMessage = getString( R.string.error_password_required );
            focusView = mPasswordView;
            cancel = true;
        }
        else {
            toastMessage = "Aguarde...";
        }

        if ( cancel ) {
            Toast.makeText( this, toastMessage, Toast.LENGTH_SHORT ).show();
            focusView.requestFocus();
        } else {
            if ( mAuthTask == null ||
                    mAuthTask != null && mAuthTask.getStatus() != AsyncTask.Status.RUNNING ) {
                showProgress( true );
                // The switch is read here on the UI thread and handed to the task, so background
                // code never touches views.
                final boolean saveUserData = mSwitchSaveUserData.isChecked();
                mAuthTask = new UserLoginTask( user, password, saveUserData );
                mAuthTask.execute( (Void) null );
            }
        }
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    private void showProgress( final boolean show ) {
            // Cross-fades the form and the spinner over the system's short animation duration. The
            // final visibility is applied before the fade and again in onAnimationEnd, so each
            // view ends in the requested state.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
            mLoginFormView.setVisibility( show ? View.GONE : View.VISIBLE );
            mLoginFormView.animate().setDuration( shortAnimTime ).alpha(
                    show ? 0 : 1
            ).setListener( new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mLoginFormView.setVisibility( show ? View.GONE : View.VISIBLE );
                }
            });
            mProgressView.setVisibility( show ? View.VISIBLE : View.GONE );
            mProgressView.animate().setDuration( shortAnimTime ).alpha(
                    show ? 1 : 0
            ).setListener( new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility( show ? View.VISIBLE : View.GONE );
                }
            });
    }



    /**
     * Builds the endpoint from the protocol and host string resources plus a fixed path. It
     * returns true only when the reply is 2xx and parseResponse stored every required field; every
     * false result leaves a message in mErrorMessage.
     */
    private Boolean login( final String user, final String password ) {
        boolean result = false;

        final String loginUrl = getString( R.string.protocol ) + "://" +
                getString( R.string.host ) +
                "/autem/api/v4.2/mobile_users/login";
        try {
            HttpResponse response = postLogin( loginUrl, user, password );

            // The status is read before the body because it decides which parser handles the text.
            int responseCode = response.getStatusLine().getStatusCode();
            Log.i(TAG, loginUrl + " [HTTP " + responseCode + "]");

            StringBuilder content = new StringBuilder();
            InputStream inputStream = response.getEntity().getContent();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            // The whole body is read for both success and error replies. readLine drops line
            // breaks, which leaves the JSON content intact.
            while ((line = bufferedReader.readLine()) != null) {
                content.append(line);
            }
            bufferedReader.close();

            String jsonString = content.toString();
            // Integer division groups status codes: 201 / 100 = 2 counts as success, while 401 /
            // 100 = 4 sends the body to parseResponseError.
            if ( (responseCode / 100) == 2 ) {
                parseResponse(jsonString);
                result = true;
            } else {
                mErrorMessage = parseResponseError( jsonString );
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            mErrorMessage = DEFAULT_ERROR_MESSAGE;
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            mErrorMessage = DEFAULT_ERROR_MESSAGE;
        }

        return result;
    }

    /**
     * Creates a new client per call and sends the credentials url-encoded under the form keys
     * "user" and "pwd", asking for a JSON reply. An IOException from execute propagates to login
     * after the finally block has shut the client down.
     */
    private HttpResponse postLogin( String loginUrl, String username, String password ) throws IOException {
        HttpClient client = new DefaultHttpClient();
        HttpPost post = new HttpPost( loginUrl );
        post.addHeader("Accept", JSON_MIME_TYPE);

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add( new BasicNameValuePair("user", username) );
        params.add( new BasicNameValuePair("pwd", password) );
        UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity( params );
        post.setEntity( formEntity );

        try {
            HttpResponse response = client.execute(post);
            // The body is read into memory, so the client is shut down before the caller reads it.
            response.setEntity(new BufferedHttpEntity(response.getEntity()));
            return response;
        } finally {
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * Expects an object with a string "error" field. A non-JSON body or a missing key throws
     * JSONException, which login turns into the default message.
     */
    private String parseResponseError( final String JSONString )
            throws JSONException {
        String error = null;
        Log.d(TAG, JSONString);
        JSONObject json = new JSONObject( JSONString );
        error = json.getString( "error" );
        return error;
    }

    /**
     * Fields are saved in order, and each getString throws when its key is absent. A reply that
     * lacks a later key therefore leaves the earlier values saved while login reports failure.
     */
    private void parseResponse( final String JSONString )
            throws JSONException {
        JSONObject json = new JSONObject( JSONString );
        /* parse user */
        User user = SessionUtils.loadUserFromJson( json.getJSONObject( "user" ) );
        SessionUtils.saveUser( getBaseContext(), user );

        SessionUtils.saveApiKey(this, json.getString("api_key")); // save API key

        /* parse access keys */
        SessionUtils.saveWebAccessKey(this, json.getString("autem_web_access_key" ) );
        SessionUtils.saveWebSecretAccessKey(this, json.getString( "autem_web_secret_access_key" ) );
        SessionUtils.saveAwsAccessKeyId(this, json.getString("aws_access_key_id"));
        SessionUtils.saveAwsSecretAccessKey(this, json.getString("aws_secret_access_key"));

        /* parse app info */
        if ( json.has("app_info") ) {
            SessionUtils.saveAppInfo(
                    this,
                    json.getJSONObject("app_info").getString("versionName"),
                    json.getJSONObject("app_info").getInt("versionCode")
            );
        }

        // Reached only after every required field above parsed, so the logged-in flag is never set
        // for an incomplete reply.
        SessionUtils.setUserLogged( this, true );

        /* parse mobile pages */
        if ( json.has("mobile_pages") ) {
            // The stored pages are replaced as a whole: deleteAll runs first, so an empty array
            // leaves the table empty, while a reply without the key keeps the existing rows.
            MobilePagesHelper mobilePagesHelper = new MobilePagesHelper(this);
            mobilePagesHelper.deleteAll();
            JSONArray mobilePages = json.getJSONArray("mobile_pages");
            if ( mobilePages.length() > 0 ) {
                for ( int ii = 0; ii < mobilePages.length(); ii++ ) {
                    JSONObject mobilePage = mobilePages.getJSONObject(ii);
                    // All six keys are required per page. A missing one throws mid-loop, leaving
                    // the pages before it inserted and the login reported as failed.
                    long id = mobilePage.getLong( "id" );
                    String clientId = mobilePage.getString( "client_id" );
                    String url = mobilePage.getString( "url" );
                    String title = mobilePage.getString( "title" );
                    String description = mobilePage.getString( "description" );
                    String iconUrl = mobilePage.getString( "icon" );

                    MobilePage newMobilePage = new MobilePage();
                    newMobilePage.setId( id );
                    newMobilePage.setClientId( clientId );
                    newMobilePage.setUrl( url );
                    newMobilePage.setTitle( title );
                    newMobilePage.setDescription( description );
                    newMobilePage.setIcon( iconUrl );

                    mobilePagesHelper.insert( newMobilePage );
                }
            }
        }
    }

    /**
     * Represents an asynchronous login task used to authenticate
     * the user.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Captured when the task is created, so background work does not read the input fields.
         */
        private final String mUser;
        private final String mPassword;
        private final boolean mSaveUserData;

        UserLoginTask( String user, String password, boolean saveUserData ) {
            mUser = user;
            mPassword = password;
            mSaveUserData = saveUserData;
        }

        @Override
        protected Boolean doInBackground( Void... params ) {
            boolean success = false;
            User user;

            // When a logout flag is set, the server is not contacted; the typed credentials are
            // checked against the saved user, with the name compared case-insensitively and the
            // password exactly.
            boolean logoutCalled = PreferencesManager.getBoolean( getBaseContext(), "pref_logout_called" );
            user = SessionUtils.loadUser( getBaseContext() );
            if ( logoutCalled ) {
                if ( user.getName().equalsIgnoreCase(mUser) &&
                        mPassword.equals( user.getPassword() ) ) {
                    // A match clears the flag, so the next login goes to the server again.
                    PreferencesManager.putBoolean( getBaseContext(), "pref_logout_called", false ); // unset check
                    success = true;
                }
                else {
                    // A mismatch starts the logout action and reports invalid credentials.
                    Logout.startActionLogout( getBaseContext() );
                    success = false;
                    mErrorMessage = INVALID_USER_ERROR_MESSAGE;
                }
            }
            else {
                success = login( mUser, mPassword ); // try server login
                if ( success ) {
                    // Selects section 1 for the next screen after a server login.
                    PreferencesManager.putInt( getBaseContext(), "pref_section_selected", 1 );

                    int apiVersion = Build.VERSION.SDK_INT;
                    Log.d( TAG, "Android SDK Version: " + apiVersion );

                    // On API 26 and above, work is queued through the v26 class; older versions
                    // start the RefreshTasks service directly.
                    if ( apiVersion >= Build.VERSION_CODES.O ) {
                        RefreshTasks_v26.enqueueWork( getBaseContext(), new Intent() );
                    }
                    else {
                        Intent refreshTasksIntent = new Intent( getBaseContext(), RefreshTasks.class );
                        getBaseContext().startService( refreshTasksIntent );
                    }

                    DownloadNotifications.enqueueWork( getBaseContext(), new Intent() );

                    // Stores the switch choice, which SessionUtils.storeCredentials reads on the
                    // next onCreate to decide whether to prefill the fields.
                    if ( mSaveUserData ) {
                        SessionUtils.saveCredentials( getBaseContext(), true );
                    } else {
                        SessionUtils.saveCredentials( getBaseContext(), false );
                    }
                }
            }

            return success;
        }

        @Override
        protected void onPostExecute( final Boolean success ) {
            // Cleared before anything else so a new attempt is possible even if the steps below
            // fail.
            mAuthTask = null;

            showProgress( false );

            if ( success ) {
                // Compares the last path segments of the stored local and remote photo locations.
                // For example, segments "a.jpg" and "b.jpg" differ, so the local entry is blanked
                // and a download is queued; equal segments skip the download.
                String s3Url = PreferencesManager.getString( getBaseContext(), "pref_user_photo_url" );
                String localUri = PreferencesManager.getString( getBaseContext(), "pref_user_photo_url_local" );

                Uri localFileUri = Uri.parse(localUri);
                Uri userPhotoS3Uri = Uri.parse(s3Url);

                Log.d(TAG, "local file: " + localFileUri.getLastPathSegment());
                Log.d(TAG, "s3 File: " + userPhotoS3Uri.getLastPathSegment());
                if ( !TextUtils.equals(
                        localFileUri.getLastPathSegment(), userPhotoS3Uri.getLastPathSegment()
                ) ) {
                    Log.d(TAG, "User photos differ. Downloading new one... ");
                    PreferencesManager.putString(
                            getBaseContext(), "pref_user_photo_url_local", ""
                    );
                    UserPhotoDownloader.enqueueWork(getBaseContext(), new Intent());
                }

                Intent intent;
                User user = SessionUtils.loadUser(getBaseContext());

                // Users with a license enabled go to InformLicenseActivity; everyone else goes to
                // MainActivity with two int extras set to 1.
                if ( user.isLicenseEnabled() ) {
                    intent = new Intent( getBaseContext(), InformLicenseActivity.class );
                }
                else {
                    intent = new Intent( getBaseContext(), MainActivity.class );
                    intent.putExtra( "turn_location_receiver_on", 1 );
                    intent.putExtra( "tasklist", 1 );
                }

                startActivity( intent );
                // Finishing removes the login screen, so back does not return to it.
                finish();
            } else {
                // Failed logins keep the form visible again and show the message left by the task.
                Toast.makeText( getBaseContext(), mErrorMessage, Toast.LENGTH_SHORT ).show();
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled task restores the form but shows no toast and opens no screen.
            mAuthTask = null;
            showProgress(false);
        }
    }
}

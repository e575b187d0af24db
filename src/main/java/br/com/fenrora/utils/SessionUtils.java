/*
 * Persists the logged-in user and related session values as key/value preferences through
 * PreferencesManager, and builds a User from a server JSON reply. loadUser and saveUser walk the
 * same key list, each key read and written with the matching typed getter and putter, so a field
 * added to one must be added to the other with the identical key string and type. A User built by
 * loadUserFromJson can be passed to saveUser, which then stores that method's defaults for the
 * fields the reply does not carry. Other small save/load pairs keep the app version, access keys,
 * the login flag and the store-credentials flag under fixed keys.
 */
package br.com.fenrora.utils;

import android.content.Context;
import android.text.TextUtils;

import br.com.fenrora.models.User;
import br.com.fenrora.preferences.PreferencesManager;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionUtils
{

    /**
     * Reads every stored field first, then returns a populated User only when a name or a password
     * is stored; otherwise it returns null, so callers must handle null, for example after
     * saveUser stored a User whose name and password were both empty.
     */
    public static User loadUser( Context context )
    {
        // Each key here is read with the same type saveUser writes it with, e.g. pref_user_id as a
        // long; changing the type on one side alone breaks the pairing.
        long id = PreferencesManager.getLong( context, "pref_user_id" );
        String name = PreferencesManager.getString( context, "pref_user_name" );
        String password = PreferencesManager.getString( context, "pref_user_password" );
        // Coordinates are kept as float, so they carry float precision even though the JSON reply
        // supplies doubles.
        float baseLatitude = PreferencesManager.getFloat( context, "pref_user_base_latitude" );
        float baseLongitude = PreferencesManager.getFloat( context, "pref_user_base_longitude" );
        String clientId = PreferencesManager.getString( context, "pref_user_client_id" );
        long employerId = PreferencesManager.getLong( context, "pref_user_employer_id" );
        // Key names do not always echo the setter: this one feeds setHideClassifiedFields, and
        // pref_photos_enabled below feeds setPhotoEnabled; keep the exact strings when editing.
        int hideClassifiedInformation = PreferencesManager.getInt( context, "pref_hide_classified_information" );
        int statusEmployer = PreferencesManager.getInt( context, "pref_user_status_employer" );
        int statusGps = PreferencesManager.getInt( context, "pref_user_status_gps" );
        int statusMobile = PreferencesManager.getInt( context, "pref_user_status_mobile" );
        int statusPasscode = PreferencesManager.getInt( context, "pref_user_status_passcode" );
        long utilityId = PreferencesManager.getLong( context, "pref_user_utility_id" );
        int autoReceiveServiceMapfre = PreferencesManager.getInt( context, "pref_auto_receive_service_mapfre" );
        int autoUpdateEnabled = PreferencesManager.getInt( context, "pref_auto_update_enabled" );
        int autoUpdateRadius = PreferencesManager.getInt( context, "pref_auto_update_radius" );
        String license = PreferencesManager.getString( context, "pref_user_license" );
        int licenseEnabled = PreferencesManager.getInt( context, "pref_license_enabled" );
        int photoEnabled = PreferencesManager.getInt( context, "pref_photos_enabled" );
        int audioEnabled = PreferencesManager.getInt( context, "pref_audio_enabled" );
        int sendMessageOnFinishRange = PreferencesManager.getInt( context, "pref_send_message_on_finish_range" );
        int stockEnabled = PreferencesManager.getInt( context, "pref_stock_enabled" );
        String licenseValidationType = PreferencesManager.getString( context, "pref_license_validation_type" );
        int sendDataOnlyWhenWifiConnected = PreferencesManager.getInt( context, "pref_send_data_only_when_wifi_connected" );
        int hideFieldsMask = PreferencesManager.getInt( context, "pref_hide_fields_mask" );
        int hideOriginDestinyCardBeforeAcceptance = PreferencesManager.getInt( context, "pref_hide_origin_destiny_card_before_acceptance" );
        String photoUrl = PreferencesManager.getString(context, "pref_user_photo_url");
        String employeeName = PreferencesManager.getString(context, "pref_user_employee_name");
        String scheduleTimeFormat = PreferencesManager.getString(context, "pref_scheduled_time_format");
        int showServiceDescription = PreferencesManager.getInt(context, "pref_show_service_description");
        // resetServiceScreenPositionReference writes 0 under this same key, so after that call
        // this reads 0.
        long currentServicePositionedTaskId = PreferencesManager.getLong(context, "pref_current_service_positioned_task_id");
        String lastSwappedTask = PreferencesManager.getString(context, "pref_last_swapped_task");
        int displayNameOnMainList = PreferencesManager.getInt(context, "pref_display_name_on_main_list");

        User user = null;
        // A user counts as present when either name or password is non-empty; TextUtils.isEmpty
        // treats null and "" alike, so name "" with password "x" still yields a User.
        if ( !TextUtils.isEmpty( name ) || !TextUtils.isEmpty( password ) )
        {
            user = new User();
            user.setId( id );
            user.setName( name );
            user.setPassword( password );
            user.setAutoReceiveServiceMapfre( autoReceiveServiceMapfre );
            user.setAutoUpdateEnabled( autoUpdateEnabled );
            user.setAutoUpdateRadius( autoUpdateRadius );
            user.setBaseLatitude( baseLatitude );
            user.setBaseLongitude( baseLongitude );
            user.setClientId( clientId );
            user.setUtilityId( utilityId );
            user.setEmployerId( employerId );
            user.setStatusEmployer( statusEmployer );
            user.setHideClassifiedFields( hideClassifiedInformation );
            user.setLicense( license );
            user.setLicenseEnabled( licenseEnabled );
            user.setPhotoEnabled( photoEnabled );
            user.setAudioEnabled( audioEnabled );
            user.setStatusGPS( statusGps );
            user.setStatusMobile( statusMobile );
            user.setStatusPasscode( statusPasscode );
            user.setSendMessageOnFinishRange( sendMessageOnFinishRange );
            user.setStockEnabled( stockEnabled );
            user.setLicenseValidationType( licenseValidationType );
            user.setSendDataOnlyWhenWifiConnected( sendDataOnlyWhenWifiConnected );
            user.setHideFieldsMask( hideFieldsMask );
            user.setHideOriginDestinyCardBeforeAcceptance( hideOriginDestinyCardBeforeAcceptance );
            user.setPhotoUrl(photoUrl);
            user.setEmployeeName(employeeName);
            user.setScheduledTimeFormat(scheduleTimeFormat);
            user.setShowServiceDescription(showServiceDescription);
            user.setCurrentServicePositionedTaskId(currentServicePositionedTaskId);
            user.setLastSwappedTask(lastSwappedTask);
            user.setDisplayNameOnMainList(displayNameOnMainList);
        }

        return user;
    }


    /**
     * Writes every User field under the same keys and types loadUser reads, so saveUser followed
     * by loadUser gets back the same field values as long as the name or password is non-empty.
     * Every key is written on each call, so values from an earlier user are all replaced. A null
     * user throws NullPointerException at the first getter.
     */
    public static void saveUser( Context context, User user )
    {
        PreferencesManager.putLong( context, "pref_user_id", user.getId() );
        PreferencesManager.putString( context, "pref_user_name", user.getName() );
        // Together with the name, this value decides whether loadUser returns a User at all.
        PreferencesManager.putString( context, "pref_user_password", user.getPassword() );
        PreferencesManager.putFloat( context, "pref_user_base_latitude", user.getBaseLatitude() );
        PreferencesManager.putFloat( context, "pref_user_base_longitude", user.getBaseLongitude() );
        PreferencesManager.putString( context, "pref_user_client_id", user.getClientId() );
        PreferencesManager.putLong( context, "pref_user_employer_id", user.getEmployerId() );
        PreferencesManager.putInt( context, "pref_hide_classified_information", user.getHideClassifiedFields() );
        PreferencesManager.putInt( context, "pref_user_status_employer", user.getStatusEmployer() );
        PreferencesManager.putInt( context, "pref_user_status_gps", user.getStatusGPS() );
        PreferencesManager.putInt( context, "pref_user_status_mobile", user.getStatusMobile() );
        PreferencesManager.putInt( context, "pref_user_status_passcode", user.getStatusPasscode() );
        PreferencesManager.putLong( context, "pref_user_utility_id", user.getUtilityId() );
        PreferencesManager.putInt( context, "pref_auto_receive_service_mapfre", user.getAutoReceiveServiceMapfre() );
        PreferencesManager.putInt( context, "pref_auto_update_enabled", user.getAutoUpdateEnabled() );
        PreferencesManager.putInt( context, "pref_auto_update_radius", user.getAutoUpdateRadius() );
        PreferencesManager.putString( context, "pref_user_license", user.getLicense() );
        PreferencesManager.putInt( context, "pref_license_enabled", user.getLicenseEnabled() );
        PreferencesManager.putInt( context, "pref_photos_enabled", user.getPhotoEnabled() );
        PreferencesManager.putInt( context, "pref_audio_enabled", user.getAudioEnabled() );
        PreferencesManager.putInt( context, "pref_send_message_on_finish_range", user.getSendMessageOnFinishRange() );
        PreferencesManager.putInt( context, "pref_stock_enabled", user.getStockEnabled() );
        PreferencesManager.putString( context, "pref_license_validation_type", user.getLicenseValidationType() );
        PreferencesManager.putInt( context, "pref_send_data_only_when_wifi_connected", user.getSendDataOnlyWhenWifiConnected() );
        PreferencesManager.putInt( context, "pref_hide_fields_mask", user.getHideFieldsMask() );
        PreferencesManager.putInt( context, "pref_hide_origin_destiny_card_before_acceptance", user.getHideOriginDestinyCardBeforeAcceptance() );
        PreferencesManager.putString( context, "pref_user_photo_url", user.getPhotoUrl() );
        PreferencesManager.putString( context, "pref_user_employee_name", user.getEmployeeName() );
        PreferencesManager.putString( context, "pref_scheduled_time_format", user.getScheduledTimeFormat() );
        PreferencesManager.putInt( context, "pref_show_service_description", user.getShowServiceDescription());
        // These two writes replace any stored task position and swap record; a User from
        // loadUserFromJson carries 0 and "" here, so saving it clears both.
        PreferencesManager.putLong( context, "pref_current_service_positioned_task_id", user.getCurrentServicePositionedTaskId() );
        PreferencesManager.putString( context, "pref_last_swapped_task", user.getLastSwappedTask());
        PreferencesManager.putInt( context, "pref_display_name_on_main_list", user.getDisplayNameOnMainList() );

    }


    /**
     * Stores the version name and code side by side; loadAppVersionName and loadAppVersionCode
     * read them back separately.
     */
    public static void saveAppInfo( Context context, String versionName, int versionCode )
    {
        PreferencesManager.putString( context, "pref_app_version_name", versionName );
        PreferencesManager.putInt( context, "pref_app_version_code", versionCode );
    }


    /**
     * Before any saveAppInfo call, the result is whatever PreferencesManager returns for an absent
     * key.
     */
    public static String loadAppVersionName( Context context )
    {
        return PreferencesManager.getString( context, "pref_app_version_name" );
    }


    public static int loadAppVersionCode( Context context )
    {
        return PreferencesManager.getInt( context, "pref_app_version_code" );
    }


    /**
     * Each save/load pair below shares one key string; a value saved by one method is read only by
     * its matching loader, e.g. saveApiKey with loadApiKey, and each save overwrites the previous
     * value.
     */
    public static void saveApiKey( Context context, String apiKey )
    {
        PreferencesManager.putString( context, "pref_api_key", apiKey );
    }


    public static String loadApiKey( Context context )
    {
        return PreferencesManager.getString( context, "pref_api_key" );
    }


    public static void saveWebAccessKey( Context context, String webAccessKey )
    {
        PreferencesManager.putString( context, "pref_web_access_key", webAccessKey );
    }


    public static String loadWebAccessKey( Context context )
    {
        return PreferencesManager.getString( context, "pref_web_access_key" );
    }


    public static void saveWebSecretAccessKey( Context context, String webSecretAccessKey )
    {
        PreferencesManager.putString( context, "pref_web_secret_access_key", webSecretAccessKey );
    }


    public static String loadWebSecretAccessKey( Context context )
    {
        return PreferencesManager.getString( context, "pref_web_secret_access_key" );
    }


    public static void saveAwsAccessKeyId( Context context, String awsAccessKeyId )
    {
        PreferencesManager.putString( context, "pref_aws_access_key_id", awsAccessKeyId );
    }


    public static String loadAwsAccessKeyId( Context context )
    {
        return PreferencesManager.getString( context, "pref_aws_access_key_id" );
    }


    public static void saveAwsSecretAccessKey( Context context, String awsSecretAccessKey )
    {
        PreferencesManager.putString( context, "pref_aws_secret_access_key", awsSecretAccessKey );
    }


    public static String loadAwsSecretAccessKey( Context context )
    {
        return PreferencesManager.getString( context, "pref_aws_secret_access_key" );
    }


    /**
     * Stores only the flag isUserLogged reads; it leaves the saved user fields alone, so after
     * setting false loadUser still returns the stored User.
     */
    public static void setUserLogged( Context context, boolean logged )
    {
        PreferencesManager.putBoolean( context, "pref_is_user_logged", logged );
    }


    /*
     * Verifica se o usuario esta logado, conforme a flag salva em setUserLogged
     */
    public static boolean isUserLogged( Context context )
    {
        return PreferencesManager.getBoolean( context, "pref_is_user_logged" );
    }


    /**
     * Zeros only the positioned-task id and leaves the rest of the stored user intact; the next
     * loadUser gets 0 from getCurrentServicePositionedTaskId.
     */
    public static void resetServiceScreenPositionReference(Context context)
    {
        PreferencesManager.putLong( context, "pref_current_service_positioned_task_id", 0);
    }


    /**
     * Builds a User from a server reply without touching preferences. Every top-level field is
     * required: a missing key or a value that cannot be coerced to the requested type makes its
     * getter throw JSONException, which propagates to the caller. Only the values under configs
     * are optional and fall back to 0.
     */
    public static User loadUserFromJson(JSONObject jsonBody) throws JSONException {
        long id = jsonBody.getLong("ID");
        // getDouble is narrowed to float, so a value such as 12.3456789 keeps about seven
        // significant digits (12.345679), matching the float preferences saveUser writes.
        float baseLatitude = (float)jsonBody.getDouble("BaseLat");
        float baseLongitude = (float)jsonBody.getDouble("BaseLong");
        String clientId = jsonBody.getString("ClientID");
        // EmployerID and UtilityID are read as long to match the long keys saveUser writes.
        long employerId = jsonBody.getLong("EmployerID");
        int hideClassifiedInformation = jsonBody.getInt("HideClassifiedFields");
        String password = jsonBody.getString("Password");
        int statusEmployer = jsonBody.getInt("StatusEmployer");
        int statusGps = jsonBody.getInt("StatusGPS");
        int statusMobile = jsonBody.getInt("StatusMobile");
        int statusPasscode = jsonBody.getInt("StatusPasscode");
        // The name comes from the "User" key; with "Password", it is what loadUser later tests to
        // decide whether a session exists.
        String userName = jsonBody.getString("User");
        long utilityId = jsonBody.getLong("UtilityID");
        int autoReceiveServiceMapfre = jsonBody.getInt("auto_receive_service_mapfre");
        int autoUpdateEnabled = jsonBody.getInt("auto_update_enabled");
        int autoUpdateRadius = jsonBody.getInt("auto_update_radius");
        String license = jsonBody.getString("license");
        int licenseEnabled = jsonBody.getInt("license_enabled");
        int photoEnabled = jsonBody.getInt("photo_enabled");
        int audioEnabled = jsonBody.getInt("audio_enabled");
        int sendMessageOnFinishRange = jsonBody.getInt("send_message_on_finish_range");
        int stockEnabled = jsonBody.getInt("stock_enabled");
        String licenseValidationType = jsonBody.getString("license_validation_type");
        int sendDataOnlyWhenWifiConnected = jsonBody.getInt("send_data_only_when_wifi_connected");
        int hideFieldsMask = jsonBody.getInt("hide_fields_mask");
        int hideOriginDestinyCardBeforeAcceptance = jsonBody.getInt("hide_origin_destiny_card_before_acceptance");
        String photoUrl = jsonBody.getString("photo_url");
        String employeeName = jsonBody.getString("employee_name");
        String scheduledTimeFormat = jsonBody.getString("scheduled_time_format");
        // These fields have no top-level JSON key; they start at 0 or "", and only the two ints
        // can be overridden from configs.
        int showServiceDescription = 0;
        long currentServicePositionedTaskId = 0;
        String lastSwappedTask = "";
        int displayNameOnMainList = 0;

        // getString coerces the value to text, so an object such as {} passes this check while an
        // empty string is skipped; once past it, getJSONObject needs an actual JSON object or
        // throws JSONException.
        if(jsonBody.has("configs") && !jsonBody.getString("configs").isEmpty()) {
            JSONObject configs = jsonBody.getJSONObject("configs");

            // Same pattern for each key: a present, non-empty value is read with getInt, which
            // also accepts a value that can be coerced, such as the string "1"; otherwise the
            // default 0 stays.
            if(configs.has("show_service_description") && !configs.getString("show_service_description").isEmpty()) {
                showServiceDescription = configs.getInt("show_service_description");
            }
            if(configs.has("display_name_on_main_list") && !configs.getString("display_name_on_main_list").isEmpty()) {
                displayNameOnMainList = configs.getInt("display_name_on_main_list");
            }

        }


        User user = new User();
        user.setId( id );
        user.setName( userName );
        user.setPassword( password );
        user.setAutoReceiveServiceMapfre( autoReceiveServiceMapfre );
        user.setAutoUpdateEnabled( autoUpdateEnabled );
        user.setAutoUpdateRadius( autoUpdateRadius );
        user.setBaseLatitude( baseLatitude );
        user.setBaseLongitude( baseLongitude );
        user.setClientId( clientId );
        user.setUtilityId( utilityId );
        user.setEmployerId( employerId );
        user.setStatusEmployer( statusEmployer );
        user.setHideClassifiedFields( hideClassifiedInformation );
        user.setLicense( license );
        user.setLicenseEnabled( licenseEnabled );
        user.setAudioEnabled( audioEnabled );
        user.setPhotoEnabled(photoEnabled);
        user.setStatusGPS( statusGps );
        user.setStatusMobile( statusMobile );
        user.setStatusPasscode( statusPasscode );
        user.setSendMessageOnFinishRange( sendMessageOnFinishRange );
        user.setStockEnabled( stockEnabled );
        user.setLicenseValidationType( licenseValidationType );
        user.setHideFieldsMask( hideFieldsMask );
        user.setHideOriginDestinyCardBeforeAcceptance( hideOriginDestinyCardBeforeAcceptance );
        user.setSendDataOnlyWhenWifiConnected( sendDataOnlyWhenWifiConnected );
        user.setPhotoUrl(photoUrl);
        user.setEmployeeName(employeeName);
        user.setScheduledTimeFormat(scheduledTimeFormat);
        user.setShowServiceDescription(showServiceDescription);
        user.setCurrentServicePositionedTaskId(currentServicePositionedTaskId);
        user.setLastSwappedTask(lastSwappedTask);
        user.setDisplayNameOnMainList(displayNameOnMainList);


        return user;
    }


    /**
     * Reads back only the boolean that saveCredentials writes; no user field is read here.
     */
    public static boolean storeCredentials( Context context )
    {
        return PreferencesManager.getBoolean( context, "pref_store_credentials" );
    }


    /**
     * Writes only this boolean; the user name and password are stored separately by saveUser.
     */
    public static void saveCredentials( Context context, boolean store )
    {
        PreferencesManager.putBoolean( context, "pref_store_credentials", store );
    }

}

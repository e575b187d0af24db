/*
 * Reads and writes single values in the app's default SharedPreferences through static helpers,
 * one put and one get per type, and the public constants supply the key strings. Every call
 * fetches the same default preferences from the given Context, so a value written by any put is
 * seen by later gets anywhere in the app. The gets never report a missing key; they return 0, 0L,
 * 0f, false or an empty string instead, so a stored zero and an absent key read back the same.
 */
package br.com.fenrora.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferencesManager {
    /**
     * Only the string values are written to storage, not the constant names, so changing a value
     * leaves data already saved under the old key unreachable. The values mix naming styles
     * (sentTokenToServer, registrationComplete and checklist_missing have no pref_ prefix), so a
     * new key must be checked for clashes by its value.
     */
    public static final String PREFERENCE_GCM_TOKEN = "gcm_token";
    public static final String PREFERENCE_SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String PREFERENCE_IS_USER_LOGGED = "pref_is_user_logged";
    public static final String PREFERENCE_LOGOUT_CALLED = "pref_logout_called";
    public static final String PREFERENCE_AUTO_RECEIVE_SERVICE_MAPFRE = "pref_auto_receive_service_mapfre";
    public static final String PREFERENCE_DISPLAY_NAME_ON_MAIN_LIST = "pref_display_name_on_main_list";
    public static final String PREFERENCE_AUTO_UPDATE_ENABLED = "pref_auto_update_enabled";
    public static final String PREFERENCE_AUTO_UPDATE_RADIUS = "pref_auto_update_radius";

    public static final String PREFERENCE_AWS_ACCESS_KEY_ID = "pref_aws_access_key_id";
    public static final String PREFERENCE_AWS_SECRET_ACCESS_KEY = "pref_aws_secret_access_key";

    public static final String PREFERENCE_WEB_ACCESS_KEY = "pref_web_access_key";
    public static final String PREFERENCE_WEB_SECRET_ACCESS_KEY = "pref_web_secret_access_key";

    public static final String PREFERENCE_CURRENT_PHOTO_PATH = "pref_current_photo_path";
    /**
     * The constant name is singular, but the stored key is pref_photos_enabled.
     */
    public static final String PREFERENCE_PHOTO_ENABLED = "pref_photos_enabled";
    public static final String PREFERENCE_AUDIO_ENABLED = "pref_audio_enabled";
    public static final String PREFERENCE_API_KEY = "pref_api_key";
    public static final String PREFERENCE_REGISTRATION_COMPLETE = "registrationComplete";

    public static final String PREFERENCE_USER_NAME = "pref_user_name";
    public static final String PREFERENCE_USER_PASSWORD = "pref_user_password";
    /**
     * The constant says save, but the stored key says store.
     */
    public static final String PREFERENCE_SAVE_CREDENTIALS = "pref_store_credentials";
    public static final String PREFERENCE_USER_STATUS_MOBILE = "pref_user_status_mobile";
    public static final String PREFERENCE_USER_STATUS_GPS = "pref_user_status_gps";
    public static final String PREFERENCE_USER_STATUS_EMPLOYER = "pref_user_status_employer";
    public static final String PREFERENCE_USER_STATUS_PASSCODE = "pref_user_status_passcode";
    public static final String PREFERENCE_USER_LICENSE = "pref_user_license";
    public static final String PREFERENCE_USER_EMPLOYER_ID = "pref_user_employer_id";
    public static final String PREFERENCE_USER_CLIENT_ID = "pref_user_client_id";
    public static final String PREFERENCE_PENDING_CHECKLIST_TASK = "pref_pending_checklist_task";
    public static final String PREFERENCE_PENDING_CHECKLIST_STEP = "pref_pending_checklist_step";
    public static final String PREFERENCE_PENDING_CHECKLIST_LAST_SEND = "pref_pending_checklist_last_send";
    public static final String PREFERENCE_NETWORK_NOT_AVAILABLE_COUNTER = "pref_network_not_available_counter";
    public static final String PREFERENCE_LAST_LOCATION_SENT_AT = "pref_last_location_sent_at";
    public static final String PREFERENCE_LAST_DOWNLOAD_ALL_CHECKLISTS_AT = "pref_last_download_all_checklists_at";
    public static final String PREFERENCE_LAST_CHECKLIST_SYNC_CHECKED_AT = "pref_last_checklist_sync_checked_at";
    public static final String PREFERENCE_USER_UTILITY_ID = "pref_user_utility_id";
    public static final String PREFERENCE_CHECKLIST_MISSING = "checklist_missing";
    public static final String PREFERENCE_USER_BASE_LATITUDE = "pref_user_base_latitude";
    public static final String PREFERENCE_USER_BASE_LONGITUDE = "pref_user_base_longitude";
    public static final String PREFERENCE_USER_ID = "pref_user_id";
    public static final String PREFERENCE_ACCESS_FINE_LOCATION_PERMISSION = "pref_access_fine_location_permission";
    public static final String PREFERENCE_LICENSE_ENABLED = "pref_license_enabled";

    public static final String PREFERENCE_LAST_SWAPPED_TASK = "pref_last_swapped_task";
    public static final String PREFERENCE_SCHEDULED_TIME_FORMAT = "pref_scheduled_time_format";

    public static final String PREFERENCE_NOTIFICATION_SOUND = "pref_notification_sound";
    public static final String PREFERENCE_NOTIFICATION_SOUND_PATH = "pref_notification_sound_path";

    public static final String PREFERENCE_MESSAGE_SOUND = "pref_message_sound";
    public static final String PREFERENCE_MESSAGE_SOUND_PATH = "pref_message_sound_path";

    public static final String PREFERENCE_SECTION_SELECTED = "pref_section_selected";
    public static final String PREFERENCE_CHOSEN_MAP_APP = "pref_chosen_map_app";

    public static final String PREFERENCE_APP_VERSION_NAME = "pref_app_version_name";
    public static final String PREFERENCE_APP_VERSION_CODE = "pref_app_version_code";

    public static final String PREFERENCE_SHOW_SERVICE_DESCRIPTION = "pref_show_service_description";
    public static final String PREFERENCE_CURRENT_SERVICE_POSITIONED_TASK_ID = "pref_current_service_positioned_task_id";

    public static final String PREFERENCE_STOCK_ENABLED = "pref_stock_enabled";

    public static final String PREFERENCE_USER_PHOTO_URL = "pref_user_photo_url";
    public static final String PREFERENCE_USER_PHOTO_URL_LOCAL = "pref_user_photo_url_local";
    public static final String PREFERENCE_USER_PHOTO_URL_LOCAL_NEW = "pref_user_photo_url_local_new";
    public static final String PREFERENCE_USER_EMPLOYEE_NAME = "pref_user_employee_name";

    public static final String PREFERENCE_LICENSE_VALIDATION_TYPE = "pref_license_validation_type";
    public static final String PREFERENCE_HIDE_FIELDS_MASK = "pref_hide_fields_mask";
    public static final String PREFERENCE_HIDE_CLASSIFIED_INFORMATION = "pref_hide_classified_information";
    public static final String PREFERENCE_HIDE_ORIGIN_DESTINY_CARD_BEFORE_ACCEPTANCE = "pref_hide_origin_destiny_card_before_acceptance";

    public static final String PREFERENCE_SEND_MESSAGE_ON_FINISH_RANGE = "pref_send_message_on_finish_range";
    public static final String PREFERENCE_SEND_DATA_ONLY_WHEN_WIFI_CONNECTED = "pref_send_data_only_when_wifi_connected";

    /**
     * Opens an editor, writes one key and calls commit. That call writes to storage before it
     * returns, so the value is persisted once this method returns, and the calling thread waits
     * for the write. The boolean result of commit is not passed back to the caller.
     */
    public static void putLong(Context context, String key, long value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.commit();

    }

    /**
     * Returns 0L for an absent key. If the key holds a value of another type, SharedPreferences
     * throws ClassCastException, so each key must always be written and read with the same type
     * pair.
     */
    public static long getLong(Context context, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getLong(key, 0L);
    }

    /**
     * Passing null removes the key, after which getString returns the empty string.
     */
    public static void putString(Context context, String key, String value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Missing keys give an empty string rather than null, so callers test for emptiness, not null.
     */
    public static String getString(Context context, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(key, "");
    }

    /**
     * Each put commits on its own, so a run of puts is saved as separate writes, not as one group.
     */
    public static void putInt(Context context, String key, int value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * Returns 0 for an absent key, which cannot be told apart from a stored 0.
     */
    public static int getInt(Context context, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(key, 0);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * An absent key reads as false, the same as a stored false.
     */
    public static boolean getBoolean(Context context, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(key, false);
    }

    public static void putFloat(Context context, String key, float value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(key, value);
        editor.commit();
    }

    /**
     * Returns 0f for an absent key. Coordinates saved here are therefore read as 0 until some put
     * has stored them.
     */
    public static float getFloat(Context context, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getFloat(key, 0f);
    }

}

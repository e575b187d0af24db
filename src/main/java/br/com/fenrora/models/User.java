/*
 * Holds one user's account data and per-user settings as a mutable bean that callers fill field by
 * field through setters after the empty constructor. Most settings are kept as raw ints, read back
 * either unchanged through getters or through boolean is-methods that turn them into on or off.
 * The base coordinates are kept as floats and turned into an android Location only when asked for.
 * No setter checks or normalizes its input, so each getter returns exactly what the last setter
 * stored, or the Java default of 0 or null.
 */
package br.com.fenrora.models;

import android.location.Location;

public class User {

    private long id;
    private String name, password, clientId, license, employeeName;
    /**
     * Single precision keeps only about seven significant digits, so a double coordinate stored
     * here comes back slightly rounded; getBaseLocation widens these floats back to double.
     */
    private float baseLatitude, baseLongitude;
    private long employerId, utilityId;
    private int hideClassifiedFields;
    /**
     * The boolean helpers read these ints in two ways: isEnabled, isGPSEnabled, isPhotoEnabled,
     * isAudioEnabled, isLicenseEnabled and isStockEnabled treat only the exact value 1 as on,
     * while isSendMessageOnFinishRangeEnabled treats any non-zero value as on. The other ints have
     * no helper and are only handed out raw.
     */
    private int statusEmployer, statusGPS, statusMobile, statusPasscode, licenseEnabled, stockEnabled, photoEnabled,
            audioEnabled, autoUpdateEnabled, autoUpdateRadius, autoReceiveServiceMapfre, sendMessageOnFinishRange,
            hideFieldsMask, sendDataOnlyWhenWifiConnected, hideOriginDestinyCardBeforeAcceptance, showServiceDescription,
            displayNameOnMainList;
    private String licenseValidationType, photoUrl, scheduledTimeFormat, lastSwappedTask;
    /**
     * Stays 0 until set, like every other numeric field here.
     */
    private long currentServicePositionedTaskId;

    /**
     * Assigns nothing, so numbers start at 0 and strings at null; a caller must set license before
     * isLicenseEmpty is called.
     */
    public User() {

    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public float getBaseLatitude() {
        return baseLatitude;
    }

    public void setBaseLatitude(float baseLatitude) {
        this.baseLatitude = baseLatitude;
    }

    public float getBaseLongitude() {
        return baseLongitude;
    }

    public void setBaseLongitude(float baseLongitude) {
        this.baseLongitude = baseLongitude;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public long getEmployerId() {
        return employerId;
    }

    public void setEmployerId(long employerId) {
        this.employerId = employerId;
    }

    /**
     * Returned as stored; this class gives no meaning to any particular value.
     */
    public int getHideClassifiedFields() {
        return hideClassifiedFields;
    }

    public void setHideClassifiedFields(int hideClassifiedFields) {
        this.hideClassifiedFields = hideClassifiedFields;
    }

    public int getStatusEmployer() {
        return statusEmployer;
    }

    public void setStatusEmployer(int statusEmployer) {
        this.statusEmployer = statusEmployer;
    }

    public int getStatusGPS() {
        return statusGPS;
    }

    public void setStatusGPS(int statusGPS) {
        this.statusGPS = statusGPS;
    }

    public int getStatusMobile() {
        return statusMobile;
    }

    public void setStatusMobile(int statusMobile) {
        this.statusMobile = statusMobile;
    }

    public int getStatusPasscode() {
        return statusPasscode;
    }

    public void setStatusPasscode(int statusPasscode) {
        this.statusPasscode = statusPasscode;
    }

    public long getUtilityId() {
        return utilityId;
    }

    public void setUtilityId(long utilityId) {
        this.utilityId = utilityId;
    }

    public int getAutoReceiveServiceMapfre() {
        return autoReceiveServiceMapfre;
    }

    public void setAutoReceiveServiceMapfre(int autoReceiveServiceMapfre) {
        this.autoReceiveServiceMapfre = autoReceiveServiceMapfre;
    }

    public int getAutoUpdateEnabled() {
        return autoUpdateEnabled;
    }

    public void setAutoUpdateEnabled(int autoUpdateEnabled) {
        this.autoUpdateEnabled = autoUpdateEnabled;
    }

    public int getAutoUpdateRadius() {
        return autoUpdateRadius;
    }

    public void setAutoUpdateRadius(int autoUpdateRadius) {
        this.autoUpdateRadius = autoUpdateRadius;
    }

    public String getLicense() {
        return license;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    public int getPhotoEnabled() {
        return photoEnabled;
    }

    public void setPhotoEnabled(int photoEnabled) {
        this.photoEnabled = photoEnabled;
    }

    public int getAudioEnabled() {
        return audioEnabled;
    }

    public void setAudioEnabled(int audioEnabled) {
        this.audioEnabled = audioEnabled;
    }

    /**
     * Reads statusMobile, not statusEmployer or statusPasscode; a stored 2 or -1 reports false,
     * the same as 0.
     */
    public boolean isEnabled() {
        return statusMobile == 1;
    }

    public boolean isGPSEnabled() {
        return statusGPS == 1;
    }

    public boolean isPhotoEnabled() {
        return photoEnabled == 1;
    }

    public boolean isAudioEnabled() {
        return audioEnabled == 1;
    }

    public boolean isLicenseEnabled() {
        return licenseEnabled == 1;
    }

    public boolean isStockEnabled() {
        return stockEnabled == 1;
    }

    /**
     * Builds a new Location on every call, so a caller may change the result without affecting
     * this user. The float fields widen to double, and a user whose base was never set yields
     * latitude 0, longitude 0.
     */
    public Location getBaseLocation() {
        Location baseLocation = new Location("BaseLocation");
        baseLocation.setLatitude(baseLatitude);
        baseLocation.setLongitude(baseLongitude);

        return baseLocation;
    }

    public int getLicenseEnabled() {
        return licenseEnabled;
    }

    public void setLicenseEnabled(int licenseEnabled) {
        this.licenseEnabled = licenseEnabled;
    }

    /**
     * Calls isEmpty on license directly, so license must not be null, as it is after the empty
     * constructor, or this throws NullPointerException. A license of only spaces counts as not
     * empty.
     */
    public boolean isLicenseEmpty() {
        return license.isEmpty();
    }

    public int getSendMessageOnFinishRange() {
        return sendMessageOnFinishRange;
    }

    public void setSendMessageOnFinishRange(int sendMessageOnFinishRange) {
        this.sendMessageOnFinishRange = sendMessageOnFinishRange;
    }

    /**
     * Unlike the equals-1 helpers, this tests for non-zero: 1, 2 and -1 all report true, and only
     * 0 reports false.
     */
    public boolean isSendMessageOnFinishRangeEnabled() {
        return sendMessageOnFinishRange != 0;
    }

    public int getStockEnabled() {
        return stockEnabled;
    }

    public void setStockEnabled(int stockEnabled) {
        this.stockEnabled = stockEnabled;
    }

    public String getLicenseValidationType() {
        return licenseValidationType;
    }

    public void setLicenseValidationType(String licenseValidationType) {
        this.licenseValidationType = licenseValidationType;
    }

    /**
     * Handed back unchanged; the class itself never reads individual bits of it.
     */
    public int getHideFieldsMask() {
        return hideFieldsMask;
    }

    public void setHideFieldsMask(int hideFieldsMask) {
        this.hideFieldsMask = hideFieldsMask;
    }

    public int getSendDataOnlyWhenWifiConnected() {
        return sendDataOnlyWhenWifiConnected;
    }

    public void setSendDataOnlyWhenWifiConnected(int sendDataOnlyWhenWifiConnected) {
        this.sendDataOnlyWhenWifiConnected = sendDataOnlyWhenWifiConnected;
    }

    public int getHideOriginDestinyCardBeforeAcceptance() {
        return hideOriginDestinyCardBeforeAcceptance;
    }

    public void setHideOriginDestinyCardBeforeAcceptance(int hideOriginDestinyCardBeforeAcceptance) {
        this.hideOriginDestinyCardBeforeAcceptance = hideOriginDestinyCardBeforeAcceptance;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getEmployeeName() {
        return employeeName;
    }

    public void setEmployeeName(String employeeName) {
        this.employeeName = employeeName;
    }

    public String getScheduledTimeFormat() {
        return this.scheduledTimeFormat;
    }

    public void setScheduledTimeFormat(String scheduledTimeFormat) {
        this.scheduledTimeFormat = scheduledTimeFormat;
    }

    public int getShowServiceDescription() {
        return showServiceDescription;
    }

    public void setShowServiceDescription(int showServiceDescription) {
        this.showServiceDescription = showServiceDescription;
    }

    /**
     * 0 when never set.
     */
    public long getCurrentServicePositionedTaskId() {
        return currentServicePositionedTaskId;
    }

    public void setCurrentServicePositionedTaskId(long currentServicePositionedTaskId) {
        this.currentServicePositionedTaskId = currentServicePositionedTaskId;
    }

    public String getLastSwappedTask() {
        return lastSwappedTask;
    }

    public void setLastSwappedTask(String lastSwappedTask) {
        this.lastSwappedTask = lastSwappedTask;
    }

    public int getDisplayNameOnMainList() {
        return displayNameOnMainList;
    }

    public void setDisplayNameOnMainList(int displayNameOnMainList) {
        this.displayNameOnMainList = displayNameOnMainList;
    }

}

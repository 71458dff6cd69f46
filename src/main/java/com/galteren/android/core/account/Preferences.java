/*
 * Wraps one private SharedPreferences file named by PREF_SETTINGS and exposes typed getters and
 * setters for app settings, social-login values, schedule fields and account or session data. Each
 * setter builds an editor and calls commit(), so the write to disk finishes before the setter
 * returns. Each getter passes a fixed default for an absent key, and the defaults differ from key
 * to key. getLanguage asks AccountAccess for the current account first and reads the stored value
 * only as a fallback. resetSettingsPreferences wipes every key in the file at once.
 */
package com.galteren.android.core.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galteren.android.core.constants.Constants;
import com.galteren.android.core.data.models.Models;
import com.galteren.android.core.util.CipherUtil;

public class Preferences {
    private static final String PREF_SETTINGS = "pref_settings";
    /**
     * The string literal is the key saved on disk, so changing it would leave values saved under
     * the old key unreachable.
     */
    private static final String CHARACTER_ID = "chracterId";
    private static final String ENGLISH_TRANSCRIPT = "EnglishTranscript";
    private static final String LOCAL_TRANSCRIPT = "LocalTranscript";
    private static final String FB_USER_ID = "fbUserId";
    private static final String FB_ACCESS_TOKEN = "fbAccessToken";
    private static final String APP_ENTRY_COUNT = "appEntryCount";
    private static final String WLS_COMPLETED_DIALOG_IDS = "wlsCompletedDialogIds";
    private static final String IS_ACCOUNT_ACTIVATED = "isAccountActivated";
    private static final String IS_APP_REVIEWED = "isAppReviewed";
    private static final String LTSCHEDULE_COUNTRY = "ltCountry";
    private static final String LTSCHEDULE_CONTACTNUMBER = "ltContactNumber";
    private static final String LTSCHEDULE_TIMEZONE = "ltTimezone";
    private static final String LTSCHEDULE_TIME = "ltTime";
    private static final String LTSCHEDULE_DATE = "ltDate";
    private static final String ENABLE_HIDDEN_CHALLENGE = "enableHiddenChallenge";
    private static final String SHOW_FACEBOOK_SHARE = "isShowFacebookShare";
    private static final String IS_FIRST_TIME_OPENED = "isFirstTimeOpened";
    private static final String LT_LAST_SEEN = "ltLastSeen";
    private static final String IS_LT_COMPLETED = "isLTCompleted";
    private static final String TUTORIAL_COMPLETION = "tutorialCompletion";
    private static final String SELECTED_TOPICLIST = "topiclistposition";
    private static final String IS_VERSION_2DOT1 = "version2dot1";
    private static final String BROWSE_TAB_POSITION = "browseTabPosition";
    private static final String SERVICE_KEY = "serviceKey";
    private static final String PAUSE_AFTER_EVERY_LINE = "pause_after_every_line";
    private static final String SPEAK_FEATURED_LINE = "speak_only_the_featured_lines";
    private static final String ENABLE_ROLE_PLAY = "enableRolePlay";
    private static final String IS_1234_ACTIVITY = "is1234Activity";

    private static final String USER_EMAIL = "UserEmail";
    private static final String USER_PASSWORD = "UserPassword";
    private static final String USER_LANGUAGE = "UserLanguage";
    private static final String SITE_LANGUAGE = "SiteLanguage";
    private static final String PARTNER_ID = "PartnerId";
    private static final String USER_LOGGED_IN = "UserLoggedIn";
    private static final String LOGIN_TYPE = "loginType";
    private static final String SESSION_TIME_KEY = "sessionTimeKey";

    private static final String DAILY_TRENDING =  "daily_trending";

    /**
     * Not final because resetSettingsPreferences replaces it with a handle obtained from the
     * context passed to that method.
     */
    private SharedPreferences settingsPreference;
    /**
     * Keeping the application context rather than the passed one avoids holding a short-lived
     * context such as an Activity; it is also what AccountAccess, CipherUtil and the default
     * preferences receive.
     */
    private Context appContext;

    public Preferences(Context context) {
        this.appContext = context.getApplicationContext();
        this.settingsPreference = appContext.getSharedPreferences(Preferences.PREF_SETTINGS, Context.MODE_PRIVATE);
    }

    public void setHiddenChallengeMode(boolean isHiddenChallenge){
        setBooleanPreferences(ENABLE_HIDDEN_CHALLENGE,isHiddenChallenge);
    }

    public boolean isHiddenChallenge(){
        return settingsPreference.getBoolean(ENABLE_HIDDEN_CHALLENGE, false);
    }

    /**
     * getCharacterId returns -1 until this has been called once.
     */
    public void setCharacterId(int characterId) {
        SharedPreferences.Editor editor = settingsPreference.edit();
        editor.putInt(CHARACTER_ID, characterId);
        editor.commit();
    }

    public void setLanguage(String lang) {
        SharedPreferences.Editor editor = settingsPreference.edit();
        // Removing the key instead of storing null lets getLanguage fall through to its "en"
        // default.
        if (lang == null) {
            editor.remove(USER_LANGUAGE);
        } else {
            editor.putString(USER_LANGUAGE, lang);
        }
        editor.commit();
    }

    public String getLanguage() {
        String language;
        // The account's language takes precedence: with an account language of "fr" and a stored
        // "es", the result is "fr"; with no account, or an account whose language is null, the
        // stored value or "en" is returned.
        Models.Account a = AccountAccess.getCurrentAccount(appContext);
        if ((a != null)
                && ((language = a.getLanguage()) != null)) {
            return language;
        }
        return settingsPreference.getString(USER_LANGUAGE, "en");
    }

    /**
     * Although the return type is Integer, the value is boxed from a primitive and is never null;
     * -1 marks that no character was stored.
     */
    public Integer getCharacterId() {
        int characterId = settingsPreference.getInt(CHARACTER_ID, -1);
        return characterId;
    }

    public void setIsRolePlay(boolean isRolePlay){
        setBooleanPreferences(ENABLE_ROLE_PLAY, isRolePlay);
    }

    public boolean isRolePlay(){
        return settingsPreference.getBoolean(ENABLE_ROLE_PLAY, false);
    }

    public void setEnglishTranscript(boolean enabled) {
        setBooleanPreferences(ENGLISH_TRANSCRIPT, enabled);
    }

    public boolean isEnglishTranscriptEnabled() {
        // Defaults to true, so the transcript counts as on until it is explicitly turned off.
        return settingsPreference.getBoolean(ENGLISH_TRANSCRIPT, true);
    }

    /**
     * Sets whether or not phrase transcript is enabled.
     *
     * @param enabled true, if local transcript is enabled, false otherwise.
     */
    public void setLocalTranscript(boolean enabled) {
        setBooleanPreferences(LOCAL_TRANSCRIPT, enabled);
    }

    /**
     * Gets whether or not phrase transcript is enabled.
     *
     * @return true, if local transcript is enabled, false otherwise.
     */
    public boolean isLocalTranscriptEnabled() {
        return settingsPreference.getBoolean(LOCAL_TRANSCRIPT, true);
    }

    /**
     * The boolean result of commit() is ignored by all three helpers, so a failed write goes
     * unreported. Passing a null value to putString removes the key, so the getter then returns
     * its default.
     */
    private void setStringPreferences(String key, String val) {
        settingsPreference.edit().putString(key, val).commit();
    }

    private void setBooleanPreferences(String key, boolean val) {
        settingsPreference.edit().putBoolean(key, val).commit();
    }

    private void setIntegerPreferences(String key, int value) {
        settingsPreference.edit().putInt(key, value).commit();
    }

    /**
     * Shared by setFbAccessTokenAndExpiryDate and getFBSessionTokenExpiryDate.
     */
    private static final String FB_ACCESS_TOKEN_EXPIRY_DATE = "fbAccessTokenExpiryDate";

    /**
     * Each call commits separately, so the token and its expiry date are written in two steps
     * rather than one.
     */
    public void setFbAccessTokenAndExpiryDate(String accessToken, String expiryDate) {
        setStringPreferences(FB_ACCESS_TOKEN, accessToken);
        setStringPreferences(FB_ACCESS_TOKEN_EXPIRY_DATE, expiryDate);
    }

    public void setSelectedBrowseTabPosition(int position){
        setIntegerPreferences(BROWSE_TAB_POSITION, position);
        // Saving a tab position also sets the version flag to true as a side effect.
        setIsVersion2Dot1();
    }

    public void setServiceKey(String serviceKey) {
        SharedPreferences.Editor editor = settingsPreference.edit();
        editor.putString(SERVICE_KEY, serviceKey);
        editor.commit();
    }

    public int getSelectedBrowseTabPosition(){
        return settingsPreference.getInt(BROWSE_TAB_POSITION, 0);
    }

    /**
     * Nothing in this class sets the flag back to false; only clearing the whole file removes it.
     */
    public void setIsVersion2Dot1(){
        setBooleanPreferences(IS_VERSION_2DOT1,true);
    }

    public boolean getIsVersion2Dot1(){
        return settingsPreference.getBoolean(IS_VERSION_2DOT1, false);
    }

    /**
     * One-way marker: there is no way to reset it short of resetSettingsPreferences.
     */
    public void setTutorialCompletion(){
        setBooleanPreferences(TUTORIAL_COMPLETION,true);
    }

    public void setSelectedTopicPosition(int position){
        setIntegerPreferences(SELECTED_TOPICLIST, position);
        // Same side effect as setSelectedBrowseTabPosition: the version flag becomes true.
        setIsVersion2Dot1();
    }
    public int getSelectedTopicPosition(){
        return settingsPreference.getInt(SELECTED_TOPICLIST, 0);
    }
    public String getServiceKey() {
        // Returns null when no key has been stored, so callers must handle the absent case.
        return settingsPreference.getString(SERVICE_KEY, null);
    }
    public void setIsLTCompleted(boolean isLTCompleted){
       setBooleanPreferences(IS_LT_COMPLETED,isLTCompleted);
    }
    public boolean getIsLTCompleted()
    {
        return settingsPreference.getBoolean(IS_LT_COMPLETED, false);
    }
    public boolean getTutorialCompletion(){
        return settingsPreference.getBoolean(TUTORIAL_COMPLETION, false);
    }

    public void setLTLastSeen(String date) {
        setStringPreferences(LT_LAST_SEEN,date);
    }

    public String getLTLastSeen() {
        // The default is the string "0", not an empty string, so callers can't use isEmpty() to
        // detect absence.
        return settingsPreference.getString(LT_LAST_SEEN,"0");

    }
    /**
     * Returns the app's default preferences file, which is separate from PREF_SETTINGS and is not
     * cleared by resetSettingsPreferences.
     */
    public SharedPreferences getDefaultSharedPreferences(){

        return PreferenceManager.getDefaultSharedPreferences(appContext);
    }

    public void setPauseEachLine(boolean flag) {
        setBooleanPreferences(PAUSE_AFTER_EVERY_LINE, flag);
    }

    public boolean getPauseEachLine() {
        return settingsPreference.getBoolean(PAUSE_AFTER_EVERY_LINE, false);
    }

    public void setSpeakFeaturedLinesOnly(boolean flag) {
        setBooleanPreferences(SPEAK_FEATURED_LINE, flag);
    }

    public boolean getSpeakFeaturedLinesOnly() {
        // Defaults to true, unlike the pause option, which defaults to false.
        return settingsPreference.getBoolean(SPEAK_FEATURED_LINE, true);
    }


    public void setFbUserId(String fbUserId) {
        setStringPreferences(FB_USER_ID, fbUserId);
    }

    public String getFbUserId() {
        // An absent Facebook id, token or expiry date reads as "0" rather than null.
        return settingsPreference.getString(FB_USER_ID, "0");
    }

    public void setFbAccessToken(String fbAccessToken) {
        setStringPreferences(FB_ACCESS_TOKEN, fbAccessToken);
    }

    public String getFbAccessToken() {
        return settingsPreference.getString(FB_ACCESS_TOKEN, "0");
    }

    public String getFBSessionTokenExpiryDate(){
        return settingsPreference.getString(FB_ACCESS_TOKEN_EXPIRY_DATE,"0");
    }
    /**
     * Despite the setter name it stores false; the getter defaults to true, so the app reads as
     * opened for the first time until this is called.
     */
    public void setIsAppFirstTimeOpened(){
        setBooleanPreferences(IS_FIRST_TIME_OPENED, false);
    }

    public boolean getIsAppFirstTimeOpened(){
        return settingsPreference.getBoolean(IS_FIRST_TIME_OPENED, true);
    }

    public void setShowFacebookShare(boolean flag){
        setBooleanPreferences(SHOW_FACEBOOK_SHARE, flag);
    }

    public boolean getShowFacebookShare(){
        return settingsPreference.getBoolean(SHOW_FACEBOOK_SHARE, false);
    }

    public void setLTScheduleCountry(String  country){
        setStringPreferences(LTSCHEDULE_COUNTRY,country);
    }

    public String getLTScheduleCountry(){
        // The schedule fields default to an empty string, except the date, which defaults to "0".
        return settingsPreference.getString(LTSCHEDULE_COUNTRY,"");
    }

    public void setLTScheduleContactNumber(String contactNumber){
        setStringPreferences(LTSCHEDULE_CONTACTNUMBER,contactNumber);
    }

    public String getLTScheduleContactNumber(){
        return settingsPreference.getString(LTSCHEDULE_CONTACTNUMBER,"");
    }

    public void setLTScheduleTimezone(String timezone){
        setStringPreferences(LTSCHEDULE_TIMEZONE, timezone);
    }

    public String getLTScheduleTimezone(){
        return settingsPreference.getString(LTSCHEDULE_TIMEZONE,"");
    }

    public void setLTScheduleTime( String time){
        setStringPreferences(LTSCHEDULE_TIME,time);
    }

    public String getLTScheduleTime(){
        return settingsPreference.getString(LTSCHEDULE_TIME, "");
    }

    public void setLTScheduleDate(String date){
        setStringPreferences(LTSCHEDULE_DATE,date);
    }

    public String getLTScheduleDate(){
        return settingsPreference.getString(LTSCHEDULE_DATE,"0");
    }

    public void setIsAppReviewed(boolean isAppReviewed) {
        setBooleanPreferences(IS_APP_REVIEWED, isAppReviewed);
    }

    public boolean isAppReviewed(){
        return settingsPreference.getBoolean(IS_APP_REVIEWED,false);
    }

    public void setIsAccountActivated(boolean isAccountActivated) {
        setBooleanPreferences(IS_ACCOUNT_ACTIVATED, isAccountActivated);
    }

    public boolean isAccountActivated(){
        return settingsPreference.getBoolean(IS_ACCOUNT_ACTIVATED,false);
    }

    /**
     * Sets the app entry count.
     */
    public void setAppEntryCount(int appEntryCount) {
        // Stores the given value as is; incrementing means reading getAppEntryCount, adding one
        // and writing the result back.
        setIntegerPreferences(APP_ENTRY_COUNT, appEntryCount);
    }

    /**
     * Returns the app entry count.
     */
    public int getAppEntryCount() {
        return settingsPreference.getInt(APP_ENTRY_COUNT, 0);
    }


    public void setWlsCompletedDialogIds(String wlsCompletedDialogIds) {
        setStringPreferences(WLS_COMPLETED_DIALOG_IDS, wlsCompletedDialogIds);
    }

    public String getWlsCompletedDialogIds() {
        // Stored as one opaque string; its format is left to the callers.
        return settingsPreference.getString(WLS_COMPLETED_DIALOG_IDS, "");
    }

    public void setLoginType(Constants.LoginType loginType) {
        // The enum's toString() is stored, and getLoginType turns it back through toLoginType; a
        // null argument throws a NullPointerException here.
        setStringPreferences(LOGIN_TYPE, loginType.toString());
    }

    public Constants.LoginType getLoginType() {
        return Constants.LoginType.toLoginType(settingsPreference.getString(LOGIN_TYPE, null));
    }

    public void setPartnerId(Integer id) {
        SharedPreferences.Editor editor = settingsPreference.edit();

        // Removing the key makes getPartnerId return the Constants.PARTNER_ID default.
        if (id == null) {
            editor.remove(PARTNER_ID);
        } else {
            editor.putInt(PARTNER_ID, id);
        }

        editor.commit();
    }

    public int getPartnerId() {
        return settingsPreference.getInt(PARTNER_ID, Constants.PARTNER_ID);
    }

    public void setUserLoggedIn(Boolean isLoggedIn) {
        SharedPreferences.Editor editor = settingsPreference.edit();

        // A null argument removes the key, so isUserLoggedIn then reports false.
        if (isLoggedIn == null) {
            editor.remove(USER_LOGGED_IN);
        } else {
            editor.putBoolean(USER_LOGGED_IN, isLoggedIn);
        }

        editor.commit();
    }

    public boolean isUserLoggedIn() {
        return settingsPreference.getBoolean(USER_LOGGED_IN, false);
    }

    public void setUserEmail(String email) {
        settingsPreference.edit().putString(USER_EMAIL, email).commit();
    }

    public String getUserEmail() {
        return settingsPreference.getString(USER_EMAIL, null);
    }

    /**
     * Stores the CipherUtil-encrypted form produced with the application context, and
     * getUserDecryptedPassword reverses it.
     */
    public void setUserEncryptedPassword(String password) {
        SharedPreferences.Editor editor = settingsPreference.edit();

        try {
            // commit() is inside the try, so if encryption throws, nothing is written and any
            // previously stored password stays as it was; the exception is only printed.
            editor.putString(USER_PASSWORD, CipherUtil.encrypt(appContext, password)).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when no password was ever stored or the stored one cannot be decrypted;
     * decryption is only attempted on a stored value.
     */
    public String getUserDecryptedPassword() {
        String encryptedPass = settingsPreference.getString(USER_PASSWORD, null);
        if(encryptedPass != null) {
            try {
                encryptedPass = CipherUtil.decrypt(appContext, encryptedPass);
            } catch (Exception e) {
                e.printStackTrace();
                // Resetting to null keeps the undecryptable ciphertext from being returned as
                // though it were the password.
                encryptedPass = null;
            }
        }
        return encryptedPass;
    }

    public void setSessionTimeKey(String sessionTimeKey) {
        settingsPreference.edit().putString(SESSION_TIME_KEY, sessionTimeKey).commit();
    }

    public String getSessionTimeKey() {
        // Null when absent, like the email and password getters.
        return settingsPreference.getString(SESSION_TIME_KEY, null);
    }

    public void setIs1234Activity(boolean isFrom1234Screen) {
        settingsPreference.edit().putBoolean(IS_1234_ACTIVITY, isFrom1234Screen).commit();
    }

    public boolean is1234Activity() {
        return settingsPreference.getBoolean(IS_1234_ACTIVITY,false);
    }

    /**
     * Uses the context passed in rather than appContext, replaces the field and then clears every
     * key in PREF_SETTINGS, including credentials, flags and schedule data.
     */
    public void resetSettingsPreferences(Context context) {
        settingsPreference = context.getSharedPreferences(PREF_SETTINGS, Context.MODE_PRIVATE);
        settingsPreference.edit().clear().commit();
    }

    /**
     * Removes only the token and user id; the stored expiry date stays until it is overwritten or
     * the file is cleared.
     */
    public void resetFbCredentials(){
        SharedPreferences.Editor editor = settingsPreference.edit();
        editor.remove(FB_ACCESS_TOKEN);
        editor.remove(FB_USER_ID);
        editor.commit();
    }

    /**
     * Checks whether a Daily Trending value has been stored at all,
     * regardless of whether it is enabled or disabled.
     */
    public boolean hasDailyTrendingVideos() {
        return settingsPreference.contains(DAILY_TRENDING);
    }

    /**
     * @return true only when the Daily Trending value is stored and enabled.
     * @see #hasDailyTrendingVideos()
     */
    public boolean isDailyTrendingVideosEnabled() {
        return settingsPreference.getBoolean(DAILY_TRENDING, false);
    }

    /**
     * After any call, even with false, hasDailyTrendingVideos returns true because the key now
     * exists.
     */
    public void setDailyTrendingVideos(boolean enable) {
        SharedPreferences.Editor editor = settingsPreference.edit();
        editor.putBoolean(DAILY_TRENDING, enable);
        editor.commit();
    }
}

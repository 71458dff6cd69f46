/*
 * Wraps a private SharedPreferences file holding the terms-acceptance flag, the assessment band
 * and the active class. Each setter writes with commit, and the getters return false or 0 for a
 * key that was never stored.
 */
package com.galteren.cambridgemobile.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {

    private static final String PREFERENCES = "preferences";
    private static final String ACCEPT_TERMS_AND_CONDITIONS = "accept_terms_and_conditions";
    private static final String ASSESSMENT_BAND = "assessment_band";
    private static final String ACTIVE_CLASS = "active_class";
    private SharedPreferences settingsPreference;

    public Preferences(Context context) {
         settingsPreference = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public void enableTermsCondition(final boolean isTermCondition) {
        setBoolean(ACCEPT_TERMS_AND_CONDITIONS, isTermCondition);
    }

    public boolean isTermsCondition() {
        return settingsPreference.getBoolean(ACCEPT_TERMS_AND_CONDITIONS, false);
    }

    private void setBoolean(final String key, final boolean val) {
        // commit writes synchronously and blocks the calling thread until the write finishes,
        // unlike apply.
        settingsPreference.edit().putBoolean(key, val).commit();
    }

    /**
     * Fetches the preferences file again from the given context, then clears every key, so all
     * three values go back to their defaults.
     */
    public void resetSettingsPreferences(Context context) {
        settingsPreference = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        settingsPreference.edit().clear().commit();
    }

    public void setAssessmentBand(int band) {
        settingsPreference.edit().putInt(ASSESSMENT_BAND, band).commit();
    }

    public int getAssessmentBand() {
        return settingsPreference.getInt(ASSESSMENT_BAND, 0);
    }

    public void setActiveClass(int activeClass) {
        settingsPreference.edit().putInt(ACTIVE_CLASS, activeClass).commit();
    }

    public int getActiveClass() {
        return settingsPreference.getInt(ACTIVE_CLASS, 0);
    }
}

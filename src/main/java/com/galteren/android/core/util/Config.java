package com.galteren.android.core.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.galteren.android.core.R;
import com.galteren.android.core.account.AccountAccess;

import java.util.Locale;

/**
 * Configuration class. This class cannot be instantiated. To set it up use
 * <code>configure</code> method and then call <code>getter</code>s to retrieve
 * configuration values.
 */
public class Config {

    private static final String PACKAGE_PREFIX = "com.galteren";

    /**
     * Each value is held twice: in a static field that acts as a cache and in this private
     * preference file. Getters read the file only while the field is null. Once a field is set, it
     * is used for the rest of the process.
     */
    private static SharedPreferences configPreference;
    private static final String CONFIG_PREFERENCE_NAME = "configPreference";

    private static final String ENVIRONMENT = "environment";
    private static final String SITE_LANGUAGE = "siteLanguage";
    private static final String REGION_CDN = "regionCDN";
    private static final String ORIENTATION = "orientation";

    private static final String DISABLE_CRASHLYTICS = "disableCrashlytics";
    private static final String DISABLE_GA = "disableGA";

    private static final String PARTNER_ID = "partnerID";
    private static final String CONSUMER_KEY = "consumerKey";
    private static final String CONSUMER_SECRET = "consumerSecret";

    private static final String OPEN_ENDPOINT = "openEndPoint";
    private static final String SHOW_PLAYER_BACK_BUTTON = "showPlayerBackButton";
    private static final String ALLOW_REGISTER = "allowRegister";
    private static final String ALLOW_PASSWORD_RESET = "allowPasswordReset";
    private static final String ENABLE_FACEBOOK_SHARE = "enableFacebookShare";
    private static final String ENABLE_NEXT_VIDEO = "enableNextVideo";
    private static final String ENABLE_APP_REVIEW = "enableAppReview";
    private static final String DISABLE_PAY_WALL = "disablePayWall";

    private static final String SHOW_DIFFICULTY_LEVEL = "showDifficultyLevel";
    private static final String SHOW_VIDEO_VIEWS_COUNT = "showVideoViewsCount";
    private static final String HIDE_TERMS_AND_CONDITIONS = "hideTermsAndConditions";

    private static final String SHOW_MODE_POINTS = "showModePoints";
    private static final String DISABLE_LOGIN = "disableLogin";

    public enum Environment {
        PROD, QA, DEV
    }

    protected enum SupportedLanguage {
        EN, JA, KO, ZH, TR, ES, PT, VI
    }

    protected enum RegionCDN {
        ROW, CHINA
    }

    protected enum Orientation {
        ANY, PORTRAIT, LANDSCAPE
    }

    /**
     * A null field means the value is not loaded yet; the matching getter fills it from
     * configPreference on first use.
     */
    private static Environment environment = null;
    private static String siteLanguage = null;
    private static RegionCDN regionCDN = null;
    private static Orientation orientation = null;

    private static Boolean disableCrashlytics = null;
    private static Boolean disableGA = null;

    private static Integer partnerID = null;
    private static String consumerKey = null;
    private static String consumerSecret = null;

    private static Boolean openEndPoint = null;
    private static Boolean showPlayerBackButton = null;
    private static Boolean enableFacebookShare = null;
    private static Boolean enableNextVideo = null;
    private static Boolean enableAppReview = null;
    private static Boolean disablePayWall = null;

    private static Boolean showModePoints = null;
    private static Boolean disableLogin = null;
    private static Boolean allowRegister = null;
    private static Boolean allowPasswordReset = null;

    private static Boolean showDifficultyLevel = null;
    private static Boolean showVideoViewsCount = null;
    private static Boolean hideTermsAndConditions = null;

    /**
     * Configure and print the app. this MUST always be called before anything
     * else is used.
     * 
     * @param context
     * The application context.
     * 
     * @param partnerID
     * The numeric partner ID used for API calls.
     * 
     * @param consumerKey
     * The app consumer key used for API calls.
     * 
     * @param consumerSecret
     * The app consumer secret used for API calls.
     */
    public static void configure(
            Context context,
            Integer partnerID, String consumerKey, String consumerSecret) {

        // These checks run only when assertions are enabled. Otherwise a null partnerID fails with
        // a NullPointerException when setPartnerID unboxes it for putInt.
        assert (partnerID != null);
        assert (consumerKey != null);
        assert (consumerSecret != null);

        // Clears every value stored by an earlier run before anything is set, so after configure
        // the file holds only what this call writes. It must also come before the setters below,
        // because they write through configPreference directly and would throw a
        // NullPointerException if it were still null.
        initConfigPreference(context);

        // Placed after initConfigPreference so that the clear does not erase them.
        Config.setPartnerID(partnerID);
        Config.setConsumerKey(consumerKey);
        Config.setConsumerSecret(consumerSecret);

        ApplicationInfo info = getPackageApplicationInfo(context, PackageManager.GET_META_DATA);

        // With no meta-data, none of the setters in this block run. The fields keep whatever they
        // held, which is null in a fresh process, and the getters fall back to their defaults on
        // the file just cleared: PROD, "en", ROW, ANY, showPlayerBackButton true and every other
        // flag false. Site language is then "en", not the device locale.
        if (info.metaData != null) {

            String environment = info.metaData.getString(PACKAGE_PREFIX + ".Environment");
            Config.setEnvironment(environment);

            String language = info.metaData.getString(PACKAGE_PREFIX + ".SiteLanguage");
            // A missing SiteLanguage key falls back to the device language code. For example "ja"
            // matches JA and is stored as "ja", while an unsupported code such as "fr" ends up as
            // "en" in setSiteLanguage.
            if(language != null){
                Config.setSiteLanguage(language);
            }else{
                Config.setSiteLanguage(Locale.getDefault().getLanguage());
            }

            String regionCDN = info.metaData.getString(PACKAGE_PREFIX + ".RegionCDN");
            Config.setRegionCDN(regionCDN);

            String orientation = info.metaData.getString(PACKAGE_PREFIX + ".Orientation");
            Config.setOrientation(orientation);

            // This and every getBoolean read below yield false when the key is absent, so only
            // keys declared true in the manifest turn a flag on.
            Boolean disableCrashlytics = info.metaData.getBoolean(PACKAGE_PREFIX + ".DisableCrashlytics");
            Config.setDisableCrashlytics(disableCrashlytics);

            Boolean disableGA = info.metaData.getBoolean(PACKAGE_PREFIX + ".DisableGA");
            Config.setDisableGA(disableGA);

            Boolean openEndPoint = info.metaData.getBoolean(PACKAGE_PREFIX + ".OpenEndPoint");
            Config.setOpenEndPoint(openEndPoint);

            // An absent ShowPlayerBackButton entry stores true, the same default that
            // getShowPlayerBackButton gives when nothing is stored.
            Boolean showPlayerBackButton = info.metaData.getBoolean(PACKAGE_PREFIX + ".ShowPlayerBackButton", true);
            Config.setShowPlayerBackButton(showPlayerBackButton);

            Boolean enableNextVideo = info.metaData.getBoolean(PACKAGE_PREFIX + ".EnableNextVideo");
            Config.setEnableNextVideo(enableNextVideo);

            Boolean enableAppReview = info.metaData.getBoolean(PACKAGE_PREFIX + ".EnableAppReview");
            Config.setEnableAppReview(enableAppReview);

            Boolean enableFacebookShare = info.metaData.getBoolean(PACKAGE_PREFIX + ".EnableFacebookShare");
            Config.setEnableFacebookShare(enableFacebookShare);

            Boolean showModePoints = info.metaData.getBoolean(PACKAGE_PREFIX + ".ShowModePoints");
            Config.setShowModePoints(showModePoints);

            Boolean allowRegister = info.metaData.getBoolean(PACKAGE_PREFIX + ".AllowRegister");
            Config.setAllowRegister(allowRegister);

            Boolean allowPasswordReset = info.metaData.getBoolean(PACKAGE_PREFIX + ".AllowPasswordReset");
            Config.setAllowPasswordReset(allowPasswordReset);

            Boolean showDifficultyLevel = info.metaData.getBoolean(PACKAGE_PREFIX + ".ShowDifficultyLevel");
            Config.setShowDifficultyLevel(showDifficultyLevel);

            Boolean showVideoViewsCount = info.metaData.getBoolean(PACKAGE_PREFIX + ".ShowVideoViewsCount");
            Config.setShowVideoViewsCount(showVideoViewsCount);

            Boolean hideTermsAndConditions = info.metaData.getBoolean(PACKAGE_PREFIX + ".HideTermsAndConditions");
            Config.setHideTermsAndConditions(hideTermsAndConditions);

            Boolean disableLogin = info.metaData.getBoolean(PACKAGE_PREFIX + ".DisableLogin");
            Config.setDisableLogin(disableLogin);

            Boolean disablePayWall = info.metaData.getBoolean(PACKAGE_PREFIX + ".DisablePayWall");
            Config.setDisablePayWall(disablePayWall);
        }

        // Must follow setEnvironment and setDisableGA above. getDisableGA reads the cached flag,
        // and getTrackingID picks its ID from the environment just set.
        if (!Config.getDisableGA(context)) {
            GA.init(context, Config.getTrackingID(context));
        }

        Config.printConfiguration();

        // Runs last so that the ping sees the disableLogin value just stored.
        Config.loginPing(context);
    }

    /**
     * Initialize the config preference system.
     * 
     * @param context
     * The context.
     */
    protected static void initConfigPreference(Context context) {
        // The name and MODE_PRIVATE match getConfigPreference, so both paths open the same file.
        Config.configPreference = context.getSharedPreferences(Config.CONFIG_PREFERENCE_NAME, Context.MODE_PRIVATE);
        Config.clearConfigPreference();
    }

    /**
     * Print the app configuration. This can be useful in debugging to determine
     * the current app configuration settings.
     */
    protected static void printConfiguration() {

        Log.d("Config", "Environment: " + Config.environment);
        Log.d("Config", "SiteLanguage: " + Config.siteLanguage);
        Log.d("Config", "RegionCDN: " + Config.regionCDN);
        Log.d("Config", "Orientation: " + Config.orientation);

        Log.d("Config", "DisableCrashlytics: " + Config.disableCrashlytics);
        Log.d("Config", "DisableGA: " + Config.disableGA);

        // The consumer key and secret are not written to the log.
        Log.d("Config", "PartnerID: " + Config.partnerID);

        Log.d("Config", "OpenEndPoint: " + Config.openEndPoint);
        Log.d("Config", "ShowPlayerBackButton: " + Config.showPlayerBackButton);
        Log.d("Config", "EnableNextVideo: " + Config.enableNextVideo);
        Log.d("Config", "EnableAppReview: " + Config.enableAppReview);
        Log.d("Config", "EnableFacebookShare: " + Config.enableFacebookShare);

        Log.d("Config", "DisableLogin: " + Config.disableLogin);
        Log.d("Config", "AllowPasswordReset: " + Config.allowPasswordReset);
        Log.d("Config", "AllowRegister: " + Config.allowRegister);

        Log.d("Config", "ShowModePoints: " + Config.showModePoints);
        Log.d("Config", "DisablePayWall: " + Config.disablePayWall);

        Log.d("Config", "ShowDifficulty: " + Config.showDifficultyLevel);
        Log.d("Config", "ShowVideoViewsCount: " + Config.showVideoViewsCount);
        Log.d("Config", "HideTermsAndConditions: " + Config.hideTermsAndConditions);
    }

    /**
     * Ping Account Access in a separate thread to verify user credentials.
     *
     * @param context
     * A Context.
     */
    protected static void loginPing(final Context context) {

        if (!Config.getDisableLogin(context)) {
            // The ping runs on a new thread so that configure returns without waiting for it. The
            // thread is started only when login is enabled, and it is not kept or joined.
            Thread t = new Thread() {
                public void run() {
                    AccountAccess.loginPing(context);
                }
            };
            t.start();
        }
    }

    /**
     * Get the voice recognizer service URL for the current environment.
     * 
     * @param context
     * An application context.
     * 
     * @return The voice recognizer service URL.
     */
    public static String getRecognizerUrl(Context context) {

        Environment env = Config.getEnvironment(context);

        Integer resourceId;
        switch (env) {
            case PROD:
                // This compares the field directly instead of calling getRegionCDN. A null field,
                // which is the case when configure has not run or there was no meta-data, selects
                // the ROW URL.
                if (Config.regionCDN == RegionCDN.CHINA) {
                    resourceId = R.string.recognizer_url_prod_china;
                } else {
                    resourceId = R.string.recognizer_url_prod_row;
                }
                break;
            case QA:
                if (Config.regionCDN == RegionCDN.CHINA) {
                    resourceId = R.string.recognizer_url_qa_china;
                } else {
                    resourceId = R.string.recognizer_url_qa_row;
                }
                break;
            case DEV:
                if (Config.regionCDN == RegionCDN.CHINA) {
                    resourceId = R.string.recognizer_url_dev_china;
                } else {
                    resourceId = R.string.recognizer_url_dev_row;
                }
                break;
            // This cannot be reached with the three current constants. Adding an Environment
            // constant without a case here makes this method throw at runtime. The same holds for
            // the other environment switches.
            default:
                throw new Error(String.format("Environment not in case statement: %s", env.name()));
        }

        return Config.getResourceValue(context, resourceId);
    }

    /**
     * Get the Bridge API service URL for the current environment.
     * 
     * @param context
     * An application context.
     * 
     * @return The Bridge API service URL.
     */
    public static String getBridgeApiUrl(Context context) {

        Environment env = Config.getEnvironment(context);

        Integer resourceId;
        switch (env) {
            case PROD:
                if (Config.regionCDN == RegionCDN.CHINA) {
                    resourceId = R.string.bridge_api_url_prod_china;
                } else if (Config.getOpenEndPoint(context)) {
                    resourceId = R.string.bridge_api_open_url_prod_row;
                } else {
                    resourceId = R.string.bridge_api_url_prod_row;
                }
                break;
            case QA:
                if (Config.regionCDN == RegionCDN.CHINA) {
                    resourceId = R.string.bridge_api_url_qa_china;
                } else if (Config.getOpenEndPoint(context)) {
                    resourceId = R.string.bridge_api_open_url_qa_row;
                } else {
                    resourceId = R.string.bridge_api_url_qa_row;
                }
                break;
            case DEV:
                if (Config.regionCDN == RegionCDN.CHINA) {
                    resourceId = R.string.bridge_api_url_dev_china;
                } else if (Config.getOpenEndPoint(context)) {
                    resourceId = R.string.bridge_api_open_url_dev_row;
                } else {
                    resourceId = R.string.bridge_api_url_dev_row;
                }
                break;
            default:
                throw new Error(String.format("Environment not in case statement: %s", env.name()));
        }

        return Config.getResourceValue(context, resourceId);
    }

    /**
     * Get the ReportCard API service URL for the current environment.
     * 
     * @param context
     * An application context.
     * 
     * @return The ReportCard API service URL.
     */
    public static String getReportcardApiUrl(Context context) {

        Environment env = Config.getEnvironment(context);

        Integer resourceId;
        switch (env) {
            case PROD:
                if (Config.regionCDN == RegionCDN.CHINA) {
                    resourceId = R.string.reportcard_api_url_prod_china;
                } else {
                    resourceId = R.string.reportcard_api_url_prod_row;
                }
                break;
            case QA:
                if (Config.regionCDN == RegionCDN.CHINA) {
                    resourceId = R.string.reportcard_api_url_qa_china;
                } else {
                    resourceId = R.string.reportcard_api_url_qa_row;
                }
                break;
            case DEV:
                if (Config.regionCDN == RegionCDN.CHINA) {
                    resourceId = R.string.reportcard_api_url_dev_china;
                } else {
                    resourceId = R.string.reportcard_api_url_dev_row;
                }
                break;
            default:
                throw new Error(String.format("Environment not in case statement: %s", env.name()));
        }

        return Config.getResourceValue(context, resourceId);
    }

    /**
     * Get the SQS queue url for the current environment.
     * 
     * @param context
     * An application context.
     * 
     * @return The SQS queue url.
     */
    public static String getSqsQueueURL(Context context) {

        Environment env = Config.getEnvironment(context);

        Integer resourceId;
        switch (env) {
            case PROD:
                // Unlike the other URL getters, this one has no China variant; only the
                // environment matters.
                resourceId = R.string.sqs_queue_url_prod;
                break;
            case QA:
                resourceId = R.string.sqs_queue_url_qa;
                break;
            case DEV:
                resourceId = R.string.sqs_queue_url_dev;
                break;
            default:
                throw new Error(String.format("Environment not in case statement: %s", env.name()));
        }

        return Config.getResourceValue(context, resourceId);
    }

    /**
     * Get the current environment.
     * 
     * @param context
     * A context.
     * 
     * @return The current environment.
     */
    public static Environment getEnvironment(Context context) {

        if (Config.environment != null) {
            return Config.environment;
        }

        // PROD is used when nothing is stored, for example when a getter runs before configure on
        // an empty file.
        String env = Config.getConfigPreference(context).getString(ENVIRONMENT, Environment.PROD.name());
        // Only setEnvironment writes this key, always using name(), so valueOf succeeds. Any other
        // string in the file would throw IllegalArgumentException.
        Config.environment = Environment.valueOf(env.toUpperCase());
        return Config.environment;
    }

    /**
     * Set the environment.
     * 
     * @param environment
     * The environment to use.
     */
    protected static void setEnvironment(String environment) {
        boolean matched = false;
        for (Environment env : Environment.values()) {
            // equalsIgnoreCase(null) is false, so a null or unknown string, such as one from an
            // absent meta-data key, falls through to PROD. A value like "dev" matches DEV.
            if (env.name().equalsIgnoreCase(environment)) {
                matched = true;
                Config.setEnvironment(env);
                break;
            }
        }
        if (!matched) {
            Config.setEnvironment(Environment.PROD);
        }
    }

    /**
     * Set the environment.
     * 
     * @param environment
     * The environment to use.
     */
    protected static void setEnvironment(Environment environment) {
        Config.environment = environment;
        // commit() writes synchronously on the calling thread. Each setter makes one such write,
        // so configure does about twenty.
        Config.configPreference.edit().putString(ENVIRONMENT, Config.environment.name()).commit();
    }

    /**
     * Get the site-specific language.
     * 
     * @param context
     * A context.
     * 
     * @return The site language.
     */
    public static String getSiteLanguage(Context context) {

        if (Config.siteLanguage != null) {
            return Config.siteLanguage;
        }

        // With nothing stored, this yields "en", in the same lower-case form the setter writes.
        String lang = Config.getConfigPreference(context).getString(SITE_LANGUAGE, SupportedLanguage.EN.name().toLowerCase());
        Config.siteLanguage = lang;
        return Config.siteLanguage;
    }

    /**
     * Set the site specific language.
     * 
     * @param siteLanguage
     * The site language to use.
     */
    protected static void setSiteLanguage(String siteLanguage) {
        boolean matched = false;
        for (SupportedLanguage lang : SupportedLanguage.values()) {
            // The comparison ignores case, so "JA", "ja" and "Ja" all select JA. Regional forms
            // such as "zh-CN" do not match and become EN.
            if (lang.name().equalsIgnoreCase(siteLanguage)) {
                matched = true;
                Config.setSiteLanguage(lang);
                break;
            }
        }
        if (!matched) {
            Config.setSiteLanguage(SupportedLanguage.EN);
        }
    }

    /**
     * Set the site specific language.
     * 
     * @param siteLanguage
     * The site language to use.
     */
    protected static void setSiteLanguage(SupportedLanguage siteLanguage) {
        // The value is stored in lower case. For example ZH is stored as "zh", and getSiteLanguage
        // returns this same form.
        Config.siteLanguage = siteLanguage.name().toLowerCase();
        Config.configPreference.edit().putString(SITE_LANGUAGE, Config.siteLanguage).commit();
    }

    /**
     * Determine if the CDN region should use China servers
     *
     * @param context
     * A context.
     *
     * @return The boolean value determining if China servers should be used.
     */
    public static boolean isRegionCDNChina(Context context) {
        if (Config.regionCDN == null) {
            String region = Config.getConfigPreference(context).getString(REGION_CDN, RegionCDN.ROW.name());
            // valueOf is case-sensitive, but setRegionCDN only stores name(), so the stored text
            // matches a constant.
            Config.regionCDN = RegionCDN.valueOf(region);
        }
        return (Config.regionCDN == RegionCDN.CHINA) ? true : false;
    }

    /**
     * Get the CDN region.
     * 
     * @param context
     * A context.
     * 
     * @return The CDN region value.
     */
    public static RegionCDN getRegionCDN(Context context) {

        if (Config.regionCDN != null) {
            return Config.regionCDN;
        }

        // This is the same lazy load as in isRegionCDNChina; both leave the field set for the URL
        // getters.
        String region = Config.getConfigPreference(context).getString(REGION_CDN, RegionCDN.ROW.name());
        Config.regionCDN = RegionCDN.valueOf(region);
        return Config.regionCDN;
    }

    /**
     * Set the site specific region.
     *
     * @param regionCDN
     * The region string to use.
     */
    protected static void setRegionCDN(String regionCDN) {
        boolean matched = false;
        for (RegionCDN region : RegionCDN.values()) {
            // A null or unknown region, such as one from an absent meta-data key, falls back to
            // ROW.
            if (region.name().equalsIgnoreCase(regionCDN)) {
                matched = true;
                Config.setRegionCDN(region);
                break;
            }
        }
        if (!matched) {
            Config.setRegionCDN(RegionCDN.ROW);
        }
    }

    /**
     * Set the site specific region.
     *
     * @param regionCDN
     * The region value to use.
     */
    protected static void setRegionCDN(RegionCDN regionCDN) {
        Config.regionCDN = regionCDN;
        Config.configPreference.edit().putString(REGION_CDN, Config.regionCDN.name()).commit();
    }

    /**
     * Determine if the app is configured for portrait only.
     * 
     * @param context
     * A context.
     * 
     * @return The orientation portrait boolean.
     */
    public static boolean isOrientationPortrait(Context context) {

        if (Config.orientation == null) {
            // Only PORTRAIT returns true; both ANY and LANDSCAPE return false.
            Config.orientation = Orientation.valueOf(Config.getConfigPreference(context).getString(ORIENTATION, Orientation.ANY.name()));
        }

        return (Config.orientation == Orientation.PORTRAIT) ? true : false;
    }

    /**
     * Get the configured orientation.
     * 
     * @param context
     * A context.
     * 
     * @return The orientation value.
     */
    public static Orientation getOrientation(Context context) {

        if (Config.orientation != null) {
            return Config.orientation;
        }

        Config.orientation = Orientation.valueOf(Config.getConfigPreference(context).getString(ORIENTATION, Orientation.ANY.name()));
        return Config.orientation;
    }

    /**
     * Set the site specific orientation.
     * 
     * @param orientation
     * The orientation to use.
     */
    protected static void setOrientation(String orientation) {
        boolean matched = false;
        for (Orientation value : Orientation.values()) {
            // A null or unknown orientation falls back to ANY.
            if (value.name().equalsIgnoreCase(orientation)) {
                matched = true;
                Config.setOrientation(value);
                break;
            }
        }
        if (!matched) {
            Config.setOrientation(Orientation.ANY);
        }
    }

    /**
     * Set the site specific orientation.
     * 
     * @param orientation
     * The orientation to use.
     */
    protected static void setOrientation(Orientation orientation) {
        Config.orientation = orientation;
        Config.configPreference.edit().putString(ORIENTATION, Config.orientation.name()).commit();
    }

    /**
     * Get the disable Crashlytics value.
     * 
     * @param context
     * A context.
     * 
     * @return <b>true</b> if Crashlytics is disabled, otherwise <b>false</b>
     */
    public static boolean getDisableCrashlytics(Context context) {

        if (Config.disableCrashlytics != null) {
            return Config.disableCrashlytics.booleanValue();
        }

        boolean disabled = Config.getConfigPreference(context).getBoolean(Config.DISABLE_CRASHLYTICS, false);
        Config.disableCrashlytics = Boolean.valueOf(disabled);
        return Config.disableCrashlytics.booleanValue();
    }

    /**
     * Set the disable Crashlytics value.
     * 
     * @param disable
     * <b>true</b> to disable Crashlytics, otherwise <b>false</b>
     */
    protected static void setDisableCrashlytics(Boolean disable) {
        Config.disableCrashlytics = disable;
        // putBoolean takes a primitive, so the Boolean is unboxed and a null argument throws a
        // NullPointerException. The same applies to every setter below that takes a Boolean.
        Config.configPreference.edit().putBoolean(Config.DISABLE_CRASHLYTICS, Config.disableCrashlytics).commit();
    }

    /**
     * Get the disable Google Analytics value.
     * 
     * @param context
     * A context.
     * 
     * @return <b>true</b> if Google Analytics is disabled, otherwise <b>false</b>
     */
    public static boolean getDisableGA(Context context) {

        if (Config.disableGA != null) {
            return Config.disableGA.booleanValue();
        }

        boolean disabled = Config.getConfigPreference(context).getBoolean(Config.DISABLE_GA, false);
        Config.disableGA = Boolean.valueOf(disabled);
        return Config.disableGA.booleanValue();
    }

    /**
     * Set the disable Google Analytics value.
     * 
     * @param disable
     * <b>true</b> to disable Google Analytics, otherwise <b>false</b>
     */
    protected static void setDisableGA(Boolean disable) {
        Config.disableGA = disable;
        Config.configPreference.edit().putBoolean(Config.DISABLE_GA, Config.disableGA).commit();
    }

    /**
     * Get the partner ID.
     * 
     * @param context
     * A context.
     * 
     * @return The partner ID;
     */
    public static Integer getPartnerID(Context context) {

        if (Config.partnerID != null) {
            return Config.partnerID;
        }

        // -1 stands for an ID that was never stored. configure stores the caller's ID before
        // anything else can read it.
        Config.partnerID = Config.getConfigPreference(context).getInt(PARTNER_ID, -1);
        return Config.partnerID;
    }

    /**
     * Set the partner ID.
     * 
     * @param partnerID
     * The partner ID.
     */
    protected static void setPartnerID(Integer partnerID) {
        Config.partnerID = partnerID;
        Config.configPreference.edit().putInt(PARTNER_ID, Config.partnerID).commit();
    }

    /**
     * Get the consumer key.
     * 
     * @param context
     * A context.
     * 
     * @return The consumer key.
     */
    public static String getConsumerKey(Context context) {

        if (Config.consumerKey != null) {
            return Config.consumerKey;
        }

        // Returns null when no key is stored. Because a null result is not cached, every later
        // call reads the file again until a value is set.
        Config.consumerKey = Config.getConfigPreference(context).getString(Config.CONSUMER_KEY, null);
        return Config.consumerKey;
    }

    /**
     * Set the consumer key.
     * 
     * @param consumerKey
     * The consumer key.
     */
    protected static void setConsumerKey(String consumerKey) {
        Config.consumerKey = consumerKey;
        Config.configPreference.edit().putString(Config.CONSUMER_KEY, Config.consumerKey).commit();
    }

    /**
     * Get the consumer secret.
     * 
     * @param context
     * A context.
     * 
     * @return The consumer secret.
     */
    public static String getConsumerSecret(Context context) {

        if (Config.consumerSecret != null) {
            return Config.consumerSecret;
        }

        // As with the consumer key, a missing secret returns null and is looked up again on every
        // call.
        Config.consumerSecret = Config.getConfigPreference(context).getString(Config.CONSUMER_SECRET, null);
        return Config.consumerSecret;
    }

    /**
     * Set the consumer secret.
     * 
     * @param consumerSecret
     * The consumer secret.
     */
    protected static void setConsumerSecret(String consumerSecret) {
        Config.consumerSecret = consumerSecret;
        Config.configPreference.edit().putString(Config.CONSUMER_SECRET, Config.consumerSecret).commit();
    }

    /**
     * Determine if going to the open endpoint.
     * 
     * @param context
     * A context.
     * 
     * @return <b>true</b> if open endpoint, otherwise <b>false</b>
     */
    public static boolean getOpenEndPoint(Context context) {

        if (Config.openEndPoint != null) {
            return Config.openEndPoint.booleanValue();
        }

        Boolean openEndPointEnabled = Config.getConfigPreference(context).getBoolean(Config.OPEN_ENDPOINT, false);
        Config.openEndPoint = Boolean.valueOf(openEndPointEnabled);
        return Config.openEndPoint.booleanValue();
    }

    /**
     * Set open endpoint app setting.
     * 
     * @param open
     * <b>true</b> to enable open endpoint, otherwise <b>false</b>
     */
    protected static void setOpenEndPoint(boolean open) {
        Config.openEndPoint = open;
        Config.configPreference.edit().putBoolean(Config.OPEN_ENDPOINT, Config.openEndPoint).commit();
    }

    /**
     * Determine if showing the player back button.
     * 
     * @param context
     * A context.
     * 
     * @return <b>true</b> if showing back button, otherwise <b>false</b>
     */
    public static boolean getShowPlayerBackButton(Context context) {

        if (Config.showPlayerBackButton != null) {
            return Config.showPlayerBackButton.booleanValue();
        }

        // Unlike the other flags, this one defaults to true when nothing is stored.
        Boolean showBackButton = Config.getConfigPreference(context).getBoolean(Config.SHOW_PLAYER_BACK_BUTTON, true);
        Config.showPlayerBackButton = Boolean.valueOf(showBackButton);
        return Config.showPlayerBackButton.booleanValue();
    }

    /**
     * Set player back button value.
     * 
     * @param show
     * <b>true</b> to show player back button, otherwise <b>false</b>
     */
    protected static void setShowPlayerBackButton(boolean show) {
        Config.showPlayerBackButton = show;
        Config.configPreference.edit().putBoolean(Config.SHOW_PLAYER_BACK_BUTTON, Config.showPlayerBackButton).commit();
    }

    /**
     * Determine if we should show the register button on login.
     *
     * @param context
     * A context.
     *
     * @return <b>true</b> if showing register button, otherwise <b>false</b>
     */
    public static boolean getAllowRegister(Context context) {

        if (Config.allowRegister != null) {
            return Config.allowRegister.booleanValue();
        }

        Boolean allowed = Config.getConfigPreference(context).getBoolean(Config.ALLOW_REGISTER, false);
        Config.allowRegister = Boolean.valueOf(allowed);
        return Config.allowRegister.booleanValue();
    }

    /**
     * Set allow register value.
     *
     * @param show
     * <b>true</b> to show allow register button, otherwise <b>false</b>
     */
    protected static void setAllowRegister(boolean show) {
        Config.allowRegister = show;
        Config.configPreference.edit().putBoolean(Config.ALLOW_REGISTER, Config.allowRegister).commit();
    }

    /**
     * Determine if we should show the password reset button on login.
     *
     * @param context
     * A context.
     *
     * @return <b>true</b> if showing password reset button, otherwise <b>false</b>
     */
    public static boolean getAllowPasswordReset(Context context) {

        if (Config.allowPasswordReset != null) {
            return Config.allowPasswordReset.booleanValue();
        }

        Boolean allowed = Config.getConfigPreference(context).getBoolean(Config.ALLOW_PASSWORD_RESET, false);
        Config.allowPasswordReset = Boolean.valueOf(allowed);
        return Config.allowPasswordReset.booleanValue();
    }

    /**
     * Set allow password reset value.
     *
     * @param show
     * <b>true</b> to show password reset button, otherwise <b>false</b>
     */
    protected static void setAllowPasswordReset(boolean show) {
        Config.allowPasswordReset = show;
        Config.configPreference.edit().putBoolean(Config.ALLOW_PASSWORD_RESET, Config.allowPasswordReset).commit();
    }

    /**
     * Determine if Facebook sharing is enabled for the app.
     * 
     * @param context
     * A context.
     * 
     * @return <b>true</b> if Facebook share enabled, otherwise <b>false</b>
     */
    public static boolean getEnableFacebookShare(Context context) {

        if (Config.enableFacebookShare != null) {
            return Config.enableFacebookShare.booleanValue();
        }

        Boolean enabled = Config.getConfigPreference(context).getBoolean(Config.ENABLE_FACEBOOK_SHARE, false);
        Config.enableFacebookShare = Boolean.valueOf(enabled);
        return Config.enableFacebookShare.booleanValue();
    }

    /**
     * Enable or disable Facebook sharing.
     * 
     * @param enable
     * <b>true</b> to enable Facebook share, otherwise <b>false</b>
     */
    protected static void setEnableFacebookShare(boolean enable) {
        Config.enableFacebookShare = enable;
        Config.configPreference.edit().putBoolean(Config.ENABLE_FACEBOOK_SHARE, Config.enableFacebookShare).commit();
    }

    /**
     * Determine if the next video setting is enabled.
     * 
     * @param context
     * A context.
     * 
     * @return <b>true</b> if enabled, otherwise <b>false</b>
     */
    public static boolean getEnableNextVideo(Context context) {

        if (Config.enableNextVideo != null) {
            return Config.enableNextVideo.booleanValue();
        }

        Boolean enabled = Config.getConfigPreference(context).getBoolean(Config.ENABLE_NEXT_VIDEO, false);
        Config.enableNextVideo = Boolean.valueOf(enabled);
        return Config.enableNextVideo.booleanValue();
    }

    /**
     * Enable or disable auto-play of the next video.
     * 
     * @param enable
     * <b>true</b> to enable, otherwise <b>false</b>
     */
    protected static void setEnableNextVideo(boolean enable) {
        Config.enableNextVideo = enable;
        Config.configPreference.edit().putBoolean(Config.ENABLE_NEXT_VIDEO, Config.enableNextVideo).commit();
    }

    /**
     * Determine if the app review setting is enabled.
     * 
     * @param context
     * A context.
     * 
     * @return <b>true</b> if enabled, otherwise <b>false</b>
     */
    public static boolean getEnableAppReview(Context context) {

        if (Config.enableAppReview != null) {
            return Config.enableAppReview.booleanValue();
        }

        Boolean enabled = Config.getConfigPreference(context).getBoolean(Config.ENABLE_APP_REVIEW, false);
        Config.enableAppReview = Boolean.valueOf(enabled);
        return Config.enableAppReview.booleanValue();
    }

    /**
     * Enable or disable the app review setting.
     * 
     * @param enable
     * <b>true</b> to enable, otherwise <b>false</b>
     */
    protected static void setEnableAppReview(boolean enable) {
        Config.enableAppReview = enable;
        Config.configPreference.edit().putBoolean(Config.ENABLE_APP_REVIEW, Config.enableAppReview).commit();
    }

    /**
     * Determine if the pay wall setting is disabled.
     * 
     * @param context
     * A context.
     * 
     * @return <b>true</b> if disabled, otherwise <b>false</b>
     */
    public static boolean getDisablePayWall(Context context) {

        if (Config.disablePayWall != null) {
            return Config.disablePayWall.booleanValue();
        }

        Boolean showBackButton = Config.getConfigPreference(context).getBoolean(Config.DISABLE_PAY_WALL, false);
        Config.disablePayWall = Boolean.valueOf(showBackButton);
        return Config.disablePayWall.booleanValue();
    }

    /**
     * Enable or disable the pay wall setting.
     * 
     * @param disable
     * <b>true</b> to disable, otherwise <b>false</b>
     */
    protected static void setDisablePayWall(boolean disable) {
        Config.disablePayWall = disable;
        Config.configPreference.edit().putBoolean(Config.DISABLE_PAY_WALL, Config.disablePayWall).commit();
    }

    /*****************************************************/
    /** PROJECT ACCOUNT SETTING **/
    /*****************************************************/

    /**
     * Determine if showing the difficulty level for videos.
     *
     * @param context
     * A context.
     *
     * @return <b>true</b> if showing, otherwise <b>false</b>
     */
    public static boolean isShowDifficultyLevel(Context context) {

        if (Config.showDifficultyLevel != null) {
            return Config.showDifficultyLevel.booleanValue();
        }

        Boolean show = Config.getConfigPreference(context).getBoolean(Config.SHOW_DIFFICULTY_LEVEL, false);
        Config.showDifficultyLevel = Boolean.valueOf(show);
        return Config.showDifficultyLevel.booleanValue();
    }

    /**
     * Set difficulty value.
     *
     * @param show
     * <b>true</b> to show, otherwise <b>false</b>
     */
    protected static void setShowDifficultyLevel(Boolean show) {
        Config.showDifficultyLevel = show;
        Config.configPreference.edit().putBoolean(Config.SHOW_DIFFICULTY_LEVEL, Config.showDifficultyLevel).commit();
    }

    /**
     * Determine if showing the video views count.
     *
     * @param context
     * A context.
     *
     * @return <b>true</b> if showing, otherwise <b>false</b>
     */
    public static boolean isShowVideoViewsCount(Context context) {

        if (Config.showVideoViewsCount != null) {
            return Config.showVideoViewsCount.booleanValue();
        }

        Boolean show = Config.getConfigPreference(context).getBoolean(Config.SHOW_VIDEO_VIEWS_COUNT, false);
        Config.showVideoViewsCount = Boolean.valueOf(show);
        return Config.showVideoViewsCount.booleanValue();
    }

    /**
     * Set video view count value.
     *
     * @param show
     * <b>true</b> to show, otherwise <b>false</b>
     */
    protected static void setShowVideoViewsCount(Boolean show) {
        Config.showVideoViewsCount = show;
        Config.configPreference.edit().putBoolean(Config.SHOW_VIDEO_VIEWS_COUNT, Config.showVideoViewsCount).commit();
    }

    /**
     * Determine if hiding the terms and conditions.
     *
     * @param context
     * A context.
     *
     * @return <b>true</b> if hiding, otherwise <b>false</b>
     */
    public static boolean isHideTermsAndConditions(Context context) {

        if (Config.hideTermsAndConditions != null) {
            return Config.hideTermsAndConditions.booleanValue();
        }

        Boolean hide = Config.getConfigPreference(context).getBoolean(Config.HIDE_TERMS_AND_CONDITIONS, false);
        Config.hideTermsAndConditions = Boolean.valueOf(hide);
        return Config.hideTermsAndConditions.booleanValue();
    }

    /**
     * Set terms and conditions value.
     *
     * @param hide
     * <b>true</b> to hide, otherwise <b>false</b>
     */
    protected static void setHideTermsAndConditions(Boolean hide) {
        Config.hideTermsAndConditions = hide;
        Config.configPreference.edit().putBoolean(Config.HIDE_TERMS_AND_CONDITIONS, Config.hideTermsAndConditions).commit();
    }

    /*****************************************************/
    /** PROJECT CHECKIN SETTING **/
    /*****************************************************/

    /**
     * Determine if showing the mode points.
     * 
     * @param context
     * A context.
     * 
     * @return <b>true</b> if showing, otherwise <b>false</b>
     */
    public static boolean getShowModePoints(Context context) {

        if (Config.showModePoints != null) {
            return Config.showModePoints.booleanValue();
        }

        Boolean show = Config.getConfigPreference(context).getBoolean(Config.SHOW_MODE_POINTS, false);
        Config.showModePoints = Boolean.valueOf(show);
        return Config.showModePoints.booleanValue();
    }

    /**
     * Set check in mode points value.
     * 
     * @param show
     * <b>true</b> to show, otherwise <b>false</b>
     */
    protected static void setShowModePoints(boolean show) {
        Config.showModePoints = show;
        Config.configPreference.edit().putBoolean(Config.SHOW_MODE_POINTS, Config.showModePoints).commit();
    }

    /*****************************************************/
    /** PROJECT LOGIN SETTING **/
    /*****************************************************/

    /**
     * Determine if login is disabled for the app.
     * 
     * @param context
     * A context.
     * 
     * @return <b>true</b> if disabled, otherwise <b>false</b>
     */
    public static boolean getDisableLogin(Context context) {

        if (Config.disableLogin != null) {
            return Config.disableLogin.booleanValue();
        }

        Boolean disabled = Config.getConfigPreference(context).getBoolean(Config.DISABLE_LOGIN, false);
        Config.disableLogin = Boolean.valueOf(disabled);
        return Config.disableLogin.booleanValue();
    }

    /**
     * Set disable login value.
     * 
     * @param disable
     * <b>true</b> to disable login, otherwise <b>false</b>
     */
    protected static void setDisableLogin(boolean disable) {
        Config.disableLogin = disable;
        Config.configPreference.edit().putBoolean(Config.DISABLE_LOGIN, Config.disableLogin).commit();
    }

    /*****************************************************/
    /** CONFIG INTERNAL HELPERS **/
    /*****************************************************/

    /**
     * Get the tracking ID for the current environment.
     * 
     * @param context
     * An application context.
     * 
     * @return The tracking ID.
     */
    protected static String getTrackingID(Context context) {

        Environment env = Config.getEnvironment(context);

        Integer resourceId;
        switch (env) {
            case PROD:
                resourceId = R.string.tracking_id_prod;
                break;
            case QA:
                resourceId = R.string.tracking_id_qa;
                break;
            case DEV:
                resourceId = R.string.tracking_id_dev;
                break;
            default:
                throw new Error(String.format("Environment not in case statement: %s", env.name()));
        }

        return Config.getResourceValue(context, resourceId);
    }

    /**
     * Get a resource value for the specified string ID.
     * 
     * @param context
     * The context.
     * 
     * @param resourceId
     * The string ID.
     * 
     * @return The resource value.
     */
    protected static String getResourceValue(Context context, int resourceId) {
        return context.getString(resourceId);
    }

    /**
     * Get the package application information.
     * 
     * @param context
     * The current context.
     * 
     * @param flags
     * The flags to use when fetching the application info.
     * 
     * @return ApplicationInfo for this package.
     */
    protected static ApplicationInfo getPackageApplicationInfo(Context context, int flags) {
        try {
            // A NameNotFoundException for the app's own package is turned into an Error. Error is
            // unchecked, so callers need no throws clause, and the failure is not expected to be
            // caught.
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), flags);
        }
        catch (PackageManager.NameNotFoundException name_not_found) {
            name_not_found.printStackTrace();
            throw new Error(String.format("Package name not found: %s", context.getPackageName()));
        }
    }

    /**
     * Get the package information.
     * 
     * @param context
     * The current context.
     * 
     * @param flags
     * The flags to use when fetching the package info.
     * 
     * @return PackageInfo for this package.
     */
    protected static PackageInfo getPackageInfo(Context context, int flags) {
        try {
            // This handles failures the same way as getPackageApplicationInfo.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
        }
        catch (PackageManager.NameNotFoundException name_not_found) {
            name_not_found.printStackTrace();
            throw new Error(String.format("Package name not found: %s", context.getPackageName()));
        }
    }

    /**
     * Clear preference.
     */
    protected static void clearConfigPreference() {
        // Does nothing until the preference has been obtained once, since there is no file to
        // clear yet.
        if (Config.configPreference != null) {
            Config.configPreference.edit().clear().commit();
        }
    }

    /**
     * Get the preference, initialize if needed.
     * 
     * @param context
     * the context
     */
    protected static SharedPreferences getConfigPreference(Context context) {
        // Once set by either path, the same SharedPreferences instance is reused for every later
        // read and write.
        if (Config.configPreference != null) {
            return Config.configPreference;
        }

        // Unlike initConfigPreference, this lazy path does not clear the file. A getter called
        // before configure in a new process therefore returns values written by an earlier run.
        Config.configPreference = context.getSharedPreferences(Config.CONFIG_PREFERENCE_NAME, Context.MODE_PRIVATE);
        return Config.configPreference;
    }
}

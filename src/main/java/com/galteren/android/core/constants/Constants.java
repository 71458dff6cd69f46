package com.galteren.android.core.constants;

public class Constants {

    public static final String PLAYER_MODE = "playerMode";
    public static final String SUPER_STATE = "super_state";
    public static final String ADAPTER_STATE = "adapter_state";
    public static final String COMPLETE_POSTROLL = "completePostRoll";
    public static final String LOGOUT_SUCCESS = "OK";

    public static final String SHARE_TO_FACEBOOK = "isShareToFacebook";

    public static final int SORT_BY_MOST_RECENT_DIALOGS = 2;
    public static final int SORT_BY_POPULAR_DIALOGS = 4;

    public static final String NUMBER_OF_QUIZZABLE_WORDS = "numberOfQuizzableWords";
    public static final int MAX_WORDS_TO_QUIZ = 10;

    //-- bad performance feedback messages
    public static final int BAD_MSGS_SIZE = 1;
    //-- difficulty feedback messages
    public static final int DIFFICULTY_MSGS_SIZE = 3;
    //-- good performance feedback messages
    public static final int GOOD_MSGS_SIZE = 8;
    //-- very good performance feedback messages
    public static final int VERYGOOD_MSGS_SIZE = 8;
    //-- perfect performance message
    public static final int PERFECT_MSGS_SIZE = 6;

    //-- English Central Partner ID
    public static final int PARTNER_ID = 2;

    // ------- ViewPager constants START -------
    public static final String LOG_TAG = "InfiniteViewPager";

    /**
     * Positions index the PAGE_COUNT pages and must stay in 0..PAGE_COUNT-1.
     */
    public static final int PAGE_POSITION_LEFT = 0;
    public static final int PAGE_POSITION_CENTER = 1;
    public static final int PAGE_POSITION_RIGHT = 2;

    public static final int PAGE_COUNT = 3;
    public static final int SESSION_COUNT = 3;
    // ------- ViewPager constants END -------

    public static boolean DEBUG = false;

    /**
     * Media ranges in preference order: the vendor type has implicit q=1, plain JSON q=0.9,
     * anything else q=0.8.
     */
    public static final String MEDIATYPES = "application/vnd.galteren-v1+json,application/json;q=0.9,*/*;q=0.8";

    // Supported date patterns
    public static final String DATE_PATTERN_1 = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";     // 2013-09-16T11:12:36.000Z
    /**
     * In SimpleDateFormat syntax, EEE, MMM and z text depends on the formatter's locale, so
     * parsing "Fri, 13 Sep" needs an English locale.
     */
    public static final String DATE_PATTERN_2 = "EEE, d MMM yyyy HH:mm:ss z";       // Fri, 13 Sep 2013 16:41:03 GMT 
    public static final String DATE_PATTERN_3 = "EEEE, MMM d";                      // Wednesday, Aug 28
    public static final String DATE_PATTERN_4 = "EEE, d MMM yyyy";                  // Fri, 13 Sep 2013
    /**
     * Fixed width of 17 digits, so these strings sort in time order; 20140103223712979 is
     * 2014-01-03 22:37:12.979.
     */
    public static final String DATE_PATTERN_5 = "yyyyMMddHHmmssSSS";                // 20140103223712979
    public static final String DATE_PATTERN_6 = "/yyyy/MM/dd/";                     // /2014/10/01/

    public enum LoginType {
        GALTEREN,
        FACEBOOK,
        ANONYMOUS;

        /**
         * valueOf matches exact, case-sensitive constant names and throws on null. Because every
         * exception is caught, null, empty, lowercase or unknown input all map to GALTEREN,
         * and this never returns null.
         */
        public static LoginType toLoginType(String loginTypeString) {
            LoginType type;
            try {
                type = LoginType.valueOf(loginTypeString);
            }
            catch (Exception e) {
                // Default value for LoginType
                type = GALTEREN;
            }
            return type;
        }
    }

    // enum to handle different kinds of person which has different
    // status(anonymous or registered)
    public enum AccountType {
        REGISTERED,
        ANONYMOUS,
        FACEBOOK,
        NEWACCOUNT,
        RESETPASSWORD
    }

    public static final int REQUEST_CODE = 1;
    public static final int PAY_WALL_HIT_RESULT_CODE = 2;
    public static final int DIALOGS_FETCH_PAGE_SIZE = 25;
    public static final int MAX_BUCKET = 5;

    public enum SessionType {
        LT, GL, LUT, UNSPECIFIED
    }

    public static final int DIALOG_IS_COMPLETED = 1;
    public static final int DIALOG_IS_IN_PROGRESS = 0;

    public enum Fragments {
        TOPICFRAGMENT,
        BROWSEFRAGMENT,
        MYENGLISHFRAGMENT
    }

}

/*
 * Holds the server-side content types the app shows: accounts, courses, units, activities, dialogs
 * and service keys. Courses and units hand off to Content to list their children, an activity maps
 * its type id to a player action, and a dialog picks its video by device size. Every type takes
 * its identity and equality from AbstractModel's id.
 */
package com.galteren.android.core.data.models;

import android.content.Context;

import com.galteren.android.core.data.Content;
import com.galteren.android.core.util.LibUtils;

import java.util.List;

/**
 * Models of the content the server serves. Each is stored by ReflectionDB under its field names.
 */
public class Models {

    public static class Account extends AbstractModel {
        protected String email;
        protected int isTeacher;
        protected String nativeLanguage;
        /**
         * Set by ModelHelper.buildAccount only for a non-empty array.
         */
        protected List<Integer> classList;

        public String getEmail() {
            return email;
        }

        public String getLanguage() {
            return nativeLanguage;
        }

        /**
         * Returns the int flag from the JSON "isTeacher" key, 0 when the key was absent.
         */
        public int isTeacher() {
            return isTeacher;
        }

        /**
         * The ids of the account's classes, or null when it is in none.
         */
        public List<Integer> getClassList() {
            return classList;
        }
    }

    public static class Course extends AbstractModel {
        protected String name;

        public String getName() {
            return name;
        }

        /**
         * The course's units, from the content database; fetched and cached when none are stored.
         */
        public List<AbstractModel> getUnits(Context context) {
            return Content.getUnits(context, this);
        }
    }

    public static class Unit extends AbstractModel {
        protected String name;
        protected int courseID;

        public Unit() {
        }

        public String getName() {
            return name;
        }

        /**
         * The unit's activities, from the content database; fetched and cached when none are stored.
         */
        public List<AbstractModel> getActivities(Context context) {
            return Content.getActivities(context, this);
        }
    }

    public static class ECActivity extends AbstractModel {
        /** The type id of a vocabulary quiz activity, whose id is also its quiz's id. */
        public static final int VOCAB_QUIZ = 10;
        /** The type ids of a dialog's watch, learn and speak activities, whose child is the dialog. */
        public static final int WATCH = 1;
        public static final int LEARN = 2;
        public static final int SPEAK = 3;

        protected int unitID;
        /**
         * Decides both isQuiz and which dialog action getAction returns.
         */
        protected int typeId;
        /**
         * For watch, learn and speak activities, the id of the dialog that AbstractDialogAction
         * passes to the player.
         */
        protected int childId;

        public int getTypeId() {
            return typeId;
        }

        public int getChildId() {
            return childId;
        }

        /**
         * The context is not consulted; only the type id decides.
         */
        public boolean isQuiz(Context context) {
            return typeId == VOCAB_QUIZ;
        }

        public boolean isDialogWatch(Context context) {
            return typeId == WATCH;
        }

        /**
         * The action that opens the player on the dialog in this activity's mode, or null for an
         * activity that is not a dialog's.
         */
        public Object getAction(Context context) {
            // Type ids 1, 2 and 3 pick Watch, Learn and Speak; any other id, VOCAB_QUIZ included,
            // returns null, so a caller must check for null before casting the Object.
            switch (typeId) {
            case WATCH:
                return new AbstractDialogAction.Watch(this);
            case LEARN:
                return new AbstractDialogAction.Learn(this);
            case SPEAK:
                return new AbstractDialogAction.Speak(this);
            default:
                return null;
            }
        }
    }

    public static class Dialog extends AbstractModel {
        protected String name;
        /**
         * The duration as the server's text, null when absent.
         */
        protected String duration;
        protected int difficulty;
        protected int viewCountsTotal;
        protected String smallVideoURL;
        protected String mediumVideoURL;

        public String getName() {
            return name;
        }

        /**
         * The video of the device's size: medium on tablets, small on phones.
         */
        public String getVideoURL(Context context) {
            // Either URL may be null when the server left it out; there is no fallback to the
            // other size.
            return LibUtils.isTablet(context) ? mediumVideoURL : smallVideoURL;
        }

        public String getDuration() {
            return duration;
        }

        public int getDifficulty() {
            return difficulty;
        }

        public int getViewCountsTotal() {
            return viewCountsTotal;
        }
    }

    /**
     * Keeps a max age and a fetch time as strings; the class does no parsing or checking of them.
     */
    public static class ServiceKey extends AbstractModel {
        protected String maxAge;
        protected String fetchTime;

        public String getMaxAge() {
            return maxAge;
        }

        public void setMaxAge(String maxAge) {
            this.maxAge = maxAge;
        }

        public void setFetchTime(String fetchTime) {
            this.fetchTime = fetchTime;
        }
    }
}

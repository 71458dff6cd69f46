/*
 * Builds a sectioned course list: the constructor orders the given courses by a fixed id sequence,
 * then lays out a null header marker, the in-focus courses, a second null marker and the NGSL/NAWL
 * courses. getView treats null entries as header rows (view type 0) and courses as item rows (type
 * 1), with header text chosen by position. For each course row, progress is computed from per-word
 * states in the progress database for in-focus courses, or from stored bucket counts for the
 * others. Both paths pass their numbers to getProgressCheckResource to pick the status icon.
 */
package com.galteren.cambridgemobile.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galteren.android.core.data.Progress;
import com.galteren.android.core.data.db.ProgressDB;
import com.galteren.android.core.data.db.ReflectionDB;
import com.galteren.android.core.data.models.AbstractModel;
import com.galteren.android.core.data.models.InternalModels;
import com.galteren.android.core.data.models.Models;
import com.galteren.cambridgemobile.R;
import com.galteren.cambridgemobile.constants.AppConstants;

import java.util.ArrayList;
import java.util.List;

public class CourseListAdapter extends BaseAdapter {

    private Context ctx;

    private LayoutInflater inflater;

    private ArrayList<Models.Course> courseList = new ArrayList<Models.Course>();

    public CourseListAdapter(Activity act, List<Models.Course> courses) {
        ctx = act;
        inflater = act.getLayoutInflater();

        // build courseList
        int[] forcedCourseOrder = new int[] {1329, 1330, 1331, 1334, 1333};
        // Counts only matched ids. courseArr is filled from the front in forcedCourseOrder order,
        // not in the order of the given list, so only its first counter slots hold courses.
        int counter = 0;
        // order the courses by the fixed id order
        Models.Course[] courseArr = new Models.Course[courses.size()];
        // For each fixed id, only the first matching course is taken; courses whose ids are not in
        // forcedCourseOrder are dropped. For example, given courses with ids 1331, 1329 and 999,
        // courseArr becomes [1329, 1331, null] and counter is 2.
        for (int forcedCourse : forcedCourseOrder) {
            for (Models.Course c : courses) {
                if (c.getId() == forcedCourse) {
                    courseArr[counter] = c;
                    counter++;
                    break;
                }
            }
        }

        // add a NULL marker for the first section header
        courseList.add(null);

        // put the in-focus courses first
        for (int i = 0; i < counter; i++) {
            // A course in neither id set is never added, so it does not appear in the list even if
            // it matched forcedCourseOrder.
            if (AppConstants.INFOCUS_IDS.contains(courseArr[i].getId())) {
                courseList.add(courseArr[i]);
            }
        }

        // add a NULL marker to help decide when to put 'Optional Course'
        courseList.add(null);

        // add NGSL NAWL
        for (int i = 0; i < counter; i++) {
            if (AppConstants.NGSL_NAWL_IDS.contains(courseArr[i].getId())) {
                courseList.add(courseArr[i]);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Null section markers map to type 0 and courses to type 1; both values must stay below
        // getViewTypeCount().
        return courseList.get(position) == null ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        // section header and the rest
        return 2;
    }

    @Override
    public int getCount() {
        return courseList.size();
    }

    @Override
    public Object getItem(int position) {
        return courseList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Header rows have no course, so they report -1 instead of an id.
        return (courseList.get(position) == null) ? -1 : courseList.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        ViewHolder holder;

        // ListView only passes back a recycled view of the same view type, so the tag read in the
        // else branch holds a holder filled for that type.
        if (convertView == null) {
            holder = new ViewHolder();
            switch (type) {
            case 0:
                convertView = inflater.inflate(R.layout.cambridge_course_separator, null);
                holder.separator = (TextView) convertView.findViewById(R.id.list_separator);
                convertView.setTag(holder);
                break;

            default:
                convertView = inflater.inflate(R.layout.cambridge_course_item, null);
                holder.courseTitle = (TextView) convertView.findViewById(R.id.course_title);
                holder.courseProgress = (ProgressBar) convertView.findViewById(R.id.course_progress);
                holder.progressCheck = (ImageView) convertView.findViewById(R.id.course_progress_check);

                convertView.setTag(holder);
                break;
            }

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The constructor always puts the first marker at position 0, so any other null row is the
        // second marker before the word-list courses.
        if (type == 0) {
            // add different titles here
            if (position == 0) {
                holder.separator.setText(R.string.courses_weekly_homework);
            } else {
                holder.separator.setText(R.string.courses_optional_wordlist);
            }
        }

        if (type == 1) {
            // deal with the course items
            Models.Course course = (Models.Course) getItem(position);

            // first decide which course is in focus
            if (AppConstants.INFOCUS_IDS.contains(course.getId())) {
                updateCourseProgressInFocus(holder, course);
            } else {
                updateCourseProgressNonInFocus(holder, course);
            }

            holder.courseTitle.setText(course.getName());
        }

        return convertView;
    }

    /**
     * Uses stored bucket counts. With no user count the bar is 0 of 1, so it shows as not started.
     * With a user count but no total, both stay 0 and the icon is also not started. For example,
     * "3" of "12" gives 3/12, shown as in progress. A non-numeric string makes Integer.valueOf
     * throw NumberFormatException.
     */
    private void updateCourseProgressNonInFocus(ViewHolder holder, Models.Course course) {
        int progress = 0;
        int maxProgress = 0;

        // get total buckets of the user
        String userBuckets = Progress.getProgress(ctx, course, "UserBucketCount");

        if (userBuckets == null) {
            progress = 0;
            maxProgress = 1;
        } else {
            // get the course total buckets
            String totalBuckets = Progress.getProgress(ctx, course, "TotalBucketCount");

            if (totalBuckets != null) {
                maxProgress = Integer.valueOf(totalBuckets);
                progress = Integer.valueOf(userBuckets);
            }
        }

        holder.courseProgress.setMax(maxProgress);
        holder.courseProgress.setProgress(progress);
        holder.progressCheck.setBackgroundResource(getProgressCheckResource(progress,
            maxProgress));
    }

    /**
     * Walks every unit of the course and sums word states. A word already in a bucket adds 10;
     * otherwise each recorded forward or reverse match date adds 5. For example, three words (one
     * bucketed, one with a forward date, one with both dates) give 10 + 5 + 10 = 25. The maximum
     * is twice TotalBucketCount, and it stays 0 when no total is stored. Each unit is cast to
     * Models.Unit.
     */
    private void updateCourseProgressInFocus(ViewHolder holder, Models.Course course) {
        int progress = 0;
        int maxProgress = 0;

        ReflectionDB progDB = ProgressDB.getInstance(ctx);
        // get all units
        List<AbstractModel> units = course.getUnits(ctx);
        // for each unit get the word states
        for (int j = 0; j < units.size(); j++) {
            // get all wordstates
            List<InternalModels.WordState> words = progDB.retrieveAllWordStates(
                InternalModels.WordState.class, ((Models.Unit) units.get(j)).getId());
            if (words != null) {
                for (int i = 0; i < words.size(); i++) {
                    if (words.get(i).getBucket() > 0) {
                        progress += 10;
                    } else {
                        if (words.get(i).getMatchModeDate() != null) {
                            progress += 5; // forward match mode
                        }
                        if (words.get(i).getReverseMatchModeDate() != null) {
                            progress += 5; // reverse match mode
                        }
                    }
                }
            }
        }
        // get max
        String courseBuckets = Progress.getProgress(ctx, course, "TotalBucketCount");
        if (courseBuckets != null) {
            maxProgress = (Integer.parseInt(courseBuckets) * 2);
        }

        holder.courseProgress.setMax(maxProgress);
        holder.courseProgress.setProgress(progress);
        holder.progressCheck.setBackgroundResource(getProgressCheckResource(progress,
            maxProgress));

    }

    /**
     * Done requires a positive progress exactly equal to the maximum; in progress needs both
     * values positive. For example, (5, 5) is done, (3, 12) is in progress, and (0, 1) or (4, 0)
     * is not started.
     */
    private int getProgressCheckResource(int progress, int maxProgress) {
        if (progress > 0 && progress == maxProgress) {
            return R.drawable.quiz_progress_done;
        }

        if (progress > 0 && maxProgress > 0) {
            return R.drawable.quiz_progress_inprogress;
        }

        return R.drawable.quiz_progress_not_started;
    }

    /**
     * Only separator is set for header rows; the other three fields are set only for course rows.
     */
    public static class ViewHolder {
        ProgressBar courseProgress;

        TextView courseTitle;

        ImageView progressCheck;

        TextView separator;
    }
}

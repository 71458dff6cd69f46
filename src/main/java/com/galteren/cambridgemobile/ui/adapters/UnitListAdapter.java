/*
 * Binds the units of one course to rows that show a title, a progress bar and a status icon. For
 * each row, UnitHelper decides whether the unit has a vocabulary quiz. If it does, progress comes
 * from per-word states when the constructor's courseId is an in-focus course, or from stored
 * bucket counts otherwise. Units without a quiz get a dimmed row, and their quiz activity id is
 * queued in the static Loader.priorityQuizzes list, which the constructor resets.
 * setAssessmentBand names the unit whose row is highlighted, and it affects rows bound after the
 * call.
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

import com.galteren.android.core.data.Loader;
import com.galteren.android.core.data.Progress;
import com.galteren.android.core.data.db.ProgressDB;
import com.galteren.android.core.data.db.ReflectionDB;
import com.galteren.android.core.data.models.AbstractModel;
import com.galteren.android.core.data.models.InternalModels;
import com.galteren.android.core.data.models.Models;
import com.galteren.android.core.util.UITools;
import com.galteren.cambridgemobile.R;
import com.galteren.cambridgemobile.constants.AppConstants;
import com.galteren.cambridgemobile.util.UnitHelper;

import java.util.LinkedList;
import java.util.List;

/**
 * Populates a list of {@link com.galteren.android.core.data.models.Models.Unit}s with their
 * vocabulary quiz progress.
 */
public class UnitListAdapter extends BaseAdapter {

    private Context ctx;

    private LayoutInflater inflater;

    private List<AbstractModel> units;

    private int courseId;

    private String assessmentBand;

    /**
     * Constructor.
     *
     * @param act Context
     */
    public UnitListAdapter(Activity act, int courseId, List<AbstractModel> units) {
        this.ctx = act;
        this.inflater = act.getLayoutInflater();
        this.courseId = courseId;
        this.units = units;
        // The static list is replaced with an empty one, so ids queued before this adapter was
        // created are discarded.
        Loader.priorityQuizzes = new LinkedList<Integer>();
    }

    @Override
    public int getCount() {
        return units.size();
    }

    @Override
    public Object getItem(int position) {
        return units.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.cambridge_course_item, null);
            holder = new ViewHolder();
            holder.unitTitle = (TextView) convertView.findViewById(R.id.course_title);
            holder.unitProgress = (ProgressBar) convertView.findViewById(R.id.course_progress);
            holder.progressCheck = (ImageView) convertView.findViewById(R.id.course_progress_check);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Models.Unit unit = (Models.Unit) getItem(position);

        holder.unitTitle.setText(unit.getName());

        UnitHelper uh = new UnitHelper(unit);
        // Views are recycled, so both branches must set visibility and text colour explicitly;
        // otherwise a row could keep the state of the unit it last showed.
        if (uh.hasVocabQuiz(ctx)) {
            UITools.setVisibility(holder.progressCheck, true);
            UITools.setVisibility(holder.unitProgress, true);

            // get the progress
            // first decide which course is in focus
            if (AppConstants.INFOCUS_IDS.contains(courseId)) {
                updateProgressInFocus(holder, unit.getId());
            } else {
                updateProgressNonInFocus(holder, uh);
            }

            // The ARGB colour 0xF0000000 is nearly opaque black, while 0x40000000 in the other
            // branch is faint black for rows without a quiz.
            holder.unitTitle.setTextColor(0xF0000000);
        } else {
            UITools.setVisibility(holder.progressCheck, false);
            UITools.setVisibility(holder.unitProgress, false);

            // make sure the empty vocab quizzes are at the higher priority
            holder.unitTitle.setTextColor(0x40000000);
            // -1 means no quiz activity id. The contains check stops duplicates when the same row
            // is bound again while scrolling.
            int id = uh.getQuizActivityId(ctx);
            if (id != -1 && !Loader.priorityQuizzes.contains(id)) {
                Loader.priorityQuizzes.add(id);
            }
        }

        // Highlight assessment band
        if (unit.getName().equalsIgnoreCase(assessmentBand)) {
            convertView.setBackgroundResource(R.drawable.ec_highlight_band);
        } else {
            // restore background
            convertView.setBackgroundResource(R.drawable.greygrad);
        }

        return convertView;
    }

    /**
     * Works like the bucket-count path for courses, with one addition: a 0/0 result becomes 1/1
     * and is shown as done. This also happens when a user count exists but no total is stored.
     */
    private void updateProgressNonInFocus(ViewHolder holder, UnitHelper uh) {
        int progress = 0;
        int maxProgress = 0;

        InternalModels.VocabQuiz quiz = uh.getVocabQuiz(ctx);

        // get total buckets of the user
        String userBuckets = Progress.getProgress(ctx, quiz, "UserBucketCount");

        if (userBuckets == null) {
            progress = 0;
            maxProgress = 1;
        } else {
            // get the quiz total buckets
            String totalBuckets = Progress.getProgress(ctx, quiz, "TotalBucketCount");
            if (totalBuckets != null) {
                maxProgress = Integer.valueOf(totalBuckets);
                progress = Integer.valueOf(userBuckets);
            }
        }
        // a quiz without any buckets is shown as done
        if (maxProgress == 0 && progress == 0) {
            maxProgress = 1;
            progress = 1;
        }
        holder.unitProgress.setMax(maxProgress);
        holder.unitProgress.setProgress(progress);
        holder.progressCheck.setBackgroundResource(getProgressCheckResource(progress, maxProgress));
    }

    /**
     * Reloads the unit by id from the progress database and scores its word states. Each word adds
     * 2 to the maximum; a bucketed word adds 2 to progress, otherwise each match date adds 1. For
     * example, four words (bucketed, forward only, both dates, none) give 5 of 8, shown as in
     * progress. With no word states the result is 0/0, shown as not started.
     */
    private void updateProgressInFocus(ViewHolder holder, int unitId) {
        int progress = 0;
        int maxProgress = 0;

        ReflectionDB progDB = ProgressDB.getInstance(ctx);
        // get the unit from the database
        Models.Unit unit = (Models.Unit) progDB.retrieveById(Models.Unit.class, unitId);
        // get all wordstates
        List<InternalModels.WordState> words = progDB.retrieveAllWordStates(
                InternalModels.WordState.class, unit.getId());
        if (words != null) {
            for (int i = 0; i < words.size(); i++) {
                if (words.get(i).getBucket() > 0) {
                    progress += 2;
                } else {
                    if (words.get(i).getMatchModeDate() != null) {
                        progress += 1; // forward match mode
                    }
                    if (words.get(i).getReverseMatchModeDate() != null) {
                        progress += 1; // reverse match mode
                    }
                }
                maxProgress += 2;
            }
        }
        holder.unitProgress.setMax(maxProgress);
        holder.unitProgress.setProgress(progress);
        holder.progressCheck.setBackgroundResource(getProgressCheckResource(progress, maxProgress));
    }

    private int getProgressCheckResource(int progress, int maxProgress) {
        if (progress > 0 && progress == maxProgress) {
            return R.drawable.quiz_progress_done;
        }

        if (progress > 0 && maxProgress > 0) {
            return R.drawable.quiz_progress_inprogress;
        }

        return R.drawable.quiz_progress_not_started;
    }

    public void setAssessmentBand(int assessmentBandNumber) {
        // For example, 3 gives "Band 3", which getView compares to unit names ignoring case.
        assessmentBand = "Band " + assessmentBandNumber;
    }

    /**
     * View holder for the unit rows. Row views are stored here and get re-used when the list gets
     * redrawn.
     */
    public static class ViewHolder {

        TextView unitTitle;

        ProgressBar unitProgress;

        ImageView progressCheck;

    }

}

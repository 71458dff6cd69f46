/*
 * Shows the watch, learn and speak mode buttons and the video details for the dialog whose id the
 * host activity supplies. refresh runs on every resume: it loads the dialog from ReflectionDB,
 * builds an ActivityHolder and fills in title, duration, difficulty and views. It highlights the
 * button of the next incomplete activity unless its progress is 100, sets each button's progress
 * and fixed coin count, and hides any button without an activity. Button clicks and the watch,
 * learn and speak methods all go to doAction, which logs an analytics event. It then either
 * finishes the host with result 2 at the pay wall or runs the activity's action.
 */
package com.galteren.android.core.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galteren.android.core.R;
import com.galteren.android.core.account.AccountAccess;
import com.galteren.android.core.activity.DialogDetailActivity;
import com.galteren.android.core.activity.IDialogContainer;
import com.galteren.android.core.data.ActivityHolder;
import com.galteren.android.core.data.Progress;
import com.galteren.android.core.data.db.ReflectionDB;
import com.galteren.android.core.data.models.AbstractDialogAction;
import com.galteren.android.core.data.models.ModelHelper;
import com.galteren.android.core.data.models.Models;
import com.galteren.android.core.util.Config;
import com.galteren.android.core.util.ECStringUtils;
import com.galteren.android.core.util.GA;
import com.galteren.android.core.util.LibUtils;
import com.galteren.android.core.util.NetworkHelper;
import com.galteren.android.core.util.ProgressUtils;
import com.galteren.android.core.util.UITools;
import com.galteren.android.core.video.PlayerPM;
import com.galteren.android.core.video.fragments.AbstractVideoFragment;
import com.galteren.android.core.video.widget.PlayerModeLayout;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.UiThread;

@EFragment(resName = "ec_mode_buttons")
public class VideoButtonsFragment extends AbstractVideoFragment {

	private PlayerModeLayout watch;
	private PlayerModeLayout learn;
	private PlayerModeLayout speak;

	/**
	 * Rebuilt on each refresh; watch, learn, speak and setSpeakGrade read it, so refresh must run
	 * first, as onResume ensures.
	 */
	private ActivityHolder activityHolder = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.ec_mode_buttons, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		refresh();
	}

	public void refresh() {
		Activity a = getActivity();
		// The host activity must implement IDialogContainer, or this cast throws.
		int dialogId = ((IDialogContainer) a).getDialogId();
		Models.Dialog dialog = (Models.Dialog) (ReflectionDB.getInstance(getActivity())).retrieveById(Models.Dialog.class, dialogId);
		activityHolder = new ActivityHolder(a, dialogId, true, true, true);

		initDetails(dialog);

		Models.ECActivity nextActivity = activityHolder.getNextIncompleteActivity(null);

		Models.ECActivity watchA = activityHolder.getWatch();
		// The null check keeps a missing mode from matching, e.g. a null watch activity gives
		// watchIsNext false.
		boolean watchIsNext = watchA != null && watchA.equals(nextActivity);
		Models.ECActivity learnA = activityHolder.getLearn();
		boolean learnIsNext = learnA != null && learnA.equals(nextActivity);
		Models.ECActivity speakA = activityHolder.getSpeak();
		boolean speakIsNext = speakA != null && speakA.equals(nextActivity);

		watch = (PlayerModeLayout) a.findViewById(R.id.watch_only);

		// The highlight needs both conditions, e.g. the next activity at 100 percent keeps the
		// plain background.
		if (watchIsNext && activityHolder.getWatchProgress() != 100) {
			setBackground(watch, R.drawable.ec_watch_mode_selected_state);
		} else {
			setBackground(watch, R.drawable.ec_mode_button_bg);
		}

		updateButton(watch, activityHolder.getWatch(), //
				R.drawable.watch_icon, //
				getString(R.string.watch_video),//
				activityHolder.getWatchProgress(),//
				getCoinPoints("WATCH"),//
				null);

		learn = (PlayerModeLayout) a.findViewById(R.id.learn_only);

		if (learnIsNext && activityHolder.getLearnProgress() != 100) {
			setBackground(learn, R.drawable.ec_learn_mode_selected_state);
		} else {
			setBackground(learn, R.drawable.ec_mode_button_bg);
		}

		// Passed as a tri-state: null means no flag. It is set to true only when learn progress is
		// 0 and ProgressUtils still reports learn progress, and it is never set to false.
		Boolean isLearnModeHasWrongAnswers = null;

		if (activityHolder.getLearnProgress() == 0 && ProgressUtils.isLearnHasProgress(getActivity(), dialog))
			isLearnModeHasWrongAnswers = true;

		updateButton(learn, learnA, R.drawable.learn_icon, //
				getString(R.string.learn_video),//
				activityHolder.getLearnProgress(),//
				getCoinPoints("LEARN"), //
				isLearnModeHasWrongAnswers);

		speak = (PlayerModeLayout) a.findViewById(R.id.speak_only);

		if (speakIsNext && activityHolder.getSpeakProgress() != 100) {
			setBackground(speak, R.drawable.ec_speak_mode_selected_state);
		} else {
			setBackground(speak, R.drawable.ec_mode_button_bg);
		}

		updateButton(speak, speakA, R.drawable.speak_icon, //
				getString(R.string.speak_video),//
				activityHolder.getSpeakProgress(),//
				getCoinPoints("SPEAK"), //
				null);

		// Must follow the speak lookup above, because setSpeakGrade uses that view.
		setSpeakGrade();
	}

	@SuppressLint("NewApi")
	private void setBackground(View view, int drawableId) {

		Drawable drawable = getResources().getDrawable(drawableId);

		// setBackground exists from API 16 (Jelly Bean); older devices use setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			view.setBackground(drawable);
		else
			view.setBackgroundDrawable(drawable);
	}


	private void updateButton(final PlayerModeLayout pmShell, final Models.ECActivity ecActivity, int iconID, String title, int percentComplete, int numCoins, Boolean isLearnModeHasWrongAnswers) {
		// A missing view is skipped; a missing activity hides its button entirely.
		if (pmShell == null || ecActivity == null) {
			if (pmShell != null) pmShell.setVisibility(View.GONE);
		} else {
			PlayerPM pm = getPlayerPM();
			if (LibUtils.isTablet(getActivity()) && pm != null) {
				AbstractDialogAction action = (AbstractDialogAction) ecActivity.getAction(getActivity());
			}

			pmShell.setDetails(iconID, title, percentComplete, numCoins, isLearnModeHasWrongAnswers);
			// The activity is kept in the view tag so the click handler reads it back from v.
			pmShell.setTag(ecActivity);

			pmShell.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The offline block applies only inside DialogDetailActivity, when there is no
					// connection and the dialog is not cached; other hosts always run the action.
					if (getActivity() instanceof DialogDetailActivity && //
							!NetworkHelper.verifyConnection(getActivity()) && //
							!ModelHelper.isDialogCached(getActivity(), ((DialogDetailActivity) getActivity()).getDialogId())) {
						Toast.makeText(getActivity(), getString(R.string.loading_error_general), Toast.LENGTH_SHORT).show();
					} else {
						doAction(getActivity(), (Models.ECActivity) v.getTag());
					}
				}
			});
		}
	}

	private void setSpeakGrade() {
		// A grade is shown only once speak is complete; otherwise it is cleared with null.
		if (activityHolder.isSpeakComplete())
			speak.setSpeakGrade(getSpeakGrade());
		else
			speak.setSpeakGrade(null);
	}

	public String getSpeakGrade() {
		return Progress.getLetterGrade(getActivity(), activityHolder.getSpeak());
	}


	//**********************************************************
	//**********************Init Video Properties***************
	//**********************************************************

	private void initDetails(Models.Dialog dialog) {
		Activity a = getActivity();
		TextView videoTitle = (TextView) a.findViewById(R.id.video_title);
		TextView videoDifficultyLevel = (TextView) a.findViewById(R.id.video_difficulty);
		ImageView videoDifficultyIcon = (ImageView) a.findViewById(R.id.difficultyIcon);
		TextView videoViews = (TextView) a.findViewById(R.id.video_views);
		TextView videoDuration = (TextView) a.findViewById(R.id.video_duration);
		// The divider is set only when difficulty is shown, so the views text reads " |  " plus
		// the count after the difficulty, and the bare count otherwise.
		String viewsDivider = "";

		videoTitle.setText(dialog.getName());
		videoTitle.setSelected(true);
		// The duration string is parsed to a long and then formatted back for display.
		videoDuration.setText(ECStringUtils.formatTime(ECStringUtils.parseStringTimeToLong(dialog.getDuration())));

		if (Config.isShowDifficultyLevel(getActivity())) {
			videoDifficultyLevel.setText(ECStringUtils.getDifficultyString(a, dialog.getDifficulty()));
			videoDifficultyIcon.setImageResource(UITools.getDifficultyDrawableRes(a, dialog.getDifficulty()));
			viewsDivider = " |  ";
		} else {
			UITools.hide(videoDifficultyLevel);
			UITools.hide(videoDifficultyIcon);
		}

		if (Config.isShowVideoViewsCount(getActivity())) {
			// The total is passed twice: once to choose the plural form and once as the format
			// argument.
			videoViews.setText(viewsDivider + //
                    a.getResources().getQuantityString(R.plurals.dialog_views, //
                            dialog.getViewCountsTotal(), dialog.getViewCountsTotal()));
		} else {
			UITools.hide(videoViews);
		}
	}

	/**
	 * Fixed, case-insensitive coin values: WATCH 10, LEARN 20, SPEAK 30, and any other name 0.
	 */
	private int getCoinPoints(String modeName) {
		if (modeName.equalsIgnoreCase("WATCH"))
			return 10;
		else if (modeName.equalsIgnoreCase("LEARN"))
			return 20;
		else if (modeName.equalsIgnoreCase("SPEAK"))
			return 30;
		else
			return 0;
	}

	//**********************************************************
	//**********************Do Action***************************
	//**********************************************************

	public void watch() {
		// Uses the holder from the last refresh; the selected mode's activity must be non-null for
		// doAction.
		doAction(getActivity(), activityHolder.getWatch());
	}

	public void learn() {
		doAction(getActivity(), activityHolder.getLearn());
	}

	public void speak() {
		doAction(getActivity(), activityHolder.getSpeak());
	}

	private void doAction(Activity context, Models.ECActivity ecActivity) {
		Log.i("TIMING1", "START VIDEO PREPARED");
		AbstractDialogAction aAction = (AbstractDialogAction) ecActivity.getAction(context);
        GA.trackEvent(
                "WLS",
                "1:Android.PlayerMode.START",
                aAction.getPlayerMode() + ":Button",
                "DialogId",
                ecActivity.getChildId()
        );

		// The pay wall applies except to dialog-watch activities; the host must then be a
		// DialogDetailActivity, which finishes with result code 2.
		if (AccountAccess.isPayWallHit(context, ecActivity.getChildId()) &&
				!ecActivity.isDialogWatch(context)) {
			((DialogDetailActivity) context).setResultAndFinish(2);
		} else {
			GA.startSpeedTracking("TimeToStartPlaying");
			// On tablets the transition animations are set to none around running the action, and
			// this activity is finished afterwards.
			if (LibUtils.isTablet(context)) {
				// just close this activity and open next
				context.overridePendingTransition(0, 0);
				aAction.run(context);
				context.overridePendingTransition(0, 0);
				context.finish();
			} else {
				aAction.run(context);
			}
		}
	}

	@UiThread
	void toastErrorMessage(Context ctx, String msg) {
		Toast.makeText(ctx,
				msg,
				Toast.LENGTH_SHORT).show();
	}

}

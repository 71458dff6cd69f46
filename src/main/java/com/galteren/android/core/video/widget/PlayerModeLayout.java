/*
 * A RelativeLayout that shows one player mode's icon, label and progress badge, and a spoken
 * grade. The @ViewById fields are filled once the ec_player_mode layout is inflated into it, as
 * PlayerModeLayout_ does in onFinishInflate, and setDetails uses them directly, so it has to be
 * called after that. setDetails sorts progress into complete, not started or started, and for each
 * shows a coin with the score when Config.getShowModePoints is true, or a plain icon with no text
 * when it is false.
 */
package com.galteren.android.core.video.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galteren.android.core.R;
import com.galteren.android.core.util.Config;
import com.galteren.android.core.util.UITools;
import com.googlecode.androidannotations.annotations.EViewGroup;
import com.googlecode.androidannotations.annotations.ViewById;

@EViewGroup(resName = "ec_player_mode")
public class PlayerModeLayout extends RelativeLayout
{
	@ViewById
	protected RelativeLayout player_mode_container;
	
	@ViewById
	protected TextView wls_text;
	
	@ViewById
	protected TextView wls_status;
	
	@ViewById
	protected ImageView wls_icon;
	
	@ViewById
	protected TextView speak_grade_text;
	
	/**
	 * Saved from the constructor and passed to Config for the points setting.
	 */
	Context _context;

	public PlayerModeLayout(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		_context = context;
	}
	
	public PlayerModeLayout(Context context) 
	{
		super(context);
		_context = context;
	}
	
	/**
	 * isLearnModeHasWrongAnswers is a nullable Boolean, and only null counts as a mode with no
	 * answers yet.
	 */
	public void setDetails(int iconID, String text, int percentComplete, int score, Boolean isLearnModeHasWrongAnswers)
	{
		wls_icon.setImageResource(iconID);
		wls_text.setText(text);
		
		// Must always take into consideration that wls_status can not have a background and text color that both have the same color
		// as the background in the player_mode_container. If that is the case then you will see an "empty" box
		
		if(percentComplete == 100) // Completed
		{
			if(Config.getShowModePoints(_context))
			{
				wls_status.setBackgroundResource(R.drawable.ec_gold_coin);
				wls_status.setTextColor(getResources().getColor(R.color.coin_text_color));
				// A score of 20 shows "+20" on the gold coin.
				wls_status.setText("+" + score);
			}
			else
			{
				wls_status.setBackgroundResource(R.drawable.ec_icon_done);
				// Clearing the text keeps a score from an earlier call from showing over the icon.
				wls_status.setText("");
			}
		}
		else if(percentComplete <= 0 && isLearnModeHasWrongAnswers == null) // Not started
		{
			if(Config.getShowModePoints(_context))
			{
				wls_status.setBackgroundResource(R.drawable.ec_grey_coin);
				wls_status.setTextColor(getResources().getColor(R.color.gray));
				wls_status.setText("" + score);
			}
			else
			{
				wls_status.setBackgroundResource(R.drawable.ec_icon_default_carat);
				wls_status.setText("");
			}
		}
		else // Started but incomplete
		{
			if(Config.getShowModePoints(_context))
			{
				wls_status.setBackgroundResource(R.drawable.ec_grey_coin);
				wls_status.setTextColor(getResources().getColor(R.color.gray));
				wls_status.setText("" + score);
			}
			else
			{
				wls_status.setBackgroundResource(R.drawable.ec_icon_learn_incomplete);
				wls_status.setText("");
			}
		}
	}
	
	public void setSpeakGrade(String grade)
	{
		if(speak_grade_text == null)
		{
			// Falls back to the activity's view tree when the field wasn't found in this layout;
			// getContext() must be an Activity or the cast throws.
			speak_grade_text = (TextView) ((Activity) getContext()).findViewById(R.id.speak_grade_text);
		}
		
		if(grade == null)
		{
			// Only null hides the grade; any other string, even an empty one, shows it.
			UITools.hide(speak_grade_text);
		}
		else
		{
			UITools.show(speak_grade_text);
			
			speak_grade_text.setText(grade);
		}
	}
}

/*
 * Compound view for one mode entry, built from the cambridge_modes layout. Its annotated view
 * fields are filled by the CambridgeModes_ subclass after inflation, and setDetails puts the icon
 * and label on them.
 */
package com.galteren.cambridgemobile.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.googlecode.androidannotations.annotations.EViewGroup;
import com.googlecode.androidannotations.annotations.ViewById;

@EViewGroup(resName = "cambridge_modes")
public class CambridgeModes extends RelativeLayout
{
	
	@ViewById
	ImageView free_icon;
	
	@ViewById
	ImageView mode_icon;
	
	@ViewById
	TextView mode_text;
	
	Context _context;


	public CambridgeModes(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		_context = context;
	}

	public CambridgeModes(Context context)
	{
		super(context);
		_context = context;
	}
	
	/**
	 * Needs the views bound first; before inflation the fields are null.
	 */
	public void setDetails(int resId, String text, boolean isAssessment)
	{	
		mode_icon.setImageResource(resId);
		mode_text.setText(text);
		if (!isAssessment)
		{
			// The free icon is only ever hidden, so a reused view stays hidden even after a later
			// call with isAssessment true.
			free_icon.setVisibility(View.GONE);
		}
		
	}
}

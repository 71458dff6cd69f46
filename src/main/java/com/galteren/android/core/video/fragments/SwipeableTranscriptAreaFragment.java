/*
 * Shows the player's transcript lines as swipeable pages, with a page indicator bound to the pager
 * that both moves it and reports page events. init(PlayerPM) has to run after onAttach and before
 * refreshLine, refreshLinePosition or setEnabled, because it builds the adapter and resolves the
 * pager and indicator those methods use. onAttach stores the host activity as the listener, and
 * init's forwarder hands every page event to it. pagePosition holds the last page pushed to the
 * indicator, so refreshLinePosition moves the indicator only when the player's position has
 * changed.
 */
package com.galteren.android.core.video.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galteren.android.core.R;
import com.galteren.android.core.util.LibUtils;
import com.galteren.android.core.video.PlayerPM;
import com.galteren.android.core.video.adapter.LineFragmentAdapter;
import com.galteren.android.core.widget.pageIndicator.IPageChangeListener;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.UiThread;

@EFragment
public class SwipeableTranscriptAreaFragment extends AbstractVideoFragment
{
	
	/**
	 * Callbacks the host activity gets for pager events; the signatures match
	 * ViewPager.OnPageChangeListener, so the forwarder in init passes each argument through
	 * unchanged.
	 */
	public interface ViewPagerOnPageChangeListener
	{
		public void onPageSelected(int position);
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);
		public void onPageScrollStateChanged(int state);
	}
	
	/**
	 * Null until init, which looks it up in the activity's layout unless it was already set.
	 */
	ViewPager pager;
	
	IPageChangeListener indicator;
	
	//The indicator used for adapter binding and page change callbacks; set to indicator in init()
	IPageChangeListener castIndicator;
	
	LineFragmentAdapter mAdapter;
	
	/**
	 * Starts at 0, so init first shows page 0, and refreshLinePosition does nothing while the
	 * player position is still 0.
	 */
	private int pagePosition = 0;
	
	/**
	 * Set from the host activity in onAttach; the forwarder built in init calls it on every page
	 * event.
	 */
	ViewPagerOnPageChangeListener viewpagerOnpageChangeListener;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View fragmentView = super.onCreateView(inflater, container, savedInstanceState);

        if (fragmentView == null)
            fragmentView = inflater.inflate(R.layout.ec_transcript_container, container, false);

        // Half-transparent black background on tablets
        if (LibUtils.isTablet(fragmentView.getContext()))
            fragmentView.setBackgroundColor(0x80000000);

        return fragmentView;
    }
    
	@UiThread
	public void refreshLine()
	{
		// Only the current line's entry is invalidated; notifyDataSetChanged then makes the pager
		// rebuild its pages.
		mAdapter.invalidateLine(playerPM.getCurrentLine().getId());
		mAdapter.notifyDataSetChanged();
		
		// In watch mode the icon index is the player position minus one, held at zero: position 3
		// gives 2 and position 0 gives 0. Outside watch mode the position is used as it is.
		castIndicator.refreshIcon(playerPM.isWatchMode() ? playerPM.getPosition() == 0 ? playerPM.getPosition() : playerPM.getPosition() - 1 : playerPM
		        .getPosition());
	}
	
	@Override
	public void init(PlayerPM pPM)
	{
		super.init(pPM);
		// A new adapter is built on each init from the lines of the PlayerPM just passed in.
		mAdapter = new LineFragmentAdapter(getFragmentManager(), getActivity(), playerPM, playerPM.getLines());
		
		//The pager and indicator live in the activity's layout, so look them up there if not set yet
		if(pager == null)
		{
			pager = (ViewPager) getActivity().findViewById(R.id.pager);
		}
		if(indicator == null)
		{
			indicator = (IPageChangeListener) getActivity().findViewById(R.id.indicator);
		}
        
        castIndicator = indicator;
        
		// The pager gets its adapter before the indicator is bound to it, and the indicator moves
		// to pagePosition only after binding, so it is bound to a pager that already has pages.
		pager.setAdapter(mAdapter);
		castIndicator.setViewPager(pager);
		castIndicator.setCurrentItem(pagePosition);
		
		//Forward page changes to the host activity
		castIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
		
			@Override
			public void onPageSelected(int position)
			{
				viewpagerOnpageChangeListener.onPageSelected(position);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
				viewpagerOnpageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
			
			@Override
			public void onPageScrollStateChanged(int state)
			{
				viewpagerOnpageChangeListener.onPageScrollStateChanged(state);
			}
		
		});
	}

	public void setEnabled(boolean enabled)
	{
		// Only the pager is enabled or disabled; the indicator is left as it is.
		pager.setEnabled(enabled);
	}

	public void refreshLinePosition()
	{
		// Repeated calls with an unchanged position do nothing. Example: pagePosition 2 and player
		// position 5 store 5 and move the indicator to page 5.
		if (pagePosition != playerPM.getPosition())
		{
			pagePosition = playerPM.getPosition();
			indicator.setCurrentItem(pagePosition);
		}
	}
	
	/*
	 * The host activity must implement ViewPagerOnPageChangeListener
	 */
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			// If the activity doesn't implement the interface, attaching fails right away, and the
			// message names the activity.
			viewpagerOnpageChangeListener = (ViewPagerOnPageChangeListener) activity;
		}
		catch(ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement ViewPagerOnPageChangeListener");
		}
	}
}

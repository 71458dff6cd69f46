package com.galteren.android.core.video.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * <h3>ViewPagerWithEnableDisable</h3>
 * <p>
 * Extends ViewPager to disable scrolling
 * </p>
 */
public class ViewPagerWithEnableDisable extends ViewPager {

    public ViewPagerWithEnableDisable(Context context, AttributeSet attributeSet){
        super(context, attributeSet);
    }

    public ViewPagerWithEnableDisable(Context context){
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // this method doesn't check if the touch event was ACTION_DOWN.

        if(this.isEnabled()){

            return super.onTouchEvent(event);
        } else {

            // When disabled the event is left unconsumed, so touches don't move the pager.
            return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // A disabled pager does not take a drag from its children either.
        return this.isEnabled() && super.onInterceptTouchEvent(event);
    }
}

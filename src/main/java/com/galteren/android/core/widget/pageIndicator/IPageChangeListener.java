/*
 * Lets a page indicator be bound to a pager, move it, pass its page events on to a listener and
 * mark one page's icon again.
 */
package com.galteren.android.core.widget.pageIndicator;

import android.support.v4.view.ViewPager;

/**
 * A page indicator bound to a ViewPager, with an icon per page.
 */
public interface IPageChangeListener {
    void setViewPager(ViewPager pager);

    void setCurrentItem(int item);

    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    void refreshIcon(int index);
}

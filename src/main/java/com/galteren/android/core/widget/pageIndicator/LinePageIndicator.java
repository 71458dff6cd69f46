/*
 * Draws one mark per pager page as text: the current page, the pages marked done, and the rest. It
 * registers itself on the pager, redraws on selection, and forwards every page event to the
 * listener set through setOnPageChangeListener. setViewPager and setOnPageChangeListener are
 * called before any page event, since draw reads the pager and each event calls the listener.
 */
package com.galteren.android.core.widget.pageIndicator;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

/**
 * A row of marks, one per page of its pager: the current page, the pages done (refreshIcon) and
 * the others. It follows the pager and hands each page event on to its listener.
 */
public class LinePageIndicator extends TextView implements IPageChangeListener, ViewPager.OnPageChangeListener {

    private static final String CURRENT = "\u25CF";
    private static final String DONE = "\u2713";
    private static final String OTHER = "\u25CB";

    private ViewPager pager;
    private ViewPager.OnPageChangeListener listener;
    /**
     * Page indices marked done; nothing removes them, so a mark lasts for the indicator's life.
     */
    private final Set<Integer> done = new HashSet<Integer>();
    private int current;

    public LinePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        pager.addOnPageChangeListener(this);
        current = pager.getCurrentItem();
        draw();
    }

    @Override
    public void setCurrentItem(int item) {
        // The pager's own selection event then updates current and redraws.
        pager.setCurrentItem(item);
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void refreshIcon(int index) {
        done.add(index);
        draw();
    }

    @Override
    public void onPageSelected(int position) {
        current = position;
        draw();
        listener.onPageSelected(position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        listener.onPageScrollStateChanged(state);
    }

    private void draw() {
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            // The current page outranks done: with 4 pages, current 1 and done {0, 1}, the text is
            // "✓ ● ○ ○".
            marks.append(i == 0 ? "" : " ").append(i == current ? CURRENT : done.contains(i) ? DONE : OTHER);
        }
        setText(marks);
    }
}

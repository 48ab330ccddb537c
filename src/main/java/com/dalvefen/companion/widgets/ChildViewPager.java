package com.dalvefen.companion.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The photo viewer's pager. It sits inside a page of the main screen's pager, which leaves a
 * horizontal swipe to this child while it can still scroll that way, so a swipe moves between
 * photos and only past the first or last one reaches the main tabs.
 */
public class ChildViewPager extends ViewPager {

    public ChildViewPager(Context context) {
        super(context);
    }

    public ChildViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

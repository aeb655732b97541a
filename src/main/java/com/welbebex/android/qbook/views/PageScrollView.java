package com.welbebex.android.qbook.views;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * The page's vertical scroller; while scrolling is off it leaves every touch to the page.
 */
public class PageScrollView extends ScrollView {
	private boolean scrollingEnabled = true;

	public PageScrollView(Context context) {
		super(context);
	}

	public void setScrollingEnabled(boolean enabled) {
		scrollingEnabled = enabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return scrollingEnabled && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return scrollingEnabled && super.onTouchEvent(ev);
	}
}

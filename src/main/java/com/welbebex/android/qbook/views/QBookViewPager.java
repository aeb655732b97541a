/*
 * A ViewPager whose swiping can be switched off with setIsScrollEnabled, leaving touches to the
 * pages.
 */
package com.welbebex.android.qbook.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * The book's pager; swiping is off while a word selection runs.
 */
public class QBookViewPager extends ViewPager {
	private boolean scrollEnabled = true;

	public QBookViewPager(Context context) {
		super(context);
	}

	public QBookViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setIsScrollEnabled(boolean enabled) {
		scrollEnabled = enabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// When disabled, the short circuit skips super, so the pager neither intercepts nor tracks
		// the gesture and children receive it.
		return scrollEnabled && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return scrollEnabled && super.onTouchEvent(ev);
	}
}

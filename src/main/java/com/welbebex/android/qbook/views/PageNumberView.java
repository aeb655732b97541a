/*
 * Shows a page number in dark grey, centred across the full width of its parent.
 */
package com.welbebex.android.qbook.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Shows the page number across the page, at its bottom (or top).
 */
public class PageNumberView extends TextView {
	public PageNumberView(Context context, int pageNumber, boolean bottom) {
		super(context);
		setText(String.valueOf(pageNumber));
		setTextColor(Color.DKGRAY);
		setGravity(Gravity.CENTER_HORIZONTAL);
		// FrameLayout parameters, so the top or bottom gravity applies inside a FrameLayout; full
		// width lets the centred text sit mid-page.
		setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, bottom ? Gravity.BOTTOM : Gravity.TOP));
	}
}

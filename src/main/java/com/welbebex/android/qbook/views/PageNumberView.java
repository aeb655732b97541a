package com.welbebex.android.qbook.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Shows the page number at the bottom of the page.
 */
public class PageNumberView extends TextView {
	public PageNumberView(Context context, int pageNumber, boolean bottom) {
		super(context);
		setText(String.valueOf(pageNumber));
		setTextColor(Color.DKGRAY);
		setGravity(Gravity.CENTER_HORIZONTAL | (bottom ? Gravity.BOTTOM : Gravity.TOP));
	}
}

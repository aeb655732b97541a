package com.welbebex.android.qbook.views;

import android.content.Context;
import android.view.View;

import com.welbebex.android.qbook.storage.Element;

/**
 * A type 100 button. TODO (views)
 */
public class ButtonView extends View implements View.OnClickListener {
	public ButtonView(Context context, Element element) {
		super(context);
	}

	public void startAnimating() { }
	public void stopAnimating() { }

	@Override
	public void onClick(View v) { }
}

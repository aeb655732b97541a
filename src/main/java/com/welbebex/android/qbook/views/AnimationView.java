package com.welbebex.android.qbook.views;

import android.content.Context;
import android.view.View;

import com.welbebex.android.qbook.storage.Element;

/**
 * A type 2 frame animation. TODO (views)
 */
public class AnimationView extends View implements View.OnClickListener {
	private final Element element;

	public AnimationView(Context context, Element element, double delay) {
		super(context);
		this.element = element;
	}

	public void play() { }
	public void stop() { }
	public boolean isStopped() { return true; }
	public boolean isAutoPlay() { return false; }
	public String getIdentifier() { return element.getName(); }

	@Override
	public void onClick(View v) { play(); }
}

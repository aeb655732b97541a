package com.welbebex.android.qbook.views;

import android.content.Context;
import android.view.View;

/**
 * A transparent tap area over a type 502 toggle: its element name, whether it is selected and
 * the scheduled second tap.
 */
public class TapTarget extends View {
	public String name;
	public boolean selected = false;
	public Runnable autoPlayTask;

	public TapTarget(Context context) {
		super(context);
	}
}

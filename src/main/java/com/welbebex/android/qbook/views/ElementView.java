package com.welbebex.android.qbook.views;

import android.content.Context;
import android.view.View;

import com.welbebex.android.qbook.storage.Element;

/**
 * A transparent tap area over an element.
 */
public class ElementView extends View {
	public final Element element;

	public ElementView(Context context, Element element) {
		super(context);
		this.element = element;
	}
}

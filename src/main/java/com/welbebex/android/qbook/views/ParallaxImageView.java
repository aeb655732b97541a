package com.welbebex.android.qbook.views;

import android.content.Context;

import com.welbebex.android.qbook.storage.Asset;

/**
 * An image that shifts with the device tilt or page scroll. TODO (views)
 */
public class ParallaxImageView extends AssetImageView {
	public ParallaxImageView(Context context, Asset asset) {
		super(context, asset);
	}

	public void setParallaxIntensity(int intensity) { }
}

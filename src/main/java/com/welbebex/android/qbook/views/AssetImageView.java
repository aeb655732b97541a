package com.welbebex.android.qbook.views;

import android.content.Context;
import android.widget.ImageView;

import com.welbebex.android.qbook.storage.Asset;

/**
 * An image asset of the book. TODO (views)
 */
public class AssetImageView extends ImageView {
	public AssetImageView(Context context, Asset asset) {
		super(context);
	}

	public AssetImageView(Context context, Asset normal, Asset selected) {
		super(context);
	}

	public void toggle() { }
}

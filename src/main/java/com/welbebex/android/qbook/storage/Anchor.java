package com.welbebex.android.qbook.storage;

/**
 * A viewport rectangle of a page; its name is the viewport's identifier.
 */
public class Anchor extends Marker implements ViewPort {
	public Anchor(int id, String identifier, String pageName, double x, double y, double width, double height) {
		super(id, identifier, x, y, width, height, 0);
	}
}

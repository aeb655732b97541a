package com.welbebex.android.qbook.storage;

/**
 * A named point of a page to scroll to; Anchor is the one that Page loads.
 */
public interface ViewPort {
	String getName();

	double getX();

	double getY();
}

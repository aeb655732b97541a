package com.welbebex.android.qbook.storage;

import java.io.Serializable;

/**
 * The event of a page: the text block that takes it.
 */
public class PageEvent implements Serializable {
	private final int elementId;

	public PageEvent(int elementId) {
		this.elementId = elementId;
	}

	public int getElementId() {
		return elementId;
	}
}

package com.welbebex.android.qbook.storage;

import java.io.Serializable;

/**
 * A property value of an element: a link, a command word or a name.
 */
public class Property implements Serializable {
	private final String value;

	public Property(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}

package com.welbebex.android.qbook.storage;

import java.io.Serializable;

/**
 * Base of the media taken from a book database, known by its asset id.
 */
public class SoundCue implements Serializable {
	protected final int id;

	public SoundCue(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}
}

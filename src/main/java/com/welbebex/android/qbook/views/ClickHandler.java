package com.welbebex.android.qbook.views;

import com.welbebex.android.qbook.storage.Word;

/**
 * A timed word of a text block; a tap on the word plays it.
 */
public class ClickHandler {
	public Word target;

	public ClickHandler(Word target) {
		this.target = target;
	}

	public void onClick(TextBlockView view) {
		// TODO (views)
	}
}

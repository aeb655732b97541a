package com.welbebex.android.qbook.storage;

/**
 * A word of a text block: its rectangle on the page and its place in the block text.
 */
public class Word extends Marker {
	public int type;
	private final int textStart;
	private final int textLength;
	private final Element textBlock;

	public Word(int id, int type, String text, double x, double y, double width, double height,
			int textStart, int textLength, Element textBlock) {
		super(id, text, x, y, width, height, 0);
		this.type = type;
		this.textStart = textStart;
		this.textLength = textLength;
		this.textBlock = textBlock;
	}

	public String getText() {
		return name;
	}

	public int getTextStart() {
		return textStart;
	}

	public int getTextLength() {
		return textLength;
	}

	public Element getTextBlock() {
		return textBlock;
	}
}

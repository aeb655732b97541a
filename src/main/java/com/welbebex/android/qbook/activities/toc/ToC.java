package com.welbebex.android.qbook.activities.toc;

/**
 * An entry of the table of contents: its title, the page it opens and its language.
 */
public class ToC {
	private final String title;
	private final int pageNumber;
	private final String languageCode;

	public ToC(String title, int pageNumber, String languageCode) {
		this.title = title;
		this.pageNumber = pageNumber;
		this.languageCode = languageCode;
	}

	public String getTitle() {
		return title;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public String getLanguageCode() {
		return languageCode;
	}

	@Override
	public String toString() {
		return title;
	}
}

package com.welbebex.android.qbook.qbookquiz;

/**
 * A word of the pool of a words question.
 */
public class QuizQuestionWord {
	String word;

	public String getWord() {
		return word;
	}
}

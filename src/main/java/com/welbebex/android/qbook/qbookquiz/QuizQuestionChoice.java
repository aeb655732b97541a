package com.welbebex.android.qbook.qbookquiz;

/**
 * An answer of a multiple choice question and whether it is the right one.
 */
public class QuizQuestionChoice {
	String text;
	boolean correct;

	public String getText() {
		return text;
	}

	public boolean getCorrect() {
		return correct;
	}
}

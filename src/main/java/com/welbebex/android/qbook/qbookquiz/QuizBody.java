/*
 * Groups the list of quiz questions with the QuizRule that governs them, as plain fields with
 * getters and setters.
 */
package com.welbebex.android.qbook.qbookquiz;

import java.util.List;

public class QuizBody {
	List<QuizQuestion> questions;

	QuizRule rule;

	public List<QuizQuestion> getQuestions() {
		return questions;
	}

	public QuizRule getRule() {
		return rule;
	}

	public void setQuestions(List<QuizQuestion> questions) {
		this.questions = questions;
	}

	public void setRule(QuizRule rule) {
		this.rule = rule;
	}
}

/*
 * Holds the state of one quiz run: category, current and maximum level, the question list and the
 * correct and wrong counters. It does no validation, so callers keep the counters consistent
 * through the setters.
 */
package com.welbebex.android.qbook.qbookquiz;

import java.util.List;

public class QuizGame {
	int category;
	int level;
	int maxLevel;
	
	public int getCategory() {
		return category;
	}

	public int getLevel() {
		return level;
	}

	public int getMaxLevel() {
		return maxLevel;
	}

	public List<QuizQuestion> getQuestions() {
		return questions;
	}

	/**
	 * Derived on each call rather than stored, so it tracks both setters. For example, 3 correct
	 * and 2 wrong give 5.
	 */
	public int getTotalAnswered(){
		return totalWrong + totalCorrect;
	}
	public int getTotalCorrect() {
		return totalCorrect;
	}

	public int getTotalQuestionsSet() {
		return totalQuestionsSet;
	}

	public int getTotalWrong() {
		return totalWrong;
	}

	List<QuizQuestion> questions;

	int totalCorrect;

	int totalQuestionsSet;

	int totalWrong;

	public void setCategory(int category) {
		this.category = category;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setMaxLevel(int maxLevel) {
		this.maxLevel = maxLevel;
	}

	public void setQuestions(List<QuizQuestion> questions) {
		this.questions = questions;
	}
	
	public void setTotalCorrect(int totalCorrect) {
		this.totalCorrect = totalCorrect;
	}
	public void setTotalQuestionsSet(int totalQuestionsSet) {
		this.totalQuestionsSet = totalQuestionsSet;
	}
	public void setTotalWrong(int totalWrong) {
		this.totalWrong = totalWrong;
	}
	
}

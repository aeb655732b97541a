/*
 * Holds the settings for building a question set: how many questions go in a set, whether lower
 * levels are included, and a score threshold. The values are only stored and returned here.
 */
package com.welbebex.android.qbook.qbookquiz;

public class QuizRule {
	int numberOfQuestionsInSet;
	boolean includeLowerLevel;
	int scoreThreshold;
	
	public boolean getIncludeLowerLevel() {
		return includeLowerLevel;
	}
	public int getNumberOfQuestionsInSet() {
		return numberOfQuestionsInSet;
	}
	public int getScoreThreshold() {
		return scoreThreshold;
	}
	public void setIncludeLowerLevel(boolean includeLowerLevel) {
		this.includeLowerLevel = includeLowerLevel;
	}
	public void setNumberOfQuestionsInSet(int numberOfQuestionsInSet) {
		this.numberOfQuestionsInSet = numberOfQuestionsInSet;
	}
	public void setScoreThreshold(int scoreThreshold) {
		this.scoreThreshold = scoreThreshold;
	}
	
	
}

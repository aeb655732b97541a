/*
 * Pairs a word with its matching answer string as a plain data holder.
 */
package com.welbebex.android.qbook.qbookquiz;

public class QuizQuestionPair {
	String word;
	String answer;
	
	public String getAnswer() {
		return answer;
	}
	
	public String getWord() {
		return word;
	}
	public void setAnswer(String answer) {
		this.answer = answer;
	}
	public void setWord(String word) {
		this.word = word;
	}
}

/*
 * Holds a single quiz question: its text, level, category, the messages shown for a correct or
 * incorrect reply, a numeric type and an answer string. It also has three optional lists for
 * choices, pairs and words. Nothing here links the type value to the list that is filled, so
 * callers decide which fields apply. The list setters are named setQuestionChoices,
 * setQuestionPairs and setQuestionWords, while their getters are getChoices, getPairs and
 * getWords.
 */
package com.welbebex.android.qbook.qbookquiz;

import java.util.List;

public class QuizQuestion {
	String question;
	
	int level;
	
	int category;
	
	String messageCorrect;
	String messageIncorrect;
	
	int type;

	List<QuizQuestionChoice> choices;

	String answer;
	
	List<QuizQuestionPair> pairs;
	
	List<QuizQuestionWord> words;

	public String getAnswer() {
		return answer;
	}

	public int getCategory() {
		return category;
	}

	public List<QuizQuestionChoice> getChoices() {
		return choices;
	}

	public int getLevel() {
		return level;
	}

	public String getMessageCorrect() {
		return messageCorrect;
	}

	public String getMessageIncorrect() {
		return messageIncorrect;
	}

	public List<QuizQuestionPair> getPairs() {
		return pairs;
	}

	public String getQuestion() {
		return question;
	}

	public int getType() {
		return type;
	}
	public List<QuizQuestionWord> getWords() {
		return words;
	}
	
	public void setAnswer(String answer) {
		this.answer = answer;
	}
	
	public void setCategory(int category) {
		this.category = category;
	}
	public void setLevel(int level) {
		this.level = level;
	}
	public void setMessageCorrect(String messageCorrect) {
		this.messageCorrect = messageCorrect;
	}
	public void setMessageIncorrect(String messageIncorrect) {
		this.messageIncorrect = messageIncorrect;
	}
	public void setQuestion(String question) {
		this.question = question;
	}
	/**
	 * Read back through getChoices.
	 */
	public void setQuestionChoices(List<QuizQuestionChoice> choices) {
		this.choices = choices;
	}
	public void setQuestionPairs(List<QuizQuestionPair> pairs) {
		this.pairs = pairs;
	}
	public void setQuestionWords(List<QuizQuestionWord> words) {
		this.words = words;
	}
	public void setType(int type) {
		this.type = type;
	}
}

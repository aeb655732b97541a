/*
 * Inflates a drop area and a question label, both buttons, into this LinearLayout, and tracks the
 * answer placed in the drop area. setAnswer records whether an answer is present and whether it
 * equals the correct answer given at construction, and it switches both backgrounds between the
 * selected and initial styles. showAnswer later recolours both buttons from the correctness flag
 * stored by the last setAnswer call.
 */
package com.welbebex.android.qbook.qbookquiz;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;

import com.welbebex.android.qbook.KPMG0001.R;

public class DroppableQuizView extends LinearLayout {

	/**
	 * Both flags stay false until setAnswer is called.
	 */
	private boolean mIsAnswered = false;
	private boolean mIsAnsweredCorrect = false;
	private String mCorrectAnswer = "";
	private Button mDroppableArea;
	private Button mQuestion;
	private DraggableQuizView mSnappedDraggableQuizView;

	public DroppableQuizView(Context context, AttributeSet attrs, String correctAnswer) {
		super(context, attrs);

		LayoutInflater inflater;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.droppable_quiz_view, this, true);

		mDroppableArea = findViewById(R.id.btnDropArea);
		mQuestion = findViewById(R.id.btnQuestion);

		mCorrectAnswer = correctAnswer;
	}

	public boolean IsAnswered() {
		return mIsAnswered;
	}

	public boolean IsAnsweredCorrect() {
		return mIsAnsweredCorrect;
	}

	public Button getDroppableArea() {
		return mDroppableArea;
	}

	public DraggableQuizView getSnappedDraggableQuizView() {
		return mSnappedDraggableQuizView;
	}

	/**
	 * An empty string clears the answer and restores the initial backgrounds. A null text throws
	 * on the first equals call. If the correct answer is itself empty, clearing counts as correct
	 * while still reporting unanswered.
	 */
	public void setAnswer(String text) {
		mIsAnswered = !text.equals("");
		mDroppableArea.setText(text);
		mIsAnsweredCorrect = text.equals(mCorrectAnswer);
		if (!text.equals("")) {
			mDroppableArea.setBackgroundResource(R.drawable.quiz_answerbox_selected);
			mQuestion.setBackgroundResource(R.drawable.quiz_answerbox_selected);
		} else {
			mDroppableArea.setBackgroundResource(R.drawable.quiz_answer_box_initial);
			mQuestion.setBackgroundResource(R.drawable.quiz_answer_box_initial);
		}
	}

	public void setQuestion(String text) {
		mQuestion.setText(text);
	}

	public void setSnappedDraggableQuizView(DraggableQuizView snappedDraggableQuizView) {
		mSnappedDraggableQuizView = snappedDraggableQuizView;
	}
	
	/**
	 * Relies on the flag from the most recent setAnswer, so a box that was never answered is shown
	 * with the incorrect style.
	 */
	public void showAnswer(){
		mDroppableArea.setTextColor(Color.WHITE);
		mQuestion.setTextColor(Color.WHITE);
		if (mIsAnsweredCorrect){
			mDroppableArea.setBackgroundResource(R.drawable.quiz_answerbox_filled_correct);
			mQuestion.setBackgroundResource(R.drawable.quiz_answerbox_filled_correct);
		}else{
			mDroppableArea.setBackgroundResource(R.drawable.quiz_answerbox_filled_incorrect);
			mQuestion.setBackgroundResource(R.drawable.quiz_answerbox_filled_incorrect);
		}
	}
}

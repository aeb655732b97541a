/*
 * Inflates a layout holding three background image parts and a text view into this RelativeLayout,
 * then colours those parts by comparing the shown text with an expected correct text. It also
 * keeps a link to another DraggableQuizView it is snapped to, and computes a pixel width from the
 * length of the text. Call setCorrectText before IsCorrect or UpdateCorrectState. Until then
 * mCorrectText is null, and String.equals(null) is false, so the view counts as incorrect.
 */
package com.welbebex.android.qbook.qbookquiz;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welbebex.android.qbook.KPMG0001.R;

public class DraggableQuizView extends RelativeLayout {
	private ImageView mLeftPart, mRightPart, mMiddlePart;
	private TextView mTextview;
	private String mCorrectText;
	/**
	 * Only stored and returned here; this class never reads it.
	 */
	private DraggableQuizView mSnappedDraggableQuizView;
	private Context mContext;
	
	public DraggableQuizView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing true attaches the inflated children to this view, which is what lets the
		// findViewById calls below find them.
		inflater.inflate(R.layout.draggable_quiz_view, this, true);
		
		mLeftPart = findViewById(R.id.btnPartLeft);
		mRightPart = findViewById(R.id.btnPartRight);
		mMiddlePart = findViewById(R.id.btnPartMiddle);
		mTextview = findViewById(R.id.txtView);
		
		// Kept for the dp-to-pixel conversion in getTargetSize.
		mContext = context;
	}

	public boolean IsCorrect() {
		return mTextview.getText().toString().equals(mCorrectText);
	}

	public void UpdateCorrectState() {
		if (IsCorrect()) {
			mLeftPart.setBackgroundResource(R.drawable.btn_quiz_left_correct);
			mRightPart.setBackgroundResource(R.drawable.btn_quiz_right_correct);
			mMiddlePart.setBackgroundResource(R.drawable.btn_quiz_middle_correct);
		} else {
			mLeftPart.setBackgroundResource(R.drawable.btn_quiz_left_incorrect);
			mRightPart.setBackgroundResource(R.drawable.btn_quiz_right_incorrect);
			mMiddlePart.setBackgroundResource(R.drawable.btn_quiz_middle_incorrect);
		}
	}

	public String getCorrectText() {
		return mCorrectText;
	}

	public DraggableQuizView getSnappedDraggableQuizView() {
		return mSnappedDraggableQuizView;
	}
	
	/**
	 * Width in dp depends on the text length. One character gives 60, two or three give 75, and
	 * any other length gives 15 per character. So an empty text gives 0 dp, length 4 gives 60 dp
	 * and length 6 gives 90 dp. The result is converted to pixels before it is returned.
	 */
	public int getTargetSize(){
		int widthInDP = 0;
		int length = mTextview.getText().length();
		if (length == 1){
			widthInDP = 15 * 4;
		}
		else  if (length >=2 && length <= 3){
			widthInDP = 15 * 5;
		}
		else{
			widthInDP = 15 * length;
		}
		return QBookUtils.dpToPx(mContext, widthInDP);
	}

	public String getText() {
		return mTextview.getText().toString();
	}

	public void setCorrectText(String mCorrectText) {
		this.mCorrectText = mCorrectText;
	}

	public void setSnappedDraggableQuizView(DraggableQuizView snappedDraggableQuizView) {
		this.mSnappedDraggableQuizView = snappedDraggableQuizView;
	}

	public void setText(String text) {
		mTextview.setText(text);
	}

}

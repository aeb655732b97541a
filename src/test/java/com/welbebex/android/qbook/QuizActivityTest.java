package com.welbebex.android.qbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.welbebex.android.qbook.KPMG0001.R;
import com.welbebex.android.qbook.activities.QuizActivity;
import com.welbebex.android.qbook.qbookquiz.DraggableQuizView;
import com.welbebex.android.qbook.qbookquiz.DroppableQuizView;
import com.welbebex.android.qbook.qbookquiz.QuizBody;
import com.welbebex.android.qbook.qbookquiz.QuizGame;
import com.welbebex.android.qbook.qbookquiz.QuizQuestion;
import com.welbebex.android.qbook.qbookquiz.QuizRule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QuizActivityTest {
    private QBookApplication app;
    private QuizActivity activity;

    /** Opens the quiz as BookMainActivity.openQuiz does: startQuiz, then QuizActivity. */
    private void open(int category) {
        app = QBookApplication.getInstance();
        app.startQuiz(category);
        activity = Robolectric.buildActivity(QuizActivity.class).setup().get();
    }

    private QuizQuestion question() {
        return app.quizGame.getQuestions().get(app.quizGame.getTotalAnswered());
    }

    private void answerChoice(boolean right) {
        List<Boolean> correct = new ArrayList<>();
        question().getChoices().forEach(c -> correct.add(c.getCorrect()));
        ViewGroup choices = activity.findViewById(R.id.normalQuestionContainer);
        choices.getChildAt(1 + correct.indexOf(right)).performClick();   // child 0 is the question text
        activity.findViewById(R.id.btnSubmit).performClick();
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Clicks a button of the latest dialog; the dialog delivers the click through the looper. */
    private void press(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void dragEvent(View view, int action) {
        Object info = ReflectionHelpers.getField(view, "mListenerInfo");
        View.OnDragListener listener = ReflectionHelpers.getField(info, "mOnDragListener");
        listener.onDrag(view, DragEventBuilder.newBuilder().setAction(action).build());
    }

    /** A drag as the framework runs it: touch starts it (if the view can be dragged), drop, end. */
    private void drag(View from, View to) {
        View.OnTouchListener touch = shadowOf(from).getOnTouchListener();
        if (touch == null) {
            return;
        }
        touch.onTouch(from, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        dragEvent(to, DragEvent.ACTION_DROP);
        dragEvent(pool(), DragEvent.ACTION_DRAG_ENDED);
    }

    /** Outside every row and slot: the drop returns the item to the pool. */
    private View pool() {
        return activity.findViewById(R.id.mainContainer);
    }

    private DraggableQuizView poolWord(String text) {
        ViewGroup pool = activity.findViewById(R.id.flexBoxLayout);
        for (int i = 0; i < pool.getChildCount(); i++) {
            DraggableQuizView word = (DraggableQuizView) pool.getChildAt(i);
            if (word.getText().equals(text)) {
                return word;
            }
        }
        throw new AssertionError(text);
    }

    private DroppableQuizView row(String word) {
        ViewGroup rows = activity.findViewById(R.id.droppableContainer);
        for (int i = 0; i < rows.getChildCount(); i++) {
            DroppableQuizView row = (DroppableQuizView) rows.getChildAt(i);
            if (((Button) row.findViewById(R.id.btnQuestion)).getText().toString().equals(word)) {
                return row;
            }
        }
        throw new AssertionError(word);
    }

    private DraggableQuizView slot(int index) {
        return (DraggableQuizView) ((ViewGroup) activity.findViewById(R.id.droppableContainer)).getChildAt(2 * index);
    }

    private void assertJudgedRight() {
        assertTrue(visible(R.id.correctResultContainer));
        assertFalse(visible(R.id.wrongResultContainer));
        assertEquals(1, app.quizGame.getTotalCorrect());
    }

    @Test
    public void rightThenWrongChoiceFailsTheLevel() {
        open(1);
        String[] messages = question().getMessageCorrect().split("-");
        answerChoice(true);
        assertTrue(visible(R.id.correctResultContainer));
        assertEquals(messages[0], ((TextView) activity.findViewById(R.id.txtResultTitle)).getText().toString());
        assertEquals(messages[1], ((TextView) activity.findViewById(R.id.txtResultSubtitle)).getText().toString());
        assertTrue(visible(R.id.btnNext));

        activity.findViewById(R.id.btnNext).performClick();
        String incorrect = question().getMessageIncorrect();
        answerChoice(false);
        assertTrue(visible(R.id.wrongResultContainer));
        assertEquals(incorrect, ((TextView) activity.findViewById(R.id.txtWrongResultTitle)).getText().toString());
        assertEquals(1, app.quizGame.getTotalWrong());

        assertEquals("Failed to pass level", shadowOf(dialog()).getTitle().toString());
        assertEquals("Try again", dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, app.quizGame.getLevel());
        assertEquals(0, app.quizGame.getTotalAnswered());
        assertTrue(visible(R.id.btnSubmit));
    }

    @Test
    public void passedSetOffersNextLevelThenTryAgainAtTheLast() {
        open(1);
        answerChoice(true);
        activity.findViewById(R.id.btnNext).performClick();
        answerChoice(true);
        assertEquals("Congratulation!", shadowOf(dialog()).getTitle().toString());
        assertEquals("You passed level 1. \n Score 2/2.", shadowOf(dialog()).getMessage().toString());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, app.quizGame.getLevel());
        assertEquals(0, app.quizGame.getTotalAnswered());
        assertTrue(visible(R.id.dragQuestionContainer));
        assertEquals("Animals (Lv. 2)", ((TextView) activity.findViewById(R.id.txtTitle)).getText().toString());

        app.prepareQuiz(2, 2);
        open(2);
        answerChoice(true);
        assertEquals("Try again", dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, app.quizGame.getLevel());
        assertEquals(0, app.quizGame.getTotalAnswered());
        assertFalse(visible(R.id.correctResultContainer));
    }

    @Test
    public void exitDialogCancelsOrCloses() {
        open(1);
        activity.findViewById(R.id.btnExit).performClick();
        assertEquals("Do you wish to exit?", shadowOf(dialog()).getTitle().toString());
        assertFalse(shadowOf(dialog()).isCancelable());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog().isShowing());
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.btnExit).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pairsPlacedMovedAndTakenBackAreJudgedRight() {
        app = QBookApplication.getInstance();
        app.prepareQuiz(1, 2);
        open(1);
        drag(poolWord("Puppy"), row("Cat"));
        drag(row("Cat").getDroppableArea(), row("Dog"));   // moved into its right row
        drag(row("Cat").getDroppableArea(), pool());       // the emptied row holds nothing to drag
        drag(poolWord("Kitten"), row("Cat"));
        drag(row("Cat").getDroppableArea(), pool());       // a right answer taken back
        assertEquals(View.VISIBLE, poolWord("Kitten").getVisibility());
        drag(poolWord("Kitten"), row("Cat"));
        drag(poolWord("Calf"), row("Cow"));

        activity.findViewById(R.id.btnSubmit).performClick();
        assertJudgedRight();
    }

    @Test
    public void wordsPlacedMovedAndTakenBackAreJudgedRight() {
        open(2);   // slots: grass, is, green
        drag(poolWord("is"), slot(1));
        drag(slot(1), slot(0));       // moved out of its right slot
        drag(slot(0), slot(1));       // and back into it
        drag(slot(0), slot(2));       // the emptied slot holds nothing to drag
        drag(poolWord("grass"), slot(0));
        drag(slot(0), pool());        // taken back
        assertEquals(View.VISIBLE, poolWord("grass").getVisibility());
        drag(poolWord("grass"), slot(0));
        drag(poolWord("green"), slot(2));

        activity.findViewById(R.id.btnSubmit).performClick();
        assertJudgedRight();
    }

    @Test
    public void prepareQuizSelectsTheLevelSetAsideForStartQuiz() {
        open(1);
        QuizGame current = app.quizGame;
        QuizRule rule = ((QuizBody) ReflectionHelpers.getField(app, "quiz")).getRule();

        app.prepareQuiz(1, 2);
        assertSame(current, app.quizGame);
        app.startQuiz(1);
        assertGame(1, 2, 1, 2);

        app.startQuiz(1);                  // nothing prepared: the category's current level
        assertGame(1, 2, 1, 2);
        app.prepareQuiz(1, 2);
        app.startQuiz(2);                  // prepared for another category
        assertGame(2, 1, 1, 1);

        rule.setIncludeLowerLevel(true);
        rule.setNumberOfQuestionsInSet(5);
        app.prepareQuiz(1, 2);
        app.startQuiz(1);
        assertGame(1, 2, 3, 1);
        rule.setNumberOfQuestionsInSet(2);
        app.prepareQuiz(1, 2);
        app.startQuiz(1);
        assertGame(1, 2, 2, 1);
    }

    private void assertGame(int category, int level, int count, int lowestLevel) {
        QuizGame game = app.quizGame;
        assertEquals(category, game.getCategory());
        assertEquals(level, game.getLevel());
        assertEquals(2, game.getMaxLevel());
        assertEquals(count, game.getQuestions().size());
        assertEquals(count, game.getTotalQuestionsSet());
        assertEquals(0, game.getTotalAnswered());
        int lowest = level;
        for (QuizQuestion q : game.getQuestions()) {
            assertEquals(category, q.getCategory());
            assertTrue(q.getLevel() <= level);
            lowest = Math.min(lowest, q.getLevel());
        }
        assertEquals(lowestLevel, lowest);
    }
}

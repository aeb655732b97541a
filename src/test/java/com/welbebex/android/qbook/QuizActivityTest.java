/*
 * Drives the quiz screen under Robolectric, either opened straight after the application's
 * startQuiz or reached from the book by a launcher start, a swipe to page 2 and a tap on a page
 * link. Helpers turn views into window coordinates and send real touch and drag events through the
 * decor view, idling the main looper between events so posted work runs. Every assertion reads
 * state from the application's shared quizGame: the question index (getTotalAnswered), the level
 * and the counts. The tests cover choice answers and the level dialogs, the exit dialog,
 * drag-and-drop pairs and word slots, and how prepareQuiz picks the level and question set used by
 * the next startQuiz.
 */
package com.welbebex.android.qbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.welbebex.android.qbook.KPMG0001.R;
import com.welbebex.android.qbook.activities.BookMainActivity;
import com.welbebex.android.qbook.activities.QuizActivity;
import com.welbebex.android.qbook.qbookquiz.DraggableQuizView;
import com.welbebex.android.qbook.qbookquiz.DroppableQuizView;
import com.welbebex.android.qbook.qbookquiz.QuizBody;
import com.welbebex.android.qbook.qbookquiz.QuizGame;
import com.welbebex.android.qbook.qbookquiz.QuizQuestion;
import com.welbebex.android.qbook.qbookquiz.QuizRule;
import com.welbebex.android.qbook.storage.Element;
import com.welbebex.android.qbook.views.PageFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerGlobal;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The fixed 320x470 dp screen sets the window coordinates that every touch, drop and overlap check
 * relies on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h470dp")
public class QuizActivityTest {
    /**
     * The process-wide application; tests read and change its quizGame and its prepared level
     * directly.
     */
    private QBookApplication app;
    /**
     * The quiz screen under test, replaced each time open or openFromBook runs.
     */
    private QuizActivity activity;

    /** Opens the quiz as BookMainActivity.openQuiz does: startQuiz, then QuizActivity. */
    private void open(int category) {
        app = QBookApplication.getInstance();
        // The game is set up before the activity is built; setup() then takes the activity through
        // create, start and resume.
        app.startQuiz(category);
        activity = Robolectric.buildActivity(QuizActivity.class).setup().get();
    }

    private QuizQuestion question() {
        // The current question is the one at index getTotalAnswered: question 0 before any answer,
        // question 1 after one.
        return app.quizGame.getQuestions().get(app.quizGame.getTotalAnswered());
    }

    private void answerChoice(boolean right) {
        // The correct flags are collected in the same order as the choice views that follow the
        // question text. With flags [false, true, false], right=true gives index 1, so child 2 is
        // clicked.
        List<Boolean> correct = new ArrayList<>();
        question().getChoices().forEach(c -> correct.add(c.getCorrect()));
        ViewGroup choices = activity.findViewById(R.id.normalQuestionContainer);
        choices.getChildAt(1 + correct.indexOf(right)).performClick();   // child 0 is the question text
        activity.findViewById(R.id.btnSubmit).performClick();
    }

    private boolean visible(int id) {
        // Only VISIBLE counts: INVISIBLE and GONE both read as not shown.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private AlertDialog dialog() {
        // This is the most recently shown alert dialog, even after it is dismissed.
        // exitDialogCancelsOrCloses checks isShowing on it after a press.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Clicks a button of the latest dialog; the dialog delivers the click through the looper. */
    private void press(int button) {
        dialog().getButton(button).performClick();
        // Without this idle, the button's listener would not have run before the next assertion
        // reads the game.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int[] centre(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // A view at window position (20, 100), 80 wide and 40 high, gives the point (60, 120).
        return new int[]{at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2};
    }

    /** Touches the window where the view shows, as a finger does. */
    private static void touch(Activity on, int x, int y, int... actions) {
        for (int action : actions) {
            // Events go to the decor view, so the window's own hit-testing picks whatever view
            // lies at the point. Each event has down time 0 and the current uptime as its event
            // time.
            on.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
            // 16 ms of looper time per event, about one frame, lets posted and short-delayed work
            // fire between DOWN, the MOVEs and UP.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /** Waits, in 16 ms frames, for the book's page to be built and scrolled into place. */
    private static PageFragment page(BookMainActivity book, int number) throws InterruptedException {
        // At most 1000 tries, each with 16 ms of looper time and a 10 ms real sleep; if the page
        // never settles, an AssertionError names it.
        for (int i = 0; i < 1000; i++) {
            book.pager.computeScroll();   // Robolectric draws no frame: run the pager's scroll as one would
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            for (Fragment f : book.getSupportFragmentManager().getFragments()) {
                PageFragment p = (PageFragment) f;
                // Page n sits at (n - 1) pager widths, so for a pager W pixels wide, page 2 is
                // settled only at scrollX W. The page's number must also match and its loader must
                // have finished.
                if (p.getPage().getPageNumber() == number && p.isPageReady() && book.pager.getScrollX() == (number - 1) * book.pager.getWidth()) {
                    // One more frame, so views posted once the page is ready are laid out before
                    // the caller measures them.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
                    return p;
                }
            }
            // The real sleep gives the page's loader, which runs off the looper, time to finish.
            Thread.sleep(10);
        }
        throw new AssertionError("page " + number);
    }

    /** As a reader does: the app from its launcher, a swipe to page 2, a tap on the quiz link. */
    private void openFromBook(String link) throws Exception {
        app = QBookApplication.getInstance();
        // The package manager's launch intent names the launcher activity, so the test starts the
        // class a launcher would.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        BookMainActivity book = (BookMainActivity) Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Page 1 must be settled before the swipe, so the touches meet a laid-out pager.
        page(book, 1);
        int[] at = centre(book.pager);
        // Each step is 8% of the width. The finger starts 4 steps right of centre and ends 6 steps
        // left, 80% of the width in all: width 320 gives step 25, a path from centre+100 to
        // centre-150.
        int step = book.pager.getWidth() * 8 / 100;
        touch(book, at[0] + 4 * step, at[1], MotionEvent.ACTION_DOWN);
        for (int i = 1; i <= 10; i++) {
            touch(book, at[0] + 4 * step - i * step, at[1], MotionEvent.ACTION_MOVE);
        }
        touch(book, at[0] - 6 * step, at[1], MotionEvent.ACTION_UP);
        // Every element on page 2 with the given name gets a tap at its centre.
        for (Element e : page(book, 2).getPage().getElements()) {
            if (e.getName().equals(link)) {
                at = centre(e.getView());
                touch(book, at[0], at[1], MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
            }
        }
        // Robolectric only records the started intent, so the quiz is built from that same intent,
        // keeping its extras.
        Intent quiz = shadowOf(book).getNextStartedActivity();
        assertEquals(QuizActivity.class.getName(), quiz.getComponent().getClassName());
        activity = Robolectric.buildActivity(QuizActivity.class, quiz).setup().get();
    }

    private void tap(View view) {
        int[] at = centre(view);
        touch(activity, at[0], at[1], MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
    }

    /**
     * A drag as the framework runs it: a touch on the view must start the app's startDragAndDrop;
     * the drop lands at the point's view in the window. False if no drag started.
     */
    private boolean drag(View from, View to) {
        int[] at = centre(from), drop = centre(to);
        // Cleared first, so a clip left by an earlier drag cannot pass for a new one.
        ShadowWindowManagerGlobal.clearLastDragClipData();
        // Only a DOWN is sent. The recorded clip exists only if the touched view started a drag on
        // it.
        touch(activity, at[0], at[1], MotionEvent.ACTION_DOWN);
        ClipData clip = ShadowWindowManagerGlobal.getLastDragClipData();
        if (clip == null) {
            return false;
        }
        // The three events go, in framework order, to the decor view at the drop point.
        // Hit-testing there chooses the receiving view, as with a real drop.
        for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED}) {
            activity.getWindow().getDecorView().dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action)
                    .setX(drop[0]).setY(drop[1]).setClipDescription(clip.getDescription()).setClipData(clip).build());
        }
        // True only means a drag began; whether the drop took effect is checked by the caller.
        return true;
    }

    /** The pool takes no drop itself: the screen's listener returns the item to it. */
    private View pool() {
        return activity.findViewById(R.id.flexBoxLayout);
    }

    /** Every pool word shows whole in the window, and no view drawn after it (the footer) overlaps it. */
    private void assertPoolOnScreen() {
        // Collects the window's visible views depth-first, parent before children, which is their
        // drawing order.
        List<View> shown = new ArrayList<>();
        shown(activity.getWindow().getDecorView(), shown);
        ViewGroup pool = (ViewGroup) pool();
        for (int i = 0; i < pool.getChildCount(); i++) {
            View word = pool.getChildAt(i);
            Rect whole = rect(word), seen = new Rect();
            // Hidden pool words are skipped; only the words still offered must show.
            if (word.getVisibility() == View.VISIBLE) {
                List<View> own = new ArrayList<>();   // the word and its parts, next to it in drawing order
                shown(word, own);
                // The clipped visible rect must equal the full rect, so a word cut off by a parent
                // or by the screen edge fails.
                assertTrue(whole + " shows " + seen, word.getGlobalVisibleRect(seen) && seen.equals(whole));
                // Views after the word and its own subtree are drawn over it. Skipping own.size()
                // entries passes over the word's own parts; any later view whose rect meets the
                // word's fails.
                for (View v : shown.subList(shown.indexOf(word) + own.size(), shown.size())) {
                    assertFalse(v + " covers " + whole, Rect.intersects(whole, rect(v)));
                }
            }
        }
    }

    private static void shown(View view, List<View> into) {
        // An invisible view is left out together with its whole subtree.
        if (view.getVisibility() == View.VISIBLE) {
            into.add(view);
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                shown(((ViewGroup) view).getChildAt(i), into);
            }
        }
    }

    private static Rect rect(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The full rect in window coordinates from the view's size, ignoring clipping, unlike
        // getGlobalVisibleRect.
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    private DraggableQuizView poolWord(String text) {
        ViewGroup pool = activity.findViewById(R.id.flexBoxLayout);
        for (int i = 0; i < pool.getChildCount(); i++) {
            // Every pool child is cast as a DraggableQuizView. The first one whose text matches is
            // returned; with none, the AssertionError names the text.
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
            // A row is matched by the text on its btnQuestion button.
            if (((Button) row.findViewById(R.id.btnQuestion)).getText().toString().equals(word)) {
                return row;
            }
        }
        throw new AssertionError(word);
    }

    private DraggableQuizView slot(int index) {
        // Slots are read at even child indexes: slot(0), slot(1) and slot(2) are children 0, 2 and
        // 4.
        return (DraggableQuizView) ((ViewGroup) activity.findViewById(R.id.droppableContainer)).getChildAt(2 * index);
    }

    private void assertJudgedRight() {
        assertTrue(visible(R.id.correctResultContainer));
        assertFalse(visible(R.id.wrongResultContainer));
        // Exactly one correct answer is counted for the submitted drag question.
        assertEquals(1, app.quizGame.getTotalCorrect());
    }

    @Test
    public void rightThenWrongChoiceFailsTheLevel() {
        open(1);
        // getMessageCorrect holds the title and subtitle split on "-": "Well done-Go on" gives
        // "Well done" and "Go on".
        String[] messages = question().getMessageCorrect().split("-");
        answerChoice(true);
        assertTrue(visible(R.id.correctResultContainer));
        assertEquals(messages[0], ((TextView) activity.findViewById(R.id.txtResultTitle)).getText().toString());
        assertEquals(messages[1], ((TextView) activity.findViewById(R.id.txtResultSubtitle)).getText().toString());
        assertTrue(visible(R.id.btnNext));

        // Next moves to the second question, so question() now reads index 1.
        activity.findViewById(R.id.btnNext).performClick();
        String incorrect = question().getMessageIncorrect();
        answerChoice(false);
        assertTrue(visible(R.id.wrongResultContainer));
        assertEquals(incorrect, ((TextView) activity.findViewById(R.id.txtWrongResultTitle)).getText().toString());
        // One wrong answer out of two fails level 1, and the fail dialog is shown.
        assertEquals(1, app.quizGame.getTotalWrong());

        assertEquals("Failed to pass level", shadowOf(dialog()).getTitle().toString());
        assertEquals("Try again", dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Try again keeps level 1, resets the answered count and shows Submit for a fresh first
        // question.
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
        // Two right answers out of two pass level 1.
        assertEquals("Congratulation!", shadowOf(dialog()).getTitle().toString());
        assertEquals("You passed level 1. \n Score 2/2.", shadowOf(dialog()).getMessage().toString());
        // Here the negative button moves up to level 2, which opens as a drag question; its title
        // joins the category name and the level.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, app.quizGame.getLevel());
        assertEquals(0, app.quizGame.getTotalAnswered());
        assertTrue(visible(R.id.dragQuestionContainer));
        assertEquals("Animals (Lv. 2)", ((TextView) activity.findViewById(R.id.txtTitle)).getText().toString());

        // Level 2 is the last (assertGame shows a max level of 2), so after its one question the
        // dialog offers only Try again, which keeps level 2 and resets the count.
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
        // Not cancelable, so only the dialog's buttons can close it.
        assertFalse(shadowOf(dialog()).isCancelable());
        // The negative button only closes the dialog and the activity stays; the positive button
        // finishes it.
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
        // Preparing level 2 makes open's startQuiz start level 2 of category 1, the pairs
        // question.
        app.prepareQuiz(1, 2);
        open(1);
        assertPoolOnScreen();
        // Puppy first goes into the wrong row, Cat, and is then dragged from there into Dog.
        assertTrue(drag(poolWord("Puppy"), row("Cat")));
        assertTrue(drag(row("Cat").getDroppableArea(), row("Dog")));   // moved into its right row
        // After the move, the Cat row's area holds nothing, so touching it starts no drag and drag
        // returns false.
        assertFalse(drag(row("Cat").getDroppableArea(), pool()));      // the emptied row holds nothing to drag
        drag(poolWord("Kitten"), row("Cat"));
        // A drop on the pool takes the word back, and it shows in the pool again.
        drag(row("Cat").getDroppableArea(), pool());                   // a right answer taken back
        assertEquals(View.VISIBLE, poolWord("Kitten").getVisibility());
        drag(poolWord("Kitten"), row("Cat"));
        // The final pairs are Kitten-Cat, Puppy-Dog and Calf-Cow.
        drag(poolWord("Calf"), row("Cow"));

        tap(activity.findViewById(R.id.btnSubmit));
        assertJudgedRight();
    }

    @Test
    public void wordsFromTheBookArePlacedMovedTakenBackAndJudgedRight() throws Exception {
        openFromBook("quiz_words");   // slots: grass, is, green
        assertPoolOnScreen();
        assertTrue(drag(poolWord("is"), slot(0)));
        assertTrue(drag(slot(0), slot(1)));    // moved into its right slot
        assertTrue(drag(slot(1), slot(0)));    // out of it
        // Dragging slot 1 onto slot 0 puts "is" back into slot 0, whose text shows it.
        assertEquals("is", slot(0).getText());
        assertTrue(drag(slot(0), slot(1)));    // and back into it
        assertFalse(drag(slot(0), slot(2)));   // the emptied slot holds nothing to drag
        drag(poolWord("grass"), slot(0));
        assertTrue(drag(slot(0), pool()));     // taken back
        assertEquals(View.VISIBLE, poolWord("grass").getVisibility());
        // The pool is checked again, so the returned word must fit on screen too.
        assertPoolOnScreen();
        drag(poolWord("grass"), slot(0));
        // The final sentence is grass, is, green.
        drag(poolWord("green"), slot(2));

        tap(activity.findViewById(R.id.btnSubmit));
        assertJudgedRight();
    }

    @Test
    public void prepareQuizSelectsTheLevelSetAsideForStartQuiz() {
        open(1);
        QuizGame current = app.quizGame;
        // The quiz's rule is read by reflection. Changing it below alters the set size and the
        // lower-level inclusion for later startQuiz calls.
        QuizRule rule = ((QuizBody) ReflectionHelpers.getField(app, "quiz")).getRule();

        // prepareQuiz alone leaves the running game in place; only the next startQuiz builds the
        // new one.
        app.prepareQuiz(1, 2);
        assertSame(current, app.quizGame);
        app.startQuiz(1);
        assertGame(1, 2, 1, 2);

        app.startQuiz(1);                  // nothing prepared: the category's current level
        assertGame(1, 2, 1, 2);
        app.prepareQuiz(1, 2);
        app.startQuiz(2);                  // prepared for another category
        // The preparation for category 1 does not carry over: category 2 opens at level 1 with one
        // question.
        assertGame(2, 1, 1, 1);

        // With lower levels included and five questions asked, level 2 also draws on level 1. Only
        // 3 questions exist for category 1 at or below level 2, so the set holds 3 and the lowest
        // level is 1.
        rule.setIncludeLowerLevel(true);
        rule.setNumberOfQuestionsInSet(5);
        app.prepareQuiz(1, 2);
        app.startQuiz(1);
        assertGame(1, 2, 3, 1);
        // Asking for 2 caps the set at 2, and it still reaches down to level 1.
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
        // Starts at the set's level, so the minimum can only fall to a lower level that a question
        // actually has.
        int lowest = level;
        for (QuizQuestion q : game.getQuestions()) {
            assertEquals(category, q.getCategory());
            assertTrue(q.getLevel() <= level);
            lowest = Math.min(lowest, q.getLevel());
        }
        assertEquals(lowestLevel, lowest);
    }
}

/*
 * Runs one level of a quiz on screen. It takes the current question from the application's shared
 * quiz game and shows it as multiple choice, as a pairs-matching drag question or as a
 * word-ordering drag question. Touch listeners start drags and record the dragged item in
 * draggedView or draggedDroppableView. Drop listeners on slots, rows and the main container read
 * those fields and keep filledCount and correctCount current, which in turn light the submit
 * button. Submitting scores the answer into the shared totals, then either offers the next
 * question or ends the level with a dialog; resetQuestionViews clears the old views before
 * showQuestion draws the next question.
 */
package com.welbebex.android.qbook.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import lib.alert.popup.AlertPopup;
import lib.alert.popup.AlertPopupBuilder;
import lib.alert.popup.AlertPopupListener;

import com.google.android.flexbox.FlexboxLayout;
import com.kiwadigital.android.qbook.utils.ViewUtils;
import com.welbebex.android.qbook.KPMG0001.R;
import com.welbebex.android.qbook.QBookApplication;
import com.welbebex.android.qbook.qbookquiz.DraggableQuizView;
import com.welbebex.android.qbook.qbookquiz.DroppableQuizView;
import com.welbebex.android.qbook.qbookquiz.QBookUtils;
import com.welbebex.android.qbook.qbookquiz.QuizQuestion;
import com.welbebex.android.qbook.qbookquiz.QuizQuestionChoice;
import com.welbebex.android.qbook.qbookquiz.QuizQuestionPair;
import com.welbebex.android.qbook.qbookquiz.QuizQuestionWord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class QuizActivity extends Activity {

    /**
     * Holds the pairs rows stacked vertically or the word answer slots side by side; showQuestion
     * switches the orientation per question type.
     */
    private LinearLayout droppableContainer;
    private RelativeLayout wrongResultContainer,correctResultContainer,mainContainer;
    private ImageButton submitButton;
    private ImageButton nextButton;
    private TextView titleText;
    private TextView resultTitleText;
    private TextView resultSubtitleText;
    private TextView wrongResultTitleText;
    private TextView questionText;
    private TextView questionDragText;
    private Button exitButton;
    /**
     * Pool of draggable items (pair chips or loose words) laid out in a flexbox; both drag setups
     * add to it and resetQuestionViews empties it.
     */
    private FlexboxLayout draggableContainer;
    private LinearLayout normalQuestionContainer;
    private LinearLayout dragQuestionContainer;
    /**
     * Reloaded from the shared totals in loadCurrentQuestion; its type decides which setup method
     * builds the screen and which check method the submit button runs.
     */
    private QuizQuestion currentQuestion;

    /**
     * Index of the choice flagged correct. It is reset to 0 between questions, so a question with
     * no flagged choice treats the first choice as correct.
     */
    private int correctIndex = 0;
    /**
     * -1 means no choice picked; checkChoiceAnswer does nothing until selectChoice sets a real
     * index.
     */
    private int selectedIndex = -1;
    /**
     * Set when a choice question is submitted, after which selectChoice ignores further taps.
     */
    private boolean answered = false;
    private boolean selectedCorrect = false;
    /**
     * Number of targets currently holding an item: raised on a drop into an empty target, lowered
     * when an item is dropped outside, unchanged when an item moves between targets.
     */
    private int filledCount;
    private List<Button> choiceButtons;
    private List<DroppableQuizView> droppableViews;
    private List<DraggableQuizView> draggableViews;
    /**
     * Empty slots of a words question, each carrying its expected word as correct text;
     * draggableViews holds the pool words or the pair chips.
     */
    private List<DraggableQuizView> answerViews;
    private List<QuizQuestionPair> pairs;

    /**
     * Compared with the question's getType(); any other value is shown as multiple choice.
     */
    private int TYPE_PAIRS = 2;
    private int TYPE_WORDS = 1;
    /**
     * Set by the touch listener that started the current drag, one set and the other cleared, and
     * both cleared at ACTION_DRAG_ENDED; the drop handlers read them to learn what is being
     * dragged.
     */
    private DraggableQuizView draggedView;
    private DroppableQuizView draggedDroppableView;
    /**
     * Number of filled targets whose content matches what they expect; a drag question scores as
     * correct only when this equals the number of targets.
     */
    private int correctCount;

    private String[] answerWords;

    private QBookApplication app;

    /**
     * Texts for the end-of-level dialog, filled in showResultIfFinished just before the dialog is
     * built.
     */
    private String dialogTitle;
    private String dialogConfirmText;
    private String dialogExitText;
    private String dialogMessage;

    /**
     * Makes a words answer slot a drop target. A drop is accepted only while the slot's text is
     * empty; on a filled slot it returns false and the drop is refused. Other events return true,
     * so the slot keeps receiving this drag's events.
     */
    private void bindDraggableView(DraggableQuizView view) {
        view.setOnDragListener((v,e) -> {
            switch (e.getAction()) {
                case DragEvent.ACTION_DROP:
                    if(view.getText().equals("")) {
                        // No snapped view means the dragged item is a pool word: it is hidden and
                        // placed in the slot. Otherwise the drag came from another answer slot,
                        // whose word and correctness move here. That source slot is then emptied
                        // and rebound only as a drop target.
                        if (draggedView.getSnappedDraggableQuizView() == null) {
                            // GONE rather than INVISIBLE, so the drag-end handler, which only
                            // restores INVISIBLE views, leaves the placed word out of the pool.
                            draggedView.setVisibility(View.GONE);

                            if (view.getCorrectText().equals(draggedView.getText())){
                                correctCount += 1;
                            }
                            view.setText(draggedView.getText());
                            view.setSnappedDraggableQuizView(draggedView);
                            filledCount += 1;
                        } else {
                            view.setText(draggedView.getSnappedDraggableQuizView().getText());
                            view.setSnappedDraggableQuizView(draggedView.getSnappedDraggableQuizView());
                            // Correctness moves with the word. For example, if "cat" sat correctly
                            // in its own slot and is moved to a slot expecting "dog", the count
                            // drops by one and nothing is added back.
                            if (draggedView.getText().equals(draggedView.getCorrectText())) correctCount -= 1;
                            if (view.getText().equals(view.getCorrectText())) correctCount += 1;
                            draggedView.setText("");
                            draggedView.setSnappedDraggableQuizView(null);
                            draggedView.setOnTouchListener(null);
                            draggedView.setOnDragListener(null);
                            // Rebinding keeps the emptied slot accepting drops, while its touch
                            // listener stays cleared so an empty slot cannot start a drag.
                            bindDraggableView(draggedView);
                        }
                        // Once filled, the slot itself becomes draggable, so its word can be moved
                        // to another slot or dropped outside to send it back to the pool.
                        enableDraggableDrag(view);
                        updateSubmitButton();

                        return true;
                    }else{
                        return false;
                    }
                default:
                    return true;
            }
        });
    }

    /**
     * Makes a pairs row a drop target that accepts a drop only while the row has no answer; the
     * row's own area then becomes draggable so the answer can be moved on.
     */
    private void bindDroppableView(DroppableQuizView view) {
        view.setOnDragListener((v,e) -> {
            switch (e.getAction()) {
                case DragEvent.ACTION_DROP:
                    if(!view.IsAnswered()){
                        enableDroppableDrag(view);
                        // A non-null draggedDroppableView means the drag started from another row.
                        // Its answer, snapped word and correctness move here, so filledCount does
                        // not change, and the emptied row can no longer be dragged.
                        if(draggedDroppableView != null){
                            // The source row loses its correct mark before its answer moves, and
                            // this row gains one only if the moved answer fits it.
                            if(draggedDroppableView.IsAnsweredCorrect()){
                                correctCount -= 1;
                            }

                            view.setSnappedDraggableQuizView(draggedDroppableView.getSnappedDraggableQuizView());
                            view.setAnswer(draggedDroppableView.getDroppableArea().getText().toString());
                            if(view.IsAnsweredCorrect()) correctCount += 1;
                            draggedDroppableView.setSnappedDraggableQuizView(null);
                            draggedDroppableView.setAnswer("");
                            draggedDroppableView.getDroppableArea().setOnTouchListener(null);
                        }else{
                            // A chip from the pool is hidden as GONE for the same reason as in
                            // bindDraggableView: the drag-end handler then does not bring it back.
                            draggedView.setVisibility(View.GONE);
                            view.setSnappedDraggableQuizView(draggedView);
                            view.setAnswer(draggedView.getText());

                            if(view.IsAnsweredCorrect()){
                                correctCount += 1;
                            }

                            filledCount += 1;
                        }
                        updateSubmitButton();

                        return true;
                    }else{
                        return false;
                    }

                default:
                    return true;
            }
        });
    }

    /**
     * Scores a choice question once a choice is selected. All buttons are greyed, the shared
     * correct or wrong total is raised once, and the chosen button is recoloured to show the
     * result.
     */
    private void checkChoiceAnswer(){
        if(selectedIndex > -1){
            answered = true;
            for(Button choiceButton : choiceButtons){
                choiceButton.setBackgroundResource(R.drawable.quiz_answerbox_disabled);
            }

            Button selectedChoiceButton = choiceButtons.get(selectedIndex);

            // selectedCorrect and the index comparison below agree, because selectChoice derives
            // one from the other; the first feeds the shared totals and the second picks what is
            // shown.
            if(selectedCorrect){
                app.quizGame.setTotalCorrect(app.quizGame.getTotalCorrect() + 1);
            }else{
                app.quizGame.setTotalWrong(app.quizGame.getTotalWrong() + 1);
            }

            if(selectedIndex == correctIndex){
                // The correct message is split at hyphens: "Well done-Keep going" gives the title
                // "Well done" and the subtitle "Keep going". With no hyphen the subtitle is
                // cleared, and any parts after the second are not shown.
                String[] messages = currentQuestion.getMessageCorrect().split("-");
                resultTitleText.setText(messages[0]);
                if(messages.length > 1){
                    resultSubtitleText.setText(messages[1]);
                }else{
                    resultSubtitleText.setText("");
                }

                correctResultContainer.setVisibility(View.VISIBLE);
                wrongResultContainer.setVisibility(View.INVISIBLE);

                selectedChoiceButton.setBackgroundResource(R.drawable.quiz_answerbox_filled_correct);
            }else {
                wrongResultTitleText.setText(currentQuestion.getMessageIncorrect());

                correctResultContainer.setVisibility(View.INVISIBLE);
                wrongResultContainer.setVisibility(View.VISIBLE);
                selectedChoiceButton.setBackgroundResource(R.drawable.quiz_answerbox_filled_incorrect);
            }

            // Either reveals the next button or, at the end of the level, opens the result dialog.
            showResultIfFinished();
        }
    }

    /**
     * Does nothing until every chip is placed. It then marks every row and scores the whole
     * question once, so the shared totals count questions, not pairs.
     */
    private void checkPairsAnswer(){
        if(filledCount == draggableViews.size()){
            for(DroppableQuizView view : droppableViews){
                view.showAnswer();
            }

            // With 4 pairs and 3 placed correctly, correctCount is 3, not 4, so the question
            // counts as one wrong answer.
            if(correctCount == draggableViews.size()){
                app.quizGame.setTotalCorrect(app.quizGame.getTotalCorrect() + 1);

                String[] messages = currentQuestion.getMessageCorrect().split("-");
                resultTitleText.setText(messages[0]);
                if(messages.length > 1){
                    resultSubtitleText.setText(messages[1]);
                }else{
                    resultSubtitleText.setText("");
                }

                correctResultContainer.setVisibility(View.VISIBLE);
                wrongResultContainer.setVisibility(View.INVISIBLE);
            }else {
                app.quizGame.setTotalWrong(app.quizGame.getTotalWrong() + 1);
                wrongResultTitleText.setText(currentQuestion.getMessageIncorrect());

                correctResultContainer.setVisibility(View.INVISIBLE);
                wrongResultContainer.setVisibility(View.VISIBLE);
            }

            showResultIfFinished();
        }
    }

    /**
     * Compares the fill count with the answer slots, not the pool, so extra pool words need not be
     * used; each slot then shows whether it holds its expected word.
     */
    private void checkWordsAnswer(){
        if(filledCount == answerViews.size()){
            for(DraggableQuizView view : answerViews){
                view.UpdateCorrectState();
            }

            // The same all-or-nothing scoring as for pairs: one misplaced word makes the whole
            // question wrong.
            if(correctCount == answerViews.size()){
                app.quizGame.setTotalCorrect(app.quizGame.getTotalCorrect() + 1);

                String[] messages = currentQuestion.getMessageCorrect().split("-");
                resultTitleText.setText(messages[0]);
                if(messages.length > 1){
                    resultSubtitleText.setText(messages[1]);
                }else{
                    resultSubtitleText.setText("");
                }

                correctResultContainer.setVisibility(View.VISIBLE);
                wrongResultContainer.setVisibility(View.INVISIBLE);
            }else {
                app.quizGame.setTotalWrong(app.quizGame.getTotalWrong() + 1);
                wrongResultTitleText.setText(currentQuestion.getMessageIncorrect());

                correctResultContainer.setVisibility(View.INVISIBLE);
                wrongResultContainer.setVisibility(View.VISIBLE);
            }

            showResultIfFinished();
        }
    }

    private void showQuestion(){
        // Also loads the current question, so it must run before the type tests below read
        // currentQuestion.
        populateHeader();

        normalQuestionContainer.setVisibility(View.INVISIBLE);
        dragQuestionContainer.setVisibility(View.INVISIBLE);
        if(currentQuestion.getType() == TYPE_PAIRS){
            dragQuestionContainer.setVisibility(View.VISIBLE);
            setupPairsQuestion();
        }else if (currentQuestion.getType() == TYPE_WORDS){
            dragQuestionContainer.setVisibility(View.VISIBLE);
            setupWordsQuestion();
        }else{
            normalQuestionContainer.setVisibility(View.VISIBLE);
            setupChoiceQuestion();
        }

        // Word slots sit in one row to read as a sentence; pairs rows stack vertically.
        if(currentQuestion.getType() == TYPE_WORDS){
            droppableContainer.setOrientation(LinearLayout.HORIZONTAL);
        }else{
            droppableContainer.setOrientation(LinearLayout.VERTICAL);
        }
    }

    /**
     * Only swaps the image and does not block clicks; the check methods themselves ignore
     * incomplete answers. A list that is null is skipped, and either list matching filledCount
     * lights the button.
     */
    private void updateSubmitButton(){
        if(((draggableViews != null) && (filledCount == draggableViews.size())) || ((answerViews != null) && (filledCount == answerViews.size()))) {
            submitButton.setImageResource(R.drawable.quiz_footer_submit_selected);
        } else {
            submitButton.setImageResource(R.drawable.quiz_footer_submit_disabled);
        }
    }

    /**
     * While fewer questions are answered than the level sets, the submit button is swapped for the
     * next button. Otherwise a dialog reports the level: it is passed only if every question was
     * correct.
     */
    private void showResultIfFinished(){
        if(app.quizGame.getTotalAnswered() < app.quizGame.getTotalQuestionsSet()){
            submitButton.setVisibility(View.INVISIBLE);
            nextButton.setVisibility(View.VISIBLE);
        }else{
            dialogExitText = "Exit";

            if(app.quizGame.getTotalCorrect() == app.quizGame.getTotalQuestionsSet()){
                dialogTitle = "Congratulation!";

                // A passed level below the maximum has the next level prepared before the dialog
                // is shown, so the confirm button reads "Next level"; at the top level it reads
                // "Try again".
                if(app.quizGame.getLevel() < app.quizGame.getMaxLevel()){
                    app.prepareQuiz(app.quizGame.getCategory(),app.quizGame.getLevel()+1);
                    dialogConfirmText = "Next level";
                }else{
                    dialogConfirmText = "Try again";
                }

                // For example, 5 of 5 correct gives "Score 5/5." and 4 of 5 falls into the failed
                // branch with "Score 4/5.".
                dialogMessage = "You passed level " + app.quizGame.getLevel() + ". \n Score " + app.quizGame.getTotalCorrect() + "/" + app.quizGame.getTotalQuestionsSet() + ".";
            }else{
                dialogTitle = "Failed to pass level";
                dialogConfirmText = "Try again";
                dialogMessage = "You failed to pass  level " + app.quizGame.getLevel() + ". \n Score " + app.quizGame.getTotalCorrect() + "/" + app.quizGame.getTotalQuestionsSet() + ". Please try again.";
            }
            AlertPopupBuilder builder = new AlertPopupBuilder(this);

            builder.setTitle(dialogTitle);
            builder.setMessage(dialogMessage);
            // The dialog cannot be dismissed by back or outside taps, so the player must pick
            // Exit, which closes the activity with a slide-out animation, or the confirm button,
            // which runs onDialogConfirmed.
            builder.setCancelable(false);
            builder.setCanceledOnTouchOutside(false);
            builder.setPositiveButton(dialogExitText, new AlertPopupListener() {
                @Override
                public void onClick(AlertPopup dialog) {
                    finish();
                    overridePendingTransition(R.anim.staystill, R.anim.slide_out_bottom);
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(dialogConfirmText, new AlertPopupListener() {
                @Override
                public void onClick(AlertPopup dialog) {
                    onDialogConfirmed();
                    dialog.dismiss();
                }
            });
            AlertPopup dialog = builder.build();
            dialog.show();
        }
    }

    /**
     * Asks before leaving mid-quiz. Exit closes the activity with the same slide-out animation and
     * Cancel only dismisses; no quiz state is changed here.
     */
    private void showExitDialog(){
        AlertPopupBuilder builder = new AlertPopupBuilder(this);

        builder.setTitle("Do you wish to exit?");
        builder.setMessage("You will lose all progress. \n Do you really want to exit?");
        builder.setCancelable(false);
        builder.setCanceledOnTouchOutside(false);
        builder.setPositiveButton("Exit", new AlertPopupListener() {
            @Override
            public void onClick(AlertPopup dialog) {
                finish();
                overridePendingTransition(R.anim.staystill, R.anim.slide_out_bottom);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Cancel", new AlertPopupListener() {
            @Override
            public void onClick(AlertPopup dialog) {
                dialog.dismiss();
            }
        });
        AlertPopup dialog = builder.build();
        dialog.show();
    }

    /**
     * Matches by identity against each row's droppable area and returns null when the button
     * belongs to no row of the current question.
     */
    private DroppableQuizView findDroppableViewByButton(Button button){
        for(DroppableQuizView view : droppableViews){
            if(view.getDroppableArea() == button){
                return view;
            }
        }

        return null;
    }

    /**
     * The index equals the number of questions scored so far: after 2 right and 1 wrong it reads
     * index 3, the fourth question. A new question therefore appears only after a check method has
     * raised a total.
     */
    private void loadCurrentQuestion(){
        currentQuestion = app.quizGame.getQuestions().get((app.quizGame.getTotalCorrect() + app.quizGame.getTotalWrong()));
    }

    private void populateHeader(){
        loadCurrentQuestion();

        // Categories are numbered from 1 and the name list is 0-based, so category 1 reads element
        // 0; at level 2 the title ends in "(Lv. 2)".
        titleText.setText(app.categoryNames.get(currentQuestion.getCategory() - 1) + " (Lv. " + app.quizGame.getLevel() + ")");
        questionText.setText(currentQuestion.getQuestion());
        questionDragText.setText(currentQuestion.getQuestion());
    }

    /**
     * Builds a words question: one empty slot per word of the answer sentence and one pool view
     * per question word. Both counters start at zero.
     */
    private void setupWordsQuestion(){
        Collections.shuffle(currentQuestion.getWords());
        answerViews = new ArrayList<>();
        draggableViews = new ArrayList<>();
        filledCount = 0;
        correctCount = 0;
        int droppableWidth = getResources().getDisplayMetrics().widthPixels;
        // The trimmed answer is split on single spaces. On a 1080 px screen where 50 dp converts
        // to 150 px, a three-word answer gives (1080 - 150) / 3 = 310 px per slot.
        answerWords = currentQuestion.getAnswer().trim().split(" ");
        droppableWidth = droppableWidth - QBookUtils.dpToPx(this,50);
        droppableWidth = droppableWidth/answerWords.length;

        for(String answerWord : answerWords){
            DraggableQuizView draggableView = new DraggableQuizView(this, null);
            LinearLayout.LayoutParams droppableParams = new LinearLayout.LayoutParams(droppableWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            draggableView.setLayoutParams(droppableParams);
            draggableView.setCorrectText(answerWord);
            // Empty text is what marks a slot as free; bindDraggableView tests for it before
            // accepting a drop.
            draggableView.setText("");
            answerViews.add(draggableView);
        }

        for(int i=0; i < currentQuestion.getWords().size(); i++){
            QuizQuestionWord word = currentQuestion.getWords().get(i);

            DraggableQuizView wordView = new DraggableQuizView(this, null);
            wordView.setText(word.getWord());
            LinearLayout.LayoutParams droppableParams = new LinearLayout.LayoutParams(wordView.getTargetSize(), QBookUtils.dpToPx(this, 56));
            wordView.setLayoutParams(droppableParams);

            draggableViews.add(wordView);
        }

        // The pool views are shuffled again after the question's word list was already shuffled in
        // place.
        Collections.shuffle(draggableViews);
        for(DraggableQuizView view : draggableViews){
            enableDraggableDrag(view);
            draggableContainer.addView(view, view.getLayoutParams());
        }

        // answer slots separated by flexible spaces
        int count = 0;
        for(DraggableQuizView view : answerViews){
            bindDraggableView(view);
            droppableContainer.addView(view, view.getLayoutParams());

            count += 1;
            // n slots get n - 1 zero-width spaces of weight 1, which share the leftover width and
            // spread the slots across the row.
            if(count < answerViews.size()){
                Space space = new Space(this, null);
                space.setLayoutParams(new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                droppableContainer.addView(space, space.getLayoutParams());
            }
        }
    }

    /**
     * Builds a pairs question: each pair yields a row that shows its word and expects its answer,
     * plus a chip carrying that answer. Counters start at zero.
     */
    private void setupPairsQuestion(){
        Collections.shuffle(currentQuestion.getPairs());
        pairs = new ArrayList<>();
        droppableViews = new ArrayList<>();
        draggableViews = new ArrayList<>();
        filledCount = 0;
        correctCount = 0;

        for(int i=0; i < currentQuestion.getPairs().size(); i++){
            QuizQuestionPair pair = currentQuestion.getPairs().get(i);
            pairs.add(pair);

            DroppableQuizView droppableView = new DroppableQuizView(this, null, pair.getAnswer());
            LinearLayout.LayoutParams droppableParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            droppableView.setLayoutParams(droppableParams);
            droppableView.setQuestion(pair.getWord());

            droppableViews.add(droppableView);

            DraggableQuizView draggableView = new DraggableQuizView(this, null);
            draggableView.setText(pair.getAnswer());
            LinearLayout.LayoutParams draggableParams = new LinearLayout.LayoutParams(draggableView.getTargetSize(), QBookUtils.dpToPx(this, 56));
            draggableView.setLayoutParams(draggableParams);

            draggableViews.add(draggableView);
        }

        // Rows and chips are shuffled separately, so the chip order gives no hint of the row
        // order.
        Collections.shuffle(droppableViews);
        Collections.shuffle(draggableViews);
        for(DraggableQuizView view : draggableViews){
            enableDraggableDrag(view);
            draggableContainer.addView(view, view.getLayoutParams());
        }
        for(DroppableQuizView view : droppableViews){
            bindDroppableView(view);
            droppableContainer.addView(view, view.getLayoutParams());
        }
    }

    /**
     * Adds one full-width button per choice in question order. If several choices are flagged
     * correct, correctIndex ends on the last one.
     */
    private void setupChoiceQuestion(){
        choiceButtons = new ArrayList<>();

        for(int i=0; i < currentQuestion.getChoices().size(); i++){
            QuizQuestionChoice questionChoice = currentQuestion.getChoices().get(i);
            if(questionChoice.getCorrect()){
                correctIndex = i;
            }

            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, QBookUtils.dpToPx(this, 56));
            buttonParams.topMargin = QBookUtils.dpToPx(this, 10);

            final Button choiceButton = new Button(this);
            choiceButton.setText(questionChoice.getText());
            choiceButton.setTextColor(Color.parseColor("#153E53"));
            // The font is loaded from the app's assets and applied in bold.
            Typeface type = Typeface.createFromAsset(this.getAssets(),"fonts/montserrat_medium.otf");
            choiceButton.setTypeface(type, Typeface.BOLD);
            choiceButton.setTextSize(ViewUtils.getScaledTextSize(this, 5.0F));
            choiceButton.setBackgroundResource(R.drawable.quiz_answer_box_initial);
            choiceButton.setGravity(Gravity.CENTER);

            // A final copy of the loop index is captured by the click lambda, since i itself keeps
            // changing.
            final int selectedChoiceButtonIndex = i;
            choiceButton.setOnClickListener(view -> selectChoice(selectedChoiceButtonIndex, choiceButton));

            normalQuestionContainer.addView(choiceButton, buttonParams);
            choiceButtons.add(choiceButton);
        }
    }

    private void onNextClicked(){
        resetQuestionViews();
    }

    /**
     * Runs while the previous question is still loaded, so the type test refers to the question
     * being removed. It clears that question's views and lists, restores the choice state, hides
     * both result panels and dims submit, then showQuestion loads the question chosen by the
     * updated totals.
     */
    private void resetQuestionViews(){
        if(currentQuestion.getType() != TYPE_PAIRS){
            if(choiceButtons != null){

                for(Button button : choiceButtons){
                    if(normalQuestionContainer != null) {
                        normalQuestionContainer.removeView(button);
                    }
                }
            }
        }

        if(droppableViews != null && droppableContainer != null){
            for(DroppableQuizView view : droppableViews){
                droppableContainer.removeView(view);
            }

            droppableViews.clear();
        }
        if(answerViews != null && answerViews != null){
            for(DraggableQuizView view : answerViews){
                droppableContainer.removeView(view);
            }

            answerViews.clear();
        }
        if(droppableContainer != null){
            droppableContainer.removeAllViews();
        }

        if(draggableViews != null && draggableContainer != null){
            for(DraggableQuizView view : draggableViews){
                draggableContainer.removeView(view);
            }

            draggableViews.clear();
        }

        // Restores the no-selection state that selectChoice and checkChoiceAnswer expect at the
        // start of a question.
        correctIndex = 0;
        selectedIndex = -1;
        answered = false;
        selectedCorrect = false;
        nextButton.setVisibility(View.INVISIBLE);
        submitButton.setVisibility(View.VISIBLE);

        correctResultContainer.setVisibility(View.INVISIBLE);
        wrongResultContainer.setVisibility(View.INVISIBLE);

        submitButton.setImageResource(R.drawable.quiz_footer_submit_disabled);
        showQuestion();
    }

    /**
     * Restarts the quiz for the same category through the application, then redraws through
     * resetQuestionViews, which reads the question for the game's current totals.
     */
    private void onDialogConfirmed(){
        app.startQuiz(app.quizGame.getCategory());

        resetQuestionViews();
    }

    /**
     * Until the question is submitted, the player can change the choice freely; only the last
     * selected button stays highlighted.
     */
    private void selectChoice(int index, Button selectedButton){
        if(!answered) {
            selectedIndex = index;
            // selectedCorrect is computed here so that checkChoiceAnswer can score without
            // comparing indices again.
            selectedCorrect = (index == correctIndex);

            for (Button choiceButton : choiceButtons) {
                choiceButton.setBackgroundResource(R.drawable.quiz_answer_box_initial);
            }

            selectedButton.setBackgroundResource(R.drawable.quiz_answerbox_selected);
            submitButton.setImageResource(R.drawable.quiz_footer_submit_selected);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void enableDroppableDrag(DroppableQuizView droppableView){
        // A touch on a filled row's area starts a drag, with the view's tag as both clip label and
        // plain-text item. startDragAndDrop is used from API level N, and startDrag below it.
        droppableView.getDroppableArea().setOnTouchListener((v, event) -> {
            ClipData.Item item = new ClipData.Item((String) v.getTag());
            ClipData dragData = new ClipData((String) v.getTag(), new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}, item);
            View.DragShadowBuilder myShadow = new View.DragShadowBuilder(v);
            v.startDrag(dragData,myShadow, null,0);

            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                v.startDrag(dragData,
                        myShadow,
                        null,
                        0);
            } else {
                v.startDragAndDrop(dragData,
                        myShadow,
                        null,
                        0);
            }

            // The touched view is cast to Button, so the row's droppable area must be a Button;
            // the drop handlers then move or clear this row.
            draggedDroppableView = findDroppableViewByButton((Button) v);
            draggedView = null;

            return true;
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    private void enableDraggableDrag(DraggableQuizView view){
        // Used for pool words, pair chips and filled word slots. The touch starts a drag with the
        // view's tag as clip data, using the same API-level branch as for rows.
        view.setOnTouchListener((v, event) -> {
            ClipData.Item item = new ClipData.Item((String) v.getTag());
            ClipData dragData = new ClipData((String) v.getTag(), new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}, item);
            View.DragShadowBuilder myShadow = new View.DragShadowBuilder(v);
            v.startDrag(dragData, myShadow, null,0);

            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                v.startDrag(dragData,
                        myShadow,
                        null,
                        0);
            } else {
                v.startDragAndDrop(dragData,
                        myShadow,
                        null,
                        0);
            }


            draggedDroppableView = null;
            draggedView = (DraggableQuizView) v;
            // Only a pool item, which has no snapped view, is hidden while dragged, leaving its
            // gap in the pool; a filled slot stays visible with its word until the drop.
            if(view.getSnappedDraggableQuizView() == null){
                v.setVisibility(View.INVISIBLE);
            }

            return true;
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            app = (QBookApplication) getApplication();
            // The question is loaded from the shared game before the layout is set; showQuestion
            // later loads it again through populateHeader.
            loadCurrentQuestion();
            setContentView(R.layout.activity_quiz);

            QBookApplication.setupActivity(this);

            droppableContainer = findViewById(R.id.droppableContainer);
            mainContainer = findViewById(R.id.mainContainer);
            wrongResultContainer = findViewById(R.id.wrongResultContainer);
            correctResultContainer = findViewById(R.id.correctResultContainer);

            submitButton = findViewById(R.id.btnSubmit);
            // Routes to the check method for the question type; each check returns without effect
            // if the answer is incomplete.
            submitButton.setOnClickListener(v ->  {
                if (currentQuestion.getType() == TYPE_PAIRS) {
                    checkPairsAnswer();
                } else if (currentQuestion.getType() == TYPE_WORDS) {
                    checkWordsAnswer();
                } else {
                    checkChoiceAnswer();
                }
            });
            nextButton = findViewById(R.id.btnNext);
            nextButton.setOnClickListener(v ->  {
                onNextClicked();
            });
            titleText = findViewById(R.id.txtTitle);
            questionText = findViewById(R.id.txtQuestion);
            questionDragText = findViewById(R.id.txtQuestionDrag);
            resultTitleText = findViewById(R.id.txtResultTitle);
            resultSubtitleText = findViewById(R.id.txtResultSubtitle);
            wrongResultTitleText = findViewById(R.id.txtWrongResultTitle);

            normalQuestionContainer = findViewById(R.id.normalQuestionContainer);
            dragQuestionContainer = findViewById(R.id.dragQuestionContainer);

            exitButton = findViewById(R.id.btnExit);
            exitButton.setOnClickListener(v -> {
                showExitDialog();
            });
            draggableContainer = findViewById(R.id.flexBoxLayout);

            // dropping outside any slot returns the dragged item to the pool
            mainContainer.setOnDragListener((v, e) -> {
                // Returning true for ACTION_DRAG_STARTED registers the container for the rest of
                // the drag, including ACTION_DRAG_ENDED.
                switch (e.getAction()) {
                    case DragEvent.ACTION_DRAG_STARTED:
                        return true;
                    case DragEvent.ACTION_DRAG_ENTERED:
                        return true;
                    case DragEvent.ACTION_DRAG_LOCATION:
                        return true;
                    case DragEvent.ACTION_DRAG_EXITED:
                        return true;
                    case DragEvent.ACTION_DROP:
                        // A filled word slot dropped outside loses its word and any correct mark.
                        // The pool word reappears, and the slot becomes an empty drop target that
                        // can no longer be dragged.
                        if (draggedView != null && draggedView.getSnappedDraggableQuizView() != null) {
                            if(draggedView.getText().equals(draggedView.getCorrectText())){
                                correctCount -= 1;
                            }

                            draggedView.setText("");
                            draggedView.getSnappedDraggableQuizView().setVisibility(View.VISIBLE);
                            draggedView.setSnappedDraggableQuizView(null);
                            draggedView.setOnTouchListener(null);
                            bindDraggableView(draggedView);
                            filledCount -= 1;


                            updateSubmitButton();

                            return true;
                        } else if(draggedDroppableView != null) {
                            draggedDroppableView.setOnTouchListener(null);
                            draggedDroppableView.getDroppableArea().setOnTouchListener(null);
                            draggedDroppableView.getDroppableArea().setOnDragListener(null);

                            if(draggedDroppableView.IsAnsweredCorrect()){
                                correctCount -= 1;
                            }
                            draggedDroppableView.setAnswer("");

                            draggedDroppableView.getSnappedDraggableQuizView().setVisibility(View.VISIBLE);
                            filledCount -= 1;
                            draggedDroppableView.setSnappedDraggableQuizView(null);
                            draggedDroppableView = null;
                            draggedView = null;

                            updateSubmitButton();
                            return true;
                        }else{
                            return false;
                        }
                    case DragEvent.ACTION_DRAG_ENDED:
                        // A pool item still INVISIBLE at drag end was never placed, so it
                        // reappears; placed items are GONE and stay out. Both references are
                        // cleared so the next touch starts fresh.
                        if (draggedView != null && draggedView.getVisibility() == View.INVISIBLE) {
                            draggedView.setVisibility(View.VISIBLE);
                        }
                        draggedDroppableView = null;
                        draggedView = null;
                        return true;
                }


                return false;
            });







            // Draws the first question only after all views are found and every listener is set.
            showQuestion();
            draggableContainer.refreshDrawableState();
        }catch(Exception ex){
            throw ex;
        }
    }
}

package com.welbebex.android.qbook;

import android.app.Activity;
import android.app.Application;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.gson.Gson;
import com.welbebex.android.qbook.KPMG0001.R;
import com.welbebex.android.qbook.activities.QBookActivityInterface;
import com.welbebex.android.qbook.qbookquiz.QuizBody;
import com.welbebex.android.qbook.qbookquiz.QuizGame;
import com.welbebex.android.qbook.qbookquiz.QuizQuestion;
import com.welbebex.android.qbook.views.PageFragment;
import com.welbebex.android.qbook.views.TextBlockView;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The application: the book's settings (plain resource values), the player handed to the
 * full-screen video and the quiz state.
 */
public class QBookApplication extends Application {
	private static QBookApplication instance;

	public PlayerView fullScreenPlayerView;
	public SimpleExoPlayer fullScreenPlayer;

	public QuizGame quizGame;
	public List<String> categoryNames;

	public static QBookApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public Boolean isParallaxEnabled() {
		return getResources().getBoolean(R.bool.parallax_enabled);
	}

	public boolean isDebugMode() {
		return getResources().getBoolean(R.bool.debug_mode);
	}

	public boolean isPhoneLayout() {
		return getResources().getBoolean(R.bool.phone_layout);
	}

	public boolean isSignLanguageMode() {
		return getResources().getBoolean(R.bool.sign_language_mode);
	}

	public String getDefaultLanguage() {
		return getString(R.string.default_language);
	}

	public String getPageBackgroundColor() {
		return getString(R.string.page_background_color);
	}

	public double getWidthScale() {
		return Double.parseDouble(getString(R.string.width_scale));
	}

	public double getHeightScale() {
		return Double.parseDouble(getString(R.string.height_scale));
	}

	public double getTopScale() {
		return Double.parseDouble(getString(R.string.top_scale));
	}

	public double getLeftScale() {
		return Double.parseDouble(getString(R.string.left_scale));
	}

	/**
	 * Stops what sounds: the pages' text blocks, the shared audio player and the video.
	 */
	public static void pausePlayback(QBookActivityInterface activity) {
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof PageFragment) {
				PageFragment page = (PageFragment) f;
				for (TextBlockView block : page.getTextBlocks()) {
					block.stopPlayback();
				}
				if (page.playerView != null && page.playerView.getPlayer() != null) {
					page.playerView.getPlayer().pause();
				}
				if (page.getVideoView() != null) {
					page.getVideoView().pause();
				}
			}
		}
		if (PageFragment.audioPlayer != null) {
			PageFragment.audioPlayer.c();
		}
	}

	/**
	 * What every activity of the app sets up when it opens.
	 */
	public static void setupActivity(Activity activity) {
		// A page may read aloud for a long time without a touch.
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	private QuizBody quiz;
	private QuizGame nextQuizGame;

	/**
	 * Makes the game QuizActivity runs: the one prepareQuiz set aside when it is for this category,
	 * else a new one of this category at the level of its current game (level 1 the first time).
	 */
	public void startQuiz(int category) {
		if (nextQuizGame == null || nextQuizGame.getCategory() != category) {
			prepareQuiz(category, quizGame != null && quizGame.getCategory() == category ? quizGame.getLevel() : 1);
		}
		quizGame = nextQuizGame;
		nextQuizGame = null;
	}

	/**
	 * Sets aside the next game: the questions of this category and level (up to it when the rule
	 * includes lower levels), shuffled, at most numberOfQuestionsInSet of them, totals 0.
	 */
	public void prepareQuiz(int category, int level) {
		loadQuiz();
		List<QuizQuestion> questions = new ArrayList<>();
		int maxLevel = 0;
		for (QuizQuestion question : quiz.getQuestions()) {
			if (question.getCategory() == category) {
				maxLevel = Math.max(maxLevel, question.getLevel());
				if (question.getLevel() == level || (quiz.getRule().getIncludeLowerLevel() && question.getLevel() < level)) {
					questions.add(question);
				}
			}
		}
		Collections.shuffle(questions);
		QuizGame game = new QuizGame();
		game.setCategory(category);
		game.setLevel(level);
		game.setMaxLevel(maxLevel);
		game.setQuestions(new ArrayList<>(questions.subList(0, Math.min(questions.size(), quiz.getRule().getNumberOfQuestionsInSet()))));
		game.setTotalQuestionsSet(game.getQuestions().size());
		nextQuizGame = game;
	}

	/**
	 * Reads the quiz (asset quiz/quiz.json) and the category names (array quiz_categories) once.
	 */
	private void loadQuiz() {
		if (quiz != null) {
			return;
		}
		try (Reader reader = new InputStreamReader(getAssets().open("quiz/quiz.json"), StandardCharsets.UTF_8)) {
			quiz = new Gson().fromJson(reader, QuizBody.class);
		} catch (IOException e) {
			throw new IllegalStateException("quiz/quiz.json", e);
		}
		categoryNames = Arrays.asList(getResources().getStringArray(R.array.quiz_categories));
	}
}

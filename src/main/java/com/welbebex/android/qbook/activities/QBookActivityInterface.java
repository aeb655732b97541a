/*
 * Pages receive the activity as this type and call its methods, so each page works with any host
 * that implements them. Next to the methods, its public fields are shared with the pages: the
 * pager, the menu button and the photo selection.
 */
package com.welbebex.android.qbook.activities;

import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.fragment.app.FragmentActivity;

import com.welbebex.android.qbook.activities.toc.ToC;
import com.welbebex.android.qbook.storage.Asset;
import com.welbebex.android.qbook.storage.Element;
import com.welbebex.android.qbook.views.QBookViewPager;
import com.welbebex.android.qbook.views.VideoOverlay;

import java.util.ArrayList;

/**
 * The activity that hosts the book's pages: what a page asks of it.
 */
public abstract class QBookActivityInterface extends FragmentActivity {
	/** The element whose photo the picker is choosing, and the key the photo is stored under. */
	public static int selectedElementId;
	/**
	 * Static, so it lives beyond a single activity instance. It must hold a key when the picker
	 * returns, because the result handler builds the photo's file name and preference key from it.
	 */
	public static String selectedPhotoKey;

	/**
	 * The subclass assigns it in onCreate; it is null before then.
	 */
	public QBookViewPager pager;
	public MediaController mediaController;
	/**
	 * The toolbar: showToolbar makes it visible and hides it again after a delay.
	 */
	public View menuButton;

	public abstract boolean isTouchLocked();

	public abstract void setCanStop(boolean canStop);

	public abstract void showToolbar();

	/**
	 * One-based: pager item 0 is page 1.
	 */
	public abstract int getCurrentPageNumber();

	/**
	 * It may be called from a page's loader thread, so implementations switch to the UI thread
	 * themselves.
	 */
	public abstract void onPageLoaded();

	public abstract void toggleAutoPlay();

	/**
	 * The chapter is one-based within the current language's entries; out-of-range numbers are
	 * ignored.
	 */
	public abstract void openChapter(int chapter);

	public abstract ArrayList<ToC> getTocEntries();

	public abstract void showTableOfContents();

	public abstract void toggleTableOfContents();

	public abstract void switchLanguage(String languageCode);

	public abstract void playAudio(String fileName);

	public abstract Element getSoundsElement();

	public abstract void showImagePopup(Asset image, Asset sound);

	public abstract void registerPhotoView(String key, ImageView view);

	public abstract void loadPhoto(String key);

	public abstract void selectPhotoElement(int elementId);

	public abstract void openPhotoPicker();

	public abstract void openQuiz(int quizId);

	public abstract void setVideoView(VideoView videoView);

	public abstract void setVideoElement(Element element);

	public abstract void setVideoOverlay(VideoOverlay overlay);

	public abstract void onMinimiseClicked(View button);
}

package com.welbebex.android.qbook.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.welbebex.android.qbook.activities.toc.ToC;
import com.welbebex.android.qbook.storage.Asset;
import com.welbebex.android.qbook.storage.Element;
import com.welbebex.android.qbook.views.VideoOverlay;

import java.util.ArrayList;

/**
 * The reader, the app's launcher. TODO (reader)
 */
public class BookMainActivity extends QBookActivityInterface {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public void setCurrentBlocks(Element element) { }
	@Override public boolean isTouchLocked() { return false; }
	@Override public void setCanStop(boolean canStop) { }
	@Override public void showToolbar() { }
	@Override public int getCurrentPageNumber() { return 1; }
	@Override public void onPageLoaded() { }
	@Override public void toggleAutoPlay() { }
	@Override public void openChapter(int chapter) { }
	@Override public ArrayList<ToC> getTocEntries() { return new ArrayList<>(); }
	@Override public void showTableOfContents() { }
	@Override public void toggleTableOfContents() { }
	@Override public void switchLanguage(String languageCode) { }
	@Override public void playAudio(String fileName) { }
	@Override public Element getSoundsElement() { return null; }
	@Override public void showImagePopup(Asset image, Asset sound) { }
	@Override public void registerPhotoView(String key, ImageView view) { }
	@Override public void loadPhoto(String key) { }
	@Override public void selectPhotoElement(int elementId) { }
	@Override public void openPhotoPicker() { }
	@Override public void openQuiz(int quizId) { }
	@Override public void setVideoView(VideoView videoView) { }
	@Override public void setVideoElement(Element element) { }
	@Override public void setVideoOverlay(VideoOverlay overlay) { }
	@Override public void onMinimiseClicked(View button) { }
}

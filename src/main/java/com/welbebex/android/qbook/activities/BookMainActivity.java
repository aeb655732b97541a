package com.welbebex.android.qbook.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welbebex.android.qbook.KPMG0001.R;
import com.welbebex.android.qbook.QBookApplication;
import com.welbebex.android.qbook.activities.toc.ToC;
import com.welbebex.android.qbook.storage.Asset;
import com.welbebex.android.qbook.storage.Element;
import com.welbebex.android.qbook.storage.FontFile;
import com.welbebex.android.qbook.storage.Page;
import com.welbebex.android.qbook.storage.PageSize;
import com.welbebex.android.qbook.views.AssetImageView;
import com.welbebex.android.qbook.views.PageFragment;
import com.welbebex.android.qbook.views.VideoOverlay;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import c.f.b_2;

/**
 * The reader, the app's launcher: the book's pages in a pager, its table of contents and what
 * the pages' elements ask of it.
 */
public class BookMainActivity extends QBookActivityInterface {
    private static final int REQUEST_PHOTO = 1;

    private PageSize book;
    private ListView tocList;
    private ArrayList<ToC> tocEntries;
    private Element soundsElement;
    private boolean autoPlayOn = false;
    private boolean canStop = true;
    /** The type 200/201 elements of the loaded pages, as Page hands them over. */
    private final List<Element> currentBlocks = new ArrayList<>();
    private final Map<String, List<ImageView>> photoViews = new HashMap<>();
    private VideoView videoView;
    private Element videoElement;
    private VideoOverlay videoOverlay;

    private final Runnable hideToolbar = () -> menuButton.setVisibility(View.INVISIBLE);

    private final BroadcastReceiver textFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // In autoplay the end of the current page's text turns to the next page.
            int page = intent.getIntExtra("QBookNotification.param.PageNumber", 0);
            if (autoPlayOn && page == getCurrentPageNumber() && page < book.getPages().size()) {
                pager.setCurrentItem(page);
            }
        }
    };

    /** One page fragment per page; the primary item is the page shown. */
    private class PagesAdapter extends FragmentStatePagerAdapter {
        private Object current;

        PagesAdapter() {
            super(getSupportFragmentManager(), BEHAVIOR_SET_USER_VISIBLE_HINT);
        }

        @Override
        public Fragment getItem(int position) {
            return PageFragment.newInstance(book.getPages().get(position), BookMainActivity.this);
        }

        @Override
        public int getCount() {
            return book.getPages().size();
        }

        @Override
        public int getItemPosition(Object object) {
            // Every page is built anew on notifyDataSetChanged (a language switch).
            return POSITION_NONE;
        }

        /**
         * Called with the shown page on every pager update: the first page once shown, a swipe,
         * a chapter jump and a rebuild all make a new primary item.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            if (object != current) {
                current = object;
                onPageBecameCurrent((PageFragment) object);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        QBookApplication.setupActivity(this);
        try {
            book = PageSize.open(this);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot open the book", e);
        }
        FontFile.loadFontsFromDatabase(book);

        setContentView(R.layout.activity_book_main);
        pager = findViewById(R.id.pager);
        tocList = findViewById(R.id.tocList);
        menuButton = findViewById(R.id.menuButton);
        menuButton.setOnClickListener(v -> toggleTableOfContents());
        pager.setAdapter(new PagesAdapter());
        LocalBroadcastManager.getInstance(this).registerReceiver(textFinishedReceiver,
                new IntentFilter("QBookNotification.action.TextBlockFinishedPlaying"));
    }

    @Override
    protected void onPause() {
        if (canStop) {
            QBookApplication.pausePlayback(this);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(textFinishedReceiver);
        super.onDestroy();
    }

    private void onPageBecameCurrent(PageFragment fragment) {
        Intent intent = new Intent("QBookNotification.action.PageChanged");
        intent.putExtra("QBookNotification.param.PageNumber", getCurrentPageNumber());
        intent.putExtra("QBookNotification.param.IsAutoPlayOn", autoPlayOn);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        // The page left stops its type 33/34 video; a page shown before it is built hands its
        // video over from its loader.
        if (videoView != null) {
            videoView.stopPlayback();
        }
        setVideoView(fragment.getVideoView());
        setVideoElement(fragment.getVideoElement());
        if (fragment.isPageReady()) fragment.loadPage();
        fragment.runPendingActions();
    }

    public void setCurrentBlocks(Element element) {
        synchronized (currentBlocks) {
            currentBlocks.add(element);
        }
    }

    /** Touches on the page's words are ignored while autoplay reads the page. */
    @Override
    public boolean isTouchLocked() {
        return autoPlayOn;
    }

    /** Whether leaving the activity stops what sounds; a page with a type 200 video says no. */
    @Override
    public void setCanStop(boolean canStop) {
        this.canStop = canStop;
    }

    /** A tap on the page shows the toolbar (the menu button); it hides again after a while. */
    @Override
    public void showToolbar() {
        menuButton.setVisibility(View.VISIBLE);
        menuButton.removeCallbacks(hideToolbar);
        menuButton.postDelayed(hideToolbar, 5000);
    }

    @Override
    public int getCurrentPageNumber() {
        return pager.getCurrentItem() + 1;
    }

    /** Called from a page's loader thread once the shown page (or page 1) is built. */
    @Override
    public void onPageLoaded() {
        runOnUiThread(() -> findViewById(R.id.loading).setVisibility(View.GONE));
    }

    @Override
    public void toggleAutoPlay() {
        autoPlayOn = !autoPlayOn;
        Intent intent;
        if (autoPlayOn) {
            intent = new Intent("QBookNotification.action.AutoPlayTurnedOn");
            intent.putExtra("QBookNotification.param.PageNumber", getCurrentPageNumber());
            intent.putExtra("QBookNotification.param.IsAutoPlayOn", true);
        } else {
            intent = new Intent("QBookNotification.action.AutoPlayTurnedOff");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** Chapter n (1-based) is the n-th entry of the table of contents in the current language. */
    @Override
    public void openChapter(int chapter) {
        ArrayList<ToC> chapters = getChapters();
        if (chapter >= 1 && chapter <= chapters.size()) {
            pager.setCurrentItem(chapters.get(chapter - 1).getPageNumber() - 1);
        }
    }

    private ArrayList<ToC> getChapters() {
        String language = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("Main.CurrentLanguage", QBookApplication.getInstance().getDefaultLanguage());
        ArrayList<ToC> chapters = new ArrayList<>();
        for (ToC entry : getTocEntries()) {
            if (language.equals(entry.getLanguageCode())) {
                chapters.add(entry);
            }
        }
        return chapters;
    }

    /** Every entry of every language, in the table's order. */
    @Override
    public ArrayList<ToC> getTocEntries() {
        if (tocEntries == null) {
            tocEntries = new ArrayList<>();
            SQLiteDatabase db = SQLiteDatabase.openDatabase(book.getDatabasePath(), null, SQLiteDatabase.OPEN_READONLY);
            Cursor c = db.rawQuery("SELECT title, page_number, language_code FROM toc ORDER BY id", null);
            while (c.moveToNext()) {
                tocEntries.add(new ToC(c.getString(0), c.getInt(1), c.getString(2)));
            }
            c.close();
            db.close();
        }
        return tocEntries;
    }

    /** The chapters of the current language; a tap opens its chapter. */
    @Override
    public void showTableOfContents() {
        tocList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, getChapters()));
        tocList.setOnItemClickListener((parent, view, position, id) -> {
            tocList.setVisibility(View.GONE);
            openChapter(position + 1);
        });
        tocList.setVisibility(View.VISIBLE);
    }

    @Override
    public void toggleTableOfContents() {
        if (tocList.getVisibility() == View.VISIBLE) {
            tocList.setVisibility(View.GONE);
        } else {
            showTableOfContents();
        }
    }

    /** Stores the language and builds every page again in its filter. */
    @Override
    public void switchLanguage(String languageCode) {
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("Main.CurrentLanguage", languageCode).commit();
        for (Page page : book.getPages()) {
            page.clearElements();
        }
        pager.getAdapter().notifyDataSetChanged();
    }

    /** Plays an app asset through the player that every page stops on PageChanged. */
    @Override
    public void playAudio(String fileName) {
        if (PageFragment.audioPlayer == null) {
            PageFragment.audioPlayer = new b_2();
        }
        PageFragment.audioPlayer.play(getApplicationContext(), fileName);
    }

    /** The book's element named "sounds": its audio assets are the play;a;b sounds. */
    @Override
    public synchronized Element getSoundsElement() {
        if (soundsElement == null) {
            SQLiteDatabase db = SQLiteDatabase.openDatabase(book.getDatabasePath(), null, SQLiteDatabase.OPEN_READONLY);
            Cursor c = db.rawQuery("SELECT id, type, z_order, x, y, width, height, rotation, loading_priority, opacity,"
                    + " initial_visibility, additional_info, parent_element_id, command FROM elements WHERE identifier = ?",
                    new String[]{"sounds"});
            if (c.moveToNext()) {
                soundsElement = new Element(c.getInt(0), "sounds", c.getInt(1), null, c.getInt(2), "",
                        c.getDouble(3), c.getDouble(4), c.getDouble(5), c.getDouble(6), c.getDouble(7), c.getInt(8),
                        c.getDouble(9), c.getInt(10) != 0, c.getString(11), false, 0, -1, c.getInt(12), c.getString(13));
                soundsElement.loadAssets(db);
            }
            c.close();
            db.close();
        }
        return soundsElement;
    }

    /** A dialog with the image that plays the sound; a tap on the image closes it. */
    @Override
    public void showImagePopup(Asset image, Asset sound) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        AssetImageView imageView = new AssetImageView(this, image);
        imageView.setAdjustViewBounds(true);
        imageView.setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(imageView);
        dialog.setOnDismissListener(d -> {
            if (PageFragment.audioPlayer != null) {
                PageFragment.audioPlayer.c();
            }
        });
        dialog.show();
        if (sound != null) {
            playAudio(sound.getFileName());
        }
    }

    /** Called from a page's loader thread. */
    @Override
    public void registerPhotoView(String key, ImageView view) {
        synchronized (photoViews) {
            List<ImageView> views = photoViews.get(key);
            if (views == null) {
                views = new ArrayList<>();
                photoViews.put(key, views);
            }
            views.add(view);
        }
    }

    /** Shows the photo stored under the key in every view registered under it. */
    @Override
    public void loadPhoto(String key) {
        String path = PreferenceManager.getDefaultSharedPreferences(this).getString("Photo-" + key, null);
        if (path == null || !new File(path).exists()) {
            return;
        }
        final List<ImageView> views;
        synchronized (photoViews) {
            views = photoViews.containsKey(key) ? new ArrayList<>(photoViews.get(key)) : new ArrayList<>();
        }
        runOnUiThread(() -> {
            for (ImageView view : views) {
                view.setImageBitmap(BitmapFactory.decodeFile(path));
            }
        });
    }

    @Override
    public void selectPhotoElement(int elementId) {
        selectedElementId = elementId;
    }

    @Override
    public void openPhotoPicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_PHOTO);
    }

    /** Copies the picked image into the files folder and stores it under selectedPhotoKey. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PHOTO || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        String key = selectedPhotoKey;
        File file = new File(new File(getFilesDir(), "photos"), "photo_" + key.replaceAll("[^A-Za-z0-9_-]", "_"));
        file.getParentFile().mkdirs();
        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
            copy(in, file);
        } catch (IOException e) {
            return;
        }
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("Photo-" + key, file.getAbsolutePath()).commit();
        loadPhoto(key);
    }

    private static void copy(InputStream in, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }

    /** Quiz n of a page is quiz category n + 1. */
    @Override
    public void openQuiz(int quizId) {
        QBookApplication.getInstance().startQuiz(quizId + 1);
        startActivity(new Intent(this, QuizActivity.class));
    }

    @Override
    public void setVideoView(VideoView videoView) {
        this.videoView = videoView;
    }

    @Override
    public void setVideoElement(Element element) {
        this.videoElement = element;
        runOnUiThread(this::playVideo);
    }

    /**
     * Plays the current page's type 33/34 video. VideoView opens no asset:/// URI, so the video
     * asset is written out once to the files folder.
     */
    private void playVideo() {
        if (videoView == null || videoElement == null) {
            return;
        }
        String asset = videoElement.getAssets().get(0).getFileName();
        File file = new File(getFilesDir(), asset);
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            try (InputStream in = getAssets().open(asset)) {
                copy(in, file);
            } catch (IOException e) {
                file.delete();
                return;
            }
        }
        videoView.setVideoPath(file.getAbsolutePath());
        videoView.start();
    }

    @Override
    public void setVideoOverlay(VideoOverlay overlay) {
        this.videoOverlay = overlay;
    }

    /** The sign language video's minimise button hides the video, a second tap shows it. */
    @Override
    public void onMinimiseClicked(View button) {
        if (videoView != null) {
            videoView.setVisibility(videoView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
        }
    }
}

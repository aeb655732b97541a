package com.welbebex.android.qbook.views;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.welbebex.android.qbook.storage.Asset;
import com.welbebex.android.qbook.storage.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * A type 100 button: shows the first of its element's images. A tap plays its sound and runs its
 * images once; startAnimating plays the sound and cycles the images until stopAnimating.
 */
public class ButtonView extends ImageView implements View.OnClickListener {
    /** How long each image of a frame animation shows. */
    static final int FRAME_MS = 100;
    private final Element element;
    private final List<Bitmap> frames;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private boolean cycling;
    private int frame;
    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            if (++frame >= frames.size()) {
                if (!cycling) {
                    showFrame(0);
                    return;
                }
                frame = 0;
            }
            showFrame(frame);
            handler.postDelayed(this, FRAME_MS);
        }
    };

    public ButtonView(Context context, Element element) {
        super(context);
        this.element = element;
        setScaleType(ScaleType.FIT_XY);
        frames = loadFrames(context, element);
        showFrame(0);
    }

    public void startAnimating() {
        run(true);
    }

    public void stopAnimating() {
        handler.removeCallbacks(step);
        frame = 0;
        showFrame(0);
        stopAudio();
    }

    @Override
    public void onClick(View v) {
        run(false);
    }

    private void run(boolean cycle) {
        handler.removeCallbacks(step);
        cycling = cycle;
        frame = 0;
        showFrame(0);
        handler.postDelayed(step, FRAME_MS);
        stopAudio();
        player = openAudio(getContext(), element);
        if (player != null) {
            player.setOnCompletionListener(mp -> stopAudio());
            player.start();
        }
    }

    private void stopAudio() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void showFrame(int i) {
        if (i < frames.size()) setImageBitmap(frames.get(i));
    }

    /**
     * The images of the element's image assets, in asset order; missing files are left out.
     */
    static List<Bitmap> loadFrames(Context context, Element element) {
        List<Bitmap> frames = new ArrayList<>();
        for (Asset a : element.getAssets()) {
            Bitmap b = a.getType().contains("image") ? AssetImageView.loadBitmap(context, a) : null;
            if (b != null) frames.add(b);
        }
        return frames;
    }

    /**
     * A prepared player of the element's first audio asset, or null (logged) when it has none or
     * the file cannot be opened.
     */
    static MediaPlayer openAudio(Context context, Element element) {
        for (Asset a : element.getAssets()) {
            if (!a.getType().contains("audio")) continue;
            MediaPlayer mp = new MediaPlayer();
            try (AssetFileDescriptor fd = context.getAssets().openFd(a.getFileName())) {
                mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                mp.prepare();
                return mp;
            } catch (Exception e) {
                Log.w("ButtonView", "No audio " + a.getFileName() + ": " + e);
                mp.release();
                return null;
            }
        }
        return null;
    }
}

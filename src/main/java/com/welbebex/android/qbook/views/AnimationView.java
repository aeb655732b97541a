/*
 * Plays an element's image frames in place, one every ButtonView.FRAME_MS milliseconds, starting
 * after a fixed delay. play() and a tap both restart from the first frame, and stop() cancels the
 * pending step and shows frame 0 again. Posting and cancelling the step happen on the main looper.
 */
package com.welbebex.android.qbook.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.welbebex.android.qbook.storage.Element;

import java.util.List;

/**
 * A type 2 frame animation of its element's images. play() runs them after the delay (seconds),
 * once, or over and over for a looping element, until stop(). An animated element plays by
 * itself whenever its page shows.
 */
public class AnimationView extends ImageView implements View.OnClickListener {
    private final Element element;
    private final long delayMs;
    private final List<Bitmap> frames;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True until play() runs and again after stop().
     */
    private boolean stopped = true;
    private int frame;
    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            // play() sets frame to -1, so the first step shows frame 0; with 3 frames it shows 0,
            // 1 and 2, then 3 reaches the end and either stops or wraps to 0.
            if (++frame >= frames.size()) {
                if (!element.isLooping()) {
                    stop();
                    return;
                }
                frame = 0;
            }
            setImageBitmap(frames.get(frame));
            handler.postDelayed(this, ButtonView.FRAME_MS);
        }
    };

    public AnimationView(Context context, Element element, double delay) {
        super(context);
        this.element = element;
        // The delay is in seconds, so 0.25 becomes 250 ms.
        this.delayMs = Math.round(delay * 1000.0);
        setScaleType(ScaleType.FIT_XY);
        frames = ButtonView.loadFrames(context, element);
        if (!frames.isEmpty()) setImageBitmap(frames.get(0));
    }

    public void play() {
        // Cancelling first makes a second play() restart the sequence rather than run two chains
        // of steps.
        handler.removeCallbacks(step);
        stopped = false;
        frame = -1;
        handler.postDelayed(step, delayMs);
    }

    public void stop() {
        handler.removeCallbacks(step);
        stopped = true;
        if (!frames.isEmpty()) setImageBitmap(frames.get(0));
    }

    public boolean isStopped() {
        return stopped;
    }

    public boolean isAutoPlay() {
        return element.isAnimated();
    }

    public String getIdentifier() {
        return element.getName();
    }

    @Override
    public void onClick(View v) {
        play();
    }
}

/*
 * Both sides of the hand-over share state through QBookApplication: the page's player sits in its
 * fullScreenPlayer field, and the window and position arrive as intent extras. onCreate pauses
 * that shared player, then builds a second, separate player that fills the whole screen and is
 * released in onDestroy. The page's player is only paused, never touched again here.
 */
package com.welbebex.android.qbook.activities;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.welbebex.android.qbook.QBookApplication;

/**
 * Plays a page's video (extra VideoFile, an app asset) full screen from the window and position
 * the page's player had (extras mResumeWindow, mResumePosition). The page's player is paused
 * meanwhile.
 */
public class FullScreenVideoActivity extends Activity {
    SimpleExoPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        QBookApplication.setupActivity(this);
        QBookApplication app = (QBookApplication) getApplication();
        // Null when no page has stored its player in the application; nothing is paused then.
        if (app.fullScreenPlayer != null) {
            app.fullScreenPlayer.pause();
        }

        PlayerView playerView = new PlayerView(this);
        setContentView(playerView);
        player = new SimpleExoPlayer.Builder(this).build();
        playerView.setPlayer(player);

        String videoFile = getIntent().getStringExtra("VideoFile");
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "QbookApp"));
        player.setMediaSource(new ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(Uri.parse("asset:///" + videoFile.toLowerCase())));
        player.prepare();
        // Without the extras the seek goes to window 0 at 0 ms, the start of the video.
        player.seekTo(getIntent().getIntExtra("mResumeWindow", 0), getIntent().getLongExtra("mResumePosition", 0L));
        player.setPlayWhenReady(true);
    }

    @Override
    protected void onDestroy() {
        // The player is built in onCreate, so it is set here and its decoders are freed.
        player.release();
        super.onDestroy();
    }
}

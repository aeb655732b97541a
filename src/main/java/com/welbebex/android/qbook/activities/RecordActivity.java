/*
 * onCreate takes the language from the same preference the reader uses, so the recording lands in
 * the file for the language now shown. The recorder field is the only state. When it is null, a
 * tap asks for the microphone or starts recording; when it is set, a tap or leaving the screen
 * stops the recording and closes the activity.
 */
package com.welbebex.android.qbook.activities;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.util.Log;

import com.welbebex.android.qbook.KPMG0001.R;
import com.welbebex.android.qbook.QBookApplication;

import java.io.File;
import java.io.IOException;

/**
 * Records the reader's voice for a record_audio element (extra
 * QBookNotification.param.CaptureElement) into the file the record popup plays:
 * <external files>/recording/recording_<language>_capture_<element id>.mp3. The button starts
 * the recording; its second tap stops it and closes the screen.
 */
public class RecordActivity extends Activity {
    /**
     * Non-null exactly while recording: it is set only once start succeeded, and cleared on
     * failure and on stop.
     */
    MediaRecorder recorder;
    private File file;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        QBookApplication.setupActivity(this);
        String language = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getString("Main.CurrentLanguage", QBookApplication.getInstance().getDefaultLanguage());
        // Without the extra the id is 0, so the file name ends in capture_0.
        int elementId = getIntent().getIntExtra("QBookNotification.param.CaptureElement", 0);
        file = new File(new File(getExternalFilesDir(null), "recording"), "recording_" + language + "_capture_" + elementId + ".mp3");

        Button button = new Button(this);
        button.setText(R.string.reader_record);
        button.setOnClickListener(v -> {
            if (recorder == null) {
                // Runtime permission exists only from API 23; the first tap just asks, and a later
                // tap, once granted, passes this check and records.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
                } else if (startRecording()) {
                    button.setText(R.string.reader_stop);
                }
            } else {
                stopRecording();
                finish();
            }
        });
        setContentView(button);
    }

    private boolean startRecording() {
        // MediaRecorder does not create the folder, so it must exist before the output file is
        // opened.
        file.getParentFile().mkdirs();
        recorder = new MediaRecorder();
        // MediaRecorder needs this order: source, then format, then encoder, then output file, all
        // before prepare.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        // The platform has no MP3 encoder: AAC in an MP4 container, which the popup's player reads whatever the name.
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setOutputFile(file.getAbsolutePath());
        try {
            recorder.prepare();
            recorder.start();
            return true;
        } catch (IOException | RuntimeException e) {
            Log.w("RecordActivity", "Cannot record: " + e.getMessage());
            recorder.release();
            recorder = null;
            return false;
        }
    }

    private void stopRecording() {
        // Only reached with a started recorder, because the field is cleared whenever start fails.
        recorder.stop();
        recorder.release();
        recorder = null;
    }

    @Override
    protected void onPause() {
        // Leaving the screen ends the recording.
        if (recorder != null) {
            stopRecording();
            // Closing the screen also stops the button from still offering to stop after the
            // recorder is gone.
            finish();
        }
        super.onPause();
    }
}

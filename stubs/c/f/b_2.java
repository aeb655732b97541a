/*
 * Stand-in for the shared audio player of an outside library (not served): a MediaPlayer that
 * plays an app asset; c() stops it.
 */
package c.f;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

public class b_2 extends MediaPlayer {
	/** Plays the app asset from its start, stopping what played before. */
	public void play(Context context, String assetName) {
		reset();
		try (AssetFileDescriptor fd = context.getAssets().openFd(assetName)) {
			setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			prepare();
			start();
		} catch (IOException e) {
			Log.w("b_2", "Cannot play " + assetName + ": " + e.getMessage());
		}
	}

	/** Stops the sound; the player can play again. */
	public void c() {
		reset();
	}
}

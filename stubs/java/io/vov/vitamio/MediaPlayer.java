/*
 * Stand-in for Vitamio's MediaPlayer (a native video engine served only as AARs with ARM
 * libraries). It hands every call on to android.media.MediaPlayer and forwards its events to the
 * Vitamio-style listeners, so Robolectric's ShadowMediaPlayer can script playback.
 */
package io.vov.vitamio;

import android.content.Context;
import android.view.SurfaceHolder;

import java.io.IOException;

public class MediaPlayer {

	public interface OnCompletionListener {
		void onCompletion(MediaPlayer mp);
	}

	public interface OnErrorListener {
		boolean onError(MediaPlayer mp, int what, int extra);
	}

	public interface OnPreparedListener {
		void onPrepared(MediaPlayer mp);
	}

	public interface OnVideoSizeChangedListener {
		void onVideoSizeChanged(MediaPlayer mp, int width, int height);
	}

	public interface OnSeekCompleteListener {
		void onSeekComplete(MediaPlayer mp);
	}

	private final android.media.MediaPlayer player = new android.media.MediaPlayer();

	/**
	 * The context is ignored in this stub, unlike Vitamio, whose constructor uses it to load its
	 * native decoding libraries.
	 */
	public MediaPlayer(Context ctx) {
	}

	public void setDataSource(String path) throws IOException {
		player.setDataSource(path);
	}

	public void setDisplay(SurfaceHolder sh) {
		player.setDisplay(sh);
	}

	public void setScreenOnWhilePlaying(boolean screenOn) {
		player.setScreenOnWhilePlaying(screenOn);
	}

	public void setOnCompletionListener(final OnCompletionListener listener) {
		player.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
			public void onCompletion(android.media.MediaPlayer mp) {
				listener.onCompletion(MediaPlayer.this);
			}
		});
	}

	public void setOnErrorListener(final OnErrorListener listener) {
		player.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {
			public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
				return listener.onError(MediaPlayer.this, what, extra);
			}
		});
	}

	public void setOnPreparedListener(final OnPreparedListener listener) {
		player.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
			public void onPrepared(android.media.MediaPlayer mp) {
				listener.onPrepared(MediaPlayer.this);
			}
		});
	}

	public void setOnVideoSizeChangedListener(final OnVideoSizeChangedListener listener) {
		player.setOnVideoSizeChangedListener(new android.media.MediaPlayer.OnVideoSizeChangedListener() {
			public void onVideoSizeChanged(android.media.MediaPlayer mp, int width, int height) {
				listener.onVideoSizeChanged(MediaPlayer.this, width, height);
			}
		});
	}

	public void setOnSeekCompleteListener(final OnSeekCompleteListener listener) {
		player.setOnSeekCompleteListener(new android.media.MediaPlayer.OnSeekCompleteListener() {
			public void onSeekComplete(android.media.MediaPlayer mp) {
				listener.onSeekComplete(MediaPlayer.this);
			}
		});
	}

	public void prepareAsync() {
		player.prepareAsync();
	}

	public long getDuration() {
		return player.getDuration();
	}

	public long getCurrentPosition() {
		return player.getCurrentPosition();
	}

	public void start() {
		player.start();
	}

	public void pause() {
		player.pause();
	}

	/**
	 * Vitamio seeks with a long position, but this stub narrows it to int for
	 * android.media.MediaPlayer, so positions beyond Integer.MAX_VALUE milliseconds wrap around.
	 */
	public void seekTo(long msec) {
		player.seekTo((int) msec);
	}

	public void reset() {
		player.reset();
	}

	public void release() {
		player.release();
	}
}

/*
 * Plays either a recorded video over HTTP or a live RTMP stream with a Vitamio MediaPlayer drawn
 * onto a SurfaceView. onCreate picks the mode from intent extras and builds the path.
 * surfaceCreated then plays at once, or for live connects an RTMP connection: it asks for the
 * broadcast time and joins a shared object whose "active" attribute starts playback or closes the
 * activity. Each playVideo releases the previous player, builds a new one and prepares it
 * asynchronously, and onPrepared starts it. A background UpdateUITimer thread refreshes the seek
 * bar, time labels and auto-hide counter until onDestroy stops it.
 */
package air.megodoo;

import air.megodoo.utils.rtmp.RtmpConnection;
import air.megodoo.utils.rtmp.RtmpSharedObject;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import io.vov.vitamio.LibsChecker;
import io.vov.vitamio.MediaPlayer;

import org.red5.server.service.IPendingServiceCall;
import org.red5.server.service.IPendingServiceCallback;
import org.red5.server.so.ISharedObjectBase;

public class PlayerActivity extends Activity implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		SeekBar.OnSeekBarChangeListener, SurfaceHolder.Callback,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener,
		MediaPlayer.OnSeekCompleteListener {

	/**
	 * Source handed to setDataSource. It is replaced with a recording playlist when the live
	 * stream is absent and on the first playback error.
	 */
	private String path;
	/**
	 * For VOD, the converted file name from the intent. For live, the MD5 hash of the URL extra.
	 */
	private String streamName;

	private SurfaceView surface;
	private MediaPlayer mediaPlayer;
	private SeekBar bar;
	private ImageButton btnPlay;
	private TextView labTimeCurrent;
	private TextView labTimeTotal;
	private TextView labTimeLive;
	private ImageView imageLive;
	private View playerControls;

	private SurfaceHolder holder;
	private int videoWidth;
	private int videoHeight;
	/**
	 * isStarted turns true once playVideo has scheduled preparation and false on completion.
	 * isSeeking is true while the user drags the seek bar.
	 */
	private boolean isPaused;
	private boolean isStarted;
	private boolean isSeeking;

	private UpdateUITimer timer;

	private final static String TAG = "Player";
	private boolean isLive = false;
	private RtmpConnection nc;
	private RtmpSharedObject so;
	/**
	 * liveTime is the broadcast length in ms reported by the server at connect time, and startTime
	 * is the wall clock when live playback began. The live label shows their sum plus the elapsed
	 * time.
	 */
	private int liveTime;
	private long startTime;
	private int inact = 0; // time when controls may hide (inactivate)
							// 1 = 0.2 seconds

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When the check fails, onCreate returns before any view, path or timer is set up.
		if (!LibsChecker.checkVitamioLibs(this))
			return;

		setContentView(R.layout.player_activity);
		firstError = false;
		surface = (SurfaceView) findViewById(R.id.surfaceView);
		ProgressBar progress = (ProgressBar) findViewById(R.id.progress);
		progress.setVisibility(View.VISIBLE);
		bar = (SeekBar) findViewById(R.id.seekBar);
		bar.setOnSeekBarChangeListener(this);
		bar.setEnabled(false);
		btnPlay = (ImageButton) findViewById(R.id.btnPlay);
		btnPlay.setEnabled(false);
		labTimeCurrent = (TextView) findViewById(R.id.labTimeCurrent);
		labTimeTotal = (TextView) findViewById(R.id.labTimeTotal);
		labTimeLive = (TextView) findViewById(R.id.labTimeLive);
		imageLive = (ImageView) findViewById(R.id.imageLive);
		playerControls = findViewById(R.id.viewControls);
		streamName = this.getIntent().getStringExtra("converted_file_path");

		// Example: post_type "video", or any non-empty converted name, means VOD. An empty name
		// plays the "url" extra directly; otherwise an mp4 URL is built from the name. Everything
		// else is live.
		if (this.getIntent().getStringExtra("post_type").equals("video")
				|| !streamName.equals("")) { // VOD
			if (streamName.equals(""))
				path = this.getIntent().getStringExtra("url");
			else
				path = "http://media.example/uploaded/videos/converted/"
						+ streamName + ".mp4";
		} else { // LIVE
			// If hashing throws, streamName keeps the converted_file_path value.
			try {
				streamName = AppApplication.getMD5Hash(this.getIntent()
						.getStringExtra("url").getBytes());
			} catch (Exception e) {
			}
			Log.e(TAG, "streamName " + streamName);

			isLive = true;
			labTimeLive.setVisibility(View.VISIBLE);
			imageLive.setVisibility(View.VISIBLE);
			playerControls.setVisibility(View.INVISIBLE);

			path = "rtmp://media.example:1935/app-live/" + streamName;
		}

		holder = surface.getHolder();
		holder.addCallback(this);
		// UpdateUITimer starts itself in its initializer, so UI updates begin here.
		timer = new UpdateUITimer();
	}

	private Boolean firstError;

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e(TAG, "onError " + what);

		// Only the first error triggers a retry against the recorded playlist. Later errors return
		// false and are left to the player's default handling.
		if (!firstError) {
			firstError = true;
			mp.release();
			path = "http://media.example:1935/app-record/mp4:" + streamName
					+ ".mp4/playlist.m3u8";
			Log.e(TAG, "play rtsp " + path);
			playVideo();
			return true; // not show the error dialog and nor call
							// onCompletion
		} else {
			return false;
		}
	}

	@Override
	protected void onPause() {
		Log.e(TAG, "onPause");
		super.onPause();
		// The paused flag and play icon are set before the player pauses; with no player, only the
		// flag changes.
		setPaused(true);
		if (mediaPlayer != null)
			mediaPlayer.pause();
	}

	@Override
	protected void onDestroy() {
		Log.e(TAG, "onDestroy");
		super.onDestroy();
		// Stops the timer and player before the RTMP connection is closed; disconnect failures are
		// ignored.
		releaseMediaPlayer();
		doCleanUp();
		if (nc != null) {
			try {
				nc.disconnect();
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Screen dimensions change on rotation, so the surface size is computed again.
		fitVideo();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Playback waits for the surface because the player renders into this holder.
		if (!isLive)
			playVideo();
		else
			connectToMediaServer();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	public void onClick(View v) {
		// Live taps are ignored. For VOD, the first tap starts playback, and later taps toggle the
		// controls and restart the hide countdown.
		if (!isLive) { // for VOD only
			if (!isStarted) {
				playVideo();
			} else {
				if (playerControls.getVisibility() == View.INVISIBLE)
					playerControls.setVisibility(View.VISIBLE);
				else
					playerControls.setVisibility(View.INVISIBLE);
			}
			inact = 0;
		}
	}

	private void connectToMediaServer() {
		nc = new RtmpConnection() {
			@Override
			public void onConnected() {
				// The server's answer decides the mode: -1 or any value of 0 or more means live.
				// Any other negative, for example -2, falls back to the recording.
				nc.invoke("getBroadcastingTime", new Object[] { streamName },
						new IPendingServiceCallback() {
							public void resultReceived(final IPendingServiceCall call) {
								int res = (Integer) call.getResult();
								Log.e(TAG, "getBroadcastingTime() result: " + res);
								if (res == -1 || res >= 0) {
									// Every update with active equal to 1 resets startTime and
									// calls playVideo, which replaces any running player. Any
									// other value finishes the activity.
									so = new RtmpSharedObject(nc, streamName) {
										@Override
										public void onConnect(
												ISharedObjectBase so) {
											Log.e(TAG, "SharedObject connect");
										}

										@Override
										public void onUpdate(
												ISharedObjectBase so,
												String key, Object value) {
											Log.e(TAG, "SharedObject update");
											Integer active = (Integer) so
													.getAttribute("active");
											Log.e(TAG, "active: " + active);
											if (active == 1) { // play
												startTime = System.currentTimeMillis();
												playVideo();
											} else
												// stop
												finish();
										}
									};

									// Example: -1 becomes 0 ms, so the live label counts from
									// 0:00:00.
									liveTime = res >= 0 ? res : 0;
									// The label is set through runOnUiThread because it may only
									// be changed on the UI thread.
									runOnUiThread(new Runnable() {
										public void run() {
											labTimeLive
													.setText(getTimeCode(liveTime));
										}
									});
								} else { // play the recording instead
									// Clearing isLive makes onClick and the timer treat the
									// recording as VOD.
									isLive = false;
									path = "http://media.example:1935/app-record/mp4:"
											+ streamName
											+ ".mp4/playlist.m3u8";
									runOnUiThread(new Runnable() {
										public void run() {
											labTimeLive
													.setVisibility(View.INVISIBLE);
											imageLive
													.setVisibility(View.INVISIBLE);
										}
									});
									playVideo();
								}
							};
						});
			}

			@Override
			public void onDisconnected() {
			}
		};
		nc.doConnect();
	}

	private void playVideo() {
		Log.e(TAG, "playVideo path: " + path);
		// Zeroing the size makes fitVideo a no-op until the new stream reports its dimensions.
		doCleanUp();
		try {
			// A player from an earlier play (completed, or replaced by a new live start) is
			// released before the next one is made.
			if (mediaPlayer != null)
				mediaPlayer.release();
			mediaPlayer = new MediaPlayer(this);
			mediaPlayer.setDataSource(path);
			mediaPlayer.setDisplay(holder);
			mediaPlayer.setScreenOnWhilePlaying(true);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnVideoSizeChangedListener(this);
			mediaPlayer.setOnSeekCompleteListener(this);
			mediaPlayer.setOnErrorListener(this);
			// Preparation is posted to the surface's message queue, so it runs on the UI thread
			// after this setup returns; failures there are only logged.
			surface.post(new Runnable() {

				@Override
				public void run() {
					try {
						mediaPlayer.prepareAsync();
					} catch (Exception e) {
						Log.e("Achtung!!!!@@@@@@@@@@", "!!!!!!!\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd!");
					}
				}
			});

			// isStarted becomes true when preparation is scheduled, before the player is ready.
			isStarted = true;
			setPaused(false);
		} catch (Exception e) {
			Log.e("Achtung!!!!@@@@@@@@@@", String.valueOf(e.getMessage()));
			e.printStackTrace();
		}
	}

	private void releaseMediaPlayer() {
		Log.v(TAG, "releaseMediaPlayer called");
		if (timer != null) {
			try {
				timer.setRunning(false);
				// join waits until the loop ends, which takes at most one 200 ms sleep;
				// interruption is ignored. The timer is not recreated afterwards.
				timer.join();
			} catch (InterruptedException e) {
			}
			timer = null;
		}
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	private void doCleanUp() {
		videoWidth = 0;
		videoHeight = 0;
	}

	private void startVideoPlayback() {
		Log.v(TAG, "startVideoPlayback");
		Log.d(TAG, "duration " + mediaPlayer.getDuration());
		// The seek bar's max is the duration in ms, so progress maps directly to the playback
		// position.
		bar.setMax((int) mediaPlayer.getDuration());
		labTimeTotal.setText(getTimeCode((int) mediaPlayer.getDuration()));
		mediaPlayer.start();
		btnPlay.setEnabled(true);
		bar.setEnabled(true);
	}

	private void fitVideo() {
		if (videoWidth == 0 || videoHeight == 0)
			return;

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int screenWidth = metrics.widthPixels;
		int screenHeight = metrics.heightPixels;

		int w = videoWidth;
		int h = videoHeight;
		// Scales up to the screen height, then shrinks to the screen width, keeping the aspect
		// ratio with integer division. Example: a 640x360 video on a 720x1280 screen becomes
		// 2275x1280, then 720x405.
		if (h < screenHeight) {
			w = screenHeight * w / h;
			h = screenHeight;
		}
		if (w > screenWidth) {
			h = screenWidth * h / w;
			w = screenWidth;
		}

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h,
				Gravity.CENTER);
		(findViewById(R.id.surfaceView)).setLayoutParams(lp);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		Log.d(TAG, "onPrepared called");
		startVideoPlayback();
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		Log.d(TAG, "onSeekComplete called");
		isSeeking = false;
		btnPlay.setEnabled(true);
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		Log.d(TAG, "onVideoSizeChanged called");
		// Zero sizes are ignored so that the last valid dimensions stay in use.
		if (width == 0 || height == 0) {
			Log.e(TAG, "invalid video width(" + width + ") or height(" + height
					+ ")");
			return;
		}
		videoWidth = width;
		videoHeight = height;
		// The buffer keeps the video's native size, and the layout params set in fitVideo scale
		// the view.
		holder.setFixedSize(videoWidth, videoHeight);
		fitVideo();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// With isStarted false, the next play button press or tap calls playVideo again, so the
		// reset player is replaced.
		isStarted = false;
		setPaused(true);
		mediaPlayer.reset();
		bar.setProgress(0);
		labTimeCurrent.setText(getTimeCode(0));
		playerControls.setVisibility(View.VISIBLE);
	}

	/**
	 * Any progress change, from the timer or the user, hides the loading spinner.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		((ProgressBar) findViewById(R.id.progress))
				.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		Log.d(TAG, "onStartTrackingTouch");
		btnPlay.setEnabled(false);
		isSeeking = true;
		// The player is paused while dragging, and isSeeking stops the timer from moving the bar
		// under the finger.
		mediaPlayer.pause();
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		Log.d(TAG, "seekTo " + seekBar.getProgress());
		mediaPlayer.seekTo(seekBar.getProgress());
		// Playback resumes only if the user had not paused it. Otherwise the button comes back
		// now, since onSeekComplete may also do so.
		if (!isPaused)
			mediaPlayer.start();
		else
			btnPlay.setEnabled(true);
	}

	public void onPlayButtonClick(View v) {
		// The flag is toggled first, so the branch below acts on the new state. Unpausing after
		// completion starts a fresh player.
		setPaused(!isPaused);
		if (isPaused)
			mediaPlayer.pause();
		else {
			if (!isStarted)
				playVideo();
			else
				mediaPlayer.start();
		}
		inact = 0;
	}

	private void setPaused(boolean value) {
		isPaused = value;
		// setPaused is also reached from RTMP callbacks, so the icon change is posted to the UI
		// thread.
		runOnUiThread(new Runnable() {
			public void run() {
				btnPlay.setImageResource(isPaused ? android.R.drawable.ic_media_play
						: android.R.drawable.ic_media_pause);
			}
		});
	}

	private void updateUI() {
		// Everything runs on the UI thread, so the views and the player are read there and not on
		// the timer thread.
		runOnUiThread(new Runnable() {
			public void run() {
				if (isStarted) {
					if (mediaPlayer != null && !isSeeking)
						bar.setProgress((int) mediaPlayer.getCurrentPosition());
					labTimeCurrent.setText(getTimeCode(bar.getProgress()));
					if (isLive)
						labTimeLive.setText(getTimeCode(liveTime
								+ (System.currentTimeMillis() - startTime)));

					// Each tick without seeking adds one to inact. At 25 ticks, about 5 seconds,
					// the controls hide.
					if (!isSeeking)
						inact++;
					else
						inact = 0;

					if (inact >= 25) // > 5 seconds
						playerControls.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	/**
	 * Formats milliseconds as H:MM:SS with hours capped at 99. Example: 3725000 ms gives 1:02:05.
	 */
	private String getTimeCode(long msec) {
		long tt = msec / 1000;
		long hh = tt / 60 / 60;
		if (hh > 99)
			hh = 99;
		long mn = tt % 3600 / 60;
		long ss = tt % 60;

		String str = hh + ":";
		if (mn < 10)
			str += "0" + mn + ":";
		else
			str += mn + ":";
		if (ss < 10)
			str += "0" + ss;
		else
			str += ss;

		return str;
	}

	private class UpdateUITimer extends Thread {

		/**
		 * volatile so that the loop sees a false written from the UI thread.
		 */
		private volatile boolean running = true;

		{
			// Starts the thread as soon as the object is constructed.
			start();
		}

		public void setRunning(final boolean value) {
			running = value;
		}

		@Override
		public void run() {
			while (running) {
				updateUI();
				try {
					// An interrupt only cuts the sleep short; the loop still stops only when
					// running is false.
					sleep(200); // 5 times per second
				} catch (InterruptedException e) {
				}
			}
		}
	}
}

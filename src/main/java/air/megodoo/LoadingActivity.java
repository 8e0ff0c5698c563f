/*
 * Splash screen that shows a spinning loader, then routes to the wall or to the login entry
 * screen. onCreate marks the app as running, tracks an INSTALL event and starts a polling thread
 * that wakes every 300 ms. The polling stops once three seconds have passed or the first-enter
 * flag reads "1". It then messages loadingHandler, which calls start on the main thread. start
 * picks the destination by auth state, launches an auth check task for signed-in users, and
 * finishes this activity.
 */
package air.megodoo;

import air.megodoo.utils.AuthCheckerTask;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.animation.AnimationUtils;

public class LoadingActivity extends Activity implements Runnable {
	private Activity activity;
	private long startTime = 0;
	private boolean runned = false;

	/**
	 * The Handler is created during field initialisation on the main thread, so handleMessage, and
	 * with it start, runs on the UI thread.
	 */
	private Handler loadingHandler = new Handler() {
		@Override
		@SuppressLint("NewApi")
		public void handleMessage(Message msg) {
			start();
		}
	};

	@SuppressLint("NewApi")
	private void start() {
		Intent in;
		if (AppApplication.getInstance().isAuth()) {
			in = new Intent(activity, TabbedWallActivity.class);

			AuthCheckerTask task = new AuthCheckerTask();
			// From Honeycomb on, plain execute runs AsyncTasks one at a time; the thread pool
			// executor lets this check run alongside other tasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				task.execute();
			}

		} else {
			in = new Intent(activity, RequestLoginActivity.class);
		}
		startActivity(in);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppApplication.getInstance().setRunning(true);

		AppApplication.getInstance().trackEvent("INSTALL");

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_loading);

		findViewById(R.id.loader)
				.startAnimation(AnimationUtils.loadAnimation(this,
						R.anim.rotate360));
		activity = this;
		startTime = System.currentTimeMillis();
		if (AppApplication.getInstance().getFirstEnter().equals("1"))
			new Thread(this).start();
		else
			new Thread(this).start();
	}

	@Override
	public void run() {
		runned = true;
		while (runned) {
			// For example, with the flag not "1", the check first passes on the wake after 3000
			// ms, at about 3000 to 3300 ms.
			if (System.currentTimeMillis() - startTime > 3000
					|| AppApplication.getInstance().getFirstEnter()
							.equals("1")) {
				// Clearing the flag ends the loop after this pass, so the handler gets exactly one
				// message.
				runned = false;
				loadingHandler.sendEmptyMessage(1);
			}
			try {
				Thread.sleep(300);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void finish() {
		super.finish();
	}

}

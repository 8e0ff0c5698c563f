/*
 * Runs a Facebook OAuth sign-in inside a WebView and passes the returned authorization code to the
 * app's network connection. The code is caught on two paths. The WebView client inspects each link
 * the page follows. A timer task also reads the WebView's original URL every two seconds, after a
 * three-second delay. Whichever path first sees the login_success redirect cancels the timer,
 * stores the code, shows a spinner, advances the app-wide current-social-network index and starts
 * a POST_SOCIAL_PROCESS request. Both paths share progressDialog, myTimer and that index.
 */
package air.megodoo;

import air.megodoo.utils.NetworkConnection;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Timer;
import java.util.TimerTask;

public class AuthorizationFacebookActivity extends Activity {

	private static final String TAG = "AuthorizationFacebookActivity";

	WebView web;
	ProgressDialog progressDialog;
	Activity activity;
	/**
	 * Set from the boolean "login" extra. It lets Back close the screen before the app is started,
	 * and it is passed on to startConnection.
	 */
	private boolean login = false;
	Timer myTimer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// All setup is gated by checkRunning; when it returns false no view, timer or WebView is
		// set up, and myTimer stays null, which onDestroy allows for.
		if (AppApplication.getInstance().checkRunning(this)) {
			if (getIntent().getExtras() != null
					&& getIntent().getExtras().getBoolean("login")) {
				login = true;
			}
			activity = this;

			setContentView(R.layout.facebook_activity);

			findViewById(R.id.btn_back).setOnClickListener(
					new View.OnClickListener() {

						public void onClick(View v) {
							onBackPressed();
						}
					});

			findViewById(R.id.btn_close).setOnClickListener(
					new View.OnClickListener() {

						public void onClick(View v) {
							onBackPressed();
						}
					});

			web = (WebView) findViewById(R.id.web);

			// Polls the web view for the redirect carrying the authorization code
			checkUrl myTask = new checkUrl();
			myTimer = new Timer();
			// The first check runs after 3000 ms and then every 2000 ms on the Timer's own thread;
			// checkUrl moves the actual work onto the main thread.
			myTimer.schedule(myTask, 3000, 2000);

			Log.i(TAG,
					"CHECKED  " + AppApplication.getInstance().isVkontakteUsePhoto()
							+ "   "
							+ AppApplication.getInstance().isFaceBookUsePhoto()
							+ "   "
							+ AppApplication.getInstance().isTwitterUsePhoto());

			web.getSettings().setJavaScriptEnabled(true);
			web.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			web.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Overwritten with every link followed, so lastUrl always holds the most
					// recent one rather than the starting dialog URL.
					lastUrl = url;
					// Only http and https links are loaded in this same WebView and reported as
					// handled; any other scheme returns false and is left to the WebView.
					if ((url != null)
							&& (url.startsWith("https://") || url.startsWith("http://"))) {
						web.loadUrl(url);

						Log.i(TAG, "FB url  = " + url);

						if (url.startsWith("https://www.facebook.com/connect/login_success.html?code=")) {
							myTimer.cancel();
							// Swapping the prefix for "!" and then dropping the first character
							// keeps only what follows "code="; for example
							// "...login_success.html?code=AB12" becomes "!AB12" and then "AB12".
							String code = url
									.replace(
											"https://www.facebook.com/connect/login_success.html?code=",
											"!");
							code = code.substring(1, code.length());

							Log.i(TAG,
									"FB isAppStarted()  = "
											+ AppApplication.getInstance().isAppStarted());
							AppApplication.getInstance().setFaceBookCode(code);

							// The fields go in this order: "false", "fc", the photo flag as "1" or
							// "0", and the stored code. startConnection decides what they mean.
							String[] mass = {
									"false",
									"fc",
									(AppApplication.getInstance().isFaceBookUsePhoto() ? "1"
											: "0"),
									AppApplication.getInstance()
											.getFaceBookCode() };

							progressDialog = new ProgressDialog(activity);
							progressDialog.setTitle(activity
									.getString(R.string.please_wait));
							progressDialog.setIndeterminate(true);
							progressDialog.setCancelable(true);
							progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

							progressDialog.show();

							Intent intent = null;

							// Advances the shared index before choosing where to go. Example: with
							// index 0 and three networks in the list, the index becomes 1 and the
							// intent opens entry 1's class. Once it reaches 3, the intent goes to
							// TabbedWallActivity with FLAG_ACTIVITY_CLEAR_TOP. When the app is
							// already started, intent stays null.
							AppApplication.getInstance().setCurrentSocialNetwork(
									AppApplication.getInstance()
											.getCurrentSocialNetwork() + 1);
							if (!AppApplication.getInstance().isAppStarted()) {
								if (AppApplication.getInstance()
										.getCurrentSocialNetwork() < AppApplication
										.getInstance().getSocNetworkList()
										.size()) {
									intent = new Intent(
											activity,
											AppApplication
													.getInstance()
													.getSocNetworkList()
													.get(AppApplication
															.getInstance()
															.getCurrentSocialNetwork())
													.getCurrClass());
								} else {
									intent = new Intent(
											activity, TabbedWallActivity.class);
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								}
							}

							Log.i(TAG, "Intent  = " + intent
									+ "   try start network");

							AppApplication.getInstance()
									.getNetworkConnection()
									.startConnection(NetworkConnection.POST_SOCIAL_PROCESS, activity,
											progressDialog, web, mass, intent,
											login);
						}
						return true;
					} else {
						return false;
					}
				}
			});
			// Field initializers run before onCreate, so this first load uses the OAuth dialog URL
			// that lastUrl starts with.
			web.loadUrl(lastUrl);

		}
	}

	@Override
	public void finish() {
		// The spinner exists only once a code was caught, so the null check covers closing the
		// screen before that.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		super.finish();
	}

	@Override
	protected void onDestroy() {
		// Stops the polling, so it does not outlive the screen.
		if (myTimer != null) {
			myTimer.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Starting request asks for a code response redirected to login_success.html, the same page
	 * both checks compare against.
	 */
	private String lastUrl = "https://m.facebook.com/dialog/oauth?client_id=YOUR_FACEBOOK_APP_ID"
			+ "&display=touch"
			+ "&redirect_uri=https%3A%2F%2Fwww.facebook.com%2Fconnect%2Flogin_success.html"
			+ "&response_type=code"
			+ "&scope=publish_stream%2Cuser_videos%2Cuser_photos%2Cfriends_photos%2Cfriends_events%2Cfriends_videos%2Cuser_groups%2Cread_stream"
			+ "&display=wap";

	/**
	 * A first Back press is always consumed. It closes the screen only when the app is already
	 * started or the screen was opened for login; otherwise it does nothing. Other keys return
	 * false.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (AppApplication.getInstance().isAppStarted() || login) {
				finish();
			}
			return true;
		}
		return false;
	}

	/**
	 * Runs on the Timer thread and posts each check to the main looper, because WebView and
	 * dialogs must be touched on the UI thread.
	 */
	class checkUrl extends TimerTask {

		private Handler mHandler = new Handler(Looper.getMainLooper());

		public void run() {

			mHandler.post(new Runnable() {
				public void run() {

					// A spinner means the redirect handler already sent the code; a check posted
					// before its cancel must not send it again.
					if (progressDialog == null && (web.getOriginalUrl() != null)
							&& web.getOriginalUrl()
									.startsWith(
											"https://www.facebook.com/connect/login_success.html?code=")) {
						// Same prefix-stripping as the redirect handler, here applied to
						// getOriginalUrl.
						String code = web
								.getOriginalUrl()
								.replace(
										"https://www.facebook.com/connect/login_success.html?code=",
										"!");
						code = code.substring(1, code.length());
						myTimer.cancel();

						Log.i(TAG,
								"FB isAppStarted()  = "
										+ AppApplication.getInstance()
												.isAppStarted());
						AppApplication.getInstance().setFaceBookCode(code);

						String[] mass = {
								"false",
								"fc",
								(AppApplication.getInstance().isFaceBookUsePhoto() ? "1"
										: "0"),
								AppApplication.getInstance().getFaceBookCode() };

						progressDialog = new ProgressDialog(activity);
						progressDialog.setTitle(activity
								.getString(R.string.please_wait));
						progressDialog.setIndeterminate(true);
						progressDialog.setCancelable(true);
						progressDialog
								.setProgressStyle(ProgressDialog.STYLE_SPINNER);

						progressDialog.show();

						Intent intent = null;

						// Advances the index and picks the next screen exactly as the redirect
						// handler does.
						AppApplication.getInstance().setCurrentSocialNetwork(
								AppApplication.getInstance().getCurrentSocialNetwork() + 1);
						if (!AppApplication.getInstance().isAppStarted()) {
							if (AppApplication.getInstance()
									.getCurrentSocialNetwork() < AppApplication
									.getInstance().getSocNetworkList().size()) {
								intent = new Intent(activity,
										AppApplication
												.getInstance()
												.getSocNetworkList()
												.get(AppApplication
														.getInstance()
														.getCurrentSocialNetwork())
												.getCurrClass());
							} else {
								intent = new Intent(activity, TabbedWallActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							}
						}

						Log.i(TAG, "Intent  = " + intent + "   try start network");

						AppApplication.getInstance()
								.getNetworkConnection()
								.startConnection(NetworkConnection.POST_SOCIAL_PROCESS, activity, progressDialog,
										web, mass, intent, login);
					}

				}
			});
		}
	}
}

/*
 * Runs an Odnoklassniki OAuth permission page in a WebView and watches for the redirect to
 * api.vk.com/blank.html, which carries either a code or an access_denied error. All handling
 * happens in shouldOverrideUrlLoading. Links on the m.odnoklassniki.ru host are replaced by the
 * original permissions URL, and other http links are loaded in place and inspected. On a code, it
 * stores the code, advances the shared social-network index, picks the next screen and starts a
 * POST_SOCIAL_PROCESS request with a spinner. On denial, it closes under the same condition as
 * Back.
 */
package air.megodoo;

import air.megodoo.utils.NetworkConnection;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Activity for connect to OK. Using webview.
 */
public class AuthorizationOdnoklassnikiActivity extends Activity {

	private static final String TAG = "AutorizationOdnoklassnikiActivity";
	/**
	 * Static, so it refers to the most recently created instance of this screen, whichever that
	 * is.
	 */
	private static Activity activity;
	WebView web;
	ProgressDialog progressDialog;
	private boolean login = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (AppApplication.getInstance().checkRunning(this)) {
			if (getIntent().getExtras() != null
					&& getIntent().getExtras().getBoolean("login")) {
				login = true;

			}
			activity = this;

			// Reuses the vkontakte_activity layout, which must provide btn_back, btn_close and
			// web.
			setContentView(R.layout.vkontakte_activity);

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

			web.getSettings().setJavaScriptEnabled(true);
			web.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

			web.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					boolean ret = false;

					Log.i(TAG, "Go to:" + url);
					lastUrl = url;
					// Any link containing "://m.odnoklassniki.ru/" sends the page back to
					// orig_url, while lastUrl still records the link that was followed.
					if (url.contains("://m.odnoklassniki.ru/")) {
						web.loadUrl(orig_url);
						ret = true;
					} else {
						// Only plain http links are loaded in place and inspected; any other link
						// returns false and the WebView handles it itself.
						if ((url != null) && url.startsWith("http://")) {
							web.loadUrl(url);
							Log.i(TAG, "OD url  = " + url);
							if (url.startsWith("http://api.vk.com/blank.html?code=")) {
								String code = url.replace(
										"http://api.vk.com/blank.html?code=", "!");
								code = code.substring(1, code.length());
								
								Log.i(TAG, "OD code  = " + code);

								AppApplication.getInstance().setOdnCode(code);
								boolean needPhoto = AppApplication.getInstance().isOdnUsePhoto();

								progressDialog = new ProgressDialog(activity);
								progressDialog.setTitle(activity
										.getString(R.string.please_wait));
								progressDialog.setIndeterminate(true);
								progressDialog.setCancelable(true);
								progressDialog
										.setProgressStyle(ProgressDialog.STYLE_SPINNER);

								progressDialog.show();

								String[] mass = {
										"false",
										"od",
										(needPhoto ? "1" : "0"),
										AppApplication.getInstance()
												.getOdnCode() };
								Intent intent = null;
								// Advances the shared index before choosing the next screen.
								// Example: index 1 of a two-entry list becomes 2, which is not
								// below the size, so the intent goes to TabbedWallActivity with
								// FLAG_ACTIVITY_CLEAR_TOP.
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
												AppApplication.getInstance()
														.getSocNetworkList().get(AppApplication.getInstance()
																.getCurrentSocialNetwork()).getCurrClass());
									} else {
										intent = new Intent(activity,
												TabbedWallActivity.class);
										intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									}
								}

								Log.i(TAG, "Intent  = " + intent
										+ "   try start network");

								AppApplication.getInstance()
										.getNetworkConnection()
										.startConnection(NetworkConnection.POST_SOCIAL_PROCESS, activity,
												progressDialog, web, mass,
												intent, login);

							}
							// On denial, the screen closes only when the app is started or it was
							// opened for login; otherwise it stays on the loaded page.
							if (url.startsWith("http://api.vk.com/blank.html?error=access_denied")) {
								if (AppApplication.getInstance().isAppStarted()
										|| login) {
									finish();
								}
							}
							ret = true;
						}
					}
					return ret;
				}
			});

			web.loadUrl(lastUrl);
		}
	}

	@Override
	public void finish() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		super.finish();
	}

	/**
	 * Must stay declared before lastUrl, because lastUrl's initializer copies it and initializers
	 * run in textual order.
	 */
	private String orig_url = "https://www.odnoklassniki.ru/dk?st.cmd=OAuth2Permissions"
			+ "&st.scope=SET+STATUS;PUBLISH+TO+STREAM;PHOTO+CONTENT;VIDEO+CONTENT;MESSAGING;VALUABLE+ACCESS"
			+ "&st.response_type=code" + "&st.redirect_uri=http://api.vk.com/blank.html"
			+ "&st.client_id=YOUR_ODNOKLASSNIKI_APP_ID" + "&st.show_permissions=on"
			+ "&st.layout=m";

	private String lastUrl = orig_url;

	/**
	 * A first Back press is always consumed but finishes only when the app is started or the
	 * screen was opened for login; other keys return false.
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
}

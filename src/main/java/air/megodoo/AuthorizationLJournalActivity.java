/*
 * Collects a LiveJournal login and password from two text fields. After checking that neither is
 * empty, it starts a POST_SOCIAL_PROCESS request through the app's network connection while a
 * spinner shows. Unlike the WebView screens, it does not advance the current-social-network index.
 * When the app is not yet started, it always continues to TabbedWallActivity.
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
import android.widget.Button;
import android.widget.EditText;

/**
 * Activity for connect to LJournal. Need user's email and password.
 */
public class AuthorizationLJournalActivity extends Activity {
	private static final String TAG = "AuthorizationLJournalActivity";

	private Button loginButton;
	private EditText loginText;
	private EditText passwordText;
	private String password;
	private String login;

	private Activity activity;
	private ProgressDialog progressDialog;
	/**
	 * Set from the boolean "login" extra. It lets Back close the screen before the app is started
	 * and is passed to startConnection.
	 */
	private boolean forLogin = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Setup is skipped entirely when checkRunning returns false.
		if (AppApplication.getInstance().checkRunning(this)) {
			if (getIntent().getExtras() != null
					&& getIntent().getExtras().getBoolean("login")) {
				forLogin = true;
			}
			activity = this;
			setContentView(R.layout.ljournal_activity);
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

			loginButton = ((Button) findViewById(R.id.login_button));
			loginText = (EditText) findViewById(R.id.login);
			passwordText = (EditText) findViewById(R.id.password);

			Log.i(TAG,
					"CHECKED  " + AppApplication.getInstance().isVkontakteUsePhoto()
							+ "   "
							+ AppApplication.getInstance().isFaceBookUsePhoto()
							+ "   "
							+ AppApplication.getInstance().isTwitterUsePhoto());
			loginButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Both values are read at click time, so checkFields always sees the text as
					// it is when the button is pressed.
					password = passwordText.getText().toString();
					login = loginText.getText().toString();
					checkFields();
				}
			});
			// Built once and reused for every attempt; finish dismisses it.
			progressDialog = new ProgressDialog(activity);
			progressDialog.setTitle(activity.getString(R.string.please_wait));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		}
	}

	private void checkFields() {		
		Log.i(TAG, "email = " + login);

		// Login is checked before password, so when both are empty only the login message shows.
		// Each failure returns before the spinner is shown.
		if ((login == null) || (login.length() == 0)) {
			AppApplication.getInstance().showMessage(getString(R.string.error),
					getString(R.string.empty_field) + " " + getString(R.string.login),
					activity);
			return;
		}

		if ((password == null) || (password.length() == 0)) {
			AppApplication.getInstance().showMessage(getString(R.string.error),
					getString(R.string.empty_field) + " " + getString(R.string.password),
					activity);
			return;
		}

		// Starts with "true" and "lj", then the photo flag as "1" or "0", followed by the login
		// and password.
		String[] mass = { "true", "lj",
				(AppApplication.getInstance().isLJournalUsePhoto() ? "1" : "0"),
				login, password };

		progressDialog.show();

		Intent intent = null;
		// intent stays null once the app is started, so no new screen is requested.
		if (!AppApplication.getInstance().isAppStarted()) {
			intent = new Intent(activity, TabbedWallActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}

		// loginButton goes in the view argument, where the WebView screens pass their WebView.
		AppApplication.getInstance()
				.getNetworkConnection()
				.startConnection(NetworkConnection.POST_SOCIAL_PROCESS, activity, progressDialog, loginButton,
						mass, intent, forLogin);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A first Back press is always consumed but finishes only when the app is started or the
		// screen was opened for login.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (AppApplication.getInstance().isAppStarted() || forLogin) {
				finish();
			}
			return true;
		}
		return false;
	}

	@Override
	public void finish() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		super.finish();
	}
}

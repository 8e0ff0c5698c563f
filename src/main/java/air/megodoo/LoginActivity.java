/*
 * Email/password login screen with links to password restore, registration and four social sign-in
 * activities. onCreate builds the UI only when the application's running check passes. The login
 * button reads both fields, and checkFields validates them before handing the credentials and a
 * progress dialog to the shared NetworkConnection. When started with the DATA_PRESENT extra, it
 * prefills saved credentials. It then reattaches to a login already in progress, or starts a new
 * one unless login has completed. Back returns to the login entry screen.
 */
package air.megodoo;

import air.megodoo.utils.NetworkConnection;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

public class LoginActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "LoginActivity";

	/**
	 * Static, so it holds the most recently created instance until that one is destroyed.
	 */
	private static Activity activity;
	ProgressDialog progressDialog;
	EditText emailText, passwordText;
	String email, password;

	ImageButton login;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (AppApplication.getInstance().checkRunning(this)) {

			activity = this;
			setContentView(R.layout.activity_login); 

			login = (ImageButton) findViewById(R.id.login_button);

			Intent intent = getIntent();
			Bundle extras = intent.getExtras();
			boolean presentData = false;
			// getExtras returns null when the intent carries no extras; the resulting exception is
			// swallowed and presentData stays false.
			try {
				presentData = extras.getBoolean("DATA_PRESENT");
			} catch (Exception e) {
			}

			emailText = (EditText) findViewById(R.id.email);
			passwordText = (EditText) findViewById(R.id.password);

			passwordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v, int actionId,
								KeyEvent event) {
							boolean handled = false;
							// Only the Done action is consumed: it hides the keyboard and takes
							// the same path as tapping login. Other actions return false, so
							// default editor handling continues.
							if (actionId == EditorInfo.IME_ACTION_DONE) {
								InputMethodManager imm = (InputMethodManager) v
										.getContext().getSystemService(
												INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
								login.performClick();
								handled = true;
							}
							return handled;
						}
					});

			login.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					try {
						password = passwordText.getText().toString();
						email = emailText.getText().toString();
					} catch (Exception e) {
					}
					
					checkFields();

					
				}
			});

			findViewById(R.id.forgot_password).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							startActivity(new Intent(LoginActivity.this,
									RestoreActivity.class));
						}
					});

			findViewById(R.id.create).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							startActivity(new Intent(LoginActivity.this,
									RegistrationActivity.class));
						}
					});
			// The four social buttons share this activity's onClick, which maps each view id to
			// its authorization activity.
			findViewById(R.id.btn_vk).setOnClickListener(this);
			findViewById(R.id.btn_lj).setOnClickListener(this);
			findViewById(R.id.btn_fb).setOnClickListener(this);
			findViewById(R.id.btn_od).setOnClickListener(this);

			if (presentData) {
				emailText.setText(AppApplication.getInstance().getStringValue(
							"user_login_common"));
				passwordText.setText(AppApplication.getInstance().getStringValue(
							"password_common"));

				progressDialog = new ProgressDialog(activity);
				progressDialog.setTitle(getString(R.string.please_wait));
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(true);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.show();
				// If a login request is already running, this new activity and dialog are attached
				// to it instead of starting a second request.
				if (AppApplication.getInstance().getNetworkConnection()
						.getConnectionProcess() == NetworkConnection.LOGIN_PROCESS) {
					AppApplication.getInstance().getNetworkConnection()
							.setActivity(activity);
					AppApplication.getInstance().getNetworkConnection()
							.setProgressDialog(progressDialog);
				} else if (!AppApplication.getInstance().getNetworkConnection()
						.isLoginComplite()) {
					Intent changeActivity = new Intent(activity,
							LoginActivity.class);
					changeActivity.putExtra("DATA_PRESENT", true);
					AppApplication.getInstance().getNetworkConnection()
							.startConnection(
									NetworkConnection.LOGIN_PROCESS,
									activity,
									progressDialog,
									passwordText,
									AppApplication.getInstance()
											.getStringValue("user_login_common"),
									AppApplication.getInstance()
											.getStringValue("password_common"));

				}
			}
		}
	}
    
 

	@Override
	protected void onDestroy() {
		// A newer LoginActivity may already have replaced the static field; clearing it
		// unconditionally would drop that instance's reference.
		if (activity == this) {
			activity = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens the login entry screen and finishes this one, then still passes the event to
		// the default handler.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {

			Intent in = new Intent(this, RequestLoginActivity.class);
			startActivity(in);
			finish();

		}
		return super.onKeyDown(keyCode, event);
	}

	private void checkFields() {
		Log.i(TAG, "email = " + email);
		// check email 
				if ((email == null) || (email.length() == 0)
						|| email.equals(getString(R.string.email))) {
					AppApplication.getInstance().showMessage(
							getString(R.string.error),
							getString(R.string.empty_field) + " "
									+ getString(R.string.email), this);
				} else 
					if ((email != null) && (!Patterns.EMAIL_ADDRESS.matcher(email).matches() || email.equals(""))) {
					AppApplication.getInstance().showMessage(
							getString(R.string.error),
							getString(R.string.incorrect_email), this);
				} else if ((password != null) && (password.length() != 0)
						&& (!password.equals(getString(R.string.password)))) {
					progressDialog = new ProgressDialog(this);
					progressDialog.setTitle(getString(R.string.please_wait));
					progressDialog.setIndeterminate(true);
					progressDialog.setCancelable(true);
					progressDialog
							.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.show();

					AppApplication
							.getInstance()
							.getNetworkConnection()
							.startConnection(NetworkConnection.LOGIN_PROCESS, this, progressDialog,
									passwordText, email, password);
				} else {
					AppApplication.getInstance().showMessage(
							getString(R.string.error),
							getString(R.string.empty_field) + " "
									+ getString(R.string.password), this);
				}
	}
	
	@Override
	public void onClick(View v) {
		Intent intent = null;

		switch (v.getId()) {
		case R.id.btn_fb:
			intent = new Intent(this, AuthorizationFacebookActivity.class);
			break;

		case R.id.btn_vk:
			intent = new Intent(this, AuthorizationVkontakteActivity.class);
			break;

		case R.id.btn_lj:
			intent = new Intent(this, AuthorizationLJournalActivity.class);
			break;

		case R.id.btn_od:
			intent = new Intent(this, AuthorizationOdnoklassnikiActivity.class);
			break;
		}

		// A click from any other view leaves intent null, so nothing is started.
		if (intent != null) {
			intent.putExtra("login", true);
			startActivity(intent);
		}
	}


}

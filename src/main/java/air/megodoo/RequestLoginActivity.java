/*
 * Start screen that offers registration or login and, as soon as it is created, runs an
 * authorization check through the shared network connection behind a spinner. Setup happens only
 * when checkRunning accepts the activity, and the static activity reference is set at that point
 * for the click handlers to use. Back sends the user to the home screen, clears the
 * came-from-widget flag and finishes. On each resume, the application's shouldClose flag finishes
 * the screen.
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
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class RequestLoginActivity extends Activity {

	private final static String TAG				= "RequestLoginActivity";
	/**
	 * Assigned in onCreate only after checkRunning passes; both click listeners start screens and
	 * call finish through this static rather than the enclosing instance.
	 */
	private static Activity		activity;
	ProgressDialog				progressDialog;
	LinearLayout				layout;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			AppApplication.getInstance().setCameFromWidget(false);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (AppApplication.getInstance().checkRunning(this)) {
			activity = this;

			setContentView(R.layout.activity_request_login);

			Button registration = (Button) findViewById(R.id.registration_button);
			ImageButton login = (ImageButton) findViewById(R.id.login_button);
			layout = (LinearLayout) findViewById(R.id.layout);

			registration.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent in = new Intent(activity, RegistrationActivity.class);
					startActivity(in);
					activity.finish();
				}
			});

			login.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent in = new Intent(activity, LoginActivity.class);
					startActivity(in);
					activity.finish();
				}
			});

			// On a fresh instance the field is null, so a new dialog is made; an existing one is
			// dismissed and then reused.
			if (progressDialog != null)
				progressDialog.dismiss();
			else
				progressDialog = new ProgressDialog(activity);

			progressDialog.setTitle(activity.getString(R.string.please_wait));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();
			// The started flag is cleared before the authorization check is launched.
			AppApplication.getInstance().setAppStarted(false);
			
			Log.i(TAG, "try start network frm activity.");
			
			// Runs CHEK_AUTHORIZATION_PROCESS with the spinner and the root layout handed to the
			// network connection.
			AppApplication.getInstance().getNetworkConnection().startConnection(NetworkConnection.CHEK_AUTHORIZATION_PROCESS, activity, progressDialog, layout);

		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is read and then reset on every resume, so one close request takes effect only
		// once.
		if (AppApplication.getInstance().shouldClose())
			finish();
		AppApplication.getInstance().setShouldClose(false);

	}

}

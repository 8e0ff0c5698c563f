/*
 * Password-reset screen that sends the typed email to the API's resetPassword and reports the
 * outcome in a long toast. The spinner is built once in onCreate, shown on each Send tap and
 * dismissed by the callback. The screen closes only when the callback reports no error.
 */
package air.megodoo;

import air.megodoo.api.Api;
import air.megodoo.api.MegodooApiClient;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

public class RestoreActivity extends Activity {
	
	private EditText email;
	
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_restore);
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(getString(R.string.please_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		email = (EditText)findViewById(R.id.email);
		findViewById(R.id.send_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				progressDialog.show();
				// The email text is sent exactly as typed, with no local format check; a null
				// error in the callback means success.
				Api.getApiClient().resetPassword(email.getText().toString(), new MegodooApiClient.Callback<Void>() {
					
					@Override
					public void onCallbackRun(Void obj, air.megodoo.api.Error error) {
						if (progressDialog != null)
							progressDialog.dismiss();
						String text;
						if (error != null)
							text = getString(R.string.password_not_sent);
						else
							text = getString(R.string.password_sent);
						
						Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
						
						// On failure the screen stays open with the email still filled in, so Send
						// can be tapped again.
						if (error == null)
							RestoreActivity.this.finish();
					}
				});
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		// Closes a showing spinner with the screen; a late callback then skips the dismiss.
		progressDialog.dismiss();
		progressDialog = null;
		super.onDestroy();
	}
}

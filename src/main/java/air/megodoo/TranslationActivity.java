/*
 * Screen where the user types a short comment before a webcast. A counter shows how many of 140
 * characters remain as the text changes. The start button passes the trimmed comment to
 * MediastreamerActivity under the extra "webcastingComment" and closes this screen, and the back
 * button just closes it.
 */
package air.megodoo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.linphone.mediastream.MediastreamerActivity;

public class TranslationActivity extends Activity implements View.OnClickListener {

	private FrameLayout back;

	private FrameLayout start_translation;
	private TextView charsLeft;
	private EditText commentText;
	private ProgressDialog progressDialog;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Only when checkRunning returns true is the layout set and are the views bound; otherwise
		// every view field stays null and no click listener is registered.
		if (AppApplication.getInstance().checkRunning(this)) {

			setContentView(R.layout.activity_translation);

			back = (FrameLayout) findViewById(R.id.back_button);
			back.setOnClickListener(this);

			start_translation = (FrameLayout) findViewById(R.id.start_translation_button);
			start_translation.setOnClickListener(this);

			commentText = (EditText) findViewById(R.id.comment_text);

			charsLeft=(TextView) findViewById(R.id.charsLeft);

			commentText.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					// Counts down from the EditText's current length, so with 12 characters typed
					// the counter shows 128.
					charsLeft.setText(String
									.valueOf(140 - commentText.length()));
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});


		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return true;
	}

	public void onClick(View v) {

		Intent in;

		switch (v.getId()) {
			case R.id.back_button:

				finish();

				break;

			case R.id.start_translation_button:

				EditText comment_edit = (EditText) findViewById(R.id.comment_text);
				// Trimmed, so surrounding spaces are dropped and a comment of only spaces is sent
				// as an empty string.
				String webcasting_comment = comment_edit.getText().toString().trim();

				in = new Intent(TranslationActivity.this, MediastreamerActivity.class);
				in.putExtra("webcastingComment", webcasting_comment);
				startActivity(in);
				// Finishing here takes this screen off the back stack, so leaving the stream
				// screen does not return to it.
				finish();

				break;

			default:
				break;
		}

	}

	private void endPingHandler() {
	}

}

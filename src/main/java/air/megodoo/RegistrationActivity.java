/*
 * Collects an email and a password typed twice, validates them, and passes them to the shared
 * network connection for registration; it also opens the login screen, toggles password masking
 * and starts four social-network authorization screens. All setup in onCreate depends on the
 * application's checkRunning accepting this activity, so when it refuses, no layout, listeners or
 * helper exist and actionsHelper stays null. The Next button copies the field text into the email
 * and password fields before checkFields reads them. Results from other activities are forwarded
 * to ActionsHelper, which reports back through onPhotoReceived. The Back key leads to
 * RequestLoginActivity.
 */
package air.megodoo;

import air.megodoo.utils.ActionsHelper;
import air.megodoo.utils.BitmapHelper;
import air.megodoo.utils.NetworkConnection;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

public class RegistrationActivity extends Activity implements ActionsHelper.ActionsHelperListener, View.OnClickListener {

    private final static String TAG = "RegistrationActivity";
    /**
     * Static reference to the most recently created instance, cleared when that instance is
     * destroyed. It is set only when checkRunning passes.
     */
    private static Activity activity;
    ProgressDialog progressDialog;
    ActionsHelper actionsHelper;
    Bitmap userImage;
    String soc_nets;
    Button next;
    Button choosePhotoBtn;
    EditText emailText, name, passwordText, password2Text;
    ImageView photo;
    String email, password, password2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Everything below runs only when checkRunning returns true; otherwise the activity has no
        // content view and every view field stays null.
        if (AppApplication.getInstance().checkRunning(this)) {
            actionsHelper = new ActionsHelper(this);
            // Registers this activity for ActionsHelper callbacks such as onPhotoReceived;
            // onDestroy removes it again.
            actionsHelper.setActionsHelperListener(this);
            activity = this;
            setContentView(R.layout.activity_registration);

            next = (Button) findViewById(R.id.next_button);
            emailText = (EditText) findViewById(R.id.email);
            passwordText = (EditText) findViewById(R.id.password);
            password2Text = (EditText) findViewById(R.id.password_again);
            
            // On the second password field, the keyboard's Done action hides the keyboard and
            // submits as if Next were tapped. Returning true consumes Done, and any other action
            // gets the default handling.
            password2Text.setOnEditorActionListener(new TextView.OnEditorActionListener() {                
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        next.performClick();
                        handled = true;
                    }
                    return handled;                    
                }
            });

            next.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Reads all three fields on every click so checkFields sees the current text.
                    // If a read throws, the exception is swallowed, and any field not yet read
                    // keeps its earlier value, which is null on the first click.
                    try {
                        password2 = password2Text.getText().toString();
                        password = passwordText.getText().toString();
                        email = emailText.getText().toString();
                    } catch (Exception e) {
                    }
                    checkFields();

                }
            });

            
            findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(RegistrationActivity.this, LoginActivity.class));
                }
            });
            
            
            findViewById(R.id.show_password).setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // Both password fields switch together: plain TYPE_CLASS_TEXT shows the
                    // characters, and adding TYPE_TEXT_VARIATION_PASSWORD masks them again.
                    if (((CheckBox)v).isChecked()) {
                    	passwordText.setInputType(InputType.TYPE_CLASS_TEXT);
                    	password2Text.setInputType(InputType.TYPE_CLASS_TEXT);
                    } else {
                    	passwordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        password2Text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }
                }
            });
            
            // The four social buttons share this activity's onClick, which picks the target screen
            // by view id.
            findViewById(R.id.btn_vk).setOnClickListener(this);
        	findViewById(R.id.btn_lj).setOnClickListener(this);
        	findViewById(R.id.btn_fb).setOnClickListener(this);
            findViewById(R.id.btn_od).setOnClickListener(this);

        }

    }

    @Override
    public void onPhotoReceived(Uri fileUri) {
        // Decodes the file at the Uri's path and passes the bitmap through
        // BitmapHelper.getNormalizedUserPhoto before showing it in photo.
        userImage = BitmapFactory.decodeFile(fileUri.getPath());
        userImage = BitmapHelper.getNormalizedUserPhoto(userImage);
        photo.setImageBitmap(userImage);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded to the helper, which may answer through onPhotoReceived.
        actionsHelper.onActivityResult(requestCode, resultCode, data);
    }


    private void checkFields() {
        Log.i(TAG, "email = " + email);

        if (email != null && email.length() != 0 && !email.equals(getString(R.string.email))) {
            // A non-empty email that does not match Patterns.EMAIL_ADDRESS is rejected before any
            // password check runs.
            if (email != null && (!Patterns.EMAIL_ADDRESS.matcher(email).matches() || email.equals(""))) {
                AppApplication.getInstance().showMessage(getString(R.string.error),
                        getString(R.string.incorrect_email), this);
            } else if (password != null && password.length() != 0 && !password.equals(getString(R.string.password))) {
                if (password2 != null && password2.length() != 0 && !password2.equals(getString(R.string.password_again))) {
                    if (!password2.equals(password)) {
                        AppApplication.getInstance().showMessage(getString(R.string.error),
                                getString(R.string.defferent_passwords), this);
                    } else {

                        // soc_nets is reset on each submit, and the trim below drops the last
                        // character only when the string is non-empty, so as written an empty
                        // string is sent.
                        soc_nets = "";

                        if (soc_nets.length() > 0)
                            soc_nets = soc_nets.substring(0, soc_nets.length() - 1);
                        Log.i(TAG, "soc_nets = " + soc_nets);

                        // Each valid submit builds a new cancelable spinner. The dialog is passed
                        // to startConnection, so closing it is left to the network connection.
                        progressDialog = new ProgressDialog(this);
                        progressDialog.setTitle(getString(R.string.please_wait));
                        progressDialog.setIndeterminate(true);
                        progressDialog.setCancelable(true);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.show();

                        Log.i(TAG, "try start network frm activity.");
                        // Passes the passwordText view as well as the plain email and password
                        // values, tagged REGISTRATION_PROCESS.
                        AppApplication.getInstance().getNetworkConnection()
                                .startConnection(NetworkConnection.REGISTRATION_PROCESS, this, progressDialog, passwordText, email, password, soc_nets);

                    }

                } else {
                    AppApplication.getInstance().showMessage(getString(R.string.error),
                            getString(R.string.please_repeate_password), this);
                }
            } else {
                AppApplication.getInstance().showMessage(getString(R.string.error),
                        getString(R.string.empty_field) + " " + getString(R.string.password), this);

            }
        } else {
            AppApplication.getInstance().showMessage(getString(R.string.error),
                    getString(R.string.empty_field) + " " + getString(R.string.email), this);

        }

    }


    @Override
    protected void onDestroy() {
        // Clearing the listener and the static field leaves no reference to this destroyed
        // activity.
        if (actionsHelper != null)
            actionsHelper.setActionsHelperListener(null);
        if (activity == this)
            activity = null;
        super.onDestroy();
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back opens RequestLoginActivity and finishes this screen, and the key event still goes
        // on to super.onKeyDown afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent in = new Intent(this, RequestLoginActivity.class);
            startActivity(in);
            finish();
        }

        return super.onKeyDown(keyCode, event);

    }

    /**
     * Maps each social button id to its authorization activity. Any other id leaves intent null,
     * so nothing starts, and each started screen receives a boolean extra "login" set to true.
     */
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
		default:
			break;
		}
    	if (intent != null) {
    		intent.putExtra("login", true);
    		startActivity(intent);
    	}
    	
	}

}

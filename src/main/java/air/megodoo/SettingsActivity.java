/*
 * Shows and edits the signed-in user's profile settings (photo, display name, password, four
 * notification switches), the link state of four social networks, and a full logout. onCreate
 * records baseline values from the shared MegodooUser, initLayout finds the views and wires
 * listeners, and setVisiblityOfElements redraws the network rows from the application's
 * SocNetworkList. onResume runs that redraw again, so changes made by the authorization screens
 * show up on return. Saving compares the form against the baselines, applies changes to the local
 * user before the server answers, and restores everything if the server returns an error. Photo
 * picking goes through ActionsHelper, which gets every activity result and calls back
 * onPhotoReceived.
 */
package air.megodoo;

import air.megodoo.api.Api;
import air.megodoo.api.MegodooApiClient;
import air.megodoo.data.MegodooUser;
import air.megodoo.data.SocNetworkItem;
import air.megodoo.gcm.Notifications;
import air.megodoo.utils.ActionsHelper;
import air.megodoo.utils.BitmapHelper;
import air.megodoo.utils.NetworkConnection;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.ankri.views.Switch;

/**
 * One click listener serves every button and network icon, dispatching on view id; the
 * ActionsHelper listener role only delivers picked photos.
 */
public class SettingsActivity extends Activity implements
		View.OnClickListener, ActionsHelper.ActionsHelperListener {

	private static final String TAG = "SettingsActivity";
	/**
	 * Static, so it is shared across instances and the latest onCreate wins; it is the Context
	 * used for the progress dialog, intents, network requests and the logout dialog.
	 */
	private static Activity activity;
	/**
	 * The vk/fc/tw/lj prefixes match the netId strings of SocNetworkItem; *_in buttons open an
	 * authorization screen and *_out buttons unlink that network.
	 */
	private Button back, saveBtn, vk_in, fc_in, tw_in, lj_in, vk_out, fc_out, tw_out, lj_out, logout;
	private ActionsHelper actionsHelper;
	/**
	 * For an authorized network exactly one of each disabled/enabled pair is visible: enabled when
	 * isMastPost is true. Clicking the visible icon flips the flag.
	 */
	private ImageView userImage, vk_disabled, fc_disabled, tw_disabled, lj_disabled,
						vk_enabled, fc_enabled, tw_enabled, lj_enabled;
	private EditText userName, newPassword;
	private Switch notifyPosts, notifyLikes, notifyComments, notifyWebcastings;
	private TextView vk_name,fc_name,tw_name,lj_name;

	/**
	 * Stays null until onPhotoReceived. While non-null it counts as a modification and stops
	 * setVisiblityOfElements from reloading the cached icon over it.
	 */
	private Bitmap newUserImage;
	/**
	 * Display name baseline compared by settingsIsModified and moved forward by saveSettings.
	 */
	private String oldName;
	private ProgressDialog progressDialog;

	/**
	 * Baselines held as the 0/1 ints the user stores. The -1 starting values are overwritten in
	 * onCreate before any comparison runs.
	 */
	private int oldNotifyPost = -1;
	private int oldNotifyLikes = -1;
	private int oldNotifyComments = -1;
	private int oldNotifyWebcastings = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When checkRunning refuses, this returns before any field is set, which is why onDestroy
		// null-checks progressDialog and actionsHelper.
		if (!AppApplication.getInstance().checkRunning(this))
			return;
		
		activity = this;
		// Registering this activity as listener is what routes a picked photo to onPhotoReceived.
		actionsHelper = new ActionsHelper(this);
		actionsHelper.setActionsHelperListener(this);
		
		// Baselines are taken once per creation; only saveSettings changes them afterwards.
		MegodooUser user = AppApplication.getInstance().getMegodooUser();
		oldName = user.getUserName();
		oldNotifyPost = user.getNotifyPost();
		oldNotifyLikes = user.getNotifyLikes();
		oldNotifyComments = user.getNotifyComments();
		oldNotifyWebcastings = user.getNotifyWebcastings();
		
		// initLayout must run first because updateLayout reads the views it finds.
		initLayout();
		updateLayout();
	}

	@Override
	protected void onDestroy() {
		// Dismissing before super.onDestroy keeps a dialog that is still showing from outliving
		// the activity's window.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		// Detaching the listener stops a late photo result from calling back into a destroyed
		// activity.
		if (actionsHelper != null)
			actionsHelper.setActionsHelperListener(null);
		
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws on every return, for example from an authorization activity that changed the
		// shared SocNetworkList.
		updateLayout();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	@Override
	public void onPhotoReceived(Uri uri) {
		Log.i(TAG, "onPhotoReceived " + uri.getPath());
		// The picked file is decoded from the URI path and normalized; the result is what
		// saveSettings uploads.
		newUserImage = BitmapFactory.decodeFile(uri.getPath());
		newUserImage = BitmapHelper.getNormalizedUserPhoto(newUserImage);
		userImage.setImageBitmap(newUserImage);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is forwarded unfiltered; ActionsHelper decides which request codes belong
		// to it.
		actionsHelper.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * True when any value differs from its baseline. Switches map to 1/0 first: with notifyPosts
	 * on and oldNotifyPost 0, 1 != 0 gives true. An empty password field counts as unchanged.
	 * Names compare exactly, so "Ann " differs from "Ann".
	 */
	private boolean settingsIsModified() {
		return !(newUserImage == null
				&& userName.getText().toString().equals(oldName)
				&& newPassword.getText().toString().length() <= 0
				&& ((notifyPosts.isChecked() ? 1 : 0) == oldNotifyPost)
				&& ((notifyLikes.isChecked() ? 1 : 0) == oldNotifyLikes)
				&& ((notifyComments.isChecked() ? 1 : 0) == oldNotifyComments)
				&& ((notifyWebcastings.isChecked() ? 1 : 0) == oldNotifyWebcastings));
	}

	/**
	 * With nothing modified it does nothing at all: no dialog, no request, no toast.
	 */
	private void saveSettings() {
		if (settingsIsModified()) {
			progressDialog.show();
			final MegodooUser user = AppApplication.getInstance().getMegodooUser();
			// What a refused save puts back: the local user's values, the stored password and the
			// baselines, so its changes still count and the next save sends them again.
			final String prevName = oldName, prevUserName = user.getUserName(),
					prevPassword = AppApplication.getInstance().getStringValue("password_common");
			// Indexes 0-3 hold the four baselines and 4-7 the user's stored values, in post,
			// likes, comments, webcastings order; the error branch reads them back by these
			// indexes.
			final int[] prev = { oldNotifyPost, oldNotifyLikes, oldNotifyComments, oldNotifyWebcastings,
					user.getNotifyPost(), user.getNotifyLikes(), user.getNotifyComments(), user.getNotifyWebcastings() };

			// The local user and the name baseline are updated before the server answers. The
			// error branch below restores them.
			user.setUserName(userName.getText().toString());
			oldName = userName.getText().toString();

			// An empty field leaves the stored password as it is.
			if (newPassword.getText().toString().length() > 0) {
				AppApplication.getInstance().putValue("password_common", newPassword.getText().toString());
			}

			int val;

			// Each switch is handled the same way: only a changed value is written to the user and
			// to its baseline, so untouched settings keep their stored value.
			val = notifyPosts.isChecked() ? 1 : 0;
			if (val != oldNotifyPost) {
				user.setNotifyPost(val);
				oldNotifyPost = val;
			}

			val = notifyLikes.isChecked() ? 1 : 0;
			if (val != oldNotifyLikes) {
				user.setNotifyLikes(val);
				oldNotifyLikes = val;
			}

			val = notifyComments.isChecked() ? 1 : 0;
			if (val != oldNotifyComments) {
				user.setNotifyComments(val);
				oldNotifyComments = val;
			}

			val = notifyWebcastings.isChecked() ? 1 : 0;
			if (val != oldNotifyWebcastings) {
				user.setNotifyWebcastings(val);
				oldNotifyWebcastings = val;
			}

			// The request always carries the whole current form, not only the changed fields:
			// newUserImage may be null and the password may be empty.
			Api.getApiClient().changeUserSettings(newUserImage, userName.getText().toString(),
					newPassword.getText().toString(),
					notifyPosts.isChecked() ? 1 : 0, notifyLikes.isChecked() ? 1 : 0,
					notifyComments.isChecked() ? 1 : 0, notifyWebcastings.isChecked() ? 1 : 0,
														1, 0, new MegodooApiClient.Callback<String>() {
						@Override
						public void onCallbackRun(String result, air.megodoo.api.Error error) {
							// The null check covers the field being cleared by onDestroy before
							// the answer arrives.
							if (progressDialog!=null){
								progressDialog.dismiss();
							}
								
							// Putting back every captured value makes settingsIsModified true
							// again for the same form, so the next save resends it.
							if (error != null) {
								oldName = prevName;
								user.setUserName(prevUserName);
								AppApplication.getInstance().putValue("password_common", prevPassword);
								oldNotifyPost = prev[0]; user.setNotifyPost(prev[4]);
								oldNotifyLikes = prev[1]; user.setNotifyLikes(prev[5]);
								oldNotifyComments = prev[2]; user.setNotifyComments(prev[6]);
								oldNotifyWebcastings = prev[3]; user.setNotifyWebcastings(prev[7]);
								AppApplication.getInstance().showMessage(
									getString(R.string.error),
									error.getMessage(), SettingsActivity.this);
							} else {
								// A non-null result is taken as the user's new icon URL.
								if (result != null)
									AppApplication.getInstance().getMegodooUser().setIconUrl(result);
								Toast.makeText(SettingsActivity.this, R.string.settings_saved, Toast.LENGTH_SHORT).show();
							}

						}
					});
			
		}
	}

	/**
	 * Builds the progress dialog, looks up all views and wires listeners. Each switch starts
	 * checked only when the user's value is exactly 1; any other value leaves it unchecked.
	 */
	private void initLayout() {
		setContentView(R.layout.settings_activity);
		// Relies on the static activity having been set just before in onCreate.
		progressDialog = new ProgressDialog(activity);
		progressDialog.setTitle(getString(R.string.please_wait));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		
		back = (Button) findViewById(R.id.back_button);
		logout = (Button) findViewById(R.id.logout_button);
		saveBtn = (Button) findViewById(R.id.save_button);
		vk_in = (Button) findViewById(R.id.vk_login_button);
		fc_in = (Button) findViewById(R.id.facebook_login_button);
		tw_in = (Button) findViewById(R.id.twitter_login_button);
		lj_in = (Button) findViewById(R.id.ljournal_login_button);
		
		vk_out = (Button) findViewById(R.id.vk_logout_button);
		fc_out = (Button) findViewById(R.id.facebook_logout_button);
		tw_out = (Button) findViewById(R.id.twitter_logout_button);
		lj_out = (Button) findViewById(R.id.ljournal_logout_button);
		
		vk_name = (TextView) findViewById(R.id.vk_name);
		fc_name = (TextView) findViewById(R.id.fc_name);
		tw_name = (TextView) findViewById(R.id.tw_name);
		lj_name = (TextView) findViewById(R.id.lj_name);
		

		vk_disabled = (ImageView) findViewById(R.id.vk_disabled);
		fc_disabled = (ImageView) findViewById(R.id.fc_disabled);
		tw_disabled = (ImageView) findViewById(R.id.tw_disabled);
		lj_disabled = (ImageView) findViewById(R.id.lj_disabled);
		
		vk_enabled = (ImageView) findViewById(R.id.vk_enabled);
		fc_enabled = (ImageView) findViewById(R.id.fc_enabled);
		tw_enabled = (ImageView) findViewById(R.id.tw_enabled);
		lj_enabled = (ImageView) findViewById(R.id.lj_enabled);
		
		userImage = (ImageView) findViewById(R.id.image);
		userName = (EditText) findViewById(R.id.display_name);
		newPassword = (EditText) findViewById(R.id.new_password);
		notifyPosts = (Switch) findViewById(R.id.notify_new_posts);
		notifyLikes = (Switch) findViewById(R.id.notify_likes);
		notifyComments = (Switch) findViewById(R.id.notify_comments);
		notifyWebcastings = (Switch) findViewById(R.id.notify_broadcasts);
		MegodooUser user = AppApplication.getInstance().getMegodooUser();
		notifyPosts.setChecked(user.getNotifyPost() == 1);
		notifyLikes.setChecked(user.getNotifyLikes() == 1);
		notifyComments.setChecked(user.getNotifyComments() == 1);
		notifyWebcastings.setChecked(user.getNotifyWebcastings() == 1);

		// Tapping the photo opens ActionsHelper's photo dialog; its result comes back through
		// onPhotoReceived.
		userImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				actionsHelper.showPhotoDialog();
			}
		});
		
		// Checked shows plain text; unchecked restores the password variation so the characters
		// are masked again.
		findViewById(R.id.show_password).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (((CheckBox) view).isChecked()) {
					newPassword.setInputType(InputType.TYPE_CLASS_TEXT);
				} else {
					newPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
			}
		});
		
		logout.setOnClickListener(this);
		back.setOnClickListener(this);
		saveBtn.setOnClickListener(this);
		vk_in.setOnClickListener(this);
		fc_in.setOnClickListener(this);
		tw_in.setOnClickListener(this);
		lj_in.setOnClickListener(this);
		
		vk_out.setOnClickListener(this);
		fc_out.setOnClickListener(this);
		tw_out.setOnClickListener(this);
		lj_out.setOnClickListener(this);
		
		// The toggle icons share the activity listener; onClick flips posting for the matching
		// network.
		vk_disabled.setOnClickListener(this);
		fc_disabled.setOnClickListener(this);
		tw_disabled.setOnClickListener(this);
		lj_disabled.setOnClickListener(this);
		
		vk_enabled.setOnClickListener(this);
		fc_enabled.setOnClickListener(this);
		tw_enabled.setOnClickListener(this);
		lj_enabled.setOnClickListener(this);

	}

	/**
	 * Only delegates, so onCreate and onResume share the same redraw.
	 */
	public void updateLayout() {
		setVisiblityOfElements();
	}
	
	/**
	 * The icon URL goes into the view's tag before the cache is given only the view. The name
	 * field is refilled only when empty, so an edit in progress survives onResume. All eight
	 * toggle icons are hidden first, so a network missing from the list shows neither. Login
	 * buttons are never made visible here; only the logout branches in onClick show them again.
	 */
	public void setVisiblityOfElements(){
		userImage.setTag(AppApplication.getInstance().getMegodooUser()
				.getIconUrl());
		if (newUserImage == null)
			AppApplication.getInstance().getImageCache().loadImage(userImage);
		if (userName.getText().toString().length() == 0)
			userName.setText(AppApplication.getInstance().getMegodooUser().getUserName());
		vk_disabled.setVisibility(View.INVISIBLE);
		vk_enabled.setVisibility(View.INVISIBLE);
		fc_disabled.setVisibility(View.INVISIBLE);
		fc_enabled.setVisibility(View.INVISIBLE);
		tw_disabled.setVisibility(View.INVISIBLE);
		tw_enabled.setVisibility(View.INVISIBLE);
		lj_disabled.setVisibility(View.INVISIBLE);
		lj_enabled.setVisibility(View.INVISIBLE);
		
		// An authorized item shows its name, hides its login button and shows one toggle chosen by
		// isMastPost; an unauthorized item hides both toggles. Unknown netIds are ignored, and if
		// a netId repeats, the last item wins.
		for (SocNetworkItem item : AppApplication.getInstance().getSocNetworkList()){
			if (item.getNetId().equals("fc")){
				Log.e(TAG, "Soc List fc " + item.isAutorize() + "     " + item.isMastPost());
				if (item.isAutorize()){
					fc_name.setText(item.getName());
					fc_in.setVisibility(View.INVISIBLE);
					
					if (item.isMastPost()){
						fc_disabled.setVisibility(View.INVISIBLE);
						fc_enabled.setVisibility(View.VISIBLE);
					} else {
						fc_disabled.setVisibility(View.VISIBLE);
						fc_enabled.setVisibility(View.INVISIBLE);
					}
				} else {
					fc_disabled.setVisibility(View.INVISIBLE);
					fc_enabled.setVisibility(View.INVISIBLE);
				}
			}
			if (item.getNetId().equals("vk")){
				Log.e(TAG, "Soc List vk " + item.isAutorize() + "     " + item.isMastPost());
				if (item.isAutorize()){
					vk_name.setText(item.getName());
					vk_in.setVisibility(View.INVISIBLE);
					if (item.isMastPost()){
						vk_disabled.setVisibility(View.INVISIBLE);
						vk_enabled.setVisibility(View.VISIBLE);
					} else {
						vk_disabled.setVisibility(View.VISIBLE);
						vk_enabled.setVisibility(View.INVISIBLE);
					}
				} else {
					vk_disabled.setVisibility(View.INVISIBLE);
					vk_enabled.setVisibility(View.INVISIBLE);
				}
			}
			if (item.getNetId().equals("tw")){
				Log.e(TAG, "Soc List tw " + item.isAutorize() + "     " + item.isMastPost());
				if (item.isAutorize()){
					tw_name.setText(item.getName());
					tw_in.setVisibility(View.INVISIBLE);
					if (item.isMastPost()){
						tw_disabled.setVisibility(View.INVISIBLE);
						tw_enabled.setVisibility(View.VISIBLE);
					} else {
						tw_disabled.setVisibility(View.VISIBLE);
						tw_enabled.setVisibility(View.INVISIBLE);
					}
				} else {
					tw_disabled.setVisibility(View.INVISIBLE);
					tw_enabled.setVisibility(View.INVISIBLE);
				}
			}
			if (item.getNetId().equals("lj")){
				Log.e(TAG, "Soc List lj " + item.isAutorize() + "     " + item.isMastPost());
				if (item.isAutorize()){
					lj_name.setText(item.getName());
					lj_in.setVisibility(View.INVISIBLE);
					if (item.isMastPost()){
						lj_disabled.setVisibility(View.INVISIBLE);
						lj_enabled.setVisibility(View.VISIBLE);
					} else {
						lj_disabled.setVisibility(View.VISIBLE);
						lj_enabled.setVisibility(View.INVISIBLE);
					}
				} else {
					lj_disabled.setVisibility(View.INVISIBLE);
					lj_enabled.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		
		Log.i(TAG, "onClick :  " +  v.getId());
		// Branches for each network follow one pattern: the login button opens an authorization
		// screen, the logout button unlinks it, and the two icons switch posting off and on.
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
			
		case R.id.save_button:
			saveSettings();
			break;
		
		case R.id.facebook_login_button:
			// The screen is started without a result; the redraw in onResume picks up whatever it
			// changed in the shared list.
			Intent in = new Intent(activity, AuthorizationFacebookActivity.class);
			startActivity(in);
			break;
		case R.id.vk_login_button:
			Intent in_vk = new Intent(activity, AuthorizationVkontakteActivity.class);
			startActivity(in_vk);
			break;
		case R.id.twitter_login_button:
			Intent in_twitter = new Intent(activity, AuthorizationTwitterActivity.class);
			startActivity(in_twitter);
			break;
		case R.id.ljournal_login_button:
			Intent in_liv_journal = new Intent(activity, AuthorizationLJournalActivity.class);
			startActivity(in_liv_journal);
			break;
		case R.id.vk_logout_button:
			// The row is reset on screen and both flags are cleared in the shared list before any
			// request runs. Then one request turns posting off and a second deletes the link,
			// which is handed the progress dialog and a view.
			progressDialog.show();
			vk_name.setText("");
			vk_in.setVisibility(View.VISIBLE);
			vk_disabled.setVisibility(View.INVISIBLE);
			vk_enabled.setVisibility(View.INVISIBLE);
			for (SocNetworkItem item : AppApplication.getInstance().getSocNetworkList()){
				if (item.getNetId().equals("vk")){
					item.setAutorize(0);
					item.setMastPost(0);
				}
			}
			
			//inActivate Posting of vkontakte
			AppApplication.getInstance().getNetworkConnection().startConnection(NetworkConnection.POST_MUST_POST_SOC_NET, "vk", 0);
			
			//deauthorizating vkontakte
			AppApplication.getInstance().getNetworkConnection().startConnection(NetworkConnection.POST_DELETE_SOC_NET, activity, progressDialog, vk_out, "vk");
			
			break;
		// Clicking the enabled icon turns posting off: the request sends 0, the flag becomes 0,
		// and the redraw then shows the disabled icon. The vk_disabled branch does the reverse
		// with 1.
		case R.id.vk_enabled:
			Log.i(TAG, "onClick vk_enabled 1");
			// Toggle branches create a fresh NetworkConnection, while logout branches use the
			// application's shared one.
			new NetworkConnection().startConnection(NetworkConnection.POST_MUST_POST_SOC_NET, "vk", 0);
			for (SocNetworkItem item : AppApplication.getInstance().getSocNetworkList()){
				if (item.getNetId().equals("vk")){
					item.setMastPost(0);
				}
			}
			Log.i(TAG, "onClick vk_enabled 2");
			setVisiblityOfElements();
			break;
		case R.id.vk_disabled:
			Log.i(TAG, "onClick vk_disabled 1");
			new NetworkConnection().startConnection(NetworkConnection.POST_MUST_POST_SOC_NET, "vk", 1);
			for (SocNetworkItem item : AppApplication.getInstance().getSocNetworkList()){
				if (item.getNetId().equals("vk")){
					item.setMastPost(1);
				}
			}
			Log.i(TAG, "onClick vk_disabled 2");
			setVisiblityOfElements();
			break;

			
		// Same sequence as the vk logout, for netId "fc".
		case R.id.facebook_logout_button:
			progressDialog.show();
			fc_name.setText("");
			fc_in.setVisibility(View.VISIBLE);
			fc_disabled.setVisibility(View.INVISIBLE);
			fc_enabled.setVisibility(View.INVISIBLE);
			for (SocNetworkItem item : AppApplication.getInstance().getSocNetworkList()){
				if (item.getNetId().equals("fc")){
					item.setAutorize(0);
					item.setMastPost(0);
				}
			}
			//inActivate Posting of facebook
			AppApplication.getInstance().getNetworkConnection().startConnection(NetworkConnection.POST_MUST_POST_SOC_NET, "fc", 0);
			
			//deauthorizating facebook
			AppApplication.getInstance().getNetworkConnection().startConnection(NetworkConnection.POST_DELETE_SOC_NET, activity, progressDialog, fc_out, "fc");
			
			break;
		// Same flip as vk_enabled: posting off for "fc".
		case R.id.fc_enabled:
			new NetworkConnection().startConnection(NetworkConnection.POST_MUST_POST_SOC_NET, "fc", 0);
			for (SocNetworkItem item : AppApplication.getInstance().getSocNetworkList()){
				if (item.getNetId().equals("fc")){
					item.setMastPost(0);
				}
			}
			setVisiblityOfElements();
			break;
		// Posting on for "fc", then redraw.
		case R.id.fc_disabled:
			new NetworkConnection().startConnection(NetworkConnection.POST_MUST_POST_SOC_NET, "fc", 1);
			for (SocNetworkItem item : AppApplication.getInstance().getSocNetworkList()){
				if (item.getNetId().equals("fc")){
					item.setMastPost(1);
				}
			}
			setVisiblityOfElements();
			break;
		
			
			
		// Same logout sequence for netId "tw"; the view handed to the delete request is the back
		// button.
		case R.id.twitter_logout_button:
			progressDialog.show();
			tw_name.setText("");
			tw_in.setVisibility(View.VISIBLE);
			tw_disabled.setVisibility(View.INVISIBLE);
			tw_enabled.setVisibility(View.INVISIBLE);
			for (SocNetworkItem item : AppApplication.getInstance().getSocNetworkList()){
				if (item.getNetId().equals("tw")){
					item.setAutorize(0);
					item.setMastPost(0);
				}
			}
			//inActivate Posting of twitter
			AppApplication.getInstance().getNetworkConnection().startConnection(NetworkConnection.POST_MUST_POST_SOC_NET, "tw", 0);
			
			//deauthorizating twitter
			AppApplication.getInstance().getNetworkConnection().startConnection(NetworkConnection.POST_DELETE_SOC_NET, activity, progressDialog, back, "tw");		
			break;
		// Posting off for "tw".
		case R.id.tw_enabled:
			new NetworkConnection().startConnection(NetworkConnection.POST_MUST_POST_SOC_NET, "tw", 0);
			for (SocNetworkItem item : AppApplication.getInstance().getSocNetworkList()){
				if (item.getNetId().equals("tw")){
					item.setMastPost(0);
				}
			}
			setVisiblityOfElements();
			break;
		// Posting on for "tw".
		case R.id.tw_disabled:
			new NetworkConnection().startConnection(NetworkConnection.POST_MUST_POST_SOC_NET, "tw", 1);
			for (SocNetworkItem item : AppApplication.getInstance().getSocNetworkList()){
				if (item.getNetId().equals("tw")){
					item.setMastPost(1);
				}
			}
			setVisiblityOfElements();
			break;
		
			
		// Same logout sequence for netId "lj", again passing the back button to the delete
		// request.
		case R.id.ljournal_logout_button:
			progressDialog.show();
			lj_name.setText("");
			lj_in.setVisibility(View.VISIBLE);
			lj_disabled.setVisibility(View.INVISIBLE);
			lj_enabled.setVisibility(View.INVISIBLE);
			
			for (SocNetworkItem item : AppApplication.getInstance().getSocNetworkList()){
				if (item.getNetId().equals("lj")){
					item.setAutorize(0);
					item.setMastPost(0);
				}
			}
			
			//inActivate Posting of live journal
			AppApplication.getInstance().getNetworkConnection().startConnection(NetworkConnection.POST_MUST_POST_SOC_NET, "lj", 0);
			
			//deauthorizating live journal
			AppApplication.getInstance().getNetworkConnection().startConnection(NetworkConnection.POST_DELETE_SOC_NET, activity, progressDialog, back, "lj");	
			
			break;
		// Posting off for "lj".
		case R.id.lj_enabled:
			new NetworkConnection().startConnection(NetworkConnection.POST_MUST_POST_SOC_NET, "lj", 0);
			for (SocNetworkItem item : AppApplication.getInstance().getSocNetworkList()){
				if (item.getNetId().equals("lj")){
					item.setMastPost(0);
				}
			}
			setVisiblityOfElements();
			break;
		// Posting on for "lj".
		case R.id.lj_disabled:
			new NetworkConnection().startConnection(NetworkConnection.POST_MUST_POST_SOC_NET, "lj", 1);
			for (SocNetworkItem item : AppApplication.getInstance().getSocNetworkList()){
				if (item.getNetId().equals("lj")){
					item.setMastPost(1);
				}
			}
			setVisiblityOfElements();
			break;
			
		// Logging out always goes through the confirmation dialog first.
		case R.id.logout_button:
			showMessage();
			break;
		default:
			break;
		}
	}
	
	/**
	 * The dialog cannot be cancelled from outside, so the user must pick a button. Ok clears the
	 * stored login, name and password, turns posting off and unlinks all four networks using one
	 * comma-joined netId string, runs the full logout request, marks the app as not started,
	 * unregisters notifications and removes all WebView cookies. Cancel only closes the dialog.
	 */
	public void showMessage() {
		
		  AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.fifteensStyle));
		  builder.setMessage(getString(R.string.confirm_logout));
		  builder.setTitle(getString(R.string.logout));
		  builder.setCancelable(false);
		  builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
		    	// Posting to the view's queue shows the progress dialog on the UI thread after
		    	// this click handler returns.
		    	logout.post(new showProgressDialog());
		    	AppApplication.getInstance().putValue("user_login_common", "");
				AppApplication.getInstance().putValue("user_name_common", "");
				AppApplication.getInstance().putValue("password_common", "");
				AppApplication.getInstance().getNetworkConnection().startConnection(NetworkConnection.POST_MUST_POST_SOC_NET, "vk,fc,tw,lj", 0);
				AppApplication.getInstance().getNetworkConnection().startConnection(NetworkConnection.POST_DELETE_SOC_NET, activity, null, null, "vk,fc,tw,lj");
				AppApplication.getInstance().getNetworkConnection().startConnection(NetworkConnection.FULL_LOGOUT, activity, progressDialog, vk_out, "vk,fc,tw,lj");
				AppApplication.getInstance().setAppStarted(false);
				Notifications.unregister(getApplicationContext());
				// A CookieSyncManager instance is created before CookieManager is used, which
				// older Android versions require.
				CookieSyncManager.createInstance(activity);
				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.removeAllCookie();
		    }
		  });
		  builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
		         dialog.cancel();
		    }
		  });
		  AlertDialog alert = builder.create();
		  alert.show();
	}
	
	/**
	 * Runnable that shows the shared progress dialog; it is posted through the logout button's
	 * queue.
	 */
	public class showProgressDialog implements Runnable {

		@Override
		public void run() {
			progressDialog.show();
		}
	}
}

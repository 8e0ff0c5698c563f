/*
 * Runs a five-tab settings screen: each tab's fragment, when its view is created, looks up the
 * activity through getInstance and writes its widgets into the activity's fields, so a field stays
 * null until its tab has been shown and is rebound on every later re-show. onCreate snapshots the
 * user's current values into the old* fields, settingsIsModified compares the widgets against
 * them, and saveSettings sends changed profile values in one request and queued channel and
 * subscription changes one request each. setVisiblityOfElements redraws the network rows from the
 * app's network list, and onClick dispatches every registered button by view id.
 */
package air.megodoo;

import air.megodoo.api.Api;
import air.megodoo.api.MegodooApiClient;
import air.megodoo.data.Channel;
import air.megodoo.data.MegodooUser;
import air.megodoo.data.SocNetworkItem;
import air.megodoo.data.SubscribeItem;
import air.megodoo.data.User;
import air.megodoo.utils.ActionsHelper;
import air.megodoo.utils.BitmapHelper;
import air.megodoo.utils.NetworkConnection;
import air.megodoo.widget.SubscribesAdapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.android.tabcompat.lib.CompatTab;
import com.example.android.tabcompat.lib.CompatTabListener;
import com.example.android.tabcompat.lib.TabCompatActivity;
import com.example.android.tabcompat.lib.TabHelper;

import de.ankri.views.Switch;

import java.util.ArrayList;
import java.util.List;

public class TabbedSettingsActivity extends  TabCompatActivity implements OnClickListener, ActionsHelper.ActionsHelperListener{
	private static final String TAG = "TabbedSettingsActivity";
    /**
     * Latest created instance, read by every fragment through getInstance; it is assigned in
     * onCreate and must be set before any fragment view is created.
     */
    private static Activity activity;
    /**
     * Shows the photo picker on the personal tab and reports back to this activity through
     * onPhotoReceived; onDestroy clears its listener.
     */
    ActionsHelper actionsHelper;
    /**
     * One dialog shared by every request on this screen; it is built in initLayout, so any show
     * call needs initLayout to have run first.
     */
    ProgressDialog progressDialog;

    private Button back;
    private Button saveBtn;
    private Button logout;
     
    /**
     * Network row widgets, all assigned together in SocNetFragment.init; setVisiblityOfElements
     * uses fc_disabled being non-null as the sign that the whole set exists.
     */
    private Button vk_in;
    private Button fc_in;
    private Button tw_in;
    private Button lj_in;
    private Button od_in;
    private Button vk_out;
    private Button fc_out;
    private Button tw_out;
    private Button lj_out;
    private Button od_out;
    private TextView vk_name;
    private TextView fc_name;
    private TextView tw_name;
    private TextView lj_name;
    private TextView od_name;
    private ImageView vk_disabled;
    private ImageView fc_disabled;
    private ImageView tw_disabled;
    private ImageView lj_disabled;
    private ImageView od_disabled;
    private ImageView vk_enabled;
    private ImageView fc_enabled;
    private ImageView tw_enabled;
    private ImageView lj_enabled;
    private ImageView od_enabled;
    /**
     * Personal tab widgets, assigned by PersonalFragment.init; null while that tab has never been
     * shown.
     */
    private ImageView userImage;
	private EditText userName;
	public  RadioButton private_all;
	public  RadioButton private_group;
	/**
	 * Notification switches from NotificationsFragment; checked means 1 and unchecked means 0 when
	 * compared or saved.
	 */
	private Switch notifyPosts;
	private Switch notifyLikes;
	private Switch notifyComments;
	private Switch notifyWebcastings;
	EditText newPassword;
    
    /**
     * The application's shared user object; saveSettings writes changed values into it before the
     * server answers and writes the earlier ones back on error.
     */
    private MegodooUser user;
    /**
     * Photo picked but not yet sent; while it is non-null, settingsIsModified reports a change and
     * setVisiblityOfElements shows it instead of the cached icon.
     */
    private Bitmap newUserImage;
    private String oldName;
    /**
     * Values last taken as saved, compared against the widgets; -1 until onCreate reads them from
     * the user, and afterwards the 0 or 1 read from it.
     */
    private int oldNotifyPost = -1;
    private int oldNotifyLikes = -1;
    private int oldNotifyComments = -1;
    private int oldNotifyWebcastings = -1;
    private int oldPrivacyDefault = -1;
    /**
     * Channels whose switches changed; saveSettings removes each one only when its own request
     * succeeds, so a failed channel is sent again on the next save.
     */
    List<Channel> channelsToSave;
    /**
     * Subscribed users waiting to be saved, drained by saveSettings the same way as
     * channelsToSave.
     */
    public List<User> usersToSave;
    /**
     * The subscriptions tab, whose caption rows filter its list by network.
     */
    public SubscribtionsFragment subscriptionsFragment;

    /**
     * Casts the static field; returns null until an instance has passed the checkRunning test in
     * onCreate.
     */
    public static TabbedSettingsActivity getInstance(){
        return (TabbedSettingsActivity)activity;
    }

    @SuppressLint("NewApi") @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All setup, including the static instance and the snapshots, happens only when
        // checkRunning returns true.
        if (AppApplication.getInstance().checkRunning(this)) {

            // Below Honeycomb the title bar is removed; from Honeycomb on the action bar gets an
            // up arrow, whose android.R.id.home click goes to onOptionsItemSelected.
            if (android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.HONEYCOMB){
                requestWindowFeature(Window.FEATURE_NO_TITLE);
            }
            setContentView(R.layout.tabbed_settings);

            if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.HONEYCOMB){
                getActionBar().setDisplayHomeAsUpEnabled(true);
            }

            // Each tab's listener creates its fragment the first time the tab is selected; the tag
            // given to newTab becomes the fragment tag in the transaction.
            TabHelper tabHelper = getTabHelper();
            CompatTab tab1 = tabHelper.newTab("personal")
                    .setText(R.string.settings_tab_personal)
                    .setTabListener(new InstantiatingTabListener(this, PersonalFragment.class));
            tabHelper.addTab(tab1);

            CompatTab tab2 = tabHelper.newTab("notifications")
                    .setText(R.string.settings_tab_notifications)
                    .setTabListener(new InstantiatingTabListener(this, NotificationsFragment.class));
            tabHelper.addTab(tab2);

            CompatTab tab3 = tabHelper.newTab("sn")
                    .setText(R.string.settings_tab_sn)
                    .setTabListener(new InstantiatingTabListener(this, SocNetFragment.class));
            tabHelper.addTab(tab3);

            CompatTab tab4 = tabHelper.newTab("channels")
                    .setText(R.string.settings_tab_channels)
                    .setTabListener(new InstantiatingTabListener(this, ChannelsFragment.class));
            tabHelper.addTab(tab4);

            CompatTab tab5 = tabHelper.newTab("subscriptions")
                    .setText(R.string.settings_tab_subscriptions)
                    .setTabListener(new InstantiatingTabListener(this, SubscribtionsFragment.class));
            tabHelper.addTab(tab5);

            // The snapshot is taken here, before any save, so settingsIsModified has a baseline;
            // initLayout must come before updateLayout and any tab that shows the dialog.
            if (AppApplication.getInstance().checkRunning(this)) {
                activity = this;
                actionsHelper = new ActionsHelper(this);
                actionsHelper.setActionsHelperListener(this);
                user = AppApplication.getInstance().getMegodooUser();
                oldName = user.getUserName();
                oldNotifyPost = user.getNotifyPost();
                oldNotifyLikes = user.getNotifyLikes();
                oldNotifyComments = user.getNotifyComments();
                oldNotifyWebcastings = user.getNotifyWebcastings();
                oldPrivacyDefault = user.getPrivacyDefault();
                channelsToSave = new ArrayList<Channel>();
                usersToSave = new ArrayList<User>();
                initLayout();
                updateLayout();
            }
        }
    }

    /**
     * Binds the four notification switches to the activity; a flag checks its switch only when
     * equal to 1, so 0 or any other value leaves it off.
     */
    public static class NotificationsFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            LinearLayout view = (LinearLayout) inflater.inflate(R.layout.settings_notifications, null);
            init(view);
            return view;
        }

        private void init(View v) {
        	TabbedSettingsActivity settings = getInstance();
            settings.notifyPosts = (Switch) v.findViewById(R.id.notify_new_posts);
            settings.notifyLikes = (Switch) v.findViewById(R.id.notify_likes);
            settings.notifyComments = (Switch) v.findViewById(R.id.notify_comments);
            settings.notifyWebcastings = (Switch) v.findViewById(R.id.notify_broadcasts);

            settings.notifyPosts.setChecked(settings.user.getNotifyPost() == 1);
            settings.notifyLikes.setChecked(settings.user.getNotifyLikes() == 1);
            settings.notifyComments.setChecked(settings.user.getNotifyComments() == 1);
            settings.notifyWebcastings.setChecked(settings.user.getNotifyWebcastings() == 1);

            settings.updateLayout();
        }
    }

    /**
     * Binds the photo, display name, new password and logout widgets; tapping the photo opens the
     * picker, whose result arrives in onPhotoReceived.
     */
    public static class PersonalFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ScrollView view = (ScrollView) inflater.inflate(R.layout.settings_personal, null);
            init(view);
            return view;
        }

        private void init(final View v) {
        	final TabbedSettingsActivity settings = getInstance();
            settings.logout = (Button) v.findViewById(R.id.logout_button);
            settings.userImage = (ImageView) v.findViewById(R.id.image);
            settings.userName = (EditText) v.findViewById(R.id.display_name);
            settings.newPassword = (EditText) v.findViewById(R.id.new_password);
            settings.userImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                	settings.actionsHelper.showPhotoDialog();
                }
            });
            // The show-password checkbox swaps the field between plain text and the password
            // variation, so ticking it reveals the typed characters and unticking masks them
            // again.
            v.findViewById(R.id.show_password).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (((CheckBox) v).isChecked()) {
                    	settings.newPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                    } else {
                    	settings.newPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    }
                }
            });

            // Logout goes through the activity's onClick, which asks for confirmation in
            // showMessage.
            settings.logout.setOnClickListener(settings);

            settings.updateLayout();
        }
    }

    /**
     * Binds the network login, logout, name and toggle widgets plus the privacy radios, then
     * routes their clicks to the activity.
     */
    public static class SocNetFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            LinearLayout view = (LinearLayout) inflater.inflate(R.layout.settings_sn, null);
            init(view);
            return view;
        }

        private void init(View v) {
        	final TabbedSettingsActivity settings = getInstance();
            settings.vk_in = (Button) v.findViewById(R.id.vk_login_button);
            settings.fc_in = (Button) v.findViewById(R.id.facebook_login_button);
            settings.tw_in = (Button) v.findViewById(R.id.twitter_login_button);
            settings.lj_in = (Button) v.findViewById(R.id.ljournal_login_button);
            settings.od_in = (Button) v.findViewById(R.id.odn_login_button);
            settings.vk_out = (Button) v.findViewById(R.id.vk_logout_button);
            settings.fc_out = (Button) v.findViewById(R.id.facebook_logout_button);
            settings.tw_out = (Button) v.findViewById(R.id.twitter_logout_button);
            settings.lj_out = (Button) v.findViewById(R.id.ljournal_logout_button);
            settings.vk_name = (TextView) v.findViewById(R.id.vk_name);
            settings.fc_name = (TextView) v.findViewById(R.id.fc_name);
            settings.tw_name = (TextView) v.findViewById(R.id.tw_name);
            settings.lj_name = (TextView) v.findViewById(R.id.lj_name);
            settings.od_name = (TextView) v.findViewById(R.id.od_name);
            settings.vk_disabled = (ImageView) v.findViewById(R.id.vk_disabled);
            settings.fc_disabled = (ImageView) v.findViewById(R.id.fc_disabled);
            settings.tw_disabled = (ImageView) v.findViewById(R.id.tw_disabled);
            settings.lj_disabled = (ImageView) v.findViewById(R.id.lj_disabled);
            settings.od_disabled = (ImageView) v.findViewById(R.id.od_disabled);
            settings.vk_enabled = (ImageView) v.findViewById(R.id.vk_enabled);
            settings.fc_enabled = (ImageView) v.findViewById(R.id.fc_enabled);
            settings.tw_enabled = (ImageView) v.findViewById(R.id.tw_enabled);
            settings.lj_enabled = (ImageView) v.findViewById(R.id.lj_enabled);
            settings.od_enabled = (ImageView) v.findViewById(R.id.od_enabled);
            settings.private_all = (RadioButton) v.findViewById(R.id.privacy_rg_all);
            settings.private_group = (RadioButton) v.findViewById(R.id.privacy_rg_group);
            // Privacy 0 checks the "all" radio and 1 the "group" radio; any other value leaves
            // both unchecked.
            settings.private_all.setChecked(settings.user.getPrivacyDefault() == 0);
            settings.private_group.setChecked(settings.user.getPrivacyDefault() == 1);
            // Keeps the radios opposite and saves at once: checking one unchecks the other, whose
            // listener runs and calls saveSettings first; the outer call then finds the privacy
            // snapshot already updated.
            settings.private_all.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                	if (isChecked) settings.private_group.setChecked(false);
                	else settings.private_group.setChecked(true);
                	settings.private_all.setChecked(isChecked);
                	settings.saveSettings();
                }
            });
            settings.private_group.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                	if (isChecked) settings.private_all.setChecked(false); 
                	else settings.private_all.setChecked(true);
                	settings.private_group.setChecked(isChecked);
                	settings.saveSettings();
                }
            });
            // Every registered widget lands in the activity's onClick, which picks the action by
            // view id.
            settings.vk_in.setOnClickListener(settings);
            settings.fc_in.setOnClickListener(settings);
            settings.tw_in.setOnClickListener(settings);
            settings.lj_in.setOnClickListener(settings);
            settings.od_in.setOnClickListener(settings);
            settings.vk_out.setOnClickListener(settings);
            settings.fc_out.setOnClickListener(settings);
            settings.tw_out.setOnClickListener(settings);
            settings.lj_out.setOnClickListener(settings);
            settings.vk_disabled.setOnClickListener(settings);
            settings.fc_disabled.setOnClickListener(settings);
            settings.tw_disabled.setOnClickListener(settings);
            settings.lj_disabled.setOnClickListener(settings);
            settings.vk_enabled.setOnClickListener(settings);
            settings.fc_enabled.setOnClickListener(settings);
            settings.tw_enabled.setOnClickListener(settings);
            settings.lj_enabled.setOnClickListener(settings);

            settings.updateLayout();
        }
    }
    
    /**
     * Keeps one fragment per tab: the fragment is built on first selection and stored in the tab,
     * then detached and attached on later switches, so each re-show runs onCreateView again and
     * rebinds the activity's widget fields.
     */
    public static class InstantiatingTabListener implements CompatTabListener {
        private final TabCompatActivity mActivity;
        private final Class mClass;

        public InstantiatingTabListener(TabCompatActivity activity, Class<? extends Fragment> cls) {
            mActivity = activity;
            mClass = cls;
        }

        @Override
        public void onTabSelected(CompatTab tab, FragmentTransaction ft) {
            Fragment fragment = tab.getFragment();

            // No fragment yet: instantiate it by class name and add it to the tab content
            // container under the tab's tag.
            if (fragment == null) {
                fragment = Fragment.instantiate(mActivity, mClass.getName());
                tab.setFragment(fragment);
                ft.add(android.R.id.tabcontent, fragment, tab.getTag());
            } else {
                ft.attach(fragment);
            }
        }

        @Override
        public void onTabUnselected(CompatTab tab, FragmentTransaction ft) {
            Fragment fragment = tab.getFragment();
            if (fragment != null) {
                ft.detach(fragment);
            }
        }

        /**
         * Selecting the tab that is already showing changes nothing.
         */
        @Override
        public void onTabReselected(CompatTab tab, FragmentTransaction ft) {
        }
    }

	@Override
    protected void onDestroy() {
		// Dismisses the shared dialog so it is not left attached to this window, and detaches the
		// activity from actionsHelper.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		if (actionsHelper != null) actionsHelper.setActionsHelperListener(null);
    	super.onDestroy();
    }

	@Override
    public void onResume(){
		super.onResume();
    	// Redraws the rows on every return, such as coming back from an authorization screen
    	// started by onClick, and keeps the soft keyboard hidden.
    	updateLayout();
    	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The save menu exists only from Honeycomb on; below it, false means no options menu is
		// shown.
		if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.HONEYCOMB){
			getMenuInflater().inflate(R.menu.settings_menu, menu);
			return true;
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Up goes back, the save item runs saveSettings, and any other item is left to the
	    // superclass.
	    switch (item.getItemId()) {
	    case android.R.id.home:
			onBackPressed();
	        break;
	    case R.id.menu_save:
	    	saveSettings();
	        break;
	    default:
	    	return super.onOptionsItemSelected(item);
	    }

	    return true;
	}

	@Override
	public void onPhotoReceived(Uri uri) {
		// Decodes the picked file from its path, normalizes it and shows it; it stays pending in
		// newUserImage until a save sends it.
		Log.i(TAG,"onPhotoReceived " + uri.getPath());
		newUserImage = BitmapFactory.decodeFile(uri.getPath());
		newUserImage = BitmapHelper.getNormalizedUserPhoto(newUserImage);
		userImage.setImageBitmap(newUserImage);
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is forwarded to actionsHelper after the default handling.
        actionsHelper.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * True if any shown widget differs from its snapshot; null widgets count as unchanged. For
	 * example notifyPosts checked gives 1, which differs from oldNotifyPost 0; private_all checked
	 * gives 0, matching oldPrivacyDefault 0. Any non-empty password counts.
	 */
	private boolean settingsIsModified() {
		return newUserImage != null ||
				(userName != null && !userName.getText().toString().equals(oldName)) ||
				(newPassword != null && newPassword.getText().toString().length() > 0) ||
				(notifyPosts != null && (notifyPosts.isChecked() ? 1 : 0) != oldNotifyPost) ||
				(notifyLikes != null && (notifyLikes.isChecked() ? 1 : 0) != oldNotifyLikes) ||
				(notifyComments != null && (notifyComments.isChecked() ? 1 : 0) != oldNotifyComments) ||
				(notifyWebcastings != null && (notifyWebcastings.isChecked() ? 1 : 0) != oldNotifyWebcastings) ||
				(private_all != null && (private_all.isChecked() ? 0 : 1) != oldPrivacyDefault);
	}

    /**
     * Runs three separate parts: the profile request only when settingsIsModified is true, and the
     * channel and subscription queues whenever they are non-empty. All share progressDialog, and
     * the first callback to arrive dismisses it.
     */
    public final void saveSettings() {
	if (settingsIsModified()) {
        progressDialog.show();
		// What a refused save puts back: the local user's values, the stored password and the
		// old* snapshots, so its changes still count and the next save sends them again.
		final String prevName = oldName, prevUserName = user.getUserName(),
				prevPassword = AppApplication.getInstance().getStringValue("password_common");
		final int[] prev = { oldNotifyPost, oldNotifyLikes, oldNotifyComments, oldNotifyWebcastings, oldPrivacyDefault,
				user.getNotifyPost(), user.getNotifyLikes(), user.getNotifyComments(), user.getNotifyWebcastings(), user.getPrivacyDefault() };
		// Fields left at null or -1 are the ones that did not change and are passed that way in
		// the request.
		String name = null;
		String password = null;
		int nPost = -1;
		int nLikes = -1;
		int nComments = -1;
		int nWebcasts = -1;
		int nPrivacy = -1;
		// Whenever the personal tab has been shown, the name is sent and oldName advances at once,
		// even if the text equals the old name.
		if (userName !=null ){
			MegodooUser user = AppApplication.getInstance().getMegodooUser();
			user.setUserName(userName.getText().toString());
			oldName = userName.getText().toString();
			name = userName.getText().toString();
		}
		// The new password is stored locally before the request; the rollback puts back the value
		// saved in prevPassword.
		if (newPassword != null && newPassword.getText().toString().length() > 0){
			AppApplication.getInstance().putValue("password_common", newPassword.getText().toString());
			password = newPassword.getText().toString();
		}
		// The old* snapshots are updated before the server answers; a failed request puts them
		// back.
		if (notifyPosts != null) {
			// Only a switch that differs from its snapshot updates the user, the snapshot and the
			// value sent; the others stay -1.
			int value = notifyPosts.isChecked() ? 1 : 0;
			if (value != oldNotifyPost) {
				user.setNotifyPost(value);
				oldNotifyPost = value;
				nPost = value;
			}
		}
		if (notifyLikes != null) {
			int value = notifyLikes.isChecked() ? 1 : 0;
			if (value != oldNotifyLikes) {
				user.setNotifyLikes(value);
				oldNotifyLikes = value;
				nLikes = value;
			}
		}
		if (notifyComments != null) {
			int value = notifyComments.isChecked() ? 1 : 0;
			if (value != oldNotifyComments) {
				user.setNotifyComments(value);
				oldNotifyComments = value;
				nComments = value;
			}
		}
		if (notifyWebcastings != null) {
			int value = notifyWebcastings.isChecked() ? 1 : 0;
			if (value != oldNotifyWebcastings) {
				user.setNotifyWebcastings(value);
				oldNotifyWebcastings = value;
				nWebcasts = value;
			}
		}
		if (private_all != null) {
			// Privacy is inverted against the radio: private_all checked gives 0 and unchecked
			// gives 1.
			int value = private_all.isChecked() ? 0 : 1;
			if (value != oldPrivacyDefault) {
				user.setPrivacyDefault(value);
				oldPrivacyDefault = value;
				nPrivacy = value;
			}
		}

		Api.getApiClient().changeUserSettings(newUserImage, name, password, nPost, nLikes, nComments, nWebcasts, nPrivacy, -1,
		                                      new MegodooApiClient.Callback<String>() {
                @Override
                public void onCallbackRun(String obj, air.megodoo.api.Error error) {
                    if (progressDialog != null) progressDialog.dismiss();
                    if (error != null) { 
                    	oldName = prevName;
                    	user.setUserName(prevUserName);
                    	AppApplication.getInstance().putValue("password_common", prevPassword);
                    	oldNotifyPost = prev[0]; user.setNotifyPost(prev[5]);
                    	oldNotifyLikes = prev[1]; user.setNotifyLikes(prev[6]);
                    	oldNotifyComments = prev[2]; user.setNotifyComments(prev[7]);
                    	oldNotifyWebcastings = prev[3]; user.setNotifyWebcastings(prev[8]);
                    	oldPrivacyDefault = prev[4]; user.setPrivacyDefault(prev[9]);
                    	AppApplication.getInstance().showMessage(getString(R.string.error), error.getMessage(), TabbedSettingsActivity.this);
                    } else {
                    	// A non-null answer replaces the user's icon URL; the toast appears on any
                    	// success.
                    	if (obj != null) AppApplication.getInstance().getMegodooUser().setIconUrl(obj);
                    	Toast.makeText(TabbedSettingsActivity.this, R.string.settings_saved, Toast.LENGTH_SHORT).show();
                    }
                }
            });
	   }
        // Iterates a copy, so removals made by callbacks never touch the list being walked; one
        // request goes out per channel, and each success removes its channel from the queue.
        if (channelsToSave.size() > 0) {
	        progressDialog.show();
        	List<Channel> tmp = new ArrayList<Channel>(channelsToSave);
        	for (final Channel ch : tmp) {
				Api.getApiClient().changeUserChannelSettings(ch, new MegodooApiClient.Callback<Void>() {
				    @Override
				    public void onCallbackRun(Void obj, air.megodoo.api.Error error) {
				    	if (progressDialog != null) progressDialog.dismiss();
				    	if (error == null) {
				    		channelsToSave.remove(ch);
				    	}
				    }
				});
			}
        }
        // Same scheme as the channels: one request per queued user, and only successful ones leave
        // usersToSave.
        if (usersToSave.size() > 0) {
	        progressDialog.show();
        	List<User> tmp = new ArrayList<User>(usersToSave);
        	for (final User u : tmp) {
				Api.getApiClient().changeUserSubscribeSettings(u, new MegodooApiClient.Callback<Void>() {
				    @Override
				    public void onCallbackRun(Void obj, air.megodoo.api.Error error) {
				    	if (progressDialog != null) progressDialog.dismiss();
				    	if (error == null) {
				    		usersToSave.remove(u);
				    	}
				    }
				});
			}
        }
    }
		
    private void initLayout() {
    	// The dialog is cancelable, so back can close it while requests keep running; the back and
    	// save buttons are null-checked because the layout may not contain them.
    	progressDialog = new ProgressDialog(activity);
    	progressDialog.setTitle(getString(R.string.please_wait));
    	progressDialog.setIndeterminate(true);
    	progressDialog.setCancelable(true);
    	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        back = (Button) findViewById(R.id.back_button);
        saveBtn = (Button) findViewById(R.id.save_button);

        if (back != null) {
        	back.setOnClickListener(this);
    	}
        if (saveBtn != null){
        	saveBtn.setOnClickListener(this);
        }
    } 

/**
 * Single refresh entry point used by onResume and every fragment's init.
 */
public void updateLayout(){
	setVisiblityOfElements();
}

/**
 * Redraws whatever widgets exist; every block checks for null because a tab's widgets exist only
 * after that tab was shown.
 */
public void setVisiblityOfElements(){

	if(userImage != null){
		userImage.setTag(AppApplication.getInstance().getMegodooUser().getIconUrl());
		// A pending photo wins over the cached server icon, so a resume does not replace it before
		// it is saved.
		if (newUserImage == null) {
			AppApplication.getInstance().getImageCache().loadImage(userImage);
        } else {
        	userImage.setImageBitmap(newUserImage);
        }
	}

	// Fills the name only when the field is empty, so text the user is editing survives a redraw.
	if(userName != null && userName.getText().toString().length() == 0){
    	userName.setText(AppApplication.getInstance().getMegodooUser().getUserName());
	}

	// All toggles start hidden; the loop then shows one per authorized network, and networks
	// missing from the list stay hidden.
	if(vk_disabled != null){vk_disabled.setVisibility(View.INVISIBLE);}
	if(vk_enabled!= null){vk_enabled.setVisibility(View.INVISIBLE);}
	if(fc_disabled != null){fc_disabled.setVisibility(View.INVISIBLE);}
	if(fc_enabled != null){fc_enabled.setVisibility(View.INVISIBLE);}
	if(tw_disabled != null){tw_disabled.setVisibility(View.INVISIBLE);}
	if(tw_enabled != null){tw_enabled.setVisibility(View.INVISIBLE);}
	if(lj_disabled != null){lj_disabled.setVisibility(View.INVISIBLE);}
	if(lj_enabled != null){lj_enabled.setVisibility(View.INVISIBLE);}
	if(od_disabled != null){od_disabled.setVisibility(View.INVISIBLE);}
	if(od_enabled != null){od_enabled.setVisibility(View.INVISIBLE);}

	if(fc_disabled != null){
			for (SocNetworkItem item : AppApplication.getInstance().getSocNetworkList()) {
				// An authorized network shows its name, hides its login button and shows exactly
				// one toggle: enabled when isMastPost is true, else disabled. For example
				// authorized with isMastPost false shows only fc_disabled. Unauthorized hides both
				// toggles.
				if (item.getNetId().equals("fc")) {
					Log.e(TAG,"Soc List fc "+item.isAutorize()+"     "+item.isMastPost());
					if (item.isAutorize()) {
						fc_name.setText(item.getName());
						fc_in.setVisibility(View.INVISIBLE);
						if (item.isMastPost()) {
							fc_disabled.setVisibility(View.INVISIBLE);
							fc_enabled.setVisibility(View.VISIBLE);
						} else {
							fc_disabled.setVisibility(View.VISIBLE);
							fc_enabled.setVisibility(View.INVISIBLE);
						}

					}else{
						fc_disabled.setVisibility(View.INVISIBLE);
						fc_enabled.setVisibility(View.INVISIBLE);
					}
				}
				// The vk, tw, lj and od entries follow the same pattern with their own widgets.
				if (item.getNetId().equals("vk")) {
					Log.e(TAG,"Soc List vk "+item.isAutorize()+"     "+item.isMastPost());
					if (item.isAutorize()) {
						vk_name.setText(item.getName());
						vk_in.setVisibility(View.INVISIBLE);
						if (item.isMastPost()) {
							vk_disabled.setVisibility(View.INVISIBLE);
							vk_enabled.setVisibility(View.VISIBLE);
						} else {
							vk_disabled.setVisibility(View.VISIBLE);
							vk_enabled.setVisibility(View.INVISIBLE);
						}

					}else{
						vk_disabled.setVisibility(View.INVISIBLE);
						vk_enabled.setVisibility(View.INVISIBLE);
					}
				}
				if (item.getNetId().equals("tw")) {
					Log.e(TAG,"Soc List tw "+item.isAutorize()+"     "+item.isMastPost());
					if (item.isAutorize()) {
						tw_name.setText(item.getName());
						tw_in.setVisibility(View.INVISIBLE);
						if (item.isMastPost()) {
							tw_disabled.setVisibility(View.INVISIBLE);
							tw_enabled.setVisibility(View.VISIBLE);
						} else {
							tw_disabled.setVisibility(View.VISIBLE);
							tw_enabled.setVisibility(View.INVISIBLE);
						}

					}else{
						tw_disabled.setVisibility(View.INVISIBLE);
						tw_enabled.setVisibility(View.INVISIBLE);
					}
				}
				if (item.getNetId().equals("lj")) {
					Log.e(TAG,"Soc List lj "+item.isAutorize()+"     "+item.isMastPost());
					if (item.isAutorize()) {
						lj_name.setText(item.getName());
						lj_in.setVisibility(View.INVISIBLE);
						if (item.isMastPost()) {
							lj_disabled.setVisibility(View.INVISIBLE);
							lj_enabled.setVisibility(View.VISIBLE);
						} else {
							lj_disabled.setVisibility(View.VISIBLE);
							lj_enabled.setVisibility(View.INVISIBLE);
						}

					}else{
						lj_disabled.setVisibility(View.INVISIBLE);
						lj_enabled.setVisibility(View.INVISIBLE);
					}
				}
				if (item.getNetId().equals("od")) {
					Log.e(TAG,"Soc List od "+item.isAutorize()+"     "+item.isMastPost());
					if (item.isAutorize()) {
						od_name.setText(item.getName());
						od_in.setVisibility(View.INVISIBLE);
						if (item.isMastPost()) {
							od_disabled.setVisibility(View.INVISIBLE);
							od_enabled.setVisibility(View.VISIBLE);
						} else {
							od_disabled.setVisibility(View.VISIBLE);
							od_enabled.setVisibility(View.INVISIBLE);
						}

					}else{
						od_disabled.setVisibility(View.INVISIBLE);
						od_enabled.setVisibility(View.INVISIBLE);
					}
				}
			}
		}
}

@Override
public void onClick(View v) {
	Log.i(TAG, "onClick :  " + v.getId());
	// Dispatches on view id; ids with no case, such as the od toggles, fall to the default and do
	// nothing.
	switch (v.getId()) {
        case R.id.back_button:{
            TabbedSettingsActivity.this.finish();
            break;
        }
        case R.id.save_button:{
        	saveSettings();
            break;
        }
        case R.id.logout_button:{
            showMessage();
            break;
        }
		// Login buttons only start the matching authorization activity; onResume redraws the rows
		// when it returns.
		case R.id.facebook_login_button:{
			final Intent in = new Intent( activity, AuthorizationFacebookActivity.class );
			startActivity(in);
			break;		
			}
		case R.id.vk_login_button:{
			final Intent in = new Intent( activity, AuthorizationVkontakteActivity.class );
			startActivity(in);
			break;		
			}
		case R.id.twitter_login_button:{
			final Intent in = new Intent( activity, AuthorizationTwitterActivity.class );
			startActivity(in);
			break;	
			}
		case R.id.ljournal_login_button:{
			final Intent in = new Intent( activity, AuthorizationLJournalActivity.class );
			startActivity(in);
			break;		
			}
		case R.id.odn_login_button:{
			final Intent in = new Intent( activity, AuthorizationOdnoklassnikiActivity.class );
			startActivity(in);
			break;		
			}
		case R.id.vk_logout_button:{
			// Logout updates the row and the local list item at once, without waiting for the
			// server; then one request turns must-post off and a second removes the network, given
			// the dialog and the logout button.
			progressDialog.show();
			vk_name.setText("");
			vk_in.setVisibility(View.VISIBLE);
			vk_disabled.setVisibility(View.INVISIBLE);
			vk_enabled.setVisibility(View.INVISIBLE);
			for (SocNetworkItem item : AppApplication.getInstance().getSocNetworkList()) {
				if (item.getNetId().equals("vk")) {
					item.setAutorize(0);
					item.setMastPost(0);
				}
			}
			AppApplication.getInstance().getNetworkConnection().startConnection(NetworkConnection.POST_MUST_POST_SOC_NET,"vk",0);
			AppApplication.getInstance().getNetworkConnection().startConnection(NetworkConnection.POST_DELETE_SOC_NET,activity,progressDialog,vk_out,"vk");
			break;
			}
		// Tapping the enabled toggle turns must-post off on the server and locally, so the redraw
		// shows the disabled toggle; vk_disabled below does the reverse with 1.
		case R.id.vk_enabled:{
			Log.i(TAG, "onClick vk_enabled 1");
			new NetworkConnection().startConnection(NetworkConnection.POST_MUST_POST_SOC_NET,"vk",0);
			for (SocNetworkItem item : AppApplication.getInstance().getSocNetworkList()) {
				if (item.getNetId().equals("vk")) {
					item.setMastPost(0);
				}
			}
			Log.i(TAG, "onClick vk_enabled 2");
			setVisiblityOfElements();
			break;
			}
		case R.id.vk_disabled:{
			Log.i(TAG, "onClick vk_disabled 1");
			new NetworkConnection().startConnection(NetworkConnection.POST_MUST_POST_SOC_NET,"vk",1);
			for (SocNetworkItem item : AppApplication.getInstance().getSocNetworkList()) {
				if (item.getNetId().equals("vk")) {
					item.setMastPost(1);
				}
			}
			Log.i(TAG, "onClick vk_disabled 2");
			setVisiblityOfElements();
			break;
			}
		// Facebook, Twitter and LJ logout and toggle cases repeat the vk steps with their own ids
		// and widgets.
		case R.id.facebook_logout_button:{
			progressDialog.show();
			fc_name.setText("");
			fc_in.setVisibility(View.VISIBLE);
			fc_disabled.setVisibility(View.INVISIBLE);
			fc_enabled.setVisibility(View.INVISIBLE);
			for (SocNetworkItem item : AppApplication.getInstance().getSocNetworkList()) {
				if (item.getNetId().equals("fc")) {
					item.setAutorize(0);
					item.setMastPost(0);
				}
			}
			AppApplication.getInstance().getNetworkConnection().startConnection(NetworkConnection.POST_MUST_POST_SOC_NET,"fc",0);
			AppApplication.getInstance().getNetworkConnection().startConnection(NetworkConnection.POST_DELETE_SOC_NET,activity,progressDialog,fc_out,"fc");
			break;
			}
		case R.id.fc_enabled:{
			new NetworkConnection().startConnection(NetworkConnection.POST_MUST_POST_SOC_NET,"fc",0);
			for (SocNetworkItem item : AppApplication.getInstance().getSocNetworkList()) {
				if (item.getNetId().equals("fc")) {
					item.setMastPost(0);
				}
			}
			setVisiblityOfElements();
			break;
			}
		case R.id.fc_disabled:{
			new NetworkConnection().startConnection(NetworkConnection.POST_MUST_POST_SOC_NET,"fc",1);
			for (SocNetworkItem item : AppApplication.getInstance().getSocNetworkList()) {
				if (item.getNetId().equals("fc")) {
					item.setMastPost(1);
				}
			}
			setVisiblityOfElements();
			break;
			}
		case R.id.twitter_logout_button:{
			progressDialog.show();
			tw_name.setText("");
			tw_in.setVisibility(View.VISIBLE);
			tw_disabled.setVisibility(View.INVISIBLE);
			tw_enabled.setVisibility(View.INVISIBLE);
			for (SocNetworkItem item : AppApplication.getInstance().getSocNetworkList()) {
				if (item.getNetId().equals("tw")) {
					item.setAutorize(0);
					item.setMastPost(0);
				}
			}
			AppApplication.getInstance().getNetworkConnection().startConnection(NetworkConnection.POST_MUST_POST_SOC_NET,"tw",0);
			AppApplication.getInstance().getNetworkConnection().startConnection(NetworkConnection.POST_DELETE_SOC_NET,activity,progressDialog,tw_out,"tw");
			break;
			}
		case R.id.tw_enabled:{
			new NetworkConnection().startConnection(NetworkConnection.POST_MUST_POST_SOC_NET,"tw",0);
			for (SocNetworkItem item : AppApplication.getInstance().getSocNetworkList()) {
				if (item.getNetId().equals("tw")) {
					item.setMastPost(0);
				}
			}
			setVisiblityOfElements();
			break;
			}
		case R.id.tw_disabled:{
			new NetworkConnection().startConnection(NetworkConnection.POST_MUST_POST_SOC_NET,"tw",1);
			for (SocNetworkItem item : AppApplication.getInstance().getSocNetworkList()) {
				if (item.getNetId().equals("tw")) {
					item.setMastPost(1);
				}
			}
			setVisiblityOfElements();
			break;
			}
		case R.id.ljournal_logout_button:{
			progressDialog.show();
			lj_name.setText("");
			lj_in.setVisibility(View.VISIBLE);
			lj_disabled.setVisibility(View.INVISIBLE);
			lj_enabled.setVisibility(View.INVISIBLE);
			for (SocNetworkItem item : AppApplication.getInstance().getSocNetworkList()) {
				if (item.getNetId().equals("lj")) {
					item.setAutorize(0);
					item.setMastPost(0);
				}
			}
			AppApplication.getInstance().getNetworkConnection().startConnection(NetworkConnection.POST_MUST_POST_SOC_NET, "lj", 0);
			AppApplication.getInstance().getNetworkConnection().startConnection(NetworkConnection.POST_DELETE_SOC_NET, activity, progressDialog, lj_out,"lj");
			break;
			}
		case R.id.lj_enabled:{
			new NetworkConnection().startConnection(NetworkConnection.POST_MUST_POST_SOC_NET,"lj",0);
			for (SocNetworkItem item : AppApplication.getInstance().getSocNetworkList()) {
				if (item.getNetId().equals("lj")) {
					item.setMastPost(0);
				}
			}
			setVisiblityOfElements();
			break;
			}
		case R.id.lj_disabled:{
			new NetworkConnection().startConnection(NetworkConnection.POST_MUST_POST_SOC_NET,"lj",1);
			for (SocNetworkItem item : AppApplication.getInstance().getSocNetworkList()) {
				if (item.getNetId().equals("lj")) {
					item.setMastPost(1);
				}
			}
			setVisiblityOfElements();
			break;
			}
        default:
            break;
    }
}

    /**
     * Shows the shared dialog when run, for posting onto the UI thread.
     */
    public class showProgressDialog implements Runnable {
	        @Override
	        public void run(){
	        	progressDialog.show();
	        }
    }

    /**
     * Logs out through the application and then closes this screen.
     */
    public class doLogout implements Runnable{
        @Override
        public void run(){
            AppApplication.getInstance().logout(activity);
            activity.finish();
        }
    }

    /**
     * Confirms logout in a dialog that back cannot dismiss; Ok posts doLogout onto the logout
     * button's queue, so it runs after the click handling returns, while Cancel only closes the
     * dialog.
     */
    public void showMessage(){
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity,R.style.fifteensStyle));
        builder.setMessage(getString(R.string.confirm_logout))
                .setTitle(getString(R.string.logout))
                .setCancelable(false)
                .setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                logout.post(new doLogout());
                            }
                        });
        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Fetches the channels each time its view is created and adds one row per channel; on error
     * the message is logged and the list stays empty.
     */
    public static class ChannelsFragment extends Fragment {
        @Override
        public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final ScrollView view = (ScrollView) inflater.inflate(R.layout.settings_channel, null);
            final TabbedSettingsActivity settings = TabbedSettingsActivity.getInstance();
            settings.progressDialog.show();
            Api.getApiClient().getUserChannels(new MegodooApiClient.Callback<List<Channel>>() {
	                @Override
	                public void onCallbackRun(List<Channel> obj, air.megodoo.api.Error error) {
	                    if (settings.progressDialog != null) settings.progressDialog.dismiss();
	                    if (error != null) {
	                        Log.e(TAG, error.getMessage());
		                } else {
			                LinearLayout channels = (LinearLayout) view.findViewById(R.id.channels);
		                	for (final Channel ch : obj) {
		                        View chv = inflater.inflate(R.layout.channel_item, null);
		                        ImageView chImg = (ImageView) chv.findViewById(R.id.channel_icon);
		                        chImg.setTag(ch.getChannelLogoUrl());
		                        AppApplication.getInstance().getImageCache().loadImage(chImg);
		                        TextView name = (TextView) chv.findViewById(R.id.channel_name);
		                        name.setText(ch.getChannelName());
		                        final Switch swSubscr = (Switch) chv.findViewById(R.id.channel_subscr);
		                        final Switch swNotify = (Switch) chv.findViewById(R.id.channel_notify);
		                        // Initial states are set before each switch gets its listener, so
		                        // filling the rows queues nothing.
		                        swSubscr.setChecked(ch.isSubscribe());
		                        // Turning subscription off also turns notifications off, and
		                        // turning notifications on also subscribes. For example, notify on
		                        // for an unsubscribed channel sets sendNotifs, queues the channel,
		                        // then checks subscribe, whose listener finds it already queued.
		                        swSubscr.setOnCheckedChangeListener(new OnCheckedChangeListener() {
								@Override
								public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
									ch.setIsSubscribe(isChecked);
									if (!settings.channelsToSave.contains(ch)) {
										settings.channelsToSave.add(ch);
									}
									if (!isChecked) {
										swNotify.setChecked(false);
									}
								}
							});
		                        swNotify.setChecked(ch.isSendNotifs());
		                        swNotify.setOnCheckedChangeListener(new OnCheckedChangeListener() {
								@Override
								public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
									ch.setSendNotifs(isChecked);
									if (!settings.channelsToSave.contains(ch)) {
										settings.channelsToSave.add(ch);
									}
									if (isChecked) {
										swSubscr.setChecked(true);
									}
								}
							});
		                        channels.addView(chv);
	                    	}
	                    }
	                }
	            });
            return view;
    	}
    }

    /**
     * Lists subscribed users in the channels' layout, one row a user, once the fetch returns:
     * R.id.subscribes holds a caption row per network (md, fc, vk, tw, lj, od) with its count,
     * then the users; tapping a caption sets current_sn, and only that network's users show.
     */
    public static class SubscribtionsFragment extends Fragment {
        /**
         * Caption order on screen follows this array.
         */
        private static final String[] SOC_NETS = {"md", "fc", "vk", "tw", "lj", "od"};
        /**
         * Empty means no filter, so every user row shows.
         */
        public String current_sn = "";
        private LinearLayout subscribes;
        private SubscribesAdapter adapter;

        @Override
        public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final ScrollView view = (ScrollView) inflater.inflate(R.layout.settings_channel, null);
            final TabbedSettingsActivity settings = TabbedSettingsActivity.getInstance();
            // Registers itself on the activity so other code can reach this tab.
            settings.subscriptionsFragment = this;
            subscribes = (LinearLayout) view.findViewById(R.id.subscribes);
            settings.progressDialog.show();
            Api.getApiClient().getUserSubscribes(new MegodooApiClient.Callback<List<User>>() {
	                @Override
	                public void onCallbackRun(List<User> obj, air.megodoo.api.Error error) {
	                    if (settings.progressDialog != null) settings.progressDialog.dismiss();
	                    if (error != null) {
	                        Log.e(TAG, error.getMessage());
		                } else {
		                	ArrayList<SubscribeItem> items = new ArrayList<SubscribeItem>();
		                	// Each caption counts the users whose getSnNick equals its network.
		                	// For example two "vk" users and one "md" give md 1, vk 2 and 0 for
		                	// the rest; a user with another value is counted nowhere but still
		                	// listed.
		                	for (String sn : SOC_NETS) {
		                		SubscribeItem caption = new SubscribeItem(SubscribeItem.ITEM_TYPE_CAPTION);
		                		caption.setActivity(settings);
		                		caption.setSocNet(sn);
		                		for (User u : obj) {
		                			if (sn.equals(u.getSnNick())) caption.setFriendsCount(caption.getFriendsCount() + 1);
		                		}
		                		items.add(caption);
		                	}
		                	// User rows follow all captions in the order the fetch returned them,
		                	// each copying its user's fields into the item.
		                	for (User u : obj) {
		                		SubscribeItem item = new SubscribeItem(SubscribeItem.ITEM_TYPE_USER);
		                		item.setActivity(settings);
		                		item.setUser(u);
		                		item.setUserId(u.getUserId());
		                		item.setUserName(u.getUserName());
		                		item.setUserPhoto(u.getUserPhoto());
		                		item.setSubscribe(u.isSubscribe());
		                		item.setSendNotifs(u.isSendNotifs());
		                		item.setSubscribeType(u.getSubscribeType());
		                		item.setSocNet(u.getSnNick());
		                		item.setSocNetUserName(u.getSnUserName());
		                		items.add(item);
		                	}
		                	// A fresh adapter on each fetch replaces the earlier rows.
		                	adapter = new SubscribesAdapter();
		                	adapter.setCache(items);
		                	refreshSubscribesList();
	                    }
	                }
	            });
            return view;
    	}

        /**
         * Hides the users of other networks while a caption is open, then redraws the rows.
         */
        public void refreshSubscribesList() {
        	// The adapter is null until the fetch callback builds it, so this must not run before
        	// then. Captions are never hidden; with current_sn "vk" a vk user shows and an md user
        	// is hidden.
        	for (SubscribeItem item : adapter.getCache()) {
        		if (item.getItemType() == SubscribeItem.ITEM_TYPE_USER) {
        			item.setHidden(!current_sn.equals("") && !current_sn.equals(item.getSocNet()));
        		}
        	}
        	// Rebuilds every row from the adapter without reusing old views.
        	subscribes.removeAllViews();
        	for (int i = 0; i < adapter.getCount(); i++) {
        		subscribes.addView(adapter.getView(i, null, subscribes));
        	}
        }
    }
}

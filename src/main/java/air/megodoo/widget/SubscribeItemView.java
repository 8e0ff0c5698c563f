/*
 * Builds one row of the subscriptions settings list: either a caption row for a social network or
 * a user row with subscribe and notify toggles. setSubscribeItem stores the item and calls
 * bindDataToView, which inflates the layout for the item's type into this frame and wires the
 * listeners. Caption rows switch the settings fragment's current network filter when tapped and
 * refresh the list. User rows open the profile when tapped, and each checkbox change marks the
 * user in the hosting TabbedSettingsActivity's usersToSave and calls saveSettings. Both branches
 * cast the item's activity to TabbedSettingsActivity.
 */
package air.megodoo.widget;

import air.megodoo.AppApplication;
import air.megodoo.TabbedSettingsActivity;
import air.megodoo.ProfileActivity;
import air.megodoo.R;
import air.megodoo.data.MegodooUser;
import air.megodoo.data.SocNetworkItem;
import air.megodoo.data.SubscribeItem;
import air.megodoo.utils.BitmapCache;
import air.megodoo.utils.BitmapHelper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class SubscribeItemView extends FrameLayout {
	
	/**
	 * Item shown by this row; while it is null, bindDataToView draws nothing.
	 */
	SubscribeItem subscribeItem;
	Context context;

	public SubscribeItemView(Context context) {
		super(context);
		this.context = context;
		bindLayout();
	}

	public SubscribeItemView(Context context, SubscribeItem subItem) {
		this(context);
		setSubscribeItem(subItem);
	}
	
	/**
	 * Empty hook that the constructor calls before any item is set.
	 */
	protected void bindLayout() {}

	/**
	 * Each call inflates another layout into this frame without removing earlier children, so a
	 * view should be bound to an item only once.
	 */
	public void setSubscribeItem(SubscribeItem subItem) {
		subscribeItem = subItem;
		bindDataToView();
	}

	public SubscribeItem getSubscribeItem() {
		return subscribeItem;
	}

	/**
	 * Empty; binds nothing to the given view.
	 */
	@SuppressLint("NewApi")
	public static void bindCommonData(View view, SubscribeItem event) {
	}
	
	private static void openProfile(long userId) {
		// Does nothing when no TabbedSettingsActivity instance is available.
		Activity activity = TabbedSettingsActivity.getInstance();
		if (activity!=null){
			// The id is narrowed to int for the extra, so an id of 4294967297 arrives as 1.
			Intent intent = new Intent(activity, ProfileActivity.class);
			// passing current user Id to work with
			intent.putExtra("user_id", (int)userId);
			activity.startActivity(intent);
		}
	}

	protected void bindDataToView() {
		if (subscribeItem != null) {
			if (subscribeItem.getItemType()==SubscribeItem.ITEM_TYPE_CAPTION) {
				View.inflate(context, R.layout.opt_friend_caption_line, this);				
				
			    TextView title_txt   = (TextView) findViewById(R.id.title_txt);
			    // A network code other than these six leaves the layout's default title.
			    if(subscribeItem.getSocNet().equals("md")) { title_txt.setText(R.string.md_title_txt); }
			    if(subscribeItem.getSocNet().equals("fc")) { title_txt.setText(R.string.fb_title_txt); }
			    if(subscribeItem.getSocNet().equals("vk")) { title_txt.setText(R.string.vk_title_txt); }
			    if(subscribeItem.getSocNet().equals("tw")) { title_txt.setText(R.string.tw_title_txt); }
			    if(subscribeItem.getSocNet().equals("lj")) { title_txt.setText(R.string.lj_title_txt); }
			    if(subscribeItem.getSocNet().equals("od")) { title_txt.setText(R.string.od_title_txt); }
			    TextView count_txt   = (TextView) findViewById(R.id.count_txt);
			    count_txt.setText(subscribeItem.getFriendsCount() + "");

			    TextView username   = (TextView) findViewById(R.id.user_name_txt);
			    TextView notauth_txt   = (TextView) findViewById(R.id.not_auth_txt);
			    
			    final MegodooUser megodooUser = AppApplication.getInstance().getMegodooUser();

		    	final TabbedSettingsActivity activity = (TabbedSettingsActivity) subscribeItem.getActivity();
				setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Tapping the caption of the network that is already the filter clears the
						// filter to ""; tapping any other caption selects it. For example, with
						// current_sn "vk", tapping vk gives "" and tapping fc gives "fc"; the list
						// is rebuilt either way.
						if (activity.subscriptionsFragment.current_sn.equals(subscribeItem.getSocNet())) {
							activity.subscriptionsFragment.current_sn = "";
						} else {
							activity.subscriptionsFragment.current_sn = subscribeItem.getSocNet();
						}
						activity.subscriptionsFragment.refreshSubscribesList();
					}
				});
			    
			    // Only the md caption shows the app user's own name, with a " / " prefix; the
			    // other networks use "/ " and depend on a linked account below.
			    if(subscribeItem.getSocNet().equals("md")) {
			    	// md
			    	username.setVisibility(View.VISIBLE);	
			    	notauth_txt.setVisibility(View.INVISIBLE);
			    	username.setText(" / " + megodooUser.getUserName());
			    }

			    // For each known network whose id matches this caption and whose name is
			    // non-empty, the name is shown and the not-authorised label is hidden; an empty
			    // name leaves the layout's default visibility.
			    for (SocNetworkItem snItem: AppApplication.getInstance().getSocNetworkList()) {
			    	if( snItem.getNetId().equals("fc") && !(snItem.getName()).equals("") ){
			    		if(subscribeItem.getSocNet().equals("fc")) {
				    		// fc
					    	username.setVisibility(View.VISIBLE);	
					    	notauth_txt.setVisibility(View.INVISIBLE);
					    	username.setText("/ " + snItem.getName());
					    	
			    		}
			    	}
			    	if( snItem.getNetId().equals("vk") && !(snItem.getName()).equals("") ){
			    		if(subscribeItem.getSocNet().equals("vk")) {
				    		// vk
					    	username.setVisibility(View.VISIBLE);	
					    	notauth_txt.setVisibility(View.INVISIBLE);
					    	username.setText("/ " + snItem.getName());
			    		}
			    	}
			    	if( snItem.getNetId().equals("tw") && !(snItem.getName()).equals("") ){
			    		if(subscribeItem.getSocNet().equals("tw")) {
				    		// tw
					    	username.setVisibility(View.VISIBLE);	
					    	notauth_txt.setVisibility(View.INVISIBLE);
					    	username.setText("/ " + snItem.getName());
			    		}
			    	}
			    	if( snItem.getNetId().equals("lj") && !(snItem.getName()).equals("") ){
			    		if(subscribeItem.getSocNet().equals("lj")) {
				    		// lj
					    	username.setVisibility(View.VISIBLE);	
					    	notauth_txt.setVisibility(View.INVISIBLE);
					    	username.setText("/ " + snItem.getName());
			    		}
			    	}
			    	if( snItem.getNetId().equals("od") && !(snItem.getName()).equals("") ){
			    		if(subscribeItem.getSocNet().equals("od")) {
				    		// od
					    	username.setVisibility(View.VISIBLE);	
					    	notauth_txt.setVisibility(View.INVISIBLE);	
					    	username.setText("/ " + snItem.getName());
			    		}
			    	}
			    	
			    }			    
			    
			} else {
				
				final TabbedSettingsActivity activity = (TabbedSettingsActivity) subscribeItem.getActivity();
				
				View.inflate(context, R.layout.opt_friend_line, this);				
				
			    ImageView uImg   = (ImageView) findViewById(R.id.user_ava);
			    // The photo value goes on the view's tag before the load call, which is given only
			    // the view and a listener.
			    uImg.setTag( subscribeItem.getUserPhoto() );
			    
			    AppApplication.getInstance().getImageCache().loadImage(uImg, new BitmapCache.ImageLoadedListener() {
					@Override
					public void onImageLoad(ImageView v, Bitmap bmp) {
						v.setImageBitmap(BitmapHelper.getRoundedCornerBitmap(bmp));						
					}
				});
			    
			    TextView name   = (TextView) findViewById(R.id.full_user_name);
			    name.setText("@ " + subscribeItem.getUserName() );			    

			    TextView sn_name  = (TextView) findViewById(R.id.sn_user_name);
			    sn_name.setText( subscribeItem.getSocNetUserName() );

			setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					openProfile(subscribeItem.getUserId());
				}
			});
			// The tag "user_" plus the id, e.g. "user_42", lets this row be found by tag.
			setTag("user_" + subscribeItem.getUserId());
			
			final CheckBox cbSubscr   = (CheckBox) findViewById(R.id.isFriend);
			final CheckBox cbNotify   = (CheckBox) findViewById(R.id.isNotifs);
			
			// Initial states are set before the change listeners are attached further down, so
			// binding does not trigger saves.
			cbSubscr.setChecked(subscribeItem.isSubscribe());
			cbNotify.setChecked(subscribeItem.isSendNotifs());
			
			final ImageView subscrOverlay   = (ImageView) findViewById(R.id.subscr_overlay);
			final ImageView subscrImg   = (ImageView) findViewById(R.id.subscr_img);
			final ImageView notifOverlay   = (ImageView) findViewById(R.id.notif_overlay);
			final ImageView notifImg   = (ImageView) findViewById(R.id.notif_img);
			
			subscrImg.setVisibility(View.VISIBLE);
			notifImg.setVisibility(View.VISIBLE);
			
			subscrOverlay.setVisibility(View.INVISIBLE);
			notifOverlay.setVisibility(View.INVISIBLE);
			// Alpha 127 dims an icon to about half opacity and 255 shows it fully. Both icons
			// start dimmed with their overlays hidden. A subscribed user gets the full subscribe
			// icon, and the notify icon is full only when notifications are also on. An
			// unsubscribed user's notify icon is hidden entirely.
			subscrImg.setAlpha(127);
			notifImg.setAlpha(127);
			
			if (subscribeItem.isSubscribe()) {
				subscrOverlay.setVisibility(View.VISIBLE);
				subscrImg.setAlpha(255);
				if (subscribeItem.isSendNotifs()) {
					notifImg.setAlpha(255);
					notifOverlay.setVisibility(View.VISIBLE);					
				}
			} else {
				notifImg.setVisibility(View.INVISIBLE);
			}
			
			final  FrameLayout notif_click   = (FrameLayout) findViewById(R.id.notif_click_area);
			final FrameLayout subscr_click   = (FrameLayout) findViewById(R.id.subscr_click_area);
			
			// The click areas only flip the checkboxes, so every state change runs through the
			// checked-change listeners below.
			subscr_click.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					cbSubscr.setChecked(!cbSubscr.isChecked());
				}
			});
			
			notif_click.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					cbNotify.setChecked(!cbNotify.isChecked());
				}
			});
			
			cbSubscr.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					
					// Updates the user object, adds it to usersToSave once (the contains check
					// avoids duplicates), and saves on every toggle.
					subscribeItem.getUser().setSubscribe(isChecked);
					if (!activity.usersToSave.contains(subscribeItem.getUser())) { 
						activity.usersToSave.add(subscribeItem.getUser());
					}
					
					// Unchecking notify here fires its own listener first. Trace with both boxes
					// on, then subscribe unchecked: setSubscribe(false); the notify listener runs
					// setSendNotifs(false) and saves; then this branch hides the icons and saves
					// again.
					if (!isChecked) {
						cbNotify.setChecked(false);
						subscrOverlay.setVisibility(View.INVISIBLE);
						subscrImg.setAlpha(127);
						notifOverlay.setVisibility(View.INVISIBLE);
						notifImg.setVisibility(View.INVISIBLE);
						subscrImg.setAlpha(127);
					} else {
						subscrOverlay.setVisibility(View.VISIBLE);
						subscrImg.setAlpha(255);
						
						if (cbNotify.isChecked()) {
							notifOverlay.setVisibility(View.VISIBLE);
							notifImg.setVisibility(View.VISIBLE);
							notifImg.setAlpha(255);
						} else {
							notifImg.setVisibility(View.VISIBLE);
							notifOverlay.setVisibility(View.INVISIBLE);
							notifImg.setAlpha(127);
						}						
					}
					
					activity.saveSettings();
				}
			});
			
			cbNotify.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					
					subscribeItem.getUser().setSendNotifs(isChecked);
					if (!activity.usersToSave.contains(subscribeItem.getUser())) { 
						activity.usersToSave.add(subscribeItem.getUser());
					}
					
					// Turning notify on forces subscribe on. If subscribe is already checked,
					// setChecked(true) is no change and fires nothing. Otherwise the subscribe
					// listener runs and saves before this one does.
					if (isChecked) {
						cbSubscr.setChecked(true);
						notifOverlay.setVisibility(View.VISIBLE);
						notifImg.setVisibility(View.VISIBLE);
						notifImg.setAlpha(255);
					} else {
						// Turning notify off leaves the subscription as it is and only dims the
						// notify icon.
						notifOverlay.setVisibility(View.INVISIBLE);
						notifImg.setAlpha(127);
					}
					
					activity.saveSettings();
				}
			});

			}
		}
	}
}

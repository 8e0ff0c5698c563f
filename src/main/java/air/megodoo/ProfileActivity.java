/*
 * Shows a user's profile, starting from a wall item cached under a strip type and strip id, from a
 * user id, or from a profile loaded from the API by strip id. onCreate picks one of these paths
 * and requests the user. setView inflates the layout and fills the compact header from whatever is
 * known at that point. fillUserData fills both the compact and the expanded panel once a User is
 * loaded. The subscribe and notify buttons change that User in place, redraw through fillUserData
 * and send the new settings. The per-user WallItemCache is taken in setView and released in
 * onDestroy using the same userId.
 */
package air.megodoo;

import air.megodoo.api.Api;
import air.megodoo.api.MegodooApiClient;
import air.megodoo.data.SocNetworkItem;
import air.megodoo.data.User;
import air.megodoo.data.WallItem;
import air.megodoo.data.cache.WallItemCache;
import air.megodoo.gcm.Notifications;
import air.megodoo.utils.BitmapCache;
import air.megodoo.utils.BitmapHelper;
import air.megodoo.utils.HeaderActionsHelper;
import air.megodoo.utils.QuickCameraAccessHelper;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.ArrayList;

public class ProfileActivity extends SherlockFragmentActivity implements WallItemCache.WallItemCacheListener {

    private static final String TAG = "ProfileActivity";
    private ProgressDialog progressDialog;
    /**
     * Set in onCreate and returned by getInstance; it holds the most recently created profile
     * screen.
     */
    private static ProfileActivity instance;

    private QuickCameraAccessHelper quickCamera;

    private FrameLayout profile;
    private FrameLayout profileFull;
    /**
     * True while profileFull is visible; only expandProfile flips it, and dispatchTouchEvent reads
     * it to collapse the panel.
     */
    private boolean profileIsFull = false;

    private WallItemCache cache;
    private WallItem item;
    private User user;

    private String stripId;

    /**
     * The value -1 means no "user_id" extra was passed. It is later replaced by the item's or the
     * loaded user's id, and it is the key for both acquiring and releasing the per-user cache.
     */
    private int userId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When checkRunning returns false, no further setup happens in this method.
        if (!AppApplication.getInstance().checkRunning(this)) return;

        instance = this;

        stripId = getIntent().getStringExtra("strip_id");
        String stripType = getIntent().getStringExtra("strip_type");
        userId = getIntent().getIntExtra("user_id", -1);

        if (stripId != null) {
            Log.e("@@@@@@PROFILE@@@@@@@", "STRIP ID: "+stripId);
        }

        Log.e("@@@@@@PROFILE@@@@@@@", "USER ID: "+userId);

        // The screen needs either both strip extras or a user id. Otherwise it closes before any
        // request is made.
        if ((stripId == null || stripType == null) && userId == -1) {
            finish();
            return;
        }

        Log.e(TAG, stripType + "|" + stripId);

        // The item is looked up in the cache for its strip type. If it is missing and no user id
        // was given, the lookup is retried in the "CHANNELS" cache.
        if (stripType != null && stripId != null) {
            item = WallItemCache.getCacheForType(stripType).getItemByStripId(stripId);
	        if (item == null && userId == -1) {
		        item = WallItemCache.getCacheForType("CHANNELS").getItemByStripId(stripId);
	        }
        }

	    // With no cached item and no user id, the profile is loaded by strip id behind a spinner
	    // that cannot be cancelled. On this path setView runs only inside the callback, so no
	    // layout is set until the response arrives.
	    if (item == null && userId == -1) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(getString(R.string.please_wait));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
            Api.getApiClient().getUserProfile(new MegodooApiClient.Callback<User>() {
                @Override
                public void onCallbackRun(User obj, air.megodoo.api.Error e) {
                    // onDestroy dismisses the dialog and sets the field to null, so a callback
                    // that arrives later skips the dismiss.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    if (e == null) {
                        user = obj;
                        // The id is taken from the loaded user before setView, because setView
                        // keys the per-user cache by userId.
                        userId = user.getUserId();
                        setView();
                        fillUserData();
                        checkSubscribe();
                    } else {
                        Toast toast = Toast.makeText(getApplicationContext(),
                                        getResources().getString(R.string.can_not_load_user_profile), Toast.LENGTH_LONG);
                        toast.show();
                        finish();
                    }

                }
            }, stripId);
        } else {
	        // At this point item is non-null whenever userId is -1, since the branch above took
	        // every case where both are missing.
	        if (userId == -1) {
		        userId = item.getUserId();
	        }
	        Api.getApiClient().getUserProfile(userId, new MegodooApiClient.Callback<User>() {
		        @Override
		        public void onCallbackRun(User obj, air.megodoo.api.Error e) {
			        if (e == null) {
				        user = obj;
				        // The requested id is stamped onto the loaded user, so the notification
				        // cancel in fillUserData uses that id.
				        user.setUserId(userId);
				        fillUserData();
				        checkSubscribe();
			        } else {
				        Toast.makeText(getApplicationContext(), getResources().getString(R.string.can_not_load_user_profile),
				                Toast.LENGTH_LONG).show();
				        // As on the strip id path, a failed load closes the screen.
				        finish();
			        }
		        }
	        });
	        // The header is filled from the cached item when there is one. When only a user id was
	        // passed, the icon and name stay empty until fillUserData runs.
	        setView();
        }
    }

    private void checkSubscribe(){
        // The flag is compared with the string "true". On the user's own profile, the subscribe
        // and notify buttons are hidden in both the compact and the expanded panel. This needs the
        // layout from setView to be in place already.
        if(user.getIsMyProfile().equals("true")) {
            FrameLayout btnSubscribe = (FrameLayout) findViewById(R.id.subscribe);
            FrameLayout btnNotify = (FrameLayout) findViewById(R.id.notify);
            btnSubscribe.setVisibility(View.GONE);
            btnNotify.setVisibility(View.GONE);

            FrameLayout btnSubscribefull = (FrameLayout) findViewById(R.id.subscribe_full);
            FrameLayout btnNotifyfull = (FrameLayout) findViewById(R.id.notify_full);
            btnSubscribefull.setVisibility(View.GONE);
            btnNotifyfull.setVisibility(View.GONE);
        }
    }


    private void setView(){
        // The cache lookup uses the userId current at this moment, which is why each caller
        // settles the id before calling setView.
        cache = WallItemCache.getCacheForUser(String.valueOf(userId));
        setContentView(R.layout.activity_profile);
        HeaderActionsHelper.bindView(this, (ViewGroup)findViewById(R.id.content));

        ImageView icon = (ImageView) findViewById(R.id.icon);
        if (item != null) {
	        icon.setTag(item.getUser_photo());
        } else if (user != null){
	        icon.setTag(user.getUserPhoto());
        }
        AppApplication.getInstance().getImageCache().loadImage(icon, new BitmapCache.ImageLoadedListener() {
            @Override
            public void onImageLoad(ImageView v, Bitmap b) {
                v.setImageBitmap(BitmapHelper.getRoundedCornerBitmap(b));
            }
        });
        TextView userName = (TextView) findViewById(R.id.user_name);
        if (item != null) {
	        userName.setText(item.getUser_name());
        } else if (user != null){
	        userName.setText(user.getUserName());
        }

        profile = (FrameLayout)findViewById(R.id.profile);
        profileFull = (FrameLayout)findViewById(R.id.profile_full);
        profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expandProfile();
            }
        });
        profileFull.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expandProfile();
            }
        });

        ImageView btnSubscribeImg = (ImageView) findViewById(R.id.subscribe_img);
        ImageView btnSubscribeImgFull = (ImageView) findViewById(R.id.subscribe_img_full);
        // Both icons start at alpha 127 of 255 to look inactive. fillUserData raises them to 255
        // when the matching setting is on.
        btnSubscribeImg.getDrawable().setAlpha(127);
        btnSubscribeImgFull.getDrawable().setAlpha(127);

        ImageView btnNotifyImg = (ImageView) findViewById(R.id.notify_img);
        ImageView btnNotifyImgFull = (ImageView) findViewById(R.id.notify_img_full);
        btnNotifyImg.getDrawable().setAlpha(127);
        btnNotifyImgFull.getDrawable().setAlpha(127);

        // The helper is created only once, even if setView runs more than once.
        if (quickCamera == null) {
            quickCamera = new QuickCameraAccessHelper(this, (ViewGroup) findViewById(R.id.header));
        }
    }

    @Override
    protected void onDestroy() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        WallItemCache.releaseCacheForUser(String.valueOf(userId));
        super.onDestroy();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While the panel is expanded, a touch above its top or below its bottom collapses it. For
        // example, with a top of 200 and a height of 300, a touch at y 550 is past 500 and
        // collapses the panel, while a touch at y 350 does not. The event is still dispatched
        // normally afterwards.
        if (profileIsFull) {
            int[] xy = new int[2];
            profileFull.getLocationOnScreen(xy);
            if(ev.getY()<xy[1] || ev.getY()>xy[1]+profileFull.getHeight()){
                expandProfile();
            }
        }

        // Every touch is forwarded to the tabbed wall's touch listeners and to the quick camera
        // helper before normal dispatch.
        TabbedWallActivity.getInstance().notifyTouchListeners(ev);
        if (quickCamera != null) {
            quickCamera.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A first Back press while the header shot panel is open only closes the panel and
        // consumes the key. Every other key goes to the default handling.
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0
                && HeaderActionsHelper.isOpened()) {
            HeaderActionsHelper.closeShotPanel(null);
        }else{
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult   " + resultCode);
        Log.i(TAG, "onActivityResult   " + requestCode);
        // Results are handed to HeaderActionsHelper, which receives this activity, the request
        // code, the result code and the data.
        HeaderActionsHelper.activityResult(this, requestCode, resultCode, data);
    }

    private void expandProfile() {
        profileIsFull = !profileIsFull;
        if (profileIsFull) {
            profileFull.setVisibility(View.VISIBLE);
        } else {
            profileFull.setVisibility(View.GONE);
        }
    }

    public static ProfileActivity getInstance() {
        return instance;
    }

    public ViewGroup getContentView() {
        return (ViewGroup) findViewById(R.id.content);
    }

    /**
     * Called from both load callbacks and again after every button toggle, so each call rebinds
     * the listeners and redraws both panels from the current User state.
     */
    private void fillUserData() {
	    // The notification is cancelled using the user id as a string, so opening a profile clears
	    // the notification tied to that user.
	    Notifications.cancelNotification(this, String.valueOf(user.getUserId()));

        ImageView iconMini = (ImageView) findViewById(R.id.icon);
        iconMini.setTag(user.getUserPhoto());
        AppApplication.getInstance().getImageCache().loadImage(iconMini, new BitmapCache.ImageLoadedListener() {
            @Override
            public void onImageLoad(ImageView v, Bitmap b) {
                v.setImageBitmap(BitmapHelper.getRoundedCornerBitmap(b));
            }
        });
        ImageView icon = (ImageView) findViewById(R.id.icon_full);
        icon.setTag(user.getUserPhoto());
        AppApplication.getInstance().getImageCache().loadImage(icon, new BitmapCache.ImageLoadedListener() {
            @Override
            public void onImageLoad(ImageView v, Bitmap b) {
                v.setImageBitmap(BitmapHelper.getRoundedCornerBitmap(b));
            }
        });

        TextView userNameMini = (TextView) findViewById(R.id.user_name);
        userNameMini.setText(user.getUserName());
        TextView userName = (TextView) findViewById(R.id.user_name_full);
        userName.setText(user.getUserName());

        final FrameLayout btnSubscribe = (FrameLayout) findViewById(R.id.subscribe);
        btnSubscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A toggle flips subscription, sets the type to "FRIENDS" or "NONE" to match, and
                // makes notifications follow the new subscription state. The views are redrawn
                // first, and then the settings are sent with no callback.
                user.setSubscribe(!user.isSubscribe());
                user.setSubscribeType(user.isSubscribe() ? "FRIENDS" : "NONE");
                user.setSendNotifs(user.isSubscribe());
                fillUserData();
                Api.getApiClient().changeUserSubscribeSettings(user, null);
            }
        });
        ImageView btnSubscribeImg = (ImageView) findViewById(R.id.subscribe_img);

        final FrameLayout btnSubscribeFull = (FrameLayout) findViewById(R.id.subscribe_full);
        btnSubscribeFull.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                user.setSubscribe(!user.isSubscribe());
                user.setSubscribeType(user.isSubscribe() ? "FRIENDS" : "NONE");
                user.setSendNotifs(user.isSubscribe());
                fillUserData();
                Api.getApiClient().changeUserSubscribeSettings(user, null);
            }
        });
        ImageView btnSubscribeImgFull = (ImageView) findViewById(R.id.subscribe_img_full);

        final FrameLayout btnNotify = (FrameLayout) findViewById(R.id.notify);
        btnNotify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This toggles only notifications and leaves the subscription type unchanged.
                user.setSendNotifs(!user.isSendNotifs());
                fillUserData();
                Api.getApiClient().changeUserSubscribeSettings(user, null);
            }
        });

        ImageView btnNotifyImg = (ImageView) findViewById(R.id.notify_img);

        final FrameLayout btnNotifyFull = (FrameLayout) findViewById(R.id.notify_full);
        btnNotifyFull.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                user.setSendNotifs(!user.isSendNotifs());
                fillUserData();
                Api.getApiClient().changeUserSubscribeSettings(user, null);
            }
        });
        ImageView btnNotifyImgFull = (ImageView) findViewById(R.id.notify_img_full);

        // The subscribe button's look depends on the subscribe type string, not on isSubscribe.
        // Any type other than "NONE" shows the green background at full alpha. Resource 0 clears
        // the background.
        if (!user.getSubscribeType().equals("NONE")) {
            btnSubscribe.setBackgroundResource(R.drawable.active_controls_mid_green);
            btnSubscribeFull.setBackgroundResource(R.drawable.active_controls_mid_green);
            btnSubscribeImg.getDrawable().setAlpha(255);
            btnSubscribeImgFull.getDrawable().setAlpha(255);
        } else {
            btnSubscribe.setBackgroundResource(0);
            btnSubscribeFull.setBackgroundResource(0);
            btnSubscribeImg.getDrawable().setAlpha(127);
            btnSubscribeImgFull.getDrawable().setAlpha(127);
        }
        if (user.isSendNotifs()) {
            btnNotify.setBackgroundResource(R.drawable.active_controls_mid_orange);
            btnNotifyFull.setBackgroundResource(R.drawable.active_controls_mid_orange);
            btnNotifyImg.getDrawable().setAlpha(255);
            btnNotifyImgFull.getDrawable().setAlpha(255);
        } else {
            btnNotify.setBackgroundResource(0);
            btnNotifyFull.setBackgroundResource(0);
            btnNotifyImg.getDrawable().setAlpha(127);
            btnNotifyImgFull.getDrawable().setAlpha(127);
        }


        // Only the net ids "fc", "vk", "tw" and "lj" show a row. Other ids are ignored. A row made
        // visible here is never hidden by a later call. If the same id appears twice, the later
        // entry's name and link replace the earlier one.
        for (final SocNetworkItem snItem: user.getSnProfiles()) {
            if (snItem.getNetId().equals("fc")) {
                LinearLayout fb = (LinearLayout) findViewById(R.id.fb_con);
                fb.setVisibility(View.VISIBLE);
                fb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openUrl(snItem.getProfileUrl());
                    }
                });
                TextView fbName = (TextView) findViewById(R.id.fb_name);
                fbName.setText(snItem.getName());
            }
            if (snItem.getNetId().equals("vk")) {
                LinearLayout vk = (LinearLayout) findViewById(R.id.vk_con);
                vk.setVisibility(View.VISIBLE);
                vk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openUrl(snItem.getProfileUrl());
                    }
                });
                TextView vkName = (TextView) findViewById(R.id.vk_name);
                vkName.setText(snItem.getName());
            }
            if (snItem.getNetId().equals("tw")) {
                LinearLayout tw = (LinearLayout) findViewById(R.id.tw_con);
                tw.setVisibility(View.VISIBLE);
                tw.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openUrl(snItem.getProfileUrl());
                    }
                });
                TextView twName = (TextView) findViewById(R.id.tw_name);
                twName.setText(snItem.getName());
            }
            if (snItem.getNetId().equals("lj")) {
                LinearLayout lj = (LinearLayout) findViewById(R.id.lj_con);
                lj.setVisibility(View.VISIBLE);
                lj.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openUrl(snItem.getProfileUrl());
                    }
                });
                TextView ljName = (TextView) findViewById(R.id.lj_name);
                ljName.setText(snItem.getName());
            }
        }

        // The posts, subscribers and subscriptions counts are written as plain numbers.
        TextView postsCount = (TextView) findViewById(R.id.posts_count);
        postsCount.setText(String.valueOf(user.getPostsCount()));

        TextView subscribersCount = (TextView) findViewById(R.id.subscribers_count);
        subscribersCount.setText(String.valueOf(user.getSubscribersCount()));

        TextView subscribtionsCount = (TextView) findViewById(R.id.subscriptions_count);
        subscribtionsCount.setText(String.valueOf(user.getSubscribesCount()));

        TextView about = (TextView) findViewById(R.id.about);
        // The about text is shown only when it is non-null and non-empty. Otherwise its view is
        // removed from the layout.
        if (user.getAbout() != null && user.getAbout().length()>0) {
            about.setVisibility(View.VISIBLE);
            about.setText(user.getAbout());
        } else {
            about.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the given profile link with a browsable VIEW intent.
     */
    private void openUrl(String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    public WallItemCache getCache() {
        return cache;
    }

    /**
     * This and the two cache callbacks below are required by WallItemCacheListener but do nothing
     * here.
     */
    @Override
    public void onItemUpdated(WallItemCache cache, WallItem item) {

    }

    @Override
    public void onCacheUpdated(WallItemCache cache, ArrayList<WallItem> items) {

    }

    @Override
    public void onCacheError(WallItemCache cache, String error) {

    }
}

/*
 * Serves as the process-wide application object: onCreate stores the single instance that the
 * static getInstance hands out, opens the database, binds the wall cache to the application
 * context and starts a background sweep of old files. State lives either in plain fields (network
 * codes, photo flags, pending notification targets, the RTMP connection) or in one private
 * SharedPreferences file, where per-network names and icon URLs, the cookie, credentials, token
 * and the social network JSON are read and written with synchronous commits. Image helpers scale
 * bitmaps down to a size bound and write them as JPEG files under the external appData folder,
 * which the startup sweep prunes after fourteen days. Logout clears credentials, stored wall data,
 * caches and cookies before routing to the login screen. checkRunning sends an activity to the
 * loading screen, keeping its intent's target for later, until the app has been marked running.
 */
package air.megodoo;

import air.megodoo.data.MegodooUser;
import air.megodoo.data.SocNetworkItem;
import air.megodoo.data.WallItem;
import air.megodoo.data.cache.WallItemCache;
import air.megodoo.db.DatabaseHelper;
import air.megodoo.gcm.Notifications;
import air.megodoo.utils.AppMetaData;
import air.megodoo.utils.BitmapCache;
import air.megodoo.utils.ImageManager;
import air.megodoo.utils.NetworkConnection;
import air.megodoo.utils.location.MyLocation;
import air.megodoo.utils.rtmp.RtmpConnection;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;

public class AppApplication extends Application {
	/**
	 * Created in onCreate and handed out through getNetworkConnection; logout uses it for the
	 * server-side logout call.
	 */
	NetworkConnection networkConnection;
	public static final String OD_USER_NAME = "OD_USER_NAME";	
	public static final String OD_USER_ICON = "OD_USER_ICON";	
	/**
	 * Stored as the string "0" until saveFirstEnter writes "1"; getFirstEnter falls back to "0"
	 * when the key is absent.
	 */
	public static final String FIRST_ENTER = "FIRST_ENTER";	
	
	public static final String FC_USER_NAME = "FC_USER_NAME";
	public static final String TW_USER_NAME = "TW_USER_NAME";
	public static final String VK_USER_NAME = "VK_USER_NAME";
	public static final String LJ_USER_NAME = "LJ_USER_NAME";
	
	public static final String FC_USER_ICON = "FC_USER_ICON";
	public static final String TW_USER_ICON = "TW_USER_ICON";
	public static final String VK_USER_ICON = "VK_USER_ICON";
	public static final String LJ_USER_ICON = "LJ_USER_ICON";
	
	/**
	 * Name of the single private preferences file that every key constant here is stored in.
	 */
	public static final String PREFS_NAME = "MegodooApplication";
	public static final String COOKIE = "http_cookie";
	public static final String USER_LOGIN = "user_login_common";
	public static final String USER_NAME = "user_name_common";
	public static final String PASSWORD = "password_common";
	/**
	 * Session token; a non-empty value is enough on its own for isAuth to report a logged-in user.
	 */
	public static final String TOKEN = "token";
	/**
	 * JSON array text that getSocNetworkList turns into list entries the first time it is called.
	 */
	public static final String USER_SN_LIST_JSON = "sn_list_json";
	
    private final static String TAG = "AppApplication";
    public static String quick = null;
    /**
     * Set once in onCreate, so it is null before the application has been created.
     */
    private static AppApplication instance;
    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;
    private MegodooUser megodooUser;
	private Activity commonActivity;
	private List<SocNetworkItem> socNetworkList;
	/**
	 * Stays false until setRunning(true) is called; while it is false, checkRunning redirects
	 * activities to the loading screen. onCreate resets it.
	 */
	private boolean isRunning=false;
	private boolean isAppStarted = false;
	private boolean shouldClose = false;
	private boolean imageAdded = false;
	private BitmapCache imageCache;
	
	private String faceBookCode = null;
	private String vkontakteCode = null;
	private String odnCode = null;
	
	private boolean faceBookUsePhoto = false;
	private boolean vkontakteUsePhoto = false;
	private boolean twitterUsePhoto = false;
	private boolean ljournalUsePhoto = false;
	private boolean odnUsePhoto = false; 
	
	private int currentSocialNetwork = 0;
	private String socNetToLoogout;  
	private boolean isWebcastingCapable;
	private boolean cameFromWidget = false;
	private boolean firstTimeLogIn = true;
	private RtmpConnection rtmpConnection;
	/**
	 * Static so that the static location helpers can reach it; it is null until a location
	 * callback has set it.
	 */
	private static Location currentLocation;
	
	/**
	 * Target that checkRunning copies from an intent arriving before the app is running, so it can
	 * be read back through the getters after loading.
	 */
	private String pendingStripId;
	private String pendingEventTypeNick;
	private int pendingEventObjectId;
	private ArrayList<WallItem> wallItemList;
	/**
	 * Built once at class load from the external storage root; saveBitmap writes into this folder
	 * and DeleteOldFiles prunes the same tree.
	 */
	private static final String PATH = Environment.getExternalStorageDirectory() + "/appData/Megodoo/";
	/**
	 * Empty until generateCameraFilePath runs in this process; getCameraFilePath then falls back
	 * to the copy kept in preferences.
	 */
	private String cameraFilePath = "";

	
	public boolean isFirstTimeLogIn() {
		return firstTimeLogIn;
	}
	public void setFirstTimeLogIn(boolean firstTimeLogIn) {
		this.firstTimeLogIn = firstTimeLogIn;
	}
	public boolean isCameFromWidget() {
		return cameFromWidget;
	}
	public void setCameFromWidget(boolean cameFromWidget) {
		this.cameFromWidget = cameFromWidget;
	}
	public String getPendingEventTypeNick() {
		return this.pendingEventTypeNick;
	}
	public void setPendingEventTypeNick(String pendingEventTypeNick) {
		this.pendingEventTypeNick = pendingEventTypeNick;
	}
	public int getPendingEventObjectId() {
		return this.pendingEventObjectId;
	}
	public void setPendingEventObjectId(int pendingEventObjectId) {
		this.pendingEventObjectId = pendingEventObjectId;
	}
	
	/**
	 * Returns the in-memory path when it is set, otherwise the path last committed under
	 * camera_file_path, so the capture target survives a process restart. Returns the empty string
	 * if neither exists.
	 */
	public String getCameraFilePath() {
		if( this.cameraFilePath != null && this.cameraFilePath.length() > 0) {
			return this.cameraFilePath;
		}
		SharedPreferences settings = this.getSharedPreferences(AppApplication.PREFS_NAME, MODE_PRIVATE);
		String filePath = settings.getString("camera_file_path", "");
		return filePath;
	}
	
	public static Location getLocation() {
		return currentLocation;
	}

	public static void clearLocation() {
		currentLocation = null;
	}

	/**
	 * Clears the cached location first, so getLocation returns null until the callback below
	 * stores a fix. Requires onCreate to have run, because it reaches the context through
	 * getInstance.
	 */
	public static void refreshLocation() {
		currentLocation = null;    
		MyLocation.LocationResult locationResult = new MyLocation.LocationResult(){
		    @Override
		    public void gotLocation(Location location){
		        //Got the location!
		    	currentLocation =location;
		    	
		    }
		};
		    
		MyLocation myLocation = new MyLocation();
		
		myLocation.getLocation(getInstance().getApplicationContext(), locationResult);
	}
	
    /**
     * Builds a unique target named MGD_<current millis>.jpg under the public DCIM/Camera folder.
     * The absolute path is committed both to the field and to preferences so getCameraFilePath can
     * recover it. The appData folders are created only when the camera folder itself was missing.
     */
    public File generateCameraFilePath() {
    	String PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)+"/Camera";
        String filename = "MGD_" + System.currentTimeMillis() + ".jpg";
        
        File dest = new File(PATH);
		if(!dest.exists()){
			dest.mkdirs();
			File appDataDir = new File(Environment.getExternalStorageDirectory() + "/appData/");
			if(!appDataDir.exists()){appDataDir.mkdir();}
			File megodooDir = new File(Environment.getExternalStorageDirectory() + "/appData/Megodoo/");
			if(!megodooDir.exists()){megodooDir.mkdir();}
			File cameraDir = new File(Environment.getExternalStorageDirectory() + "/appData/Megodoo/fromCamera/");
			if(!cameraDir.exists()){cameraDir.mkdir();}
		}
        File dest1 = new File(PATH, filename);
        cameraFilePath = dest1.getAbsolutePath();
        
        SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putString("camera_file_path", cameraFilePath);
	    editor.commit();
	    Log.e("sdfsdfw3333", cameraFilePath);
        return dest1;
    }
	/**
	 * Returns the object stored by onCreate, or null when called before the application has been
	 * created.
	 */
	public static AppApplication getInstance() {
        return instance;
    }
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate() {
		super.onCreate();		
		Log.e(TAG, "Application onCreate");
		
		/**
		 * This piece of code removes IPv6 addresses from being used.
		 **/
		System.setProperty("java.net.preferIPv4Stack" , "true");
		// Set before any connection is made, because the Java networking classes read these
		// properties when they first load.
		System.setProperty("java.net.preferIPv6Addresses" , "false");
		
		//Cleanup old files
		DeleteOldFiles deleteFilesTask = new DeleteOldFiles();
		// From Honeycomb on, execute() runs tasks one at a time on a shared serial executor, so
		// the thread pool keeps this sweep from holding up other AsyncTasks. Older versions
		// already run tasks in parallel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			deleteFilesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR );
		else
            deleteFilesTask.execute();
		
		networkConnection = new NetworkConnection();
		// Must be set before anything here calls getInstance. DeleteOldFiles never uses it, so
		// starting that task first does not depend on it.
		instance = this;
		megodooUser = new MegodooUser(this);
		// Opens the database once per process, with the application context, before any activity
		// runs.
		DatabaseHelper.getInstance(getApplicationContext()).open();
		WallItemCache.getInstance().setContext(this.getApplicationContext());
		this.isRunning = false;
		this.isWebcastingCapable = AppMetaData.isWebcastingCapable();
	}
	
	/**
	 * Always returns an intent for the login screen, whatever activity is passed in.
	 */
	public Intent getIntentAfterLoading(Activity context) {
		return new Intent(context, RequestLoginActivity.class);
	}
	
	public boolean isAppStarted() {
		return isAppStarted;
	}
	public void setAppStarted(boolean isAppStarted) {
		this.isAppStarted = isAppStarted;
	}
	
	public boolean shouldClose() {
		return shouldClose;
	}
	
	public void setShouldClose(boolean shouldClose) {
		this.shouldClose = shouldClose;
	}
	public boolean isImageAdded() {
		return imageAdded;
	}
	public void setImageAdded(boolean imageAdded) {
		this.imageAdded = imageAdded;
	}
	public MegodooUser getMegodooUser() {
		return megodooUser;
	}
	public void setMegodooUser(MegodooUser megodooUser) {
		this.megodooUser = megodooUser;
	}
	public String getFaceBookCode() {
		return faceBookCode;
	}
	public void setFaceBookCode(String faceBookCode) {
		this.faceBookCode = faceBookCode;
	}
	public String getVkontakteCode() {
		return vkontakteCode;
	}
	public void setVkontakteCode(String vkontakteCode) {
		this.vkontakteCode = vkontakteCode;
	}
	public String getOdnCode() {
		return odnCode;
	}
	public void setOdnCode(String odnCode) {
		this.odnCode = odnCode;
	}
	public boolean isFaceBookUsePhoto() {
		return faceBookUsePhoto;
	}
	public void setFaceBookUsePhoto(boolean faceBookUsePhoto) {
		this.faceBookUsePhoto = faceBookUsePhoto;
	}
	public boolean isTwitterUsePhoto() {
		return twitterUsePhoto;
	}
	public void setTwitterUsePhoto(boolean twitterUsePhoto) {
		this.twitterUsePhoto = twitterUsePhoto;
	}
	public boolean isLJournalUsePhoto() {
		return ljournalUsePhoto;
	}
	public void setJournalUsePhoto(boolean journalUsePhoto) {
		this.ljournalUsePhoto = journalUsePhoto;
	}
	public boolean isOdnUsePhoto() {
		return odnUsePhoto;
	}
	public void setOdnUsePhoto(boolean odnUsePhoto) {
		this.odnUsePhoto = odnUsePhoto;
	}
	public boolean isVkontakteUsePhoto() {
		return vkontakteUsePhoto;
	}
	public void setVkontakteUsePhoto(boolean vkontakteUsePhoto) {
		this.vkontakteUsePhoto = vkontakteUsePhoto;
	}
	public Activity getCommonActivity() {
		return commonActivity;
	}
	public void setCommonActivity(Activity commonActivity) {
		this.commonActivity = commonActivity;
	}
	public int getCurrentSocialNetwork() {
		return currentSocialNetwork;
	}
	public void setCurrentSocialNetwork(int currentSocialNetwork) {
		this.currentSocialNetwork = currentSocialNetwork;
	}
	/**
	 * A null value is replaced by the empty string and stored that way, so callers never receive
	 * null.
	 */
	public String getSocNetToLoogout () {
		if (socNetToLoogout == null) {
			socNetToLoogout = "";
		}
		return socNetToLoogout;
	}
	public void setSocNetToLoogout (String socNetToLoogout) {
		this.socNetToLoogout = socNetToLoogout;
	}
	
	/**
	 * Created on first request and then kept for the life of the process.
	 */
	public BitmapCache getImageCache () {
		if (imageCache == null) {
			imageCache = new BitmapCache();
		}
		return imageCache;
	}
	public NetworkConnection getNetworkConnection() {
		return networkConnection;
	}
	/**
	 * Returns the empty string when no cookie has been stored or after logout clears it;
	 * trackEvent sends this value as its Cookie header.
	 */
	public String getCookie() {
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String cookie = settings.getString(COOKIE, "");
		return cookie;
	}
	public void setCookie(String cookie) {
        SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();        
        editor.putString(COOKIE, cookie);        
        editor.commit();
	}
	
	/**
	 * Each load method reads one per-network key from the shared file and returns the empty string
	 * when that key is absent. The save methods below write the matching key.
	 */
	public String loadFCuserName () {
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String statusValue = settings.getString(FC_USER_NAME, "");
		return  statusValue;
	}
	
	public String loadVKuserName() {
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String statusValue = settings.getString(VK_USER_NAME, "");
		return  statusValue;
	}
	
	public String loadTWuserName() {
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String statusValue = settings.getString(TW_USER_NAME, "");
		return  statusValue;
	}
	
	public String loadLJuserName() {
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String statusValue = settings.getString(LJ_USER_NAME, "");
		return  statusValue;
	}
	
	public String loadLJIconUrl() {
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String statusValue = settings.getString(LJ_USER_ICON, "");
		return  statusValue;
	}
	
	
	public String loadODuserName() {
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String statusValue = settings.getString(OD_USER_NAME, "");
		return  statusValue;
	}
	
	public String loadODIconUrl() {
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String statusValue = settings.getString(OD_USER_ICON, "");
		return  statusValue;
	}
	
	public String loadVKIconUrl() {
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String statusValue = settings.getString(VK_USER_ICON, "");
		return  statusValue;
	}
	
	public String loadTWIconUrl() {
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String statusValue = settings.getString(TW_USER_ICON, "");
		return  statusValue;
	}
	
	public String loadFCIconUrl() {
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String statusValue = settings.getString(FC_USER_ICON, "");
		return  statusValue;
	}
	
	public String getFirstEnter() {
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String statusValue = settings.getString(FIRST_ENTER, "0");
		return  statusValue;
	}
	
	/**
	 * commit writes synchronously before returning, so a load that follows in any component sees
	 * the new value.
	 */
	public void saveVKUserName(String userName) {
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();        
        editor.putString(VK_USER_NAME, userName);        
        editor.commit();
	}
	
	public void saveFCUserName(String userName) {
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();        
        editor.putString(FC_USER_NAME, userName);        
        editor.commit();
	}
	
	public void saveTWUserName(String userName) {
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();        
        editor.putString(TW_USER_NAME, userName);        
        editor.commit();
	}
	
	public void saveLJUserName(String userName) {
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();        
        editor.putString(LJ_USER_NAME, userName);        
        editor.commit();
	}
	
	public void saveODUserName(String userName) {
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();        
        editor.putString(OD_USER_NAME, userName);        
        editor.commit();
	}
	
	public void saveFirstEnter() {
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();        
        editor.putString(FIRST_ENTER, "1");        
        editor.commit();
	}
	
	public void saveVKIconUrl(String iconUrl) {
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();        
        editor.putString(VK_USER_ICON, iconUrl);        
        editor.commit();
	}
	
	public void saveFCIconUrl(String iconUrl) {
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();        
        editor.putString(FC_USER_ICON, iconUrl);        
        editor.commit();
	}
	
	public void saveTWIconUrl(String iconUrl) {
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();        
        editor.putString(TW_USER_ICON, iconUrl);        
        editor.commit();
	}
	
	public void saveLJIconUrl(String iconUrl) {
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();        
        editor.putString(LJ_USER_ICON, iconUrl);        
        editor.commit();
	}
	
	public void saveODIconUrl(String iconUrl) {
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();        
        editor.putString(OD_USER_ICON, iconUrl);        
        editor.commit();
	}
	
	
	
	/**
	 * Returns null when the key is missing, since getValue is given a null default. Returns the
	 * empty string when the stored value is not a String, for example an int written by
	 * putValue(String, boolean), because the failed cast is caught before ret is reassigned.
	 */
	public String getStringValue (String key) {
		String ret = "";
		try{
			ret = (String)getValue(key, null);
		}catch(Exception ex){}
		return ret;		
	}
	
	
	/**
	 * Returns the object with the type it was saved as (String, Integer and so on), or
	 * defaultValue when the key is absent from the file.
	 */
	public Object getValue (String key, Object defaultValue) {
		Object ret;
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		ret = settings.getAll().containsKey(key) ? (settings.getAll().get(key)) : (defaultValue);
		return ret;
	}
	
	
	/**
	 * Booleans are stored as int 1 or 0 rather than as preference booleans. Read them back with
	 * getValue and compare against 1; getStringValue yields the empty string for these keys.
	 */
	public void putValue(String key, boolean value) {
		int intValue = 0;
		if (value) intValue = 1;
		try{
			SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			SharedPreferences.Editor preferencesEditor = settings.edit();
			preferencesEditor.putInt(key, intValue);
			preferencesEditor.commit();
		}catch(Exception ex){}
	}
	
	/**
	 * Any exception is swallowed, so the caller gets no sign that a write did not happen.
	 */
	public void putValue(String key, String value) {
		try{
			SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			SharedPreferences.Editor preferencesEditor = settings.edit();
			preferencesEditor.putString(key, value);
			preferencesEditor.commit();
		}catch(Exception ex){}
	}
	
	/**
	 * Maps API error codes 0 through 7 to localized strings. Any other code returns null, so
	 * callers must handle a null message.
	 */
	public String getApiError(int code) {
		String ret = null;
		switch (code) {
		case 0:
			ret = this.getString(R.string.code0);
			break;
		case 1:
			ret = this.getString(R.string.code1);
			break;
		case 2:
			ret = this.getString(R.string.code2);
			break;
		case 3:
			ret = this.getString(R.string.code3);
			break;
		case 4:
			ret = this.getString(R.string.code4);
			break;
		case 5:
			ret = this.getString(R.string.code5);
			break;
		case 6:
			ret = this.getString(R.string.code6);
			break;
		case 7:
			ret = this.getString(R.string.code7);
			break;
		default:
			break;
		}
		return ret;
	}
	
	/**
	 * Requires getCommonActivity to have been set, because that activity is finished without a
	 * null check. The server logout runs on its own thread, so local state is reset without
	 * waiting for the network.
	 */
	public void logout(Activity activity) {
        Notifications.unregister(getApplicationContext());
		getInstance().putValue(TOKEN, "");
		getInstance().putValue(USER_LOGIN, "");
		getInstance().putValue(USER_NAME, "");
		getInstance().putValue(PASSWORD, "");
		// The next account starts with no wall of this one, in the database or in memory.
		DatabaseHelper.getInstance().deleteAllData("wall_item");
		WallItemCache.releaseAllCaches();
		
		Log.e(TAG, "Logout");
		
		getInstance().setAppStarted(false);
		// The logout request gets its own thread and the session's cookie: the stored cookie is
		// cleared below, and the login screen takes the shared connection's one slot at once.
		final String cookie = getCookie();
		new Thread(new Runnable() {
			@Override
			public void run() {
				getNetworkConnection().fullLogout(cookie);
			}
		}).start();
		
		AppApplication.getInstance().setCookie("");
		AppApplication.getInstance().getCommonActivity().finish();
		final Intent nextIntent = new Intent(activity, RequestLoginActivity.class);
		// CLEAR_TOP removes the activities above an existing login screen in the task. Both the
		// calling activity and the common activity are finished, so neither stays on the back
		// stack.
		nextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(nextIntent);
		activity.finish();

		// createInstance must come before CookieManager use on older Android versions.
		// removeAllCookie then drops any cookies held by the app's WebViews.
		CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
	}

	/**
	 * Needs a live activity and the UI thread. The dialog cannot be cancelled by Back or by an
	 * outside touch, so only the Ok button dismisses it.
	 */
	public void showMessage(String header, String message, Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(activity, R.style.fifteensStyle));
		builder.setMessage(message);
		builder.setTitle(header);
		builder.setCancelable(false);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		AlertDialog alert = builder.create();

		alert.show();
	}
	
	/**
	 * Writes the bitmap as a quality-100 JPEG, named by the current time in milliseconds, into the
	 * appData/Megodoo folder, and returns that folder plus the file name. The bitmap is recycled
	 * on both the success and the error path, so callers must not draw it afterwards.
	 */
	public String saveBitmap (Bitmap bmp) {
		String filename = null;
		InputStream is = null;
		BufferedInputStream bis = null;
		FileOutputStream out = null;

		try {
			filename = System.currentTimeMillis()+".jpg";

            File dest = new File(PATH);
    		// Only the parent folders are created when PATH is missing; calling mkdir level by
    		// level builds appData first and then Megodoo.
    		if(!dest.exists()){
    			File appDataDir = new File(Environment.getExternalStorageDirectory() + "/appData");
    			if(!appDataDir.exists()){appDataDir.mkdir();}
    			File megodooDir = new File(Environment.getExternalStorageDirectory() + "/appData/Megodoo/");
    			if(!megodooDir.exists()){megodooDir.mkdir();}
    		}
            
            File dest1 = new File(PATH, filename);
			
			out = new FileOutputStream(dest1);
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
			bmp.recycle();
			System.gc();
			out.flush();
			out.close();

		} catch (Exception e) {
			if (bmp != null && !bmp.isRecycled()) {
				bmp.recycle();
				bmp = null;
			}
			System.gc();
			Log.i(TAG, "Error load im  " +e);
		}finally{
			try{
				if(is != null) is.close();
				if(bis != null) bis.close();
				if(out != null) out.close();
			}catch(Exception ex){}
		}
		return PATH+filename;
	}
	
	/**
	 * Built lazily on the first call: the Megodoo entry always comes first, followed by one entry
	 * per element of the stored JSON array, in array order. After that the list is cached, so
	 * later changes to the stored JSON are not picked up.
	 */
	public List<SocNetworkItem> getSocNetworkList () {
		if (socNetworkList == null) {
			socNetworkList = new ArrayList<SocNetworkItem> ();
			SocNetworkItem item = new SocNetworkItem("Megodoo", null, 0, 0);
			item.setIconId(getIconIdSocNetwork("Megodoo"));
			socNetworkList.add(item);
			try {
				String soc_nets = getStringValue(USER_SN_LIST_JSON);
				if (soc_nets != null && !soc_nets.trim().equals("")) {
					JSONArray jArray = new JSONArray(soc_nets);
					// addSocNetwork calls back into getSocNetworkList. Because the field was
					// assigned above, that call returns the partly built list instead of building
					// it again.
					for (int i=0; i < jArray.length(); i++) {
						addSocNetwork(jArray.getJSONObject(i).toString());
					}
				}
			} catch (JSONException e) {
				Log.e("Appapplication", e.getMessage(), e);
			}
		}
		return socNetworkList;
	}
	
	/**
	 * Adds to the in-memory list only; nothing is written back under USER_SN_LIST_JSON.
	 */
	public void addSocNetwork (String json) {
		SocNetworkItem socItem = SocNetworkItem.obtainFromJson(json);
		getSocNetworkList().add(socItem);
	}

	/**
	 * Inflates one icon view per network, in list order. The highlight border stays visible only
	 * on the entry whose net id equals the activity argument.
	 */
	public void setIconToLayout (LinearLayout layout, String activity) {
		for (SocNetworkItem item : getSocNetworkList()) {
			String name = item.getNetId();
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.social_layout_item, layout, false);
		    ImageView image = (ImageView) view.findViewById(R.id.icon);
		    ImageView border = (ImageView) view.findViewById(R.id.border);
		    image.setBackgroundResource(item.getIconId());
		    Log.i(TAG, name + " ?=  " + activity + "      " + item.getIconId());
		    Log.i(TAG, "setIconToLayout  " + layout);
		    if (!name.equals(activity)) {
		    	border.setVisibility(View.INVISIBLE);
		    }
			layout.addView(view);
		}
	}
	
	/**
	 * Maps a two-letter network code to its authorization activity. Unknown codes return null, so
	 * callers must check the result before building an Intent.
	 */
	public Class geClass (String id) {
		Class cl = null;
		if (id.equals("vk")) {
			cl = AuthorizationVkontakteActivity.class;
		} else
		if (id.equals("tw")) {
			cl = AuthorizationTwitterActivity.class; 
		} else
		if (id.equals("fc")) {
			cl = AuthorizationFacebookActivity.class;
		} else
		if (id.equals("lj")) {
			cl = AuthorizationLJournalActivity.class;
		} else
		if (id.equals("od")) {
			cl = AuthorizationOdnoklassnikiActivity.class;	
		}		
		return cl;
	}
	
	/**
	 * Unlisted names, including "od", yield 0. setIconToLayout then passes 0 to
	 * setBackgroundResource, which leaves the icon with no background.
	 */
	public int getIconIdSocNetwork (String name) {
		Log.i("#######", name);
		int id = 0;
		if (name.equals("Megodoo")) {
			id = R.drawable.md_icon;
		} else
		if (name.equals("vk")) {
			id = R.drawable.vk_icon;
		} else
		if (name.equals("fc")) {
			id = R.drawable.facebook_icon;
		} else
		if (name.equals("tw")) {
			id = R.drawable.twitter_icon;
		} else
		if (name.equals("lj")) {
			id = R.drawable.ljournal_icon;
		}
		return id;
	}
	
	/**
	 * Logged in means both login and password are non-empty, or the token alone is non-empty. Null
	 * values from missing keys count as empty.
	 */
	public boolean isAuth() {
		return (getStringValue(USER_LOGIN) != null && getStringValue(PASSWORD) != null &&
				!getStringValue(USER_LOGIN).equals("") && !getStringValue(PASSWORD).equals(""))
				|| (getStringValue(TOKEN) != null && !getStringValue(TOKEN).equals(""));
	}
	
	/**
	 * Converts time in second to more readable string representations
	 * @param timeInSeconds
	 * @return Easier to read string representation of the time in seconds
	 */
	public String getTimeString(long timeInSeconds) {
		// Picks the largest whole unit and truncates the value: 90000 seconds gives 1 day, 7199
		// gives 1 hour, and 59 stays as 59 seconds.
		String ret;
		
		if (timeInSeconds >= (24*3600)) {
			int days = (int) (timeInSeconds / (24*3600));
			ret = days + getString(R.string.day_short);
		} else {
			if (timeInSeconds >= 3600) {
				int hours = (int) (timeInSeconds / 3600);
				ret = hours + getString(R.string.hour_short);
			} else {
				if (timeInSeconds >= 60) {
					int minutes = (int) (timeInSeconds / 60);
					ret = minutes + getString(R.string.min_short);
				} else {
					ret = timeInSeconds + getString(R.string.sec_short);
				}			
			}
		}
		return ret;
	}
	
	//Constant that should be used for limiting the size of the bitmaps.
	private static final int maxSize = 1280;
	
	//Smaller max limit used on old devices.
	private static final int maxSizeLow = 1024; 
	

	/**
	 * Returns the same bitmap when its longer side already fits the limit: 1280, or 1024 before
	 * Honeycomb. Otherwise it scales proportionally so the longer side equals the limit and
	 * recycles the input, so only the returned bitmap may be used. For a 2000x3000 bitmap, delta
	 * is 1280/3000, about 0.427, which gives 853x1280.
	 */
	public static  Bitmap checkBitmapSize(Bitmap bitmap){

		final int height = bitmap.getHeight();
        final int width = bitmap.getWidth();
        
        Log.e("RESIZE THE BITMAP","Width: " + width + " Height: " + height );
		
		int max = maxSize;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
			max = maxSizeLow;
		}
        
        // Square bitmaps take this branch, so their limit is checked against the height.
        if(height >= width){
        	if (height <= max){ return bitmap; }
        	float delta = (float)max / height;
        	int w = Math.round(width * delta);
        	Bitmap scaled;
        	try{
        		scaled = Bitmap.createScaledBitmap(bitmap, w, max, true);
        	}catch(OutOfMemoryError ex){
        		delta =  ((float)max/2) / height;
            	w = Math.round(width * delta);
            	scaled = Bitmap.createScaledBitmap(bitmap, w, Math.round(max/2), true);
        	}        	
        	bitmap.recycle();
        	System.gc();
        	bitmap = scaled;
        }else{
        	if (width <= max){ return bitmap; }
        	float delta = (float)max / width;
        	int h = Math.round(height * delta);
        	Bitmap scaled;
        	try{
        		scaled = Bitmap.createScaledBitmap(bitmap, max, h, true);
        	}catch(OutOfMemoryError ex){
        		delta =  ((float)max/2) / width;
            	h = Math.round(height * delta);
            	scaled = Bitmap.createScaledBitmap(bitmap, Math.round(max/2), h, true); 
        	}        	
        	bitmap.recycle();
        	System.gc();
        	bitmap = scaled;
        }
        
        System.gc();

        Log.e("RESIZE THE BITMAP","NewWidth: " + bitmap.getWidth() + " NewHeight: " + bitmap.getHeight());
 
		return bitmap;
	}
	
	/**
	 * Runs at startup to delete files in the appData/Megodoo tree whose last modification is more
	 * than 14 days old. Folders are walked but never deleted themselves.
	 */
	class DeleteOldFiles extends AsyncTask<Void,Integer,Void>{

		private Calendar cal;
		private long purgeTime;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The cutoff is fixed once in onPreExecute, before the walk starts, so every file is
			// compared against the same instant.
			cal = Calendar.getInstance();
	        cal.add(Calendar.DAY_OF_MONTH, -14);
	        purgeTime = cal.getTimeInMillis();
		}

		@Override
		protected Void doInBackground(Void... params) {
			File dir1 = new File(Environment.getExternalStorageDirectory() + "/appData/Megodoo/");
			deleteRecursively(dir1);

			return null;
		}
		
		private void deleteRecursively(File fileOrDirectory) {
			
			if(!fileOrDirectory.exists()) return;
			
			File[] listFiles = fileOrDirectory.listFiles();
			if (listFiles == null) return;
			for (File child : listFiles){
			    // listFiles returns null for plain files, and that is how files are told apart
			    // from folders. A folder that cannot be listed is therefore treated as a file and
			    // judged by its own modification time.
			    if (child.listFiles() != null){
			        deleteRecursively(child);
			    }else{
			    	if (child.lastModified() < purgeTime) {
						if (!child.delete()) {
							Log.e("DeleteOldFiles::deleteRecursively()", "Unable to delete file: " + child);
						}
					}
			    }
			}
		}
		
	}
	
	/**
	 * Decodes the file at actURI through ImageManager, bounded by maxSize on both sides, honouring
	 * orientation and using RGB_565, which takes two bytes per pixel instead of four. The result
	 * is then saved through saveBitmap. Returns null when decoding throws; otherwise returns the
	 * saved file's path.
	 */
	public static String saveResizedBitmap(String actURI){

		final ImageManager imageManager = new ImageManager(getInstance(), maxSize, maxSize);

		Bitmap bm = null;

		try{
			bm = imageManager
					.setIsScale(true)
					.setIsResize(true)
					.setResizeMode(
							ImageManager.ResizeMode.EQUAL_OR_GREATER)
					.setScaleMode(
							ImageManager.ScaleMode.EQUAL_OR_GREATER)
					.setUseOrientation(true)
					.setRgbMode(Bitmap.Config.RGB_565)
					.getFromFile(actURI);
		}
		catch(Exception ex){
			return null;
		}

		return getInstance().saveBitmap(bm);
	
	}
	
	/**
	 * Computes a BitmapFactory inSampleSize from bounds already decoded into options: 1 when the
	 * image fits, otherwise the shorter side divided by its requested size, rounded. A 4000x3000
	 * image with 1280x1280 requested uses the height: 3000/1280 is about 2.34, which rounds to 2.
	 */
	public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
    // Raw height and width of image
    final int height = options.outHeight;
    final int width = options.outWidth;
    int inSampleSize = 1;
    
    if (height > reqHeight || width > reqWidth) {
        if(width > height){
        	inSampleSize = Math.round((float)height / (float)reqHeight);
        }else{
        	inSampleSize = Math.round((float)width / (float)reqWidth);
        }
    }

    return inSampleSize;
    
}
	
	/**
	 * BigInteger.toString(16) drops leading zero digits, so the loop pads the result back to 32
	 * hex characters. A digest whose first byte is 0x0a would print as 31 characters and gets one
	 * leading zero.
	 */
	public static String getMD5Hash(byte[] b) throws NoSuchAlgorithmException, UnsupportedEncodingException
	{
	    final MessageDigest md5 = MessageDigest.getInstance("MD5");
	    md5.reset();
	    
	    md5.update(b);
	    //get MD5 hash
	    final String md5hash = new BigInteger(1, md5.digest()).toString(16);
	    final StringBuilder sb = new StringBuilder(32);
	   
	    //add 0 to achieve 32 character hash
	    for (int i = 0, l = 32 - md5hash.length(); i < l; i++) {
	        sb.append("0");
	    }
	    sb.append(md5hash);

	    return sb.toString();
	}

	
	/**
	 * Gives the same 32-character hex form through %032x padding, hashing the string's bytes in
	 * the platform default charset. If hashing fails, including on a null input, it returns the
	 * empty string instead of throwing.
	 */
	public static String getMD5Hash(String toHash) throws RuntimeException {
	    String hash = "";
	    try {
	        hash = String.format("%032x",
	                new BigInteger(
	                        1,
	                        MessageDigest.getInstance("MD5").digest(
	                                toHash.getBytes()
	                        )
	                )
	        );
	    } catch (Exception ex) {
	    }
	    return hash;
	}
	
	/**
	 * Posts the event name and device details as a UTF-8 form on a new thread, with 10-second
	 * connect and read timeouts and the stored cookie. The response body is never read and every
	 * failure is dropped, so callers get no result back.
	 */
	public void trackEvent(final String eventName){
		Runnable invokeMethodThread = new Runnable() {
			@Override
			public void run() {
				HttpClient httpclient = new DefaultHttpClient();
				HttpParams httpParams = httpclient.getParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
				HttpConnectionParams.setSoTimeout(httpParams, 10000);

				HttpPost httppost = new HttpPost("https://service.example/api2/event");
				httppost.setHeader("Cookie", AppApplication.getInstance().getCookie());
				
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						8);
				
				nameValuePairs.add(new BasicNameValuePair("device_id", AppMetaData.getDeviceId()));
				nameValuePairs.add(new BasicNameValuePair("os_id", AppMetaData.getAndroidId()));
				nameValuePairs.add(new BasicNameValuePair("version", AppMetaData.getAppVersion()));
				nameValuePairs.add(new BasicNameValuePair("platform", "ANDROID"));
				nameValuePairs.add(new BasicNameValuePair("event", eventName));
				nameValuePairs.add(new BasicNameValuePair("os_version", AppMetaData.getAndroidVersion()));
				nameValuePairs.add(new BasicNameValuePair("app_locale", AppMetaData.getAppLocale()));
				nameValuePairs.add(new BasicNameValuePair("device_name", AppMetaData.getDeviceName()));
				
				Log.v("#######!!!!!!######", "Track event: " + eventName);

				try {
					UrlEncodedFormEntity form = new UrlEncodedFormEntity(
							nameValuePairs, "UTF-8");

					httppost.setEntity(form);
					
					HttpResponse response = httpclient.execute(httppost);

					BufferedReader vReader = new BufferedReader(
							new InputStreamReader(response.getEntity()
									.getContent(), "UTF-8"));
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				} catch (Exception e) {
				}
				// Closes the connection this event opened.
				httpclient.getConnectionManager().shutdown();
			}
		};
		Thread itemThread = new Thread(invokeMethodThread);
		itemThread.start();
	}

	/**
	 * Holds one shared connection object for the whole process; other components set it and read
	 * it through these accessors.
	 */
	public void setRtmpConnection(RtmpConnection rtmpConnection) {
		this.rtmpConnection=rtmpConnection;
	}
	
	public RtmpConnection getRtmpConnection() {
		return rtmpConnection;
	}

	public void setRunning(boolean isRunning) {
		this.isRunning = isRunning;		
	}
	
	public boolean isRunning() {
		return isRunning;		
	}

	/**
	 * While the app is not running, copies stripId, eventTypeNick and eventObjectId (0 if absent)
	 * from the activity's intent into the pending fields. It then finishes the activity, opens
	 * LoadingActivity and returns false so the caller stops its own setup. Returns true once the
	 * app is running.
	 */
	public boolean checkRunning(Activity activity) {
		boolean ret = false;
		if (!isRunning) {
			pendingStripId = activity.getIntent().getStringExtra("stripId");
			pendingEventTypeNick = activity.getIntent().getStringExtra("eventTypeNick");
			pendingEventObjectId = activity.getIntent().getIntExtra("eventObjectId", 0);
    		activity.finish();
    		Intent intent = new Intent(this, LoadingActivity.class);
    		// Needed because the start comes from the application context, which has no task of
    		// its own.
    		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} else {
			ret = true;
		}
		return ret;
	}
	
	public void setPendingStripId (String stripId) {
		this.pendingStripId = stripId;
	}
	
	public String getPendingStripId () {
		return this.pendingStripId;
	}

	/**
	 * A network that is still connecting counts as online; with no active network the result is
	 * false.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the value read once from AppMetaData in onCreate and cached in the field.
	 */
	public boolean isWebcastingCapable () {
		return this.isWebcastingCapable;
	}
}

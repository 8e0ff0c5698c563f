/*
 * Keeps one user's login and password in memory only, and stores the display name, icon URL and
 * several integer settings in the app's private SharedPreferences file named by PREFS_NAME. Every
 * preference-backed getter and setter opens that file afresh through the Application given to the
 * constructor, so values outlive this object and are shared by every instance built with the same
 * Application. Setters write with commit, which is synchronous, so a getter called right after a
 * setter already sees the new value. A missing string key reads as an empty string and a missing
 * int key reads as 0.
 */
package air.megodoo.data;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;

public class MegodooUser {

	/**
	 * Held only in this object; unlike the values below, login and password are never written to
	 * preferences and are lost when the object goes away.
	 */
	private String login;
	private String password;

	/**
	 * Keys inside the PREFS_NAME file; changing a key string leaves values saved under the old key
	 * unreadable.
	 */
	public static final String USER_NAME = "user_name_common";
	public static final String USER_ICON = "user_icon_common";

	/**
	 * Integer settings share one read rule: a key never written reads as 0, so 0 is also the
	 * default state.
	 */
	public static final String NOTIFY_POST = "notify_post";
	public static final String NOTIFY_LIKES = "notify_likes";
	public static final String NOTIFY_COMMENTS = "notify_comments";
	public static final String NOTIFY_WEBCASTINGS = "notify_webcastings";

	public static final String PRIVACY_DEFAULT = "privacy_default";
	public static final String GEOLOC_OFF = "geoloc_off";

	/**
	 * Name of the preferences file; any code that opens a file with this name reads and writes the
	 * same values.
	 */
	public static final String PREFS_NAME = "MegodooApplication";

	/**
	 * Set only by the constructor; if it is null, every preference-backed method throws
	 * NullPointerException when it calls getSharedPreferences.
	 */
	Application application = null;

	public MegodooUser(Application app) {
		application = app;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getUserName() {
		SharedPreferences preference = application.getSharedPreferences(
				PREFS_NAME, Activity.MODE_PRIVATE);
		// Returns "" rather than null when no name has been saved yet.
		return preference.getString(USER_NAME, "");
	}

	public void setUserName(String userName) {
		SharedPreferences preference = application.getSharedPreferences(
				PREFS_NAME, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		editor.putString(USER_NAME, userName);
		// commit blocks until the value is written and returns a success flag that is ignored
		// here.
		editor.commit();
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getIconUrl() {
		SharedPreferences preference = application.getSharedPreferences(
				PREFS_NAME, Activity.MODE_PRIVATE);
		// Returns "" when no icon URL has been saved.
		return preference.getString(USER_ICON, "");
	}

	public void setIconUrl(String iconUrl) {
		SharedPreferences preference = application.getSharedPreferences(
				PREFS_NAME, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		editor.putString(USER_ICON, iconUrl);
		editor.commit();
	}

	public int getNotifyPost() {
		SharedPreferences preference = application.getSharedPreferences(
				PREFS_NAME, Activity.MODE_PRIVATE);
		// Returns 0 until setNotifyPost has stored a value.
		return preference.getInt(NOTIFY_POST, 0);
	}

	public void setNotifyPost(int notifyPost) {
		SharedPreferences preference = application.getSharedPreferences(
				PREFS_NAME, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		editor.putInt(NOTIFY_POST, notifyPost);
		editor.commit();

	}

	public int getNotifyLikes() {
		SharedPreferences preference = application.getSharedPreferences(
				PREFS_NAME, Activity.MODE_PRIVATE);
		return preference.getInt(NOTIFY_LIKES, 0);
	}

	public void setNotifyLikes(int notifyLikes) {
		SharedPreferences preference = application.getSharedPreferences(
				PREFS_NAME, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		editor.putInt(NOTIFY_LIKES, notifyLikes);
		editor.commit();
	}

	public int getNotifyComments() {
		SharedPreferences preference = application.getSharedPreferences(
				PREFS_NAME, Activity.MODE_PRIVATE);
		return preference.getInt(NOTIFY_COMMENTS, 0);
	}

	public void setNotifyComments(int notifyComments) {
		SharedPreferences preference = application.getSharedPreferences(
				PREFS_NAME, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		editor.putInt(NOTIFY_COMMENTS, notifyComments);
		editor.commit();
	}

	public int getNotifyWebcastings() {
		SharedPreferences preference = application.getSharedPreferences(
				PREFS_NAME, Activity.MODE_PRIVATE);
		return preference.getInt(NOTIFY_WEBCASTINGS, 0);
	}

	public void setNotifyWebcastings(int notifyWebcastings) {
		SharedPreferences preference = application.getSharedPreferences(
				PREFS_NAME, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		editor.putInt(NOTIFY_WEBCASTINGS, notifyWebcastings);
		editor.commit();

	}

	public int getPrivacyDefault() {
		SharedPreferences preference = application.getSharedPreferences(
				PREFS_NAME, Activity.MODE_PRIVATE);
		// Returns 0 until setPrivacyDefault has stored a value, so callers cannot tell an explicit
		// 0 from an unset setting.
		return preference.getInt(PRIVACY_DEFAULT, 0);
	}

	public void setPrivacyDefault(int privacyDefault) {
		SharedPreferences preference = application.getSharedPreferences(
				PREFS_NAME, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		editor.putInt(PRIVACY_DEFAULT, privacyDefault);
		editor.commit();
	}

	public int getGeolocOff() {
		SharedPreferences preference = application.getSharedPreferences(
				PREFS_NAME, Activity.MODE_PRIVATE);
		// Returns 0 until setGeolocOff has stored a value.
		return preference.getInt(GEOLOC_OFF, 0);
	}

	public void setGeolocOff(int geolocOff) {
		SharedPreferences preference = application.getSharedPreferences(
				PREFS_NAME, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		editor.putInt(GEOLOC_OFF, geolocOff);
		editor.commit();

	}

}

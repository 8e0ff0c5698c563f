/*
 * Holds one linked social network account: network code, display name, icon, profile URL, the
 * class mapped to the network, and two int flags that count as true only when they equal 1.
 * obtainFromJson reads the keys socNet, mustPost, isAuth, userName and userPhoto from a JSON
 * string and resolves the class and icon id through AppApplication. It returns null if the JSON
 * cannot be parsed or any of the first three keys fails.
 */
package air.megodoo.data;

import air.megodoo.AppApplication;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class SocNetworkItem {

	private String netId = "";
	private String name;
	private int iconId = 0;
	private String iconUrl;
	private String profileUrl;

	private int mastPost;
	private int isAutorize;
	/**
	 * Class mapped to the network code, as resolved by AppApplication.geClass in obtainFromJson;
	 * it can also be supplied through the constructor or setCurrClass.
	 */
	private Class currClass;

	public int getIconId() {
		return iconId;
	}

	public void setIconId(int iconId) {
		this.iconId = iconId;
	}


	public String getName() {
		return name;
	}
	
	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public void setName(String name) {
		this.name = name;
	}

	public SocNetworkItem(String netId, Class clazz, int mastPost, int isAutorize) {
		this.netId = netId;
		this.mastPost = mastPost;
		this.isAutorize = isAutorize;
		this.currClass = clazz;
	}

	public String getNetId() {
		return netId;
	}

	public void setNetId(String netId) {
		this.netId = netId;
	}

	/**
	 * Only exactly 1 counts as true; 0, 2 or any other value reads as false.
	 */
	public boolean isMastPost() {
		return mastPost == 1;
	}

	public void setMastPost(int mastPost) {
		this.mastPost = mastPost;
	}

	public boolean isAutorize() {
		return isAutorize == 1;
	}

	public void setAutorize(int isAutorize) {
		this.isAutorize = isAutorize;
	}

	public Class getCurrClass() {
		return currClass;
	}

	public void setCurrClass(Class currClass) {
		this.currClass = currClass;
	}
	
	public static SocNetworkItem obtainFromJson(String json) {
		SocNetworkItem socItem = null;
		
		try {
			JSONObject item = new JSONObject(json);
			
			String netCode = item.getString("socNet");
			Class cls = AppApplication.getInstance().geClass(netCode);
			int mustPost = item.getInt("mustPost");
			int isAuth = item.getInt("isAuth");
			
			// The item exists from here on, so a missing or invalid userName or userPhoto below
			// ends parsing but still returns this item, without a name or icon URL.
			socItem = new SocNetworkItem(netCode, cls, mustPost, isAuth);
			socItem.setIconId(AppApplication.getInstance().getIconIdSocNetwork(netCode));
			String userName = item.getString("userName");
			String userPhoto = item.getString("userPhoto");
			
			if (userName != null) {
				socItem.setIconUrl(userPhoto);
			}
			
			if (userName != null) {
				socItem.setName(userName);
			}
			
		} catch (JSONException e) {
			Log.e("SocNetworkItem", e.getMessage(), e);
		}
		
		return socItem;
		
	}

	public String getProfileUrl() {
		return profileUrl;
	}

	public void setProfileUrl(String profileUrl) {
		this.profileUrl = profileUrl;
	}
}

/*
 * Mutable row model for a subscription list, marked as either a user row or a caption row by
 * itemType. It carries the user's ids, name, photo, friends count, subscription and notification
 * flags and social network code, along with references to the Activity, the SubscribeItemView and
 * the User it is shown with. There is no logic beyond getters and setters: strings start as "" and
 * numbers as 0, while activity, view and user stay null until they are set.
 */
package air.megodoo.data;

import air.megodoo.widget.SubscribeItemView;

import android.app.Activity;

public class SubscribeItem {
	/**
	 * Row kinds stored in itemType; setItemType does not check that a value is one of these two.
	 */
	public final static int ITEM_TYPE_USER = 0;
	public final static int ITEM_TYPE_CAPTION = 1;

	private int itemType = ITEM_TYPE_USER;
	/**
	 * Stored as a plain reference, so the Activity stays reachable for as long as this item does.
	 */
	private Activity activity;
	/**
	 * Row id kept apart from userId; both start at 0 until set.
	 */
	private long _id = 0;
	private long userId = 0;
	private long friendsCount = 0;
	private String userName = "";
	private String userPhoto = "";
	private boolean isSubscribe = false;
	private boolean isSendNotifs = false;
	private String subscribeType = "";
	/**
	 * Rows count as network "md" unless setSocNet gives another code.
	 */
	private String socNet = "md";
	private String socNetUserName = "";
	private boolean isHidden = false;

	/**
	 * Null until setSubscribeItemView links a view to this row.
	 */
	private SubscribeItemView subscribeItemView = null;
	private User user;

	/**
	 * Sets only the row type; every other field keeps its default.
	 */
	public SubscribeItem(int itemType) {
		setItemType(itemType);
	}

	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public long getId() {
		return _id;
	}

	public void setId(long id) {
		this._id = id;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public boolean isSubscribe() {
		return isSubscribe;
	}

	public void setSubscribe(boolean isSubscribe) {
		this.isSubscribe = isSubscribe;
	}

	public boolean isSendNotifs() {
		return isSendNotifs;
	}

	public void setSendNotifs(boolean isSendNotifs) {
		this.isSendNotifs = isSendNotifs;
	}

	public String getSubscribeType() {
		return subscribeType;
	}

	public void setSubscribeType(String subscribeType) {
		this.subscribeType = subscribeType;
	}

	public String getSocNet() {
		return socNet;
	}

	public void setSocNet(String socNet) {
		this.socNet = socNet;
	}

	public String getSocNetUserName() {
		return socNetUserName;
	}

	public void setSocNetUserName(String socNetUserName) {
		this.socNetUserName = socNetUserName;
	}

	public boolean isHidden() {
		return isHidden;
	}

	public void setHidden(boolean isHidden) {
		this.isHidden = isHidden;
	}

	public String getUserPhoto() {
		return userPhoto;
	}

	public void setUserPhoto(String userPhoto) {
		this.userPhoto = userPhoto;
	}

	public int getItemType() {
		return itemType;
	}

	public void setItemType(int itemType) {
		this.itemType = itemType;
	}

	public SubscribeItemView getSubscribeItemView() {
		return subscribeItemView;
	}

	public void setSubscribeItemView(SubscribeItemView subscribeItemView) {
		this.subscribeItemView = subscribeItemView;
	}

	public long getFriendsCount() {
		return friendsCount;
	}

	public void setFriendsCount(long friendsCount) {
		this.friendsCount = friendsCount;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

}

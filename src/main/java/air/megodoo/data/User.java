/*
 * A mutable holder filled through setters after the empty constructor, with no checks: strings
 * other than subscribeType stay null until set, the counts stay zero and the flags stay false.
 * Social network profiles can only be appended through addSnProfile, and getSnProfiles returns the
 * field itself, so changes made through that list show in this object.
 */
package air.megodoo.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A user as the API returns it: a profile (get-user-profile) or a row of the subscribes list.
 * subscribeType is "NONE" until set, so it is never null.
 */
public class User {
	private int userId;
	private String userName;
	private String userPhoto;
	private String about;
	/**
	 * Both flags start false until values are set on them.
	 */
	private boolean isSubscribe = false;
	private boolean isSendNotifs = false;
	private String subscribeType = "NONE";
	private String isMyProfile;
	/**
	 * The three counts start at zero and are stored as given; nothing keeps them in step with each
	 * other or with any list.
	 */
	private int postsCount;
	private int subscribersCount;
	private int subscribesCount;
	/**
	 * Starts as an empty list, so getSnProfiles never returns null and callers can iterate without
	 * a check; duplicates are kept, because addSnProfile appends without looking.
	 */
	private List<SocNetworkItem> snProfiles = new ArrayList<SocNetworkItem>();
	private String snNick;
	private String snUserName;

	public User() {
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserPhoto() {
		return userPhoto;
	}

	public void setUserPhoto(String userPhoto) {
		this.userPhoto = userPhoto;
	}

	public String getAbout() {
		return about;
	}

	public void setAbout(String about) {
		this.about = about;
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

	/**
	 * A null passed here replaces the "NONE" default, so getSubscribeType can return null after
	 * it.
	 */
	public void setSubscribeType(String subscribeType) {
		this.subscribeType = subscribeType;
	}

	/**
	 * The server's is_my_profile text; "true" marks the logged-in user's own profile.
	 */
	public String getIsMyProfile() {
		return isMyProfile;
	}

	public void setIsMyProfile(String isMyProfile) {
		this.isMyProfile = isMyProfile;
	}

	public int getPostsCount() {
		return postsCount;
	}

	public void setPostsCount(int postsCount) {
		this.postsCount = postsCount;
	}

	public int getSubscribersCount() {
		return subscribersCount;
	}

	public void setSubscribersCount(int subscribersCount) {
		this.subscribersCount = subscribersCount;
	}

	public int getSubscribesCount() {
		return subscribesCount;
	}

	public void setSubscribesCount(int subscribesCount) {
		this.subscribesCount = subscribesCount;
	}

	public List<SocNetworkItem> getSnProfiles() {
		return snProfiles;
	}

	public void addSnProfile(SocNetworkItem snProfile) {
		snProfiles.add(snProfile);
	}

	/**
	 * Code of the network the subscriber came from (socNet), and the name there (socNetUserName).
	 */
	public String getSnNick() {
		return snNick;
	}

	public void setSnNick(String snNick) {
		this.snNick = snNick;
	}

	public String getSnUserName() {
		return snUserName;
	}

	public void setSnUserName(String snUserName) {
		this.snUserName = snUserName;
	}
}

/*
 * Holds one wall post as a mutable bean: post text and type, author, counts and strings for likes
 * and comments, five integer status fields, location data, privacy level and subscription type.
 * Most getters return their field unchanged. getEntry_title strips hashtag tokens, and canBeDown
 * and isPrivate derive booleans from the status and privacy fields. actual() swaps in the copy
 * that WallItemCache holds for this item's strip type and strip_id, so code holding an older
 * instance can read current values.
 */
package air.megodoo.data;

import air.megodoo.data.cache.WallItemCache;

public class WallItem {
	/**
	 * Named values for subscribe_type; the default is SUBSCRIBE_TYPE_NONE, and setSubscribeType
	 * does not check that its argument is one of these.
	 */
	public static final String SUBSCRIBE_TYPE_NONE = "NONE";
	public static final String SUBSCRIBE_TYPE_FRIENDS = "FRIENDS";
	public static final String SUBSCRIBE_TYPE_OTHER_USER = "OTHER_USER";
	public static final String SUBSCRIBE_TYPE_SELF = "SELF";
	public static final String SUBSCRIBE_TYPE_SYSTEM = "SYSTEM";
	
	/**
	 * Strip types select the WallItemCache an item belongs to: actual() passes strip_type to
	 * WallItemCache.getCacheForType, where STRIP_TYPE_USER yields a new cache on each call that is
	 * never filled from the database.
	 */
	public static final String STRIP_TYPE_FRIENDS = "FRIENDS";
	public static final String STRIP_TYPE_CHANNELS = "CHANNELS";
	public static final String STRIP_TYPE_ALL = "ALL";
	public static final String STRIP_TYPE_ME = "ME";
	public static final String STRIP_TYPE_USER = "USER";
	
	/**
	 * Values for private_status; isPrivate() is true only for PRIVATE_STATUS_FRIENDS, so an item
	 * at PRIVATE_STATUS_ME reports false.
	 */
	public static final int PRIVATE_STATUS_FRIENDS = 1;
	public static final int PRIVATE_STATUS_ALL = 2;
	public static final int PRIVATE_STATUS_ME = 3;

	/**
	 * Database row id; WallItemCache.addItem sets it from the insert result, and the cache uses it
	 * as the row key when strip_id is null.
	 */
	private long _id;
	private String strip_id;
	private long entry_time;
	private long post_creation_time;
	private String post_type;
	/**
	 * An item never given a strip type is looked up in the CHANNELS cache by actual().
	 */
	private String strip_type = STRIP_TYPE_CHANNELS;
	private String entry_title;
	private String who_post;
	private int likes_count;
	private String likes_string = "";
	private String hash_tags = "";
	private String comments_string = "";
	private String comments_full_string = "";
	/**
	 * WallItemCache.insertItem places an item before the first cached item with a lower sortField,
	 * so an item left at this default lands ahead of any item with a smaller value.
	 */
	private int sortField = 999999999;
	private int likesRate = 0;
	private int commentsRate = 0;
	private int repostsRate = 0;
	/**
	 * Five per-service status codes, all starting at 0; canBeDown returns false when any of them
	 * equals 3.
	 */
	private int statusVk = 0;
	private int statusFc = 0;
	private int statusTw = 0;
	private int statusLj = 0;
	private int statusOd = 0;
	private int liked_by_me;
	private int commets_count;
	private int commented_by_me;
	private String converted_file_path;
	private String user_name;
	private String user_photo;
	private String img_url;
	private String filename;
	private int userId;
	
	/**
	 * Location fields start as zero and empty strings rather than null, so they read as non-null
	 * unless a setter stores null.
	 */
	private double latitude = 0;
	private double longitude = 0;
	private int precision = 0;
	private String city = "";
	private String street = "";
	private String house = "";
	private String geo_fullname = "";
	
	private int private_status = PRIVATE_STATUS_ALL;
	private String subscribe_type = SUBSCRIBE_TYPE_NONE;
	private boolean deleted = false;
	
	public String getComments_full_string() {
		return comments_full_string;
	}

	public void setComments_full_string(String comments_full_string) {
		this.comments_full_string = comments_full_string;
	}
	
	public boolean getIsDeleted(){
		return this.deleted;
	}
	
	public void setIsDeleted(boolean deleted){
		this.deleted = deleted;
	}
	
	public boolean canBeDown(){
		// True only if none of the five status fields is 3; for example statusVk at 3 with the
		// rest at 0 gives false, and all at 0 gives true.
		return ((statusVk != 3) && (statusFc != 3) && (statusTw != 3) && (statusLj != 3) && (statusOd != 3))?true: false;
	}
	
	public long getId() {
		return _id;
	}

	public void setId(long id) {
		this._id = id;
	}

	public String getStrip_id() {
		return strip_id;
	}

	public void setStrip_id(String strip_id) {
		this.strip_id = strip_id;
	}

	public String getImg_url() {
		return img_url;
	}

	public void setImg_url(String img_url) {
		this.img_url = img_url;
	}

	public long getEntry_time() {
		return entry_time;
	}

	public void setEntry_time(long entry_time) {
		this.entry_time = entry_time;
	}
	
	public long getPostCreationTime() {
		return post_creation_time;
	}

	public void setPostCreationTime(long time) {
		this.post_creation_time = time;
	}
	
	public String getPost_type() {
		return post_type;
	}

	public void setPost_type(String post_type) {
		this.post_type = post_type;
	}

	public String getStrip_type() {
		return strip_type;
	}

	public void setStrip_type(String strip_type) {
		this.strip_type = strip_type;
	}

	public String getUser_name() {
		return user_name;
	}

	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}

	public String getUser_photo() {
		return user_photo;
	}

	public void setUser_photo(String user_photo) {
		this.user_photo = user_photo;
	}

	public String getEntry_title() {
		// Removes hashtag tokens from the stored title: a '#' not preceded by a word character,
		// then letters, digits, hyphens or Cyrillic letters, plus at most one following space or
		// non-word character. For example "Hello #tag world" becomes "Hello world", while "a#b" is
		// kept because \B fails between 'a' and '#'. Throws NullPointerException if entry_title
		// was never set.
		return entry_title.replaceAll("\\B#\\w*[\\-0-9a-zA-Zа-яА-Я]+\\w*(\\s|\\W)?", "");	
	}

	public void setEntry_title(String entry_title) {
		this.entry_title = entry_title;
	}

	public String getWho_post() {
		return who_post;
	}

	public void setWho_post(String who_post) {
		this.who_post = who_post;
	}

	public int getLikes_count() {
		return likes_count;
	}

	public void setLikes_count(int likes_count) {
		this.likes_count = likes_count;
	}

	public String getLikes_string() {
		return likes_string;
	}

	public void setLikes_string(String likes_string) {
		this.likes_string = likes_string;
	}
	
	public String getHash_tags() {
		return hash_tags;
	}

	public void setHash_tags(String hash_tags) {
		this.hash_tags = hash_tags;
	}

	public String getComments_string() {
		return comments_string;
	}

	public void setComments_string(String comments_string) {
		this.comments_string = comments_string;
	}

	public int getLiked_by_me() {
		return liked_by_me;
	}

	public void setLiked_by_me(int liked_by_me) {
		this.liked_by_me = liked_by_me;
	}

	public int getCommets_count() {
		return commets_count;
	}

	public void setCommets_count(int commets_count) {
		this.commets_count = commets_count;
	}

	public int getCommented_by_me() {
		return commented_by_me;
	}

	public void setCommented_by_me(int commented_by_me) {
		this.commented_by_me = commented_by_me;
	}

	public String getConverted_file_path() {
		return converted_file_path;
	}

	public void setConverted_file_path(String converted_file_path) {
		this.converted_file_path = converted_file_path;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}
	
	
	public int getStatusVk() {
		return statusVk;
	}

	public void setStatusVk(int progressVk) {
		this.statusVk = progressVk;
	}

	public int getStatusFc() {
		return statusFc;
	}

	public void setStatusFc(int progressFc) {
		this.statusFc = progressFc;
	}

	public int getStatusTw() {
		return statusTw;
	}

	public void setStatusTw(int progressTw) {
		this.statusTw = progressTw;
	}

	public int getStatusLj() {
		return statusLj;
	}

	public void setStatusLj(int progressLj) {
		this.statusLj = progressLj;
	}

	public int getStatusOd() {
		return statusOd;
	}

	public void setStatusOd(int progressOd) {
		this.statusOd = progressOd;
	}

	public int getPrivateStatus() {
		return private_status;
	}
	
	public void setPrivateStatus(int privateStatus) {
		this.private_status = privateStatus;
	}
	
	public boolean isPrivate() {
		return private_status == PRIVATE_STATUS_FRIENDS;
	}

	public String getSubscribeType() {
		return subscribe_type;
	}

	public void setSubscribeType(String subscribeType) {
		// A null argument is ignored, keeping the previous type.
		if (subscribeType != null)
			this.subscribe_type = subscribeType;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getSortField() {
		return sortField;
	}

	public void setSortField(int sortField) {
		this.sortField = sortField;
	}

	public int getLikesRate() {
		return likesRate;
	}

	public void setLikesRate(int likesRate) {
		this.likesRate = likesRate;
	}

	public int getCommentsRate() {
		return commentsRate;
	}

	public void setCommentsRate(int commentsRate) {
		this.commentsRate = commentsRate;
	}

	public int getRepostsRate() {
		return repostsRate;
	}

	public void setRepostsRate(int repostsRate) {
		this.repostsRate = repostsRate;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getHouse() {
		return house;
	}

	public void setHouse(String house) {
		this.house = house;
	}
	
	public String getGeo_fullname() {
		return geo_fullname;
	}

	public void setGeo_fullname(String geo_fullname) {
		this.geo_fullname = geo_fullname;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public int getPrecision() {
		return precision;
	}

	public void setPrecision(int precision) {
		this.precision = precision;
	}

	/**
	 * Возвращает правильный объект WallItem из WallItemCache
	 * */
	public WallItem actual() {
		// getCacheForType builds and fills a cache from the database on first use of a strip type;
		// for STRIP_TYPE_USER it returns a new empty cache each call, so the lookup finds nothing
		// and this item comes back.
		WallItem item = WallItemCache.getCacheForType(this.getStrip_type()).getItemByStripId(this.getStrip_id());
		// Also covers a null strip_id, since the case-insensitive comparison in getItemByStripId
		// never matches null.
		if (item == null)
			item = this;
		return item;
	}
}

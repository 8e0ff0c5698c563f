/*
 * Wraps the service's HTTP API in one shared client: each public method builds request parameters,
 * hands them to a MegodooAsyncRequest tagged with a method name and the caller's callback, and
 * returns at once. When the request finishes, the request calls back into this object through
 * onResponseReceived or onError. Those two methods use the method name to pick the matching
 * private parser. Each parser reads the JSON envelope ("success", optional "data", "errors",
 * "errorCode", "errorMessage") and reports through the callback, with either a result or an Error.
 * The caller's callback is carried by the request object, not stored here, so the only state the
 * client keeps is the singleton reference.
 */
package air.megodoo.api;

import air.megodoo.data.Channel;
import air.megodoo.data.SocNetworkItem;
import air.megodoo.data.User;
import air.megodoo.data.WallItem;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the single response listener for every request it starts, so one instance serves all
 * screens and all callbacks travel inside the requests themselves.
 */
public class MegodooApiClient implements MegodooAsyncRequest.ResponseListener {
    public final static String TAG = "MegodooApiClient";
    public final static String API_URL = 
            "https://service.example/api2/";
    /**
     * These strings are sent as the API method of each request and are also the keys
     * onResponseReceived compares with equals, so each value must stay distinct or two responses
     * would reach the same parser.
     */
    public final static String METHOD_CHANGE_ENTRY_SETTINGS = "change-entry-settings";
    public final static String METHOD_CHANGE_USER_SETTINGS = "change-user-settings";
    public final static String METHOD_GET_USER_CHANNELS = "get-user-channels";
    public final static String METHOD_CHANGE_USER_CHANNELS_SETTINGS = "change-user-channel-settings";
    public final static String METHOD_GET_ENTRY_DETAIL = "get-stripall";
    public final static String METHOD_CHANGE_USER_SUBSCRIBE_SETTINGS = "change-user-subscribe-settings";
    public final static String METHOD_GET_USER_SUBSCRIBES = "get-user-subscribes";
    public final static String METHOD_RESET_PASSWORD = "reset-password";
    public final static String METHOD_DROP_ENTRY = "drop-entry";
    public final static String METHOD_GET_USER_PROFILE = "get-user-profile";
    public final static String METHOD_AUTH = "auth";
    public final static String METHOD_AUTH_TOKEN = "token-auth";
    
    /**
     * Lazily created by getInstance; holds no per-request data, since each request carries its own
     * callback.
     */
    private static MegodooApiClient client;
    
    /**
     * A null error means success; result is null for Void calls and for every failure, so callers
     * should test error first.
     */
    public interface Callback<T> {
        public void onCallbackRun(T result, Error error);
    }
    
    /**
     * Creates the instance on first call and returns that same instance afterwards; the
     * constructor is private, so this is the only way to obtain a client.
     */
    public static MegodooApiClient getInstance() {
        if (client == null) {
            client = new MegodooApiClient();
        }
        
        return client;
    }
    
    private MegodooApiClient() {}
    
    @SuppressLint("NewApi")
    private void startRequest(String method, HttpEntity entity,  Object object) {
        MegodooAsyncRequest req = new MegodooAsyncRequest(method);
        req.setObject(object);
        req.setResponseListener(this);
        // From Honeycomb on, plain AsyncTask.execute runs tasks one at a time on a single
        // background thread; executing on THREAD_POOL_EXECUTOR lets several API calls run in
        // parallel, so responses can arrive in a different order than the calls were made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            req.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, entity);
        } else {
            req.execute(entity);
        }
    }
    
    /**
     * Turns a string map into a URL-encoded form body; because the map is a HashMap, the order of
     * fields in the body is not fixed, and an empty map yields an empty form.
     */
    private void startRequest(String method, Map<String, String> params, 
             Object callback) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        for (String key : params.keySet()) {
            nameValuePairs.add(new BasicNameValuePair(key,
                    params.get(key)));
        }
        UrlEncodedFormEntity form = null;
        try {
            // UTF-8 is a charset every Java platform must support, so this catch only satisfies
            // the checked exception the constructor declares.
            form = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        startRequest(method, form, callback);
    }
    
    /**
     * Used when a file has to be uploaded: each map entry becomes one multipart part, named by its
     * key, and the finished entity goes through the same startRequest path as form requests.
     */
    private void startMultipartRequest(String method, Map<String, ContentBody> params, 
            Object callback) {
        MultipartEntity entity = 
                new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

        for (String key : params.keySet()) {
            entity.addPart(key, params.get(key));
        }
        
        startRequest(method, entity, callback);
    }
    
    /**
     * Receives every successful HTTP reply from the requests this client started and routes it by
     * method name; a name that matches no branch is dropped without calling anyone.
     */
    @Override
    public void onResponseReceived(MegodooAsyncRequest request, HttpResponse response, String method,
            String result) {
        // The cast to each Callback type matches the type the public method accepted for that
        // method name, so a callback given to, say, getUserChannels is cast back to
        // Callback<List<Channel>> here.
        if (method.equals(METHOD_CHANGE_ENTRY_SETTINGS)) {
            changeEntrySettingsResponse((Callback<Void>)request.getObject(), result);
        } else if (method.equals(METHOD_CHANGE_USER_SETTINGS)) {
            changeUserSettingsResponse((Callback<String>)request.getObject(), result);
        } else if (method.equals(METHOD_GET_USER_CHANNELS)) {
            getUserChannelsResponse((Callback<List<Channel>>)request.getObject(), result);
        } else if (method.equals(METHOD_CHANGE_USER_CHANNELS_SETTINGS)) {
            changeUserChannelSettingsResponse((Callback<Void>)request.getObject(), result);
        } else if (method.equals(METHOD_GET_ENTRY_DETAIL)) {
            getEntryDetailResponse((Callback<WallItem>)request.getObject(), result);
        } else if (method.equals(METHOD_CHANGE_USER_SUBSCRIBE_SETTINGS)) {
            changeUserSubscribeSettingsResponse((Callback<Void>)request.getObject(), result);
        } else if (method.equals(METHOD_GET_USER_SUBSCRIBES)) {
            getUserSubscribesResponse((Callback<List<User>>)request.getObject(), result);
        } else if (method.equals(METHOD_RESET_PASSWORD)) {
            resetPasswordResponse((Callback<Void>)request.getObject(), result);
        } else if (method.equals(METHOD_DROP_ENTRY)) {
            deleteEntryResponse((Callback<Void>)request.getObject(), result);
        } else if (method.equals(METHOD_GET_USER_PROFILE)) {
            getUserProfileResponse((Callback<User>)request.getObject(), result);
        } else if (method.equals(METHOD_AUTH)) {
            // Both login variants share one parser, which needs the raw HttpResponse as well as
            // the body in order to read the Set-Cookie header.
            authResponse(response, result, (Callback<String>)request.getObject());
        } else if (method.equals(METHOD_AUTH_TOKEN)) {
            authResponse(response, result, (Callback<String>)request.getObject());
        }
    }
    
    @Override
    public void onError(MegodooAsyncRequest request, String method, int httpError, String description) {
        if (method.equals(METHOD_CHANGE_ENTRY_SETTINGS)) {
            error((Callback<Object>)request.getObject(),
                new Error(httpError, description));
        } else {
            error((Callback<Object>)request.getObject(),
                            new Error(httpError, description));
        }
    }
    
    
    /**
     * Every callback type accepts a null result, so one untyped helper can report errors for all
     * of them; a missing callback just discards the error.
     */
    private void error(Callback<Object> callback, Error error) {
        if (callback != null) {
            callback.onCallbackRun(null, error);
        }
    }
    
    /**
     * A missing or non-boolean "success" key counts as failure, so any reply without an explicit
     * true goes to the error branch.
     */
    private boolean isSuccess(JSONObject json) {
        return json.optBoolean("success");
    }
    
    /**
     * Builds an Error only when the server sent a positive errorCode; for example errorCode 0 or a
     * missing code gives null, so a failed reply without a code reaches the callback with both
     * result and error null.
     */
    private Error getError(JSONObject json) {
        final String errorMessage = json.optString("errorMessage");
        final int errorCode = json.optInt("errorCode");
        return errorCode > 0 ? new Error(errorCode, errorMessage) : null;
    }
    
    
    /******************** Entry detail *************************************/
    
    public void getEntryDetail(String entryId, Callback<WallItem> callback) {
        // Asks for a single entry by sending the same id as both start_strip_id and to_strip_id.
        Map<String, String> params = new HashMap<String, String>();
        params.put("start_strip_id", entryId);
        params.put("to_strip_id", entryId);
        startRequest(METHOD_GET_ENTRY_DETAIL, params, callback);
    }
    
    /**
     * Unlike the other parsers, this one reads every field with the strict get methods, so any
     * missing or mistyped field throws JSONException and the caller gets Error -1 with the
     * parser's message instead of a partly filled item.
     */
    private void getEntryDetailResponse(Callback<WallItem> callback, String result) {
        Log.v(TAG, "getEntryDetailResponse: " + result);
        try {
            JSONObject jData = new JSONObject(result);
            if (isSuccess(jData)) {
                // "data" and its "entries" array are required here; if either is absent the
                // JSONException path reports the failure.
                JSONArray arr = (jData.getJSONObject("data")).getJSONArray("entries");
                WallItem wallItem = null;
                // Each pass replaces wallItem, so when the server returns several entries only the
                // last one is delivered; an empty array leaves it null.
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject it = arr.getJSONObject(i);
                    wallItem = new WallItem();
                    wallItem.setCommented_by_me(it.getInt("commented_by_me"));
                    wallItem.setCommets_count(it.getInt("commets_count"));
                    wallItem.setLiked_by_me(it.getInt("liked_by_me"));
                    wallItem.setHash_tags(it.getJSONArray("tags").toString());
                    wallItem.setLikes_count(it.getInt("likes_count"));
                    wallItem.setLikes_string(it.getString("likes_string"));
                    wallItem.setComments_string(it.getString("comments_string"));
                    wallItem.setComments_full_string(it.getString("comments_full_string"));
                    wallItem.setEntry_time(it.getLong("entry_time"));
                    // The age of the post in seconds, from the current time in seconds minus
                    // entry_time: for example, a current value of 1,000,100 and an entry_time of
                    // 1,000,000 give 100, which assumes entry_time is counted in seconds on the
                    // same epoch.
                    long postTime = ((new GregorianCalendar()).getTimeInMillis() / 1000) - wallItem.getEntry_time();
                    wallItem.setPostCreationTime(postTime);
                    wallItem.setStatusFc(it.getInt("is_fc"));
                    wallItem.setStatusVk(it.getInt("is_vk"));
                    wallItem.setStatusTw(it.getInt("is_tw"));
                    wallItem.setStatusLj(it.getInt("is_lj"));
                    wallItem.setStatusOd(it.getInt("is_od"));
                    wallItem.setStrip_id(it.getString("strip_id"));
                    wallItem.setImg_url(it.getString("img_url"));
                    wallItem.setPost_type(it.getString("post_type"));
                    wallItem.setStrip_type(it.getString("strip_type"));
                    wallItem.setUser_name(it.getString("user_name"));
                    wallItem.setUser_photo(it.getString("user_photo"));
                    wallItem.setEntry_title(it.getString("entry_title"));
                    wallItem.setWho_post(it.getString("who_post"));
                    wallItem.setConverted_file_path(it.getString("converted_file_path"));
                    wallItem.setFilename(it.getString("filename"));
                    wallItem.setPrivateStatus(it.getInt("private_status"));
                    wallItem.setSubscribeType(it.getString("subscribe_type"));
                    wallItem.setUserId(it.getInt("user_id"));
                    wallItem.setSortField(it.getInt("sort_field"));
                    wallItem.setLikesRate(it.getInt("likes_rate"));
                    wallItem.setCommentsRate(it.getInt("comments_rate"));
                    wallItem.setRepostsRate(it.getInt("reposts_rate"));
                    wallItem.setCity(it.getString("city"));
                    wallItem.setStreet(it.getString("street"));
                    wallItem.setHouse(it.getString("house"));
                    wallItem.setPrecision(it.getInt("geo_precision"));
                    wallItem.setLatitude(it.getDouble("lat"));
                    wallItem.setLongitude(it.getDouble("long"));
                    wallItem.setGeo_fullname(it.getString("geo_fullname"));
                }
                
                // A successful reply with no entries is reported as Error -2 rather than as a null
                // result without error.
                if (wallItem == null) {
                    if (callback != null) {
                        callback.onCallbackRun(null, new Error(-2, "Wall item is epmty"));
                    }
                } else {
                    if (callback != null) {
                        callback.onCallbackRun(wallItem, null);
                    }
                }
            } else {
                // Server-side failure; the error object may be null, as getError explains.
                if (callback != null) {
                    callback.onCallbackRun(null, getError(jData));
                }
            }
        } catch (JSONException e) {
            // Code -1 marks a body that is not valid JSON or lacks a required field; the message
            // comes from the parser.
            if (callback != null) {
                callback.onCallbackRun(null, new Error(-1, e
                        .getMessage()));
            }
        }
    }
    
    /*************** Entry settings *************************************************/
    
    public void changeEntrySettings(String entryId, int privateStatus, Callback<Void> callback) {
        // private_status is sent as a decimal string; whatever value the caller passes is
        // forwarded unchanged.
        Map<String, String> params = new HashMap<String, String>();
        params.put("entry_id", entryId);
        params.put("private_status", String.valueOf(privateStatus));
        startRequest(METHOD_CHANGE_ENTRY_SETTINGS, params, callback);
    }
    
    /**
     * Only the envelope's success flag matters here; any "data" the server returns is ignored.
     */
    private void changeEntrySettingsResponse(Callback<Void> callback, String result) {
        try {
            JSONObject jData = new JSONObject(result);
            if (isSuccess(jData)) {
                if (callback != null) {
                    callback.onCallbackRun(null, null);
                }
            } else {
                if (callback != null) {
                    callback.onCallbackRun(null, getError(jData));
                }
            }
        } catch (JSONException e) {
            if (callback != null) {
                callback.onCallbackRun(null, new Error(-1, e
                        .getMessage()));
            }
        }
    }
    
    /*********** User settings changing *******************************/
    
    public void changeUserSettings(Bitmap image, String name, String password,
            int notifyPostValue, int notifyLikesValue, int notifyCommentsValue, int notify_WebcastingsValue, int privacyDefaultValue, int geoLocOffValue,
            Callback<String> callback) {
        // Negative numbers and null or empty strings mean "leave unchanged". If nothing would
        // change and a callback exists, the callback fires at once with null result and null
        // error, and no request is sent.
        if (image == null && (name == null || name.length() == 0) && 
                (password == null || password.length() == 0) && notifyPostValue < 0 
                && notifyLikesValue < 0 && notifyCommentsValue < 0 && notify_WebcastingsValue < 0 && privacyDefaultValue < 0 && geoLocOffValue < 0
                && callback != null) {
            callback.onCallbackRun(null, null);
        } else {
            // Only fields the caller actually changes are added, so the server receives a partial
            // update in a multipart body.
            Map<String, ContentBody> params = new HashMap<String, ContentBody>();
            if (image != null) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // Quality 100 keeps the JPEG as close to the bitmap as the format allows, at the
                // cost of upload size; the bytes are sent as the part "photodata" with file name
                // photo.jpg.
                image.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                byte[] data = bos.toByteArray();
                params.put("photodata", new ByteArrayBody(data, "photo.jpg"));
            }
            try {
                if (name != null && name.length() > 0) {
                    // Name and password are user text, so they are encoded as UTF-8; the numeric
                    // flags below hold only ASCII digits and use the default charset.
                    params.put("user_name", new StringBody(name, Charset.forName("UTF-8")));
                }
                if (password != null && password.length() > 0) {
                    params.put("new_password", new StringBody(password, Charset.forName("UTF-8")));
                }
                // A value of 0 or more is sent; -1 or any other negative value omits the field, so
                // the server keeps its stored setting.
                if (notifyPostValue > -1) {
                    params.put("is_new_entry_notifs", new StringBody(String.valueOf(notifyPostValue)));
                }
                if (notifyLikesValue > -1) {
                    params.put("is_new_likes_notifs", new StringBody(String.valueOf(notifyLikesValue)));
                }
                if (notifyCommentsValue > -1) {
                    params.put("is_new_comments_notifs", new StringBody(String.valueOf(notifyCommentsValue)));
                }
                
                if (notify_WebcastingsValue > -1) {
                    params.put("is_new_webcastings_notifs", new StringBody(String.valueOf(notify_WebcastingsValue)));
                }
                
                if (privacyDefaultValue > -1){
                    params.put("privacy_default", new StringBody(String.valueOf(privacyDefaultValue)));
                }
                
                if (geoLocOffValue > -1){
                    params.put("geoloc_off", new StringBody(String.valueOf(geoLocOffValue)));
                }
                
            } catch (UnsupportedEncodingException e) {
                // If a body cannot be built, that field is simply missing, and the request still
                // goes out with the parts added before it.
                Log.e(TAG, e.getMessage(), e);
            }
            // Multipart is used for every settings change, even one with no image, so this call
            // has a single request format.
            startMultipartRequest(METHOD_CHANGE_USER_SETTINGS, params, callback);
        }
    }
    
    
    /**
     * On success the callback receives the photo URL, if any, and a server message in data.errors
     * turns the reply into Error -1.
     */
    private void changeUserSettingsResponse(Callback<String> callback, String result) {
        try {
            JSONObject jData = new JSONObject(result);
            if (!isSuccess(jData) && callback != null) {
                callback.onCallbackRun(null, getError(jData));
            } else {
                // "data" is optional: without it url stays null, while a data object without
                // "photoUrl" gives an empty string, because optString returns "".
                JSONObject jObj = jData.optJSONObject("data");
                String url = null;
                String error = null;
                if (jObj != null) {
                    url = jObj.optString("photoUrl");
                    JSONArray errors = jObj.optJSONArray("errors");
                    // Only the first message in "errors" is reported; any others are dropped.
                    if (errors != null && errors.length() > 0) {
                        error = errors.getString(0);
                    }
                    Log.i(TAG, "changeUserPhotoAndName photoUrl=" + url);
                }
                if (error != null) {
                    if (callback != null) {
                        callback.onCallbackRun(null, new Error(-1, error));
                    }
                } else {
                    if (callback != null) {
                        callback.onCallbackRun(url, null);
                    }
                }
            }
        } catch (JSONException e) {
            if (callback != null) {
                callback.onCallbackRun(null, new Error(-1, e
                        .getMessage()));
            }
        }
    }
    
    /************************* Channels getting ******************************/
    
    public void getUserChannels(Callback<List<Channel>> callback) {
        // The request carries no parameters, so the server must identify the user from the session
        // sent with the request.
        Map<String, String> params = new HashMap<String, String>();
        startRequest(METHOD_GET_USER_CHANNELS, params, callback);
    }
    
    /**
     * Uses lenient opt readers: a channel missing a field gets 0, false or an empty string instead
     * of failing the whole list, and a reply without "channels" yields an empty list.
     */
    public void getUserChannelsResponse(Callback<List<Channel>> callback, String result) {
        try {
            JSONObject jData = new JSONObject(result);
            if (isSuccess(jData)) {
                JSONObject jObj = jData.optJSONObject("data");
                String error = null;
                List<Channel> channels = new ArrayList<Channel>();
                if (jObj != null) {
                    JSONArray errors = jObj.optJSONArray("errors");
                    if (errors != null && errors.length() > 0) {
                        error = errors.getString(0);
                    }
                    // Channels are parsed even when "errors" is present, but an error message
                    // makes the callback receive only the error and the parsed list is discarded.
                    JSONArray chArr = jObj.optJSONArray("channels");
                    if (chArr != null) {
                        for (int i = 0; i < chArr.length(); i++) {
                            JSONObject ch = chArr.getJSONObject(i);
                            Channel channel = new Channel();
                            channel.setChannelId(ch.optInt("channelId"));
                            // Any positive integer counts as true; 0 or a missing key counts as
                            // false.
                            channel.setIsSubscribe(ch.optInt("channelIsSubscribe") > 0);
                            channel.setChannelLogoUrl(ch.optString("channelLogoUrl"));
                            channel.setChannelName(ch.optString("channelName"));
                            channel.setChannelNick(ch.optString("channelNick"));
                            channel.setSendNotifs(ch.optInt("isSendNotifs") > 0);
                            channels.add(channel);
                        }
                    }
                }
                // This "data.errors" check, and the same check in the parsers below, lets the
                // server report a failure inside a reply whose "success" is true; such a failure
                // always uses code -1.
                if (error != null) {
                    if (callback != null) {
                        callback.onCallbackRun(null, new Error(-1, error));
                    }
                } else {
                    if (callback != null) {
                        callback.onCallbackRun(channels, null);
                    }
                }
            } else {
                if (callback != null) {
                    callback.onCallbackRun(null, getError(jData));
                }
            }
        } catch (JSONException e) {
            if (callback != null) {
                callback.onCallbackRun(null, new Error(-1, e
                        .getMessage()));
            }
        }
    }
    
    /************************* Channels changing *************************************/
    
    public void changeUserChannelSettings(Channel channel, Callback<Void> callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("channel_id", String.valueOf(channel.getChannelId()));
        // Booleans are sent as "1" or "0", the same encoding the channel parser reads back as
        // greater than zero.
        params.put("channel_is_subscribe", String.valueOf(channel.isSubscribe() ? 1 : 0));
        params.put("is_send_notifs", String.valueOf(channel.isSendNotifs() ? 1 : 0));
        startRequest(METHOD_CHANGE_USER_CHANNELS_SETTINGS, params, callback);
    }
    
    /**
     * The reply carries no payload of interest, so success means the callback receives null result
     * and null error, and any first "errors" entry becomes Error -1.
     */
    public void changeUserChannelSettingsResponse(Callback<Void> callback, String result) {
        try {
            JSONObject jData = new JSONObject(result);
            if (isSuccess(jData)) {
                JSONObject jObj = jData.optJSONObject("data");
                String error = null;
                if (jObj != null) {
                    JSONArray errors = jObj.optJSONArray("errors");
                    if (errors != null && errors.length() > 0) {
                        error = errors.getString(0);
                    }
                }
                if (error != null) {
                    if (callback != null) {
                        callback.onCallbackRun(null, new Error(-1, error));
                    }
                } else {
                    if (callback != null) {
                        callback.onCallbackRun(null, null);
                    }
                }
            } else {
                if (callback != null) {
                    callback.onCallbackRun(null, getError(jData));
                }
            }
        } catch (JSONException e) {
            if (callback != null) {
                callback.onCallbackRun(null, new Error(-1, e
                        .getMessage()));
            }
        }
    }
    
    /************************* User subscribtion settings changing ******************************/
    
    public void changeUserSubscribeSettings(int userId, boolean isSubscribe, 
            boolean isSendNotifs, String subscribeType,
            Callback<Void> callback) {
        // Sends the given subscribe_type exactly as passed, even when isSubscribe is false.
        Map<String, String> params = new HashMap<String, String>();
        params.put("user_id", String.valueOf(userId));
        params.put("is_subscribe", String.valueOf(isSubscribe ? 1 : 0));
        params.put("is_send_notifs", String.valueOf(isSendNotifs ? 1 : 0));
        params.put("subscribe_type", subscribeType);
        startRequest(METHOD_CHANGE_USER_SUBSCRIBE_SETTINGS, params, callback);
    }
    
    public void changeUserSubscribeSettings(User user, Callback<Void> callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("user_id", String.valueOf(user.getUserId()));
        params.put("is_subscribe", String.valueOf(user.isSubscribe() ? 1 : 0));
        params.put("is_send_notifs", String.valueOf(user.isSendNotifs() ? 1 : 0));
        // When the user is not subscribed, "NONE" is sent instead of the stored type, matching
        // getUserProfileResponse, which treats "NONE" as not subscribed.
        params.put("subscribe_type", user.isSubscribe() ? user.getSubscribeType() : "NONE");
        startRequest(METHOD_CHANGE_USER_SUBSCRIBE_SETTINGS, params, callback);
    }
    
    /**
     * Same result rules as changeUserChannelSettingsResponse: null result always, error only from
     * the envelope, the first "errors" entry or a JSON failure.
     */
    public void changeUserSubscribeSettingsResponse(Callback<Void> callback, String result) {
        try {
            JSONObject jData = new JSONObject(result);
            if (isSuccess(jData)) {
                JSONObject jObj = jData.optJSONObject("data");
                String error = null;
                if (jObj != null) {
                    JSONArray errors = jObj.optJSONArray("errors");
                    if (errors != null && errors.length() > 0) {
                        error = errors.getString(0);
                    }
                }
                if (error != null) {
                    if (callback != null) {
                        callback.onCallbackRun(null, new Error(-1, error));
                    }
                } else {
                    if (callback != null) {
                        callback.onCallbackRun(null, null);
                    }
                }
            } else {
                if (callback != null) {
                    callback.onCallbackRun(null, getError(jData));
                }
            }
        } catch (JSONException e) {
            if (callback != null) {
                callback.onCallbackRun(null, new Error(-1, e
                        .getMessage()));
            }
        }
    }
    
    /************************* Subscribes getting ******************************/
    
    public void getUserSubscribes(Callback<List<User>> callback) {
        // No parameters; the list belongs to the user of the current session.
        Map<String, String> params = new HashMap<String, String>();
        startRequest(METHOD_GET_USER_SUBSCRIBES, params, callback);
    }
    
    /**
     * Builds one User per element of "subscribes"; missing fields take opt defaults, and a reply
     * without the array yields an empty list.
     */
    public void getUserSubscribesResponse(Callback<List<User>> callback, String result) {
        try {
            JSONObject jData = new JSONObject(result);
            if (isSuccess(jData)) {
                JSONObject jObj = jData.optJSONObject("data");
                String error = null;
                List<User> users = new ArrayList<User>();
                if (jObj != null) {
                    JSONArray errors = jObj.optJSONArray("errors");
                    if (errors != null && errors.length() > 0) {
                        error = errors.getString(0);
                    }
                    // Each entry is read with getJSONObject, so an array element that is not an
                    // object throws and the whole call reports Error -1.
                    JSONArray chArr = jObj.optJSONArray("subscribes");
                    if (chArr != null) {
                        for (int i = 0; i < chArr.length(); i++) {
                            JSONObject ch = chArr.getJSONObject(i);
                            User user = new User();
                            user.setUserId(ch.optInt("userId"));
                            user.setSubscribe(ch.optInt("isSubscribe") > 0);
                            user.setUserPhoto(ch.optString("userPhoto"));
                            user.setUserName(ch.optString("userName"));
                            user.setSubscribeType(ch.optString("subscribeType"));
                            user.setSendNotifs(ch.optInt("isSendNotifs") > 0);
                            // "socNet" and "socNetUserName" fill the social-network fields of the
                            // User object.
                            user.setSnNick(ch.optString("socNet"));
                            user.setSnUserName(ch.optString("socNetUserName"));
                            users.add(user);
                        }
                    }
                }
                if (error != null) {
                    if (callback != null) {
                        callback.onCallbackRun(null, new Error(-1, error));
                    }
                } else {
                    if (callback != null) {
                        callback.onCallbackRun(users, null);
                    }
                }
            } else {
                if (callback != null) {
                    callback.onCallbackRun(null, getError(jData));
                }
            }
        } catch (JSONException e) {
            if (callback != null) {
                callback.onCallbackRun(null, new Error(-1, e
                        .getMessage()));
            }
        }
    }
    
    
    /************************** Reset password *****************************************/
    
    public void resetPassword(String email, Callback<Void> callback) {
        // The address is passed through unchanged; a null value becomes a form field that the
        // encoder handles.
        Map<String, String> params = new HashMap<String, String>();
        params.put("user_email", email);
        startRequest(METHOD_RESET_PASSWORD, params, callback);
    }
    
    /**
     * Success carries no data; the callback gets null result and null error unless the server
     * lists an error.
     */
    public void resetPasswordResponse(Callback<Void> callback, String result) {
        try {
            JSONObject jData = new JSONObject(result);
            if (isSuccess(jData)) {
                JSONObject jObj = jData.optJSONObject("data");
                String error = null;
                if (jObj != null) {
                    JSONArray errors = jObj.optJSONArray("errors");
                    if (errors != null && errors.length() > 0) {
                        error = errors.getString(0);
                    }
                }
                if (error != null) {
                    if (callback != null) {
                        callback.onCallbackRun(null, new Error(-1, error));
                    }
                } else {
                    if (callback != null) {
                        callback.onCallbackRun(null, null);
                    }
                }
            } else {
                if (callback != null) {
                    callback.onCallbackRun(null, getError(jData));
                }
            }
        } catch (JSONException e) {
            if (callback != null) {
                callback.onCallbackRun(null, new Error(-1, e
                        .getMessage()));
            }
        }
    }
    
    /************************** Delete entry *****************************************/
    
    public void deleteEntry(String stripId, final Callback<Void> callback) {
        // Sent as entry_id, the same parameter name changeEntrySettings uses.
        Map<String, String> params = new HashMap<String, String>();
        params.put("entry_id", stripId);
        startRequest(METHOD_DROP_ENTRY, params, callback);
    }
    
    /**
     * Same result rules as the other Void parsers: null result always, error only when the server
     * or the JSON parser reports one.
     */
    public void deleteEntryResponse(Callback<Void> callback, String result) {
        try {
            JSONObject jData = new JSONObject(result);
            if (isSuccess(jData)) {
                JSONObject jObj = jData.optJSONObject("data");
                String error = null;
                if (jObj != null) {
                    JSONArray errors = jObj.optJSONArray("errors");
                    if (errors != null && errors.length() > 0) {
                        error = errors.getString(0);
                    }
                }
                if (error != null) {
                    if (callback != null) {
                        callback.onCallbackRun(null, new Error(-1, error));
                    }
                } else {
                    if (callback != null) {
                        callback.onCallbackRun(null, null);
                    }
                }
            } else {
                if (callback != null) {
                    callback.onCallbackRun(null, getError(jData));
                }
            }
        } catch (JSONException e) {
            if (callback != null) {
                callback.onCallbackRun(null, new Error(-1, e
                        .getMessage()));
            }
        }
    }
    
    /********************** getUserProfile ******************************************/
    
    public void getUserProfile(int userId, final Callback<User> callback) {
        // Looks up a profile by numeric user id; the overload below looks it up by strip id, and
        // both share one method name and parser.
        Map<String, String> params = new HashMap<String, String>();
        params.put("user_id", String.valueOf(userId));
        startRequest(METHOD_GET_USER_PROFILE, params, callback);
    }
    
    public void getUserProfile(final Callback<User> callback, String stripId) {
        Map<String, String> params = new HashMap<String, String>();
        // The strip id is trimmed before sending, so leading or trailing spaces do not reach the
        // server; a null stripId throws NullPointerException before any request starts.
        params.put("strip_id", stripId.trim());
        startRequest(METHOD_GET_USER_PROFILE, params, callback);
    }
    
    /**
     * A User is created even when "data" is absent, so a successful reply without data delivers an
     * empty User rather than an error.
     */
    public void getUserProfileResponse(Callback<User> callback, String result) {
        try {
            JSONObject jData = new JSONObject(result);
            if (isSuccess(jData)) {
                JSONObject jObj = jData.optJSONObject("data");
                String error = null;
                User user = new User();
                if (jObj != null) {
                    JSONArray errors = jObj.optJSONArray("errors");
                    if (errors != null && errors.length() > 0) {
                        error = errors.getString(0);
                    }
                    user.setUserId(jObj.optInt("user_id"));
                    user.setUserName(jObj.optString("user_name"));
                    user.setUserPhoto(jObj.optString("user_photo"));
                    user.setAbout(jObj.optString("user_about"));
                    
                    JSONArray jSnArr = jObj.optJSONArray("sn_profiles");
                    if (jSnArr != null) {
                        for (int i = 0; i < jSnArr.length(); i++) {
                            JSONObject jSnPr = jSnArr.getJSONObject(i);
                            // Each social-network profile starts from its "socNet" value with the
                            // other constructor arguments left null and 0, and is then filled from
                            // userName, userPhoto and profileUrl.
                            SocNetworkItem snItem = new SocNetworkItem(jSnPr.optString("socNet"), 
                                    null, 0, 0);
                            snItem.setName(jSnPr.optString("userName"));
                            snItem.setIconUrl(jSnPr.optString("userPhoto"));
                            snItem.setProfileUrl(jSnPr.optString("profileUrl"));
                            user.addSnProfile(snItem);
                        }
                    }
                    
                    user.setSubscribersCount(jObj.optInt("subscribers_count"));
                    user.setPostsCount(jObj.optInt("posts_count"));
                    user.setSubscribeType(jObj.optString("subscribe_type"));
                    // Missing subscribe_type becomes the empty string, which is not "NONE", so the
                    // profile is then marked as subscribed; only the exact value "NONE" gives
                    // false.
                    user.setSubscribe(!user.getSubscribeType().equals("NONE"));
                    user.setSubscribesCount(jObj.optInt("subscribes_count"));
                    // Notifications count as on only for exactly 1; other positive values count as
                    // off here, unlike the lists above, which test for any value greater than
                    // zero.
                    user.setSendNotifs(jObj.optInt("is_send_notifs")  == 1);
                    // The flag is kept as the raw string from the server, with an empty string
                    // when it is missing.
                    user.setIsMyProfile(jObj.optString("is_my_profile"));
                }
                if (error != null) {
                    if (callback != null) {
                        callback.onCallbackRun(null, new Error(-1, error));
                    }
                } else {
                    if (callback != null) {
                        callback.onCallbackRun(user, null);
                    }
                }
            } else {
                if (callback != null) {
                    callback.onCallbackRun(null, getError(jData));
                }
            }
        } catch (JSONException e) {
            if (callback != null) {
                callback.onCallbackRun(null, new Error(-1, e.getMessage()));
            }
        }
    }
    
    /********************** auth ******************************************/
    
    public void auth(String email, String password, Callback<String> callback) {
        // The email and password are posted as form fields; the reply's session cookie is the
        // result.
        Map<String, String> params = new HashMap<String, String>();
        params.put("email", email);
        params.put("password", password);
        startRequest(METHOD_AUTH, params, callback);
    }
    
    /**
     * Logs in again with a token the caller kept earlier, and receives a fresh cookie through the
     * same parser.
     */
    public void authToken(String token, Callback<String> callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("megodoo_auth_token", token);
        startRequest(METHOD_AUTH_TOKEN, params, callback);
    }
    
    /**
     * On success the callback receives the session cookie taken from the HTTP headers, not from
     * the JSON body; a body error or a server error takes precedence over the cookie.
     */
    private void authResponse(HttpResponse response, String result, final Callback<String> callback) {
        try {
            JSONObject jData = new JSONObject(result);
            if (isSuccess(jData)) {
                JSONObject jObj = jData.optJSONObject("data");
                String error = null;
                if (jObj != null) {
                    JSONArray errors = jObj.optJSONArray("errors");
                    if (errors != null && errors.length() > 0) {
                        error = errors.getString(0);
                    }
                }
                if (error != null) {
                    if (callback != null) {
                        callback.onCallbackRun(null, new Error(-1, error));
                    }
                } else {
                    // If the reply has no Set-Cookie header, the callback still reports success,
                    // but with a null cookie.
                    String cookie = null;
                    // Only the first Set-Cookie header is used; any further cookies in the same
                    // reply are ignored.
                    Header h = response.getFirstHeader("Set-Cookie");
                    if (h != null) {
                        cookie = h.getValue();
                        // keep only the "name=value;" part of the cookie
                        int end = cookie.indexOf(";");
                        // Cuts at the first semicolon and keeps it: for "sid=42; Path=/", indexOf
                        // returns 6 and substring(0, 7) gives "sid=42;". A value with no semicolon
                        // is kept whole.
                        if (end >= 0) {
                            cookie = cookie.substring(0, end + 1);
                        }
                    }
                    if (callback != null) {
                        callback.onCallbackRun(cookie, null);
                    }
                }
            } else {
                if (callback != null) {
                    callback.onCallbackRun(null, getError(jData));
                }
            }
        } catch (JSONException e) {
            if (callback != null) {
                callback.onCallbackRun(null, new Error(-1, e
                        .getMessage()));
            }
        }
    }
}

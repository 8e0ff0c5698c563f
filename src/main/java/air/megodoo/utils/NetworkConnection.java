/*
 * Runs the app's HTTP calls to its server on one long-lived background thread, one job at a time.
 * A caller picks a job with a startConnection or startConnection2 overload, which stores that
 * job's inputs in fields, sets connectionId and raises needWork; run() polls the flag every 500
 * ms, clears it and dispatches to the matching request method. Most request methods post a form or
 * multipart body with the stored session cookie and read a JSON reply with success, errorCode and
 * errorMessage. They report back in one of three ways: a Message to handler, which notifies the
 * ResponseListeners on the thread that built this object; a Runnable posted to a View; or only the
 * log. Some methods chain work by setting connectionId and needWork themselves, such as login or
 * registration leading to an authorization check, and inputs stay in shared fields until a later
 * overload overwrites them.
 */
package air.megodoo.utils;

import air.megodoo.AppApplication;
import air.megodoo.CommonActivity;
import air.megodoo.DetailActivity;
import air.megodoo.LoginActivity;
import air.megodoo.R;
import air.megodoo.TabbedWallActivity;
import air.megodoo.data.SocNetworkItem;
import air.megodoo.data.WallItem;
import air.megodoo.data.cache.WallItemCache;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The instance is both the job slot and the worker: run() executes on the private thread, while
 * the startConnection calls, listener registration and the nested Runnables run on other threads,
 * all reading and writing the same fields.
 */
public class NetworkConnection implements Runnable{

	private static final String TAG = "NetworkConnection";
	
	/**
	 * Job ids stored in connectionId and also sent as Message.arg1 to listeners. run() has no case
	 * for NON_PROCESS, GET_TWITTER_URL or GET_WALL_PROCESS_APPEND, so a job queued with one of
	 * these only clears needWork; GET_WALL_PROCESS_APPEND is used only as the arg1 of appended
	 * wall pages.
	 */
	public static final int NON_PROCESS = -1;
	public static final int LOGIN_PROCESS = 0;
	public static final int REGISTRATION_PROCESS = 1;
	public static final int POST_SOCIAL_PROCESS = 3;
	public static final int GET_WALL_PROCESS = 2;
	public static final int CHEK_AUTHORIZATION_PROCESS = 4;
	public static final int POST_DELETE_SOC_NET = 5;
	public static final int POST_MUST_POST_SOC_NET = 6;
	public static final int FULL_LOGOUT = 7;
	public static final int GET_TWITTER_URL = 8;
	public static final int ADD_SN_ENTRY = 9; 
	public static final int DELETE_SN_ENTRY = 10;
	public static final int DELETE_ENTRY = 11;
	public static final int LIKE_ACTION = 12;
	public static final int DISLIKE_ACTION = 13;
	public static final int START_WEBCASTING = 14;
	public static final int TRACK_EVENT = 15;
	public static final int GET_COMMENTS_DETAILS = 16;
	public static final int POST_COMMENT = 17;
	public static final int CHANGE_SETTINGS = 18;
	public static final int GET_WALL_PROCESS_APPEND = 19;
	public static final int GET_ENTRY_DETAILS = 20;
	
	/**
	 * Id of the queued or running job. Most cases in run() reset it to NON_PROCESS before calling
	 * the job, but FULL_LOGOUT and CHANGE_SETTINGS keep their id after running.
	 */
	private int connectionId = NON_PROCESS;
	/**
	 * Screen used for messages, activity starts and finish(); setActivity can swap it between
	 * jobs, and several job methods dereference it on failure.
	 */
	private Activity activity;
	private TabbedWallActivity tabbedWallActivity; 
	private CommonActivity commonActivity;
	/**
	 * Closed through a posted runnable when a job ends; overloads that take no dialog leave
	 * whatever an earlier job stored here.
	 */
	private ProgressDialog progressDialog;
	/**
	 * View whose post() runs UI work on its thread; ShowMessage and ShowLoginCheckPanel also make
	 * it visible.
	 */
	private View view;
	private View progressBar;
	/**
	 * Screen to open after a successful sign-in; checkAuthorization starts it and then sets it to
	 * null, while SNAuthorization starts it without clearing it.
	 */
	private Intent intent; 
	/**
	 * Network code text sent to the server; addSNEntry, deleteSNEntry and postToCancelSocNetworks
	 * compare it exactly with "fc", "vk", "tw", "lj" and "od" to update local state.
	 */
	private String soc_nets;
	/**
	 * Pending codes for the add and drop entry jobs. Each is set only when a wall-row
	 * startConnection is called with that job id and cleared after its request, which lets
	 * addSNEntry see a drop that is still waiting.
	 */
	private String soc_nets_add;
	private String soc_nets_dell;
	private String email;
	private String password;
	private WallItem wallItem;
	/**
	 * A value of 1 sends soc_nets as the allowed list in postMustPostSocNetworks; any other value
	 * sends it as the not-allowed list.
	 */
	private int mustPost=0;
	private boolean loginComplite = false;
	/**
	 * Inputs for SNAuthorization: [0] the use-password flag as text, [1] the network code, [2]
	 * use_sn_userdata, then [3] login and [4] password, or [3] an auth code alone.
	 */
	private String[] params = null;
	/**
	 * Only one job id is kept, so a second request made before the worker picks up the first
	 * replaces it.
	 */
	private boolean needWork = false;
	private String name;
	private Bitmap image;
	/**
	 * Set by registration when a name or photo follows sign-up, so that changeSettings queues the
	 * authorization check once it finishes.
	 */
	private boolean changeNamePhotoAfterRegister = false;
	/**
	 * When true, the next SNAuthorization sends the extra login flag; it is cleared after that one
	 * request.
	 */
	private boolean snLogin = false;
	private String event_name;
	/**
	 * Auth token from a social sign-in; when non-empty, login() uses the token endpoint instead of
	 * email and password, and only a successful login stores and clears it.
	 */
	private String token = null;
	/**
	 * Entry id used by the details, comments and post-comment jobs.
	 */
	private String stripId;
	private String commentText;
	private String replyCommentId;
	/**
	 * Holds the comment for START_WEBCASTING; startWebcasting dereferences it, so that job needs
	 * the overload that sets it.
	 */
	private NewWebcastingData newWebcastingData;

	/**
	 * Iterated on the handler's thread by the notify methods, which walk a copy so a callback may
	 * add or remove listeners.
	 */
	private ArrayList<ResponseListener> listeners = new ArrayList<ResponseListener>();

	/**
	 * Values of Message.what: arg1 carries the job id and obj the payload, a result object for
	 * success and error text for RESPONSE_ERROR.
	 */
	private static final int RESPONSE_SUCCESS = 1;
	private static final int RESPONSE_ERROR = 2;
	
	/**
	 * Built by a field initializer before the worker starts, so it binds to the Looper of the
	 * thread that constructs this object; that thread must have a Looper, and every listener
	 * callback runs there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			
			// Any other what value is ignored.
			switch(msg.what) {
			
			case RESPONSE_SUCCESS:
				notifyResponseListeners(msg.arg1, msg.obj);
				break;
				
			case RESPONSE_ERROR:
				notifyResponseErrorListeners(msg.arg1, (String) msg.obj);
				break;
			}
		}
	};

    /**
     * Wall paging inputs: 0, a count not above 0 or a null stripType leaves that parameter out of
     * the request. loadWallData resets all but stripType after building the form, so stripType
     * carries over to later wall loads.
     */
    private int startStripId = 0;
    private int toStripId = 0;
    private String stripType;
    private int count;
    private String userId;

	/**
	 * The single worker that executes every job dispatched by run().
	 */
	private Thread thread;
	
	/**
	 * Starts the worker at once; all field initializers, including both handlers and the -1
	 * settings fields, have already run by the time the thread can read them.
	 */
	public NetworkConnection(){
		thread = new Thread(this);
		thread.start();
	}
	
	/**
	 * Reads the stream in 32-byte chunks until read() returns -1, turning each chunk into text
	 * with the platform default charset, then closes it. It does no unpacking itself; a gzip
	 * stream has to be wrapped before it is passed in.
	 */
	public static String decompress(InputStream is) throws IOException {
		StringBuilder sb = new StringBuilder();
		byte[] bb = new byte[32];
		int read;
		while((read=is.read(bb)) != -1) {
			sb.append(new String(bb, 0, read));
		}
		is.close();
		return sb.toString();
	}
	
	/**
	 * listeners is a plain ArrayList; only the notify methods take a copy before iterating.
	 */
	public void addResponseListener(ResponseListener listener) {
		listeners.add(listener);
	}
	
	public void removeResponseListener(ResponseListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * Delivers a result to each listener in registration order on the handler's thread. An
	 * exception from one listener is swallowed so the remaining listeners still get the result.
	 */
	private synchronized void notifyResponseListeners(int connectionId, Object response) {
		
		try{
			// Iterating a copy keeps the loop valid when a callback removes itself or registers
			// another listener.
			Iterator<ResponseListener> lstIter = new ArrayList<ResponseListener>(listeners).iterator();
			while(lstIter.hasNext()) {
				try{
					ResponseListener currentLst = lstIter.next();		
					currentLst.onResponseReceived(this, connectionId, response);
				} catch(Exception ex) {

				}
			}
		} catch(Exception ex) {

		}
	}
	
	/**
	 * Same delivery pattern for errors, with msg as the text to show.
	 */
	private synchronized void notifyResponseErrorListeners(int connectionId, String msg) {
		
		try{
			Iterator<ResponseListener> lstIter = new ArrayList<ResponseListener>(listeners).iterator();
			while(lstIter.hasNext()) {
				try{
					ResponseListener currentLst = lstIter.next();		
					currentLst.onResponseError(this, connectionId, msg);
				} catch(Exception ex) {

				}
			}
		} catch(Exception ex) {

		}
	}	
	
	/**
	 * Queues a posting-flag update: must 1 sends networks sn as allowed, other values as not
	 * allowed. SNAuthorization calls it from the worker thread itself.
	 */
	public void startConnection(int id, String sn, int must){
		connectionId = id;
		mustPost = must;
		soc_nets = sn;
		needWork = true;

	}
	
	/**
	 * Queues a job with no new inputs; it runs with whatever fields earlier calls left in place.
	 */
	public void startConnection(int id){
		connectionId = id;
		needWork = true;

	}
	
	/**
	 * Queues a job with the comment holder that startWebcasting reads.
	 */
	public void startConnection(int id, NewWebcastingData newWebcastingData){
		connectionId = id;
		needWork = true;
		this.newWebcastingData = newWebcastingData;
	}
	
	public void startConnection(int id, Activity act){
		connectionId = id;
		activity = act;
		needWork = true;

	}
	
	/**
	 * Used for the details and comments jobs; act has to be a DetailActivity, since the result
	 * runnables cast it.
	 */
	public void startConnection(int id, Activity act, String stripId, View v){
		connectionId = id;
		view = v;
		activity = act;
		this.stripId = stripId;
		needWork = true;
	}
	
	/**
	 * Used for POST_COMMENT; replyCommentId is sent as reply_to_id and v may be null, since
	 * failures are shown through handler rather than the view.
	 */
	public void startConnection(int id, Activity act, String stripId, String comment_text, String replyCommentId, View v){
		connectionId = id;
		view = v;
		activity = act;
		this.stripId = stripId;
		this.commentText = comment_text;
		this.replyCommentId = replyCommentId;
		needWork = true;
	}
	

	/**
	 * Used for TRACK_EVENT; event is sent as the event field.
	 */
	public void startConnection(int id, String event){
		event_name = event;
		connectionId = id;
		needWork = true;		
	}
	
	
	public void startConnection(int id, Activity act,
			ProgressDialog progress, View v, CommonActivity commonAct){
		connectionId = id;
		activity = act;
		commonActivity = commonAct;
		progressDialog = progress;
		view = v;
		needWork = true;
	}
	
	public void startConnection(int id, Activity act,
			ProgressDialog progress, View v){
		connectionId = id;
		activity = act;
		progressDialog = progress;
		view = v;
		needWork = true;		
	}
	
	/**
	 * Used for sign-in with mail and pass; login() still prefers a non-empty token left by an
	 * earlier social sign-in or a failed token login.
	 */
	public void startConnection(int id, Activity act,
			ProgressDialog progress, View v, String mail, String pass){
		connectionId = id;
		activity = act;
		progressDialog = progress;
		view = v;
		password = pass;
		email = mail;
		needWork = true;
	}
	
	
	
	/**
	 * Registration without profile data; name and image keep any earlier values, and a leftover
	 * one still sends registration on to changeSettings.
	 */
	public void startConnection(int id, Activity act,
			ProgressDialog progress, View v, String mail, String pass, String sn){
		connectionId = id;
		activity = act;
		progressDialog = progress;
		view = v;
		password = pass;
		email = mail;
		soc_nets = sn;
		needWork = true;
	}
	
	/**
	 * Registration with a profile: a non-empty name or a non-null image makes registration() chain
	 * to changeSettings before the authorization check.
	 */
	public void startConnection(int id, Activity act,
			ProgressDialog progress, View v, String mail, String pass, String sn, String name, Bitmap image){
		connectionId = id;
		activity = act;
		progressDialog = progress;
		view = v;
		password = pass;
		email = mail;
		soc_nets = sn;
		needWork = true;
		this.name = name;
		this.image = image;
	}	
	
	/**
	 * Used for jobs that only read soc_nets, such as POST_DELETE_SOC_NET.
	 */
	public void startConnection(int id, Activity act,
			ProgressDialog progress, View v, String sn){
		connectionId = id;
		activity = act;
		progressDialog = progress;
		view = v;;
		soc_nets = sn;
		needWork = true;
	}
	
	/**
	 * Used for POST_SOCIAL_PROCESS, whose params layout is given at the params field.
	 */
	public void startConnection(int id, Activity act,
			ProgressDialog progress, View v, String[] prmetrs){
		connectionId = id;
		activity = act;
		progressDialog = progress;
		view = v;
		params = prmetrs;
		needWork = true;
	}	
	
	
	/**
	 * Adds the screen to open after sign-in.
	 */
	public void startConnection(int id, Activity act,
			ProgressDialog progress, View v, String[] prmetrs, Intent in){
		connectionId = id;
		activity = act;
		progressDialog = progress;
		view = v;
		params = prmetrs;
		needWork = true;
		intent = in;
	}	
	
	/**
	 * login true makes the next SNAuthorization send the extra login flag once.
	 */
	public void startConnection(int id, Activity act,
			ProgressDialog progress, View v, String[] prmetrs, Intent in, boolean login){
		connectionId = id;
		activity = act;
		progressDialog = progress;
		view = v;
		params = prmetrs;
		needWork = true;
		intent = in;
		snLogin = login;
	}	
	
	/**
	 * Wall-row jobs for a CommonActivity. If a drop is queued and then an add before the worker
	 * picks either up, addSNEntry runs and then queues the still-pending drop; the reverse order
	 * runs only the drop and leaves the add code stored.
	 */
	public void startConnection(int id, CommonActivity act,
			ProgressBar bar, String sn, WallItem wi, View v){
		connectionId = id;
		activity = act;
		commonActivity = act;
		progressBar = bar;
		wallItem = wi;
		soc_nets = sn;
		needWork = true;
		view = v;
		if(id == ADD_SN_ENTRY){
			soc_nets_add = sn;
		}
		if(id == DELETE_SN_ENTRY){
			soc_nets_dell = sn;
		}
		
	}
	
	/**
	 * Same as the CommonActivity form, for a TabbedWallActivity.
	 */
	public void startConnection(int id, TabbedWallActivity act,
			ProgressBar bar, String sn, WallItem wi, View v){
		connectionId = id;
		activity = act;
		tabbedWallActivity = act;
		progressBar = bar;
		wallItem = wi;
		soc_nets = sn;
		needWork = true;
		view = v;
		if(id == ADD_SN_ENTRY){
			soc_nets_add = sn;
		}
		if(id == DELETE_SN_ENTRY){
			soc_nets_dell = sn;
		}
		
	}	
	
	
	/**
	 * Dialog variants of the wall-row jobs; they do not fill the pending add or drop fields.
	 */
	public void startConnection(int id, CommonActivity act,
			ProgressDialog progress, String sn, WallItem wi, View v){
		connectionId = id;
		activity = act;
		commonActivity = act;
		progressDialog = progress;
		wallItem = wi;
		soc_nets = sn;
		needWork = true;
		view = v;
		
	}
	
	public void startConnection(int id, TabbedWallActivity act,
			ProgressDialog progress, String sn, WallItem wi, View v){
		connectionId = id;
		activity = act;
		tabbedWallActivity = act;
		progressDialog = progress;
		wallItem = wi;
		soc_nets = sn;
		needWork = true;
		view = v;		
	}	
	
	/**
	 * Queues a wall load of stripType, with userId for the "USER" type, and no paging bounds from
	 * this call.
	 */
	public void startConnection2(int id, String stripType, String userId){
		connectionId = id;
		this.stripType = stripType;
		this.userId = userId;
		needWork = true;
	}	
	
	/**
	 * As above, with an upper bound sent as to_strip_id.
	 */
	public void startConnection2(int id, int toStripId, String stripType, String userId) {
	    connectionId = id;
	    this.toStripId = toStripId;
	    this.stripType = stripType;
	    this.userId = userId;
	    needWork = true;
	}

    /**
     * Queues a page load: a non-zero startStripId makes loadWallData report under
     * GET_WALL_PROCESS_APPEND, e.g. startStripId 120 with count 20 sends start_strip_id=120 and
     * count=20 and is reported as appended.
     */
    public void startConnection(int id, int startStripId,
            int count, String stripType, String userId) {
        connectionId = id;
        this.startStripId = startStripId;
        this.count = count;
        this.stripType = stripType;
        this.userId = userId;
        needWork = true;
    }

    /**
     * Endless poll loop on the worker thread: it checks needWork every 500 ms and runs at most one
     * job per pass, so a job queued while another runs waits until that one returns. A job method
     * that sets needWork itself is picked up on the next pass.
     */
    @Override
	public void run() {
		for (;;) {
			if(needWork){
				// Cleared before dispatch so that the job can queue a follow-up by setting it
				// again.
				needWork = false;
				switch(connectionId){
				case LOGIN_PROCESS:
					// Reset before the call so that a chaining method's new connectionId is not
					// overwritten afterwards.
					connectionId = NON_PROCESS;
					login();
					break;
				case REGISTRATION_PROCESS:
					connectionId = NON_PROCESS;
					registration();
					break;
				case GET_WALL_PROCESS:
					connectionId = NON_PROCESS;
					loadWallData();
					break;
				case POST_SOCIAL_PROCESS:
					connectionId = NON_PROCESS;
					SNAuthorization();
					break;
				case CHEK_AUTHORIZATION_PROCESS:
					connectionId = NON_PROCESS;
					checkAuthorization();
					break;
				case POST_DELETE_SOC_NET:
					connectionId = NON_PROCESS;
					postToCancelSocNetworks();
					break;
				case POST_MUST_POST_SOC_NET:
					connectionId = NON_PROCESS;
					Log.i("NetworkConnection", "postMustPostSocNetworks   from run");
					postMustPostSocNetworks();
					break;
				case FULL_LOGOUT:
					// Leaves connectionId at FULL_LOGOUT; the cookie is read at dispatch time.
					fullLogout(AppApplication.getInstance().getCookie());
					break;
				case ADD_SN_ENTRY:
					connectionId = NON_PROCESS;
					addSNEntry();
					break;
				case DELETE_SN_ENTRY:
					connectionId = NON_PROCESS;
					deleteSNEntry();
					break;
				case DELETE_ENTRY:
					connectionId = NON_PROCESS;
					deleteEntry();
					break;
				case LIKE_ACTION:
					connectionId = NON_PROCESS;
					likeAction();
					break;
				case DISLIKE_ACTION:
					connectionId = NON_PROCESS;
					dislikeAction();
					break;
				case START_WEBCASTING:
					connectionId = NON_PROCESS;
					startWebcasting();
					break;
				case TRACK_EVENT: 
					connectionId = NON_PROCESS;
					trackEvent();
					break;
				case GET_COMMENTS_DETAILS:
					connectionId = NON_PROCESS;
					getCommentsDetailsAction();
					break;
				case POST_COMMENT:
					connectionId = NON_PROCESS;
					postCommentAction();
					break;
				case GET_ENTRY_DETAILS:
					connectionId = NON_PROCESS;
					getEntryDetailsAction();
					break;
				case NetworkConnection.CHANGE_SETTINGS: 
				{
					// Passes the pending settings fields; changeSettings resets them in its
					// finally block, and connectionId stays CHANGE_SETTINGS.
					changeSettings(image, name, password, notifyPost, notifyLikes, notifyComments, notifyWebcastings, privacyDefault, geolocOff);							
				}
				break;
				}
			}
			try {
				// The sleep also delays chained jobs by up to 500 ms.
				Thread.sleep(500);
			} catch (Exception e) {
			}			
		}
		
	}
	
	public boolean isLoginComplite() {
		return loginComplite;
	}
	
	/**
	 * Analytics call with 10 s timeouts, shorter than the 60 s used elsewhere. It sends device,
	 * OS, app version and locale data with event_name, never reads the reply and reports nothing
	 * to listeners; every failure except an encoding one is ignored silently.
	 */
	public void trackEvent(){
		HttpClient httpclient = new DefaultHttpClient();
		HttpParams httpParams = httpclient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
		HttpConnectionParams.setSoTimeout(httpParams, 10000);
		HttpPost httppost = new HttpPost("https://app.example/api2/event");
		httppost.setHeader("Cookie", AppApplication.getInstance().getCookie());
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(7);
		nameValuePairs.add(new BasicNameValuePair("device_id", AppMetaData.getDeviceId()));
		nameValuePairs.add(new BasicNameValuePair("os_id", AppMetaData.getAndroidId()));
		nameValuePairs.add(new BasicNameValuePair("version", AppMetaData.getAppVersion()));
		nameValuePairs.add(new BasicNameValuePair("platform", "ANDROID"));	
		nameValuePairs.add(new BasicNameValuePair("event", event_name));		
		nameValuePairs.add(new BasicNameValuePair("os_version", AppMetaData.getAndroidVersion()));
		nameValuePairs.add(new BasicNameValuePair("app_locale", AppMetaData.getAppLocale()));
		Log.v("#######!!!!!!######", "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd: " + event_name);

		try {
	        // UTF-8 keeps non-ASCII event names and locale text intact in the form body.
	        UrlEncodedFormEntity form = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
	        httppost.setEntity(form);		
	        HttpResponse response = httpclient.execute(httppost);
	        new BufferedReader(
					new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (Exception e) {

		}
		
	}
	
	/**
	 * Posts the logout with the cookie passed in rather than reading the stored one, logs the
	 * first reply line, and closes the progress dialog if one is set. It does not clear the stored
	 * cookie or notify listeners.
	 */
	public void fullLogout(String cookie){
		Log.i(TAG, "fullLogout()   1");
		try{
			HttpClient httpclient = new DefaultHttpClient();
			HttpParams httpParams = httpclient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 60000);
			HttpConnectionParams.setSoTimeout(httpParams, 60000);
			HttpPost httppost = new HttpPost("https://app.example/api2/logout");
	
			
			try{
				httppost.setHeader("Cookie", cookie);	
				Log.i(TAG, "fullLogout()   ");
		        HttpResponse response = httpclient.execute(httppost);

		        BufferedReader reader = new BufferedReader(
						new InputStreamReader(response.getEntity().getContent(), "UTF-8"));

		        String json = reader.readLine();
		        Log.i(TAG, "!!!fullLogout() :  " + json);
			} catch(Exception ex) {
				Log.i(TAG, "fullLogout() error:  " + ex);
			}
		} catch(Exception ex) {
			Log.i(TAG, "postToCancelSocNetworks  " + ex);
		}
		
		// view has to be set whenever progressDialog is, since the close is posted through it.
		if(progressDialog != null){
			view.post(new CloserProgressDialog());
		}		

		
	}

	/**
	 * True while a poll is running; a call that finds it true returns at once.
	 */
	boolean checked_sn_status = false;
	/**
	 * Runs on the worker thread and blocks it: no other job starts until the loop ends, which
	 * takes at least one request and one 5 s sleep.
	 */
	public void checkSnStatus(){

		// The !checked_sn_status half of the loop condition forces the first pass even when
		// canBeDown() is already true; after that only canBeDown() ends the loop, and a null
		// wallItem skips it entirely.
		if(!checked_sn_status){
			// polls the post statuses every 5 seconds until the item can be taken down
			while(wallItem != null && (!wallItem.canBeDown() || !checked_sn_status)){
        		checked_sn_status = true;
        		Log.i(TAG, "!!!checkSnStatus()    started");
        		try{
        			HttpClient httpclient = new DefaultHttpClient();
        			HttpParams httpParams = httpclient.getParams();
        			HttpConnectionParams.setConnectionTimeout(httpParams, 60000);
        			HttpConnectionParams.setSoTimeout(httpParams, 60000);
        			HttpPost httppost = new HttpPost("https://app.example/api2/check-poststatus");
        	
        			
        			try{
        				httppost.setHeader("Cookie", AppApplication.getInstance().getCookie());	
        		        MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        		        // The entry is named by its strip id as a multipart text part.
        		        entity.addPart("stripId", new StringBody(wallItem.getStrip_id()));   
        		        httppost.setEntity(entity);
        		        HttpResponse response = httpclient.execute(httppost);
        		        BufferedReader reader = new BufferedReader(
        						new InputStreamReader(response.getEntity().getContent(), "UTF-8"));

        		        String json = reader.readLine();
        		        Log.i(TAG, "!!!TAG  check status:  " + json);
        						        
        				// A missing reply key throws into the inner catch, which logs it; the 5 s
        				// sleep still follows and the loop tries again.
        				JSONObject jData = new JSONObject(json);
        				boolean success = jData.getBoolean("success");
        				String errorMessage = (String)jData.get("errorMessage");
        				int errorCode = jData.getInt("errorCode");
        				
        				Log.i(TAG, "checkStatus!!!success:  " + success);
        				Log.i(TAG, "checkStatus!!!errorMessage:  " + errorMessage);
        				Log.i(TAG, "checkStatus!!!errorCode:  " + errorCode);
        					if(success){
            					JSONObject ld = jData.getJSONObject("data");
            					final JSONArray arr = ld.getJSONArray("statuses");
            					// Applies the statuses to the item in every cache through a
            					// modifier callback; each status entry names its network by code,
            					// and a code outside the five is skipped.
            					WallItemCache.saveForAllCaches(wallItem, new WallItemCache.ModifyItem() {

									@Override
									public WallItem modifiedItem(WallItem item) {
		            					for(int i = 0; i < arr.length(); i++){
		            						// A malformed status entry is skipped without stopping
		            						// the others.
		            						try {
												JSONObject it = arr.getJSONObject(i);
												String sn = it.getString("socNet");
												int stat = it.getInt("status");
												if(sn.equals("vk")){
													item.setStatusVk(stat);
												}
												if(sn.equals("fc")){
													item.setStatusFc(stat);
												}if(sn.equals("tw")){
													item.setStatusTw(stat);
												}if(sn.equals("lj")){
													item.setStatusLj(stat);
												}if(sn.equals("od")){
													item.setStatusOd(stat);
												}
											} catch (Exception e) {
											}

		            						
		            					}										
										return item;
									}
            						
            					});

            					Log.i(TAG, "soc statuses:  " + wallItem.getStatusFc() + " : " + wallItem.getStatusVk() + " : " +
            							wallItem.getStatusTw() + " : " + wallItem.getStatusLj() + " : " + wallItem.getStatusOd());
            					
            					
        					}       				        				
        			} catch(Exception ex){
        				Log.i(TAG, "Error check status:  " + ex);
        			}	
        			// Runs after both success and failure, so a failing server is polled every 5 s
        			// as well.
        			Thread.sleep(5000);
        		} catch(Exception e) {
        			Log.i(TAG, "Error check status soc add:  " + e);
        		}
			} 
			// Reset after the loop so that a later call can poll again.
			checked_sn_status = false;			
		}
		
	}	
	
	/**
	 * Deletes wallItem's entry on the server. Failure shows a message titled from the error code,
	 * or with the generic error title when the request itself failed; success hands the cache
	 * removal to deleteHandler. The progress dialog is closed in both cases.
	 */
	public void deleteEntry(){
		Log.i(TAG, "deleteEntry   1");
		
		String resultString = null;
		String titleString = null;
		try{
			HttpClient httpclient = new DefaultHttpClient();
			HttpParams httpParams = httpclient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 60000);
			HttpConnectionParams.setSoTimeout(httpParams, 60000);
			HttpPost httppost = new HttpPost("https://app.example/api2/drop-entry");
	
			
			try{
				httppost.setHeader("Cookie", AppApplication.getInstance().getCookie());
		        Log.i(TAG, "deleteEntry   2  " + wallItem.getStrip_id());
		        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		        nameValuePairs.add(new BasicNameValuePair("entry_id", wallItem.getStrip_id()));

		        Log.i(TAG, "deleteEntry   3");
		        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		        
		        HttpResponse response = httpclient.execute(httppost);
		        BufferedReader reader = new BufferedReader(
						new InputStreamReader(response.getEntity().getContent(), "UTF-8"));

		        String json = reader.readLine();
		        Log.i(TAG, "deleteEntry   4  " + json);
						        
				JSONObject jData = new JSONObject(json);
				boolean success = jData.getBoolean("success");
				
				// errorCode and errorMessage are required keys; a reply without them throws and is
				// shown as a network error.
				int errorCode = jData.getInt("errorCode");
				String errorMessage = (String)jData.get("errorMessage");
				if(!success){
					titleString = AppApplication.getInstance().getApiError(errorCode);
					resultString = errorMessage;
				}

				
				Log.i(TAG, "!!!deleteEntry :  " + json);
			} catch(Exception e) {
				// Any failure while sending or parsing becomes the generic network error text with
				// the default title.
				resultString = AppApplication.getInstance().getString(R.string.network_error);
				Log.i(TAG, "deleteEntry error:  " + e);
			}
		} catch(Exception ex) {
			resultString = AppApplication.getInstance().getString(R.string.network_error);
			Log.i(TAG, "deleteEntry  " + ex);
		}

		Log.i(TAG, "deleteEntry   5  " + view);
		// OnlyCloserProgressDialog dismisses from its own thread as soon as it is constructed, and
		// again on the view's thread through this post.
		view.post(new OnlyCloserProgressDialog());
		Log.i(TAG, "deleteEntry   6  " + resultString);
		
		if(resultString != null){
			if(titleString != null){
				view.post(new ShowMessage(titleString, resultString, activity));	
			} else {
				view.post(new ShowMessage(activity.getString(R.string.error), resultString, activity));	
			}
		} else {
			Log.i(TAG, "deleteEntry   7  ");
			// The cache change goes through deleteHandler so it runs on the thread that built this
			// object rather than on the worker.
			deleteHandler.sendEmptyMessage(0);
		}
		
	}
	
	
	/**
	 * Bound, like handler, to the constructing thread's Looper; it removes wallItem, read when the
	 * message is handled, from the cache for type "ME".
	 */
	private Handler deleteHandler = new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			
			WallItemCache.getCacheForType("ME").removeItem(wallItem);
					
		};
	};	

	
	/**
	 * Fetches likes and comments for stripId, asking for gzip. On success the raw JSON goes to the
	 * DetailActivity through ViewComments; on any failure nothing is shown and the outcome only
	 * reaches the log.
	 */
	public void getCommentsDetailsAction(){
		Log.i(TAG, "get-entry-likescomments   1");
		
		String resultString = null;
		try{
			HttpClient httpclient = new DefaultHttpClient();
			HttpParams httpParams = httpclient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 60000);
			HttpConnectionParams.setSoTimeout(httpParams, 60000);
			HttpPost httppost = new HttpPost("https://app.example/api2/get-entry-likescomments");
	
			
			try{
				httppost.setHeader("Cookie", AppApplication.getInstance().getCookie());
		        Log.i(TAG, "get-entry-likescomments   2  " + stripId);
		        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		        nameValuePairs.add(new BasicNameValuePair("entry_id", stripId));

		        Log.i(TAG, "get-entry-likescomments   3");
		        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		        // Advertising gzip lets the server compress the reply; the Content-Encoding check
		        // below decides whether to unpack it.
		        httppost.addHeader("Accept-Encoding", "gzip");
		        HttpResponse response = httpclient.execute(httppost);
		        
		        String json=null;
                try {

                        InputStream instream = response.getEntity().getContent();

                        // Only a gzip Content-Encoding is unpacked; without the header, or with
                        // any other value, the body is read as it is.
                        if (response.containsHeader("Content-Encoding")) {
                                Header contentEncoding = response.getFirstHeader("Content-Encoding");
                                if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                                        instream = new GZIPInputStream(instream);
                                }

                        } 

                        // The whole body, plain or unpacked, is read from the stream taken above; the
                        // entity gives its content only once.
                        json = EntityUtils.toString(new InputStreamEntity(instream, -1), "UTF-8");


                } catch (ParseException e) {
                        // An empty string makes the JSONObject below throw, so a read failure ends
                        // in the outer catch and is only logged.
                        json = "";
                }
                catch (IOException e){
                        json="";
                }
                catch (NullPointerException npe){
                        json="";
                } catch(OutOfMemoryError e){
                	json="";
                }

				Log.e("DetailActivity", "@@@@@@@@COMMENTS RESP: "+json);
				Log.e("DetailActivity", "Refresh comments end http request");
		        
				
		        Log.i(TAG, "get-entry-likescomments   4  " + json);
						        
				JSONObject jData = new JSONObject(json);
				boolean success = jData.getBoolean("success");
				
				int errorCode = jData.getInt("errorCode");
				String errorMessage = (String)jData.get("errorMessage");
				if(!success){
					// The mapped error title is not used here; only errorMessage is kept, and it
					// is only logged.
					AppApplication.getInstance().getApiError(errorCode);
					resultString = errorMessage;
				}else {
					// The cast needs activity to be a DetailActivity; otherwise it throws and the
					// failure is only logged.
					view.post(new ViewComments(json, (DetailActivity)activity));
				}

				
				Log.i(TAG, "!!!get-entry-likescomments :  " + json);
			} catch(Exception e) {
				Log.i(TAG, "get-entry-likescomments error:  " + e);
			}
		} catch(Exception ex) {
			Log.i(TAG, "get-entry-likescomments  " + ex);
		}

		Log.i(TAG, "get-entry-likescomments   5  " + view);

		
		Log.i(TAG, "get-entry-likescomments   6  " + resultString);
		
		if(resultString == null){
			Log.i(TAG, "get-entry-likescomments   7  ");
		}
		
	}	

	/**
	 * Loads one entry by sending stripId as both the start and the end strip bound to the wall
	 * endpoint, with gzip. Error code 5 also starts an AuthCheckerTask, but unlike loadWallData
	 * the reply is still handled afterwards. Success goes to the DetailActivity through
	 * ViewDetail; failures are only logged.
	 */
	@SuppressLint("NewApi")
	public void getEntryDetailsAction(){
		Log.i(TAG, "get-entry-details   1");

		String resultString = null;
		try{
			HttpClient httpclient = new DefaultHttpClient();
			HttpParams httpParams = httpclient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 60000);
			HttpConnectionParams.setSoTimeout(httpParams, 60000);
			HttpPost httppost = new HttpPost("https://app.example/api2/get-stripall");
	
			
			try{
				httppost.setHeader("Cookie", AppApplication.getInstance().getCookie());
		        Log.i(TAG, "get-entry-details   2  " + stripId);
		        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			      nameValuePairs.add(new BasicNameValuePair("start_strip_id", stripId));
			      nameValuePairs.add(new BasicNameValuePair("to_strip_id", stripId));

		        Log.i(TAG, "get-entry-details   3");
		        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		        httppost.addHeader("Accept-Encoding", "gzip");
		        HttpResponse response = httpclient.execute(httppost);
		        
		        String json=null;
                try {

                        InputStream instream = response.getEntity().getContent();

                        if (response.containsHeader("Content-Encoding")) {
                                Header contentEncoding = response.getFirstHeader("Content-Encoding");
                                if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                                        instream = new GZIPInputStream(instream);
                                }

                        } 

                        // The whole body, plain or unpacked, is read from the stream taken above; the
                        // entity gives its content only once.
                        json = EntityUtils.toString(new InputStreamEntity(instream, -1), "UTF-8");


                } catch (ParseException e) {
                        json = "";
                }
                catch (IOException e){
                        json="";
                }
                catch (NullPointerException npe){
                        json="";
                }  catch(OutOfMemoryError e){
                	json="";
                }

				Log.e("DetailActivity", "Refresh details end http request");
		        
				
		        Log.i(TAG, "get-entry-details   4  " + json);
						        
				JSONObject jData = new JSONObject(json);
				boolean success = jData.getBoolean("success");
				
				int errorCode = jData.getInt("errorCode");
				
				// From HONEYCOMB on, execute() runs tasks one at a time on a shared serial
				// executor, so executeOnExecutor with THREAD_POOL_EXECUTOR is used there to run
				// the task alongside others; older releases use execute().
				if(errorCode == 5){
					AuthCheckerTask task  = new AuthCheckerTask();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
					} else {
					    task.execute(new Void[0]);
					}
				}
				
				
				String errorMessage = (String)jData.get("errorMessage");
				if(!success){
					AppApplication.getInstance().getApiError(errorCode);
					resultString = errorMessage;
				}else {
					view.post(new ViewDetail(json, (DetailActivity) activity));
				}

				
				Log.i(TAG, "!!!get-entry-details :  " + json);
			} catch(Exception e) {
				Log.i(TAG, "get-entry-details error:  " + e);
			}
		} catch(Exception ex) {
			Log.i(TAG, "get-entry-details  " + ex);
		}

		Log.i(TAG, "get-entry-details   5  " + view);

		
		Log.i(TAG, "get-entry-details   6  " + resultString);
		
		if(resultString == null){
			Log.i(TAG, "get-entry-details   7  ");
		}
		
	}
	
	/**
	 * Hands the details JSON to the activity on the view's thread. It does nothing if the activity
	 * is null or finishing, because the post may run after the screen has closed.
	 */
	public class ViewDetail implements Runnable {

		String json;
		DetailActivity act;
		public ViewDetail(String json, DetailActivity act){
			this.json = json;
			this.act = act;
		}
		
		@Override
		public void run() {
			if(act == null || act.isFinishing()){
				return;
			}
			act.showDetailFromJson(json);
		}
		
	}
	
	/**
	 * Same as ViewDetail, for the likes and comments JSON.
	 */
	public class ViewComments implements Runnable {

		String json;
		DetailActivity act;
		public ViewComments(String json, DetailActivity act){
			this.json = json;
			this.act = act;
		}
		
		@Override
		public void run() {
			if(act == null || act.isFinishing()){
				return;
			}
			
			act.showCommentsFromJson(json);
		}
		
	}	
	
	/**
	 * Posts commentText on stripId, optionally as a reply to replyCommentId, with a UTF-8 form so
	 * non-ASCII text survives. Success is only logged; failures show a message through
	 * handler.post, which works even when view is null.
	 */
	public void postCommentAction(){
		Log.i(TAG, "post-comment   1");
		
		String resultString = null;
		String titleString = null;
		try{
			HttpClient httpclient = new DefaultHttpClient();
			HttpParams httpParams = httpclient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 60000);
			HttpConnectionParams.setSoTimeout(httpParams, 60000);
			HttpPost httppost = new HttpPost("https://app.example/api2/post-comment");
	
			
			try{
				httppost.setHeader("Cookie", AppApplication.getInstance().getCookie());
		        Log.i(TAG, "post-comment   2  " + stripId);
		        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		        nameValuePairs.add(new BasicNameValuePair("post_id", stripId));
		        nameValuePairs.add(new BasicNameValuePair("comment_text", commentText));
		        nameValuePairs.add(new BasicNameValuePair("reply_to_id", replyCommentId));

		        Log.i(TAG, "post-comment   3");
		        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
		        
		        HttpResponse response = httpclient.execute(httppost);
		        BufferedReader reader = new BufferedReader(
						new InputStreamReader(response.getEntity().getContent(), "UTF-8"));

		        String json = reader.readLine();
		        Log.i(TAG, "post-comment   4  " + json);
						        
				JSONObject jData = new JSONObject(json);
				boolean success = jData.getBoolean("success");
				
				int errorCode = jData.getInt("errorCode");
				String errorMessage = (String)jData.get("errorMessage");
				if(!success){
					titleString = AppApplication.getInstance().getApiError(errorCode);
					resultString = errorMessage;
				}

				
				Log.i(TAG, "!!!post-comment :  " + json);
			} catch(Exception e) {
				// Transport and parse failures become the generic network error with the default
				// title.
				resultString = AppApplication.getInstance().getString(R.string.network_error);
				Log.i(TAG, "post-comment error:  " + e);
			}
		} catch(Exception ex) {
			resultString = AppApplication.getInstance().getString(R.string.network_error);
			Log.i(TAG, "post-comment  " + ex);
		}

		Log.i(TAG, "post-comment   5  " + view);

		
		Log.i(TAG, "get-entry-likescomments   6  " + resultString);
		
		if(resultString == null){
			Log.i(TAG, "post-comment   7  ");
		} else if(activity != null && !activity.isFinishing()){
			// The comment is already shown on the screen, so the user is told it was not posted.
			handler.post(new ShowMessage(titleString != null ? titleString : activity.getString(R.string.error), resultString, activity));
		}
		
	}	
	
	/**
	 * Asks the server to drop wallItem's entry from the networks in soc_nets_dell. On success the
	 * matching local status is set to 0; then the pending field is cleared and checkSnStatus
	 * blocks the worker until the item can be taken down.
	 */
	public void deleteSNEntry(){
		Log.i(TAG, "deleteSNEntry   1");
		
		try{
			HttpClient httpclient = new DefaultHttpClient();
			HttpParams httpParams = httpclient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 60000);
			HttpConnectionParams.setSoTimeout(httpParams, 60000);
			HttpPost httppost = new HttpPost("https://app.example/api2/sn-drop-entry");
	
			
			try{
				httppost.setHeader("Cookie", AppApplication.getInstance().getCookie());
				Log.i(TAG, "deleteSNEntry   " + soc_nets_dell + "    " + mustPost );
		        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		        nameValuePairs.add(new BasicNameValuePair("entry_id", wallItem.getStrip_id()));
		        nameValuePairs.add(new BasicNameValuePair("soc_nets", soc_nets_dell));

		        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		        
		        HttpResponse response = httpclient.execute(httppost);
		        BufferedReader reader = new BufferedReader(
						new InputStreamReader(response.getEntity().getContent(), "UTF-8"));

		        String json = reader.readLine();
						        
				JSONObject jData = new JSONObject(json);
				boolean success = jData.getBoolean("success");
				
				int errorCode = jData.getInt("errorCode");
				String errorMessage = (String)jData.get("errorMessage");
				if(!success){
					AppApplication.getInstance().getApiError(errorCode);
				} else {
					// The status to clear is chosen by soc_nets, the code from the latest wall-row
					// startConnection, compared exactly; e.g. soc_nets "vk" sets only the vk
					// status to 0.
					if(soc_nets.equals("fc")){
						wallItem.setStatusFc(0);
					}
					if(soc_nets.equals("vk")){
						wallItem.setStatusVk(0);
					}
					if(soc_nets.equals("tw")){
						wallItem.setStatusTw(0);
					}		
					if(soc_nets.equals("lj")){
						wallItem.setStatusLj(0);
					}	
					if(soc_nets.equals("od")){
						wallItem.setStatusOd(0);
					}						
				}
				
				Log.i(TAG, "!!!deleteSNEntry :  " + json);
			} catch(Exception e) {
				Log.i(TAG, "deleteSNEntry error:  " + e);
			}
		} catch(Exception ex) {
			Log.i(TAG, "deleteSNEntry  " + ex);
		}

		soc_nets_dell = null;
		// Also called after a failed request, so the poll runs in every case.
		checkSnStatus();
	}	
	
	/**
	 * Counterpart of deleteSNEntry for adding networks: success sets the matching status to 1. If
	 * a drop is still pending it is queued next and that job does the status poll; otherwise the
	 * poll runs here.
	 */
	public void addSNEntry(){
		Log.i(TAG, "addSNEntry   1");
		
		try{
			HttpClient httpclient = new DefaultHttpClient();
			HttpParams httpParams = httpclient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 60000);
			HttpConnectionParams.setSoTimeout(httpParams, 60000);
			HttpPost httppost = new HttpPost("https://app.example/api2/sn-add-entry");
	
			
			try{
				httppost.setHeader("Cookie", AppApplication.getInstance().getCookie());
				Log.i(TAG, "addSNEntry   " + soc_nets_add + "    " + mustPost);
		        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		        nameValuePairs.add(new BasicNameValuePair("entry_id", wallItem.getStrip_id()));
		        nameValuePairs.add(new BasicNameValuePair("soc_nets", soc_nets_add));

		        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		        
		        HttpResponse response = httpclient.execute(httppost);
		        BufferedReader reader = new BufferedReader(
						new InputStreamReader(response.getEntity().getContent(), "UTF-8"));

		        String json = reader.readLine();
						        
				JSONObject jData = new JSONObject(json);
				boolean success = jData.getBoolean("success");
				
				int errorCode = jData.getInt("errorCode");
				String errorMessage = (String)jData.get("errorMessage");
				if(!success){
					AppApplication.getInstance().getApiError(errorCode);
				} else {
					if(soc_nets.equals("fc")){
						wallItem.setStatusFc(1);
					}
					if(soc_nets.equals("vk")){
						wallItem.setStatusVk(1);
					}
					if(soc_nets.equals("tw")){
						wallItem.setStatusTw(1);
					}	
					if(soc_nets.equals("lj")){
						wallItem.setStatusLj(1);
					}
					if(soc_nets.equals("od")){
						wallItem.setStatusOd(1);
					}						
				}
				
				Log.i(TAG, "!!!addSNEntry :  " + json);
			} catch(Exception e) {
				Log.i(TAG, "addSNEntry error:  " + e);
			}
		} catch(Exception ex) {
			Log.i(TAG, "addSNEntry  " + ex);
		}
		soc_nets_add = null;

		// Setting connectionId and needWork on the worker queues the drop for the next loop pass
		// after this method returns.
		if(soc_nets_dell != null && soc_nets_dell.length() > 0){
			connectionId = DELETE_SN_ENTRY;
			needWork = true;	
		} else {
			checkSnStatus();	

		}

	}	
	
	/**
	 * Sends soc_nets as the allowed or not-allowed posting list, chosen by mustPost. The reply is
	 * only logged; nothing reaches listeners or the UI.
	 */
	public void postMustPostSocNetworks(){
		Log.i(TAG, "postMustPostSocNetworks   1");
		
		try{
			HttpClient httpclient = new DefaultHttpClient();
			HttpParams httpParams = httpclient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 60000);
			HttpConnectionParams.setSoTimeout(httpParams, 60000);
			HttpPost httppost = new HttpPost("https://app.example/api2/sn-setpostingflag");
	
			
			try{
				httppost.setHeader("Cookie", AppApplication.getInstance().getCookie());
				Log.i(TAG, "postMustPostSocNetworks   " + soc_nets + "    " + mustPost);
		        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		        if(mustPost == 1){
		        	nameValuePairs.add(new BasicNameValuePair("soc_nets_alowed", soc_nets));
		        } else {
		        	nameValuePairs.add(new BasicNameValuePair("soc_nets_not_alowed", soc_nets));
		        }
		        

		        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		        
		        HttpResponse response = httpclient.execute(httppost);
		        BufferedReader reader = new BufferedReader(
						new InputStreamReader(response.getEntity().getContent(), "UTF-8"));

		        String json = reader.readLine();
						        
			
				
				Log.i(TAG, "!!!postToCancelSocNetworks :  " + json);
			} catch(Exception e) {
				Log.i(TAG, "postToCancelSocNetworks error:  " + e);
			}
		} catch(Exception ex) {
			Log.i(TAG, "postToCancelSocNetworks  " + ex);
		}
		
	}	
	
	/**
	 * Signs the user out of the network in soc_nets. On failure it shows the error when view is
	 * set; on success it blanks the stored user name for the matching code and clears soc_nets.
	 */
	public void postToCancelSocNetworks(){
		String resultString = null;
		String titleString = null;
		try{
			HttpClient httpclient = new DefaultHttpClient();
			HttpParams httpParams = httpclient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 60000);
			HttpConnectionParams.setSoTimeout(httpParams, 60000);
			HttpPost httppost = new HttpPost("https://app.example/api2/sn-logout");
	
			
			try{
				httppost.setHeader("Cookie", AppApplication.getInstance().getCookie());
				Log.i(TAG, "DpostToCancelSocNetworks   " + soc_nets);
		        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		        nameValuePairs.add(new BasicNameValuePair("soc_nets", soc_nets));

		        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		        
		        HttpResponse response = httpclient.execute(httppost);
		        BufferedReader reader = new BufferedReader(
						new InputStreamReader(response.getEntity().getContent(), "UTF-8"));

		        String json = reader.readLine();
				Log.i(TAG, "!!!postToCancelSocNetworks :  " + json);
						        
				JSONObject jData = new JSONObject(json);
				boolean success = jData.getBoolean("success");
				
				String errorMessage = (String)jData.get("errorMessage");
				int errorCode = jData.getInt("errorCode");
				if(!success){
					titleString= AppApplication.getInstance().getApiError(errorCode);			
					resultString = errorMessage;			
				}
			} catch(Exception e) {
				Log.i(TAG, "postToCancelSocNetworks error:  " + e);
				resultString = AppApplication.getInstance().getString(R.string.network_error);
			}
		} catch(Exception ex) {
			Log.i(TAG, "postToCancelSocNetworks  " + ex);
			// Failures while setting up the client get a prefixed version of the network error
			// text.
			resultString = "Network errr: " + AppApplication.getInstance().getString(R.string.network_error);
		}
		
		if(progressDialog != null){
			view.post(new OnlyCloserProgressDialog());
		}
		Log.i(TAG, "!!!postToCancelSocNetworks   resultString :  " + resultString);
		
		if(resultString != null){
		
				// Without a view the error is only logged.
				if(view != null){
					if(titleString != null){
						view.post(new ShowMessage(titleString, resultString, activity));	
					} else {
						view.post(new ShowMessage(activity.getString(R.string.error), resultString, activity));	
					}
				}
			
		}else{
			// At most one code branch runs; a value equal to none of the five codes clears no name
			// but still resets soc_nets.
			if(soc_nets.equals("fc")){
				AppApplication.getInstance().saveFCUserName("");
			}else if(soc_nets.equals("vk")){
				AppApplication.getInstance().saveVKUserName("");
			}else if(soc_nets.equals("tw")){
				AppApplication.getInstance().saveTWUserName("");
			}else if(soc_nets.equals("lj")){
				AppApplication.getInstance().saveLJUserName("");
			}else if(soc_nets.equals("od")){
				AppApplication.getInstance().saveODUserName("");
			}
			soc_nets = null;
		}
		
	}	
	
	/**
	 * Loads a page of wall entries and reports it to listeners: an ArrayList of WallItem under
	 * GET_WALL_PROCESS, or under GET_WALL_PROCESS_APPEND when startStripId was non-zero, and error
	 * text always under GET_WALL_PROCESS.
	 */
	@SuppressLint("NewApi")
	public void loadWallData(){
    	Log.e(TAG, "Start Wall load method");
    	String resultString = null;
    	// Taken before the paging fields are reset below, so the report id still matches this
    	// request.
    	Boolean isAppending = startStripId != 0;
		try{
			Log.e(TAG, "First try block Wall load method");
			HttpClient httpclient = new DefaultHttpClient();
			HttpParams httpParams = httpclient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 60000);
			HttpConnectionParams.setSoTimeout(httpParams, 60000);
			HttpPost httppost = new HttpPost("https://app.example/api2/get-stripall");
	
			try{
				Log.e(TAG, "Second try block Wall load method");
				httppost.setHeader("Cookie", AppApplication.getInstance().getCookie());
	            // With no bounds, count or type set, the request goes out without a form body.
	            if(toStripId != 0 || startStripId != 0 || count > 0 || stripType != null){
		            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		            if(toStripId != 0)
		                nameValuePairs.add(new BasicNameValuePair("to_strip_id", String.valueOf(toStripId)));
		            if(startStripId != 0)
		                nameValuePairs.add(new BasicNameValuePair("start_strip_id", String.valueOf(startStripId)));
		            if(count > 0)
		                nameValuePairs.add(new BasicNameValuePair("count", String.valueOf(count)));
		            if(stripType != null)
		                nameValuePairs.add(new BasicNameValuePair("strip_type", "CHANNELS".equals(stripType) ? "TOP_COUNT" : stripType));
		            
		            // user_id is sent only for the "USER" type and only when userId is set.
		            if(stripType != null && stripType.equals("USER") && userId != null){
		                nameValuePairs.add(new BasicNameValuePair("user_id", userId));        
		            }
	
			        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		            // A form entity can be read more than once, so logging it here leaves the body
		            // intact for the request.
		            Log.d(TAG, EntityUtils.toString(httppost.getEntity()));
	
		            // Paging inputs are single-use; stripType is kept for later loads.
		            toStripId = 0;
		            startStripId = 0;
		            count = 0;
		            userId = null;
	            }
		        
	            Log.e(TAG, "Before strip request");
	            httppost.addHeader("Accept-Encoding", "gzip");
	            HttpResponse response = httpclient.execute(httppost);
	  
	            String json=null;
	   
	            try {
	
	                    InputStream instream = response.getEntity().getContent();
	
	                    if (response.containsHeader("Content-Encoding")) {
	                            Header contentEncoding = response.getFirstHeader("Content-Encoding");
	                            if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
	                                    instream = new GZIPInputStream(instream);
	                            }
	
	                    } 
	
	                    // The whole body, plain or unpacked, is read from the stream taken above; the
	                    // entity gives its content only once.
	                    json = EntityUtils.toString(new InputStreamEntity(instream, -1), "UTF-8");
	
	
	            } catch (ParseException e) {
	                    json = "";
	            }
	            catch (IOException e){
	                    json="";
	            }
	            catch (NullPointerException npe){
	                    json="";
	            } catch(OutOfMemoryError e){
	            	json="";
	            }
	            Log.e(TAG, "After strip request");
	            
	
		        
	            Log.e(TAG, "After strip request readln");
		        
				Log.i(TAG, "LoadWallTask.doInBackground :  " + json);
						        
				JSONObject jData = new JSONObject(json);
				boolean success = jData.getBoolean("success");
				
				int errorCode = jData.getInt("errorCode");
				
				// Error code 5 starts the AuthCheckerTask, reports the network error once and
				// returns, skipping the entry parsing and the final error report.
				if(errorCode == 5){
					AuthCheckerTask task  = new AuthCheckerTask();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
					} else {
					    task.execute(new Void[0]);
					}
					resultString = AppApplication.getInstance().getString(R.string.network_error);
					Message msg = Message.obtain(handler, RESPONSE_ERROR, GET_WALL_PROCESS, -1, resultString);
					handler.sendMessage(msg);
					return;
				}
				
				String errorMessage = (String)jData.get("errorMessage");
					// Entries are parsed before success is checked, so a reply with success false
					// but a valid entries array yields a success report followed by an error
					// report. Every listed key is required; one missing key in any entry fails the
					// whole page as a network error.
					JSONObject item = jData.getJSONObject("data");
					JSONArray arr = item.getJSONArray("entries");
					ArrayList<WallItem> result = new ArrayList<WallItem>();
					for(int i = 0; i < arr.length(); i++){
						JSONObject it = arr.getJSONObject(i);
						
						WallItem wallItem = new WallItem();
						wallItem.setCommented_by_me(it.getInt("commented_by_me"));
						wallItem.setCommets_count(it.getInt("commets_count"));
						wallItem.setLiked_by_me(it.getInt("liked_by_me"));
						wallItem.setLikes_count(it.getInt("likes_count"));
						wallItem.setLikes_string(it.getString("likes_string"));
						wallItem.setHash_tags(it.getJSONArray("tags").toString());
						wallItem.setComments_string(it.getString("comments_string"));
						wallItem.setComments_full_string(it.getString("comments_full_string"));
						wallItem.setEntry_time(it.getLong("entry_time"));
						// Age in seconds: the current epoch second minus entry_time, e.g. now
						// 10,600 and entry_time 10,000 give 600.
						long postTime=new GregorianCalendar().getTimeInMillis() / 1000;
						postTime = postTime - wallItem.getEntry_time();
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
						result.add(wallItem);
					}
					Message msg;
					// The report id depends only on whether a start bound was sent, not on the
					// reply.
					if(isAppending){
						msg = Message.obtain(handler, RESPONSE_SUCCESS, GET_WALL_PROCESS_APPEND, -1, result);
					} else {
						msg = Message.obtain(handler, RESPONSE_SUCCESS, GET_WALL_PROCESS, -1, result);
					}
					handler.sendMessage(msg);
					if(!success){
						AppApplication.getInstance().getApiError(errorCode);
						resultString = errorMessage;
					}			

				
				
			} catch(OutOfMemoryError e){
				// An OutOfMemoryError while building a large page is reported as the network error
				// as well.
				resultString = AppApplication.getInstance().getString(R.string.network_error);
				Log.e(TAG, "LoadWallTask.doInBackground error:  ", e);				
			} catch(Exception e) {
				resultString = AppApplication.getInstance().getString(R.string.network_error);
				Log.i(TAG, "LoadWallTask.doInBackground error:  " + e);
			}
			
		} catch(Exception ex) {
			resultString = "Network errr: " + AppApplication.getInstance().getString(R.string.network_error);
			Log.i(TAG, "LoadWallTask.doInBackground:  " + ex);
		}	
		// Reached on any failure except error code 5, which returned earlier.
		if(resultString != null){
			Message msg = Message.obtain(handler, RESPONSE_ERROR, GET_WALL_PROCESS, -1, resultString);
			handler.sendMessage(msg);
		}	  
	}
	
	/**
	 * Creates a webcasting with the trimmed comment from newWebcastingData. Success reports the
	 * new id as a String under START_WEBCASTING, e.g. 42 becomes "42"; failures report error text
	 * under the same id.
	 */
	public void startWebcasting(){
		String resultString = null;
		
			try{
				HttpClient httpclient = new DefaultHttpClient();
				HttpParams httpParams = httpclient.getParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, 60000);
				HttpConnectionParams.setSoTimeout(httpParams, 60000);
				HttpPost httppost = new HttpPost("https://app.example/api2/add-webcasting");
						
				try{
					httppost.setHeader("Cookie", AppApplication.getInstance().getCookie());
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
					// Throws when no NewWebcastingData was stored, which surfaces as the network
					// error.
					String webcasting_comment = newWebcastingData.getWebcastingComment().trim(); 
					nameValuePairs.add(new BasicNameValuePair("comment", webcasting_comment));
					UrlEncodedFormEntity form = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
			        httppost.setEntity(form);					        

					HttpResponse response = httpclient.execute(httppost);
	
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
	
					String json = reader.readLine();
	
					JSONObject jData = new JSONObject(json);
					boolean success = jData.getBoolean("success");
					
					int errorCode = jData.getInt("errorCode");
					String errorMessage = (String)jData.get("errorMessage");
					
					if(!success){
						AppApplication.getInstance().getApiError(errorCode);
						resultString = errorMessage;
					} else {
						
						JSONObject item = jData.getJSONObject("data");

						int webcastingId = item.getInt("webcastingId");
						Message msg = Message.obtain(handler, RESPONSE_SUCCESS, START_WEBCASTING, -1, ""+webcastingId);
						handler.sendMessage(msg);

					}
					
					
				} catch(Exception e) {
					Log.e(TAG, "Net error:  " + e);
					e.printStackTrace();
					resultString = AppApplication.getInstance().getString(R.string.network_error);
				}			
			} catch(Exception ex) {
				Log.e(TAG, "Net error:  " + ex.getStackTrace());
				resultString = "Network errr: " + AppApplication.getInstance().getString(R.string.network_error);
			}
		
		if(resultString != null){
			Message msg = Message.obtain(handler, RESPONSE_ERROR, START_WEBCASTING, -1, resultString);
			handler.sendMessage(msg);

		}
		
	}
	
	/**
	 * Likes wallItem's entry. The reply is parsed only to be logged; nothing reaches listeners or
	 * the UI, and failures are logged only.
	 */
	public void likeAction(){
		Log.i(TAG, "likeEntry   1");
		
		try{
			HttpClient httpclient = new DefaultHttpClient();
			HttpParams httpParams = httpclient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 60000);
			HttpConnectionParams.setSoTimeout(httpParams, 60000);
			HttpPost httppost = new HttpPost("https://app.example/api2/like-entry");
	
			
			try{
				httppost.setHeader("Cookie", AppApplication.getInstance().getCookie());
		        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		        nameValuePairs.add(new BasicNameValuePair("entry_id", wallItem.getStrip_id()));
		        
		        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		        
		        HttpResponse response = httpclient.execute(httppost);
		        BufferedReader reader = new BufferedReader(
						new InputStreamReader(response.getEntity().getContent(), "UTF-8"));

		        String json = reader.readLine();
						        
				JSONObject jData = new JSONObject(json);
				boolean success = jData.getBoolean("success");
				
				int errorCode = jData.getInt("errorCode");
				String errorMessage = (String)jData.get("errorMessage");
					
				
				Log.i(TAG, "!!!likeEntry :  " + json);
			} catch(Exception e) {
				Log.i(TAG, "likeEntry error:  " + e);
			}
		} catch(Exception ex) {
			Log.i(TAG, "likeEntry  " + ex);
		}
		
	}
	
	/**
	 * Dislike counterpart of likeAction, with the same reporting.
	 */
	public void dislikeAction(){
		Log.i(TAG, "dislikeEntry   1");
		
		try{
			HttpClient httpclient = new DefaultHttpClient();
			HttpParams httpParams = httpclient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 60000);
			HttpConnectionParams.setSoTimeout(httpParams, 60000);
			HttpPost httppost = new HttpPost("https://app.example/api2/dislike-entry");
	
			
			try{
				httppost.setHeader("Cookie", AppApplication.getInstance().getCookie());
		        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		        nameValuePairs.add(new BasicNameValuePair("entry_id", wallItem.getStrip_id()));
		        
		        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		        
		        HttpResponse response = httpclient.execute(httppost);
		        BufferedReader reader = new BufferedReader(
						new InputStreamReader(response.getEntity().getContent(), "UTF-8"));

		        String json = reader.readLine();
						        
				JSONObject jData = new JSONObject(json);
				boolean success = jData.getBoolean("success");
				
				int errorCode = jData.getInt("errorCode");
				String errorMessage = (String)jData.get("errorMessage");
				
				Log.i(TAG, "!!!dislikeEntry :  " + json);
			} catch(Exception e) {
				Log.i(TAG, "dislikeEntry error:  " + e);
			}
		} catch(Exception ex) {
			Log.i(TAG, "dislikeEntry  " + ex);
		}
		
	}	
	

	/**
	 * Registers with email, password and soc_nets, keeping any expiring session cookie from the
	 * reply. Failure closes the dialog and shows the joined server errors with errorMessage as the
	 * title. Success queues the next job: changeSettings when a name or photo was given, otherwise
	 * the authorization check that opens the wall screen.
	 */
	public void registration(){
		String resultString = null;
		String titleString = null;
		try{
			HttpClient httpclient = new DefaultHttpClient();
			HttpParams httpParams = httpclient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 60000);
			HttpConnectionParams.setSoTimeout(httpParams, 60000);
			HttpPost httppost = new HttpPost("https://app.example/api2/registration");

			try{
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("email", email));
				nameValuePairs.add(new BasicNameValuePair("password", password));
				nameValuePairs.add(new BasicNameValuePair("soc_nets", soc_nets));
		        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		        
		        HttpResponse response = httpclient.execute(httppost);

		        Header[] headers = response.getAllHeaders(); 
		        
		        for(int t = 0; t < headers.length; t++){
		            Header h = headers[t];
		            // Only a cookie whose value contains "expires" is kept, cut at the first ';'
		            // and ended with ';'; e.g. "sid=abc; expires=...; path=/" becomes "sid=abc;".
		            // A later matching header replaces an earlier one, and a value with no ';'
		            // throws and is reported as a network error.
		            if(h.getName().startsWith("Set-Cookie") && h.getValue().indexOf("expires") != -1){
		                String cookie = h.getValue();
		                cookie = cookie.substring(0, cookie.indexOf(";")) + ";";        
		                AppApplication.getInstance().setCookie(cookie);
		            }
		        }

		        BufferedReader reader = new BufferedReader(
						new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
		        
		        String json = reader.readLine();

				Log.i(TAG, "Registration request:  " + json);
				ArrayList<String> errors = new ArrayList<String>();
				JSONObject jData = new JSONObject(json);
				boolean success = jData.getBoolean("success");
				String errorMessage = (String)jData.get("errorMessage");
				int errorCode = jData.getInt("errorCode");
				// data.errors is read before success is checked, so a reply without it fails as a
				// network error even when success is true.
				JSONObject item = jData.getJSONObject("data");
				JSONArray jObg = item.getJSONArray("errors");
				for(int i = 0; i < jObg.length(); i++){
					String err = (String) jObg.get(i);
					errors.add(err);
						}					
				if(!success){
					titleString = errorMessage;
					// Each error is followed by a newline, e.g. errors a and b give a, newline, b,
					// newline.
					resultString = "";
					for(String str: errors){
						resultString += (str + "\n");
					}
				}else{
					AppApplication.getInstance().trackEvent("REGISTRATION");
										
				}
				
			} catch(Exception e) {
				resultString = AppApplication.getInstance().getString(R.string.network_error);
				Log.i(TAG, "RegistrationTask.doInBackground error:  " + e);
			}
			
		} catch(Exception ex) {
			resultString = "Network errr: " + AppApplication.getInstance().getString(R.string.network_error);
			Log.i(TAG, "RegistrationTask.doInBackground:  " + ex);			

		}
		
		if(resultString != null){
			if(progressDialog != null){
				view.post(new CloserProgressDialog());
			}
			if(titleString != null){
				view.post(new ShowMessage(titleString, resultString, activity));	
			} else {
				view.post(new ShowMessage(activity.getString(R.string.error), resultString, activity));	
			}
			
		}else{
			// The password field still holds the registered password here, so changeSettings also
			// sends it as new_password.
			if(image != null || (name != null && name.length() > 0)){
				changeNamePhotoAfterRegister = true;
				connectionId = CHANGE_SETTINGS;
			}else{
				connectionId = CHEK_AUTHORIZATION_PROCESS;
				// CLEAR_TOP drops screens above an existing wall screen instead of stacking a new
				// one over them.
				intent = new Intent(activity, TabbedWallActivity.class);	
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);				
			}
			
			needWork = true;					
		}
						
	} 
	
	/**
	 * Signs in with the stored token when one is set, else with email and password, saving the
	 * session cookie as registration does. Failure closes the dialog and shows the mapped error;
	 * success stores the credentials and token, clears the token field and queues the
	 * authorization check with an intent for the wall screen.
	 */
	public void login(){
		
		String url;
		if(token != null && token.length() > 0){
			url = "https://app.example/api2/token-auth";
		}else{
			url = "https://app.example/api2/auth";
		}
		
		String resultString = null;
		String titleString = null;
		try{
			HttpClient httpclient = new DefaultHttpClient();
			HttpParams httpParams = httpclient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 60000);
			HttpConnectionParams.setSoTimeout(httpParams, 60000);
			HttpPost httppost = new HttpPost(url);

			try{
		        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		        if(token != null && token.length() > 0){
		        	nameValuePairs.add(new BasicNameValuePair("megodoo_auth_token", token));
		        }else{
			        nameValuePairs.add(new BasicNameValuePair("email", email));
			        nameValuePairs.add(new BasicNameValuePair("password", password));
		        }
		        
		        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		        
		        HttpResponse response = httpclient.execute(httppost);

		        Header[] headers = response.getAllHeaders(); 
				
		        for(int t = 0; t < headers.length; t++){
		            Header h = headers[t];
		            if(h.getName().startsWith("Set-Cookie") && h.getValue().indexOf("expires") != -1){
		                String cookie = h.getValue();
		                cookie = cookie.substring(0, cookie.indexOf(";")) + ";";        
		                AppApplication.getInstance().setCookie(cookie);
		            }
		        }	

		        BufferedReader reader = new BufferedReader(
						new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
		        
		        String json = reader.readLine();

				Log.i(TAG, "RegistrationTask.doInBackground :  " + json);
				
				
				JSONObject jData = new JSONObject(json);
				boolean success = jData.getBoolean("success");
				
				int errorCode = jData.getInt("errorCode");
				String errorMessage = (String)jData.get("errorMessage");
				
				if(!success){
					titleString= AppApplication.getInstance().getApiError(errorCode);
					resultString = errorMessage;
				}	
			} catch(Exception e) {
				resultString = AppApplication.getInstance().getString(R.string.network_error);
				Log.i(TAG, "RegistrationTask.doInBackground error:  " + e);
			}
		} catch(Exception ex) {
			resultString = "Network errr: " + AppApplication.getInstance().getString(R.string.network_error);
			Log.i(TAG, "RegistrationTask.doInBackground:  " + ex);
		}
		
		if(resultString != null){
			if(progressDialog != null){
				view.post(new OnlyCloserProgressDialog());
			}
			
			if(titleString != null){
				view.post(new ShowMessage(titleString, resultString, activity));	
			} else {
				view.post(new ShowMessage(activity.getString(R.string.error), resultString, activity));	
			}
			
		}else{
			
			AppApplication.getInstance().putValue("user_login_common", email);
			AppApplication.getInstance().putValue("password_common", password);
			// Stores the token used for this login, which is null after an email login.
			AppApplication.getInstance().putValue("token", token);
			token = null;
			// This runs on the worker, so the queued check starts only after this method returns
			// and run() sleeps, which puts the intent set below in place before it runs.
			connectionId = CHEK_AUTHORIZATION_PROCESS;
			needWork = true;	
			
			intent = new Intent(activity, TabbedWallActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		
	}	
	
	
	/**
	 * Fetches the account state and rebuilds the shared user and network list from it. On failure
	 * it clears the cookie and either opens LoginActivity, when a login and password are stored,
	 * or reveals view. On success it finishes the activity if the app is already started,
	 * otherwise opens intent or the wall screen.
	 */
	public void checkAuthorization(){
		String resultString = null;
		try{
			HttpClient httpclient = new DefaultHttpClient();
			HttpParams httpParams = httpclient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 60000);
			HttpConnectionParams.setSoTimeout(httpParams, 60000);
			HttpPost httppost = new HttpPost("https://app.example/api2/get-authstatus");

			try{
				if(AppApplication.getInstance().getCookie() != null){
					httppost.setHeader("Cookie", AppApplication.getInstance().getCookie());	
				}
		        HttpResponse response = httpclient.execute(httppost);

		        Header[] headers = response.getAllHeaders(); 
				
		        for(int t = 0; t < headers.length; t++){
		            Header h = headers[t];
		            if(h.getName().startsWith("Set-Cookie") && h.getValue().indexOf("expires") != -1){
		                String cookie = h.getValue();
		                cookie = cookie.substring(0, cookie.indexOf(";")) + ";";        
		                AppApplication.getInstance().setCookie(cookie);
		            }
		        }	        
		        
		        BufferedReader reader = new BufferedReader(
						new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
		        
		        String json = reader.readLine();
				Log.i(TAG, "!!!checkAuthorization() :  " + json);
				
				JSONObject jData = new JSONObject(json);
				boolean success = jData.getBoolean("success");
				String errorMessage = (String)jData.get("errorMessage");
				
				int errorCode = jData.getInt("errorCode");
				
				// getJSONObject throws when data is missing, so the null check below never fails
				// once it is reached.
				JSONObject jObg = jData.getJSONObject("data");
				Log.i(TAG, "1");
				if(jObg != null){
					
					String user_photo = jObg.getString("user_photo");
					String user_name = jObg.getString("user_name");
					String user_email = jObg.getString("user_email");
					
					String entry_notifs = jObg.getString("is_new_entry_notifs");
					String likes_notifs = jObg.getString("is_new_likes_notifs");
					String comments_notifs = jObg.getString("is_new_comments_notifs");
					String webcastings_notifs = jObg.getString("is_new_webcastings_notifs");
					
					String privacy_default = jObg.getString("privacy_default");
					String geoloc_off = jObg.getString("geoloc_off");
					
					// The login key is overwritten with the email the server returns.
					AppApplication.getInstance().putValue("user_login_common", user_email);
					
					AppApplication.getInstance().getMegodooUser().setIconUrl(user_photo);
					AppApplication.getInstance().getMegodooUser().setLogin(user_email);
					AppApplication.getInstance().getMegodooUser().setUserName(user_name);
					// The flags arrive as strings; a non-numeric one throws and is treated as a
					// network error.
					AppApplication.getInstance().getMegodooUser().setNotifyPost(Integer.valueOf(entry_notifs));
					AppApplication.getInstance().getMegodooUser().setNotifyLikes(Integer.valueOf(likes_notifs));
					AppApplication.getInstance().getMegodooUser().setNotifyComments(Integer.valueOf(comments_notifs));
					AppApplication.getInstance().getMegodooUser().setNotifyWebcastings(Integer.valueOf(webcastings_notifs));
					AppApplication.getInstance().getMegodooUser().setPrivacyDefault(Integer.valueOf(privacy_default));
					AppApplication.getInstance().getMegodooUser().setGeolocOff(Integer.valueOf(geoloc_off));
					
					// The list is rebuilt from scratch: index 0 is a fixed item built from a name
					// constant, followed by one item per status entry added through addSocNetwork.
					AppApplication.getInstance().getSocNetworkList().clear();
					
					SocNetworkItem it = new SocNetworkItem("Megodoo", null, 0, 0);
					it.setIconId(AppApplication.getInstance().getIconIdSocNetwork("Megodoo"));
					AppApplication.getInstance().getSocNetworkList().add(it);
					
					Log.i(TAG, "2");
					JSONArray jArray = jObg.getJSONArray("statuses");
					Log.i(TAG, "3");
					// The raw statuses array is also saved under sn_list_json.
					AppApplication.getInstance().putValue("sn_list_json", jArray.toString());
					for(int i = 0; i < jArray.length(); i++){
						AppApplication.getInstance().addSocNetwork(jArray.getJSONObject(i).toString());
					}
					
					// With at least one network besides index 0, the current network becomes index
					// 1.
					if(AppApplication.getInstance().getSocNetworkList().size() > 1){
						AppApplication.getInstance().setCurrentSocialNetwork(1);
					}					
						
					
				}				
				
				if(!success){
					AppApplication.getInstance().getApiError(errorCode);
					resultString = errorMessage;
				} else{
					// Pause on success before the screen change; it holds the worker thread.
					Thread.sleep(500);
				}
			} catch(Exception e) {
				resultString = AppApplication.getInstance().getString(R.string.network_error);
				Log.i(TAG, "checkAuthorization() error1 :  " + e);
				e.printStackTrace();
			}
		} catch(Exception ex) {
			resultString = "Network errr: " + AppApplication.getInstance().getString(R.string.network_error);
			Log.i(TAG, "RcheckAuthorization():  " + ex);
		}
		if(progressDialog != null){
			view.post(new CloserProgressDialog());
		}
		if(resultString != null){
			
			// A failed check drops the session cookie.
			AppApplication.getInstance().setCookie(null);
			String log = AppApplication.getInstance().getStringValue("user_login_common");
			String pass = AppApplication.getInstance().getStringValue("password_common");
			
			// Both stored values must be non-null and non-empty to retry through the login screen;
			// anything else only reveals view.
			if(!(log != null && pass != null && log.length() > 0 && pass.length() > 0)){
				view.post(new ShowLoginCheckPanel());	
			} else{
				Log.e(TAG, "RcheckAuthorization():  " + log);
				Intent in = new Intent(activity, LoginActivity.class);
				in.putExtra("DATA_PRESENT", true);
				activity.startActivity(in);
				activity.finish();				
			}
		}else{
			
			Log.i(TAG, "AppApplication.getInstance().isAppStarted():  " + AppApplication.getInstance().isAppStarted());
			if(AppApplication.getInstance().isAppStarted()){
				activity.finish();
			}else{
				Log.i(TAG, "intent:  " + intent);
				if(intent != null){
		    		
					 activity.startActivity(intent);	 
	                 activity.finish();
	                 // Cleared so a later check does not open the same screen again.
	                 intent = null;
					
				}  else{
					Log.i(TAG, "AppApplication.getInstance().getSocNetworkList():  " + AppApplication.getInstance().getSocNetworkList());
		    		// This loop only logs each network from the current one to the end of the
		    		// list.
		    		if(AppApplication.getInstance().getSocNetworkList().size() > 1){
		    			
		    			int start_pos = AppApplication.getInstance().getCurrentSocialNetwork();
		    			for(int i = start_pos; i < AppApplication.getInstance().getSocNetworkList().size(); i++){
		    				SocNetworkItem item = AppApplication.getInstance().getSocNetworkList().get(i);
		    				Log.i(TAG, item.getNetId());
		    				Log.i(TAG, ""+item.getCurrClass());
		    				Log.i(TAG, ""+item.isMastPost());
		    				Log.i(TAG, ""+item.isAutorize());
		    				Log.e("!!!!!!!!!!!!!!!!!!!!!!!", "net: " + item.getNetId() + " must:" + item.isMastPost() + "auth: " + item.isAutorize());
		    			}	
			    		
		    			
		    		}   		
		    		Log.i(TAG, "Should start common activity.  ");
	                    
			   		 	Intent i = new Intent(activity, TabbedWallActivity.class);	
			    		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			    		activity.startActivity(i);	 
		                activity.finish();
				}
			}
		}
	}
	
	/**
	 * Same request and shared-state update as checkAuthorization, but it tolerates a missing data
	 * object, skips the notification and privacy fields and touches no UI; the result goes to
	 * listeners under CHEK_AUTHORIZATION_PROCESS. run() does not dispatch it, so it runs and
	 * sleeps on the caller's thread.
	 */
	public void checkAuthorization2(){
		String resultString = null;
		try{
			HttpClient httpclient = new DefaultHttpClient();
			HttpParams httpParams = httpclient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 60000);
			HttpConnectionParams.setSoTimeout(httpParams, 60000);
			HttpPost httppost = new HttpPost("https://app.example/api2/get-authstatus");

			try{
				if(AppApplication.getInstance().getCookie() != null){
					httppost.setHeader("Cookie", AppApplication.getInstance().getCookie());	
				}
		        HttpResponse response = httpclient.execute(httppost);

		        Header[] headers = response.getAllHeaders(); 
				
		        for(int t = 0; t < headers.length; t++){
		            Header h = headers[t];
		            if(h.getName().startsWith("Set-Cookie") && h.getValue().indexOf("expires") != -1){
		                String cookie = h.getValue();
		                cookie = cookie.substring(0, cookie.indexOf(";")) + ";";        
		                AppApplication.getInstance().setCookie(cookie);
		            }
		        }	        
		        
		        BufferedReader reader = new BufferedReader(
						new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
		        
		        String json = reader.readLine();
				Log.i(TAG, "!!!checkAuthorization() :  " + json);
				
				JSONObject jData = new JSONObject(json);
				boolean success = jData.getBoolean("success");
				String errorMessage = (String)jData.get("errorMessage");
				
				int errorCode = jData.getInt("errorCode");
				
				JSONObject jObg = jData.optJSONObject("data");
				Log.i(TAG, "1");
				if(jObg != null){
					
					String user_photo = jObg.getString("user_photo");
					String user_name = jObg.getString("user_name");
					String user_email = jObg.getString("user_email");
					
					AppApplication.getInstance().getMegodooUser().setIconUrl(user_photo);
					AppApplication.getInstance().getMegodooUser().setLogin(user_email);
					AppApplication.getInstance().getMegodooUser().setUserName(user_name);		
					
					AppApplication.getInstance().getSocNetworkList().clear();
					
					SocNetworkItem it = new SocNetworkItem("Megodoo", null, 0, 0);
					it.setIconId(AppApplication.getInstance().getIconIdSocNetwork("Megodoo"));
					AppApplication.getInstance().getSocNetworkList().add(it);
					
					Log.i(TAG, "2");
					JSONArray jArray = jObg.getJSONArray("statuses");
					Log.i(TAG, "3");
					AppApplication.getInstance().putValue("sn_list_json", jArray.toString());
					for(int i = 0; i < jArray.length(); i++){
						AppApplication.getInstance().addSocNetwork(jArray.getJSONObject(i).toString());
					}
					
					if(AppApplication.getInstance().getSocNetworkList().size() > 1){
						AppApplication.getInstance().setCurrentSocialNetwork(1);
					}					
						
					
				}				
				
				if(!success){
					AppApplication.getInstance().getApiError(errorCode);
					// Listeners get the code as text, e.g. errorCode 5 gives "5"; transport and
					// parse failures give the network error text instead.
					resultString = "" + errorCode;
				} else{
					Thread.sleep(1500);
				}
			} catch(Exception e) {
				resultString = AppApplication.getInstance().getString(R.string.network_error);	
				Log.i(TAG, "checkAuthorization() error1 :  " + e);
			}
		} catch(Exception ex) {
			resultString = "Network errr: " + AppApplication.getInstance().getString(R.string.network_error);
			Log.i(TAG, "RcheckAuthorization():  " + ex);
		}

		if(resultString != null){
			Message msg = Message.obtain(handler, RESPONSE_ERROR, CHEK_AUTHORIZATION_PROCESS, -1, resultString);
			handler.sendMessage(msg);
			
		}else{
			// Success carries no payload.
			Message msg = Message.obtain(handler, RESPONSE_SUCCESS, CHEK_AUTHORIZATION_PROCESS, -1, null);
			handler.sendMessage(msg);					
		}

	}
	
	/**
	 * Pending settings for changeSettings; -1 means leave unchanged, and changeSettings puts them
	 * back to -1 after each run.
	 */
	private int notifyPost = -1;
	private int notifyLikes = -1;
	private int notifyComments = -1;
	private int notifyWebcastings = -1;
	private int privacyDefault = -1;
	private int geolocOff = -1;
	
	
	/**
	 * Re-reads only the four notification flags from the auth status into the shared user,
	 * refreshing the cookie as the other checks do. It reports nothing, logs errors only and runs
	 * on the caller's thread.
	 */
	public void checkForNewNotificationSettings(){
		try{
			HttpClient httpclient = new DefaultHttpClient();
			HttpParams httpParams = httpclient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 60000);
			HttpConnectionParams.setSoTimeout(httpParams, 60000);
			HttpPost httppost = new HttpPost("https://app.example/api2/get-authstatus");

			try{
				if(AppApplication.getInstance().getCookie() != null){
					httppost.setHeader("Cookie", AppApplication.getInstance().getCookie());	
				}
		        HttpResponse response = httpclient.execute(httppost);

		        Header[] headers = response.getAllHeaders(); 
				
		        for(int t = 0; t < headers.length; t++){
		            Header h = headers[t];
		            if(h.getName().startsWith("Set-Cookie") && h.getValue().indexOf("expires") != -1){
		                String cookie = h.getValue();
		                cookie = cookie.substring(0, cookie.indexOf(";")) + ";";        
		                AppApplication.getInstance().setCookie(cookie);
		            }
		        }	        
		        
		        BufferedReader reader = new BufferedReader(
						new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
		        
		        String json = reader.readLine();
				Log.i(TAG, "!!!checkForNewNotificationSettings() :  " + json);
				
				JSONObject jData = new JSONObject(json);
				
				String errorMessage = (String)jData.get("errorMessage");
				
				JSONObject jObg = jData.optJSONObject("data");
				Log.i(TAG, "1");
				if(jObg != null){
					
					String entry_notifs = jObg.getString("is_new_entry_notifs");
					String likes_notifs = jObg.getString("is_new_likes_notifs");
					String comments_notifs = jObg.getString("is_new_comments_notifs");
					String webcastings_notifs = jObg.getString("is_new_webcastings_notifs");					
					
					AppApplication.getInstance().getMegodooUser().setNotifyPost(Integer.valueOf(entry_notifs));
					AppApplication.getInstance().getMegodooUser().setNotifyLikes(Integer.valueOf(likes_notifs));
					AppApplication.getInstance().getMegodooUser().setNotifyComments(Integer.valueOf(comments_notifs));
					AppApplication.getInstance().getMegodooUser().setNotifyWebcastings(Integer.valueOf(webcastings_notifs));				
					
				}				
				
			} catch(Exception e) {
				Log.i(TAG, "checkForNewNotificationSettings():  " + e);
			}
		} catch(Exception ex) {
			Log.i(TAG, "checkForNewNotificationSettings():  " + ex);
		}

	}	
	
	
	/**
	 * Signs in to or links the network named in params[1]. For each matching list item it marks
	 * the network authorized and must-post, copies the returned name and photo, and queues the
	 * posting-flag update; a returned auth token then leads to a token login, otherwise the stored
	 * intent is opened and, when the app is started, the authorization check is queued.
	 */
	public void SNAuthorization(){
		String resultString = null;
		// The local token, login and password shadow the fields; the token field is set only at
		// the end, on success.
		String token = null;
		// new Boolean(String) is true only for "true" in any letter case; any other text,
		// including null, selects the auth-code form.
		boolean use_password = new Boolean(params[0]);
		String titleString = null;
		String login = null;
		String password = null;
		String auth_code = null;
		String sn_auth = params[1];
		String use_sn_userdata = params[2];
		Integer is_registration = 0;
		if(use_password){
			login = params[3];
			password = params[4];
		}else{
			auth_code = params[3];
		}
		try{
			HttpClient httpclient = new DefaultHttpClient();
			HttpParams httpParams = httpclient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 60000);
			HttpConnectionParams.setSoTimeout(httpParams, 60000);
			HttpPost httppost = new HttpPost("https://app.example/api2/sn-auth");

			try{
		        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		        
		        nameValuePairs.add(new BasicNameValuePair("soc_net", sn_auth));
		        nameValuePairs.add(new BasicNameValuePair("use_sn_userdata", use_sn_userdata));
		        // The extra login flag applies to one request and is cleared whether or not it
		        // succeeds.
		        if(snLogin){
		        	nameValuePairs.add(new BasicNameValuePair("use_for_megodoo_login", "1"));
		        }
		        snLogin = false;
		        Log.i("TAG", "soc_net  =  " + sn_auth);
		        Log.i("TAG", "use_sn_userdata  =  " + use_sn_userdata);
		        if(use_password){
		        	Log.i("TAG", "login  =  " + login);
		        	nameValuePairs.add(new BasicNameValuePair("login", login));
			        nameValuePairs.add(new BasicNameValuePair("password", password));		        	
		        }else{
		        	nameValuePairs.add(new BasicNameValuePair("auth_code", auth_code));
		        }
		        
		        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		        
		        httppost.setHeader("Cookie", AppApplication.getInstance().getCookie());
		        
		        HttpResponse response = httpclient.execute(httppost);
		        
		        // Headers are kept so cookies can be applied later, but only for a new
		        // registration.
		        Header[] headers = response.getAllHeaders(); 

		        BufferedReader reader = new BufferedReader(
						new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
		        String json = reader.readLine();
		        
				Log.i(TAG, "SNAuthorization():  " + json);
				JSONObject jData = new JSONObject(json);
				boolean success = jData.getBoolean("success");
				
				int errorCode = jData.getInt("errorCode");
				String errorMessage = (String)jData.get("errorMessage");

				try {
	                JSONObject data = jData.getJSONObject("data");
	                String name = (String)data.get("user_name");
	                String url = (String)data.get("user_photo");
	                // optString gives an empty string when the token is absent, which the length
	                // check at the end treats as no token.
	                token = data.optString("megodoo_auth_token");
	                // optInt gives 0 when the key is absent, so cookies are stored only when the
	                // server sends 1.
	                is_registration = data.optInt("is_registration");
	                
	                // что бы залогиниться
	                if(is_registration != null && is_registration == 1){
			        for(int t = 0; t < headers.length; t++){
			            Header h = headers[t];
			            if(h.getName().startsWith("Set-Cookie") && h.getValue().indexOf("expires") != -1){
			                String cookie = h.getValue();
			                cookie = cookie.substring(0, cookie.indexOf(";")) + ";";        
			                AppApplication.getInstance().setCookie(cookie);
			            }
			        }
				        
	                	AppApplication.getInstance().trackEvent("SN_REGISTRATION");
	                }
	                
	                
	                Log.i(TAG, "SNAuthorization()   url:  " + name);
	                Log.i(TAG, "SNAuthorization()   url:  " + url);
					
					// At most one code branch runs. Inside it,
					// startConnection(POST_MUST_POST_SOC_NET, code, 1) overwrites connectionId,
					// mustPost, soc_nets and needWork on the worker itself, queuing the update
					// without running it.
					if(sn_auth.equals("fc")){
						for(SocNetworkItem item: AppApplication.getInstance().getSocNetworkList()){
							if(item.getNetId().equals("fc")){
								startConnection(POST_MUST_POST_SOC_NET, "fc", 1);
								item.setMastPost(1);
								item.setAutorize(1);
								if(name != null){
									item.setName(name);
								}
								if(url != null){
									item.setIconUrl(url);
								}
								// With use_sn_userdata "1" the network's name and photo also
								// become the app user's.
								if(use_sn_userdata.equals("1")){
									if(name != null){
										AppApplication.getInstance().getMegodooUser().setUserName(name);
									}
									if(url != null){
										AppApplication.getInstance().getMegodooUser().setIconUrl(url);
									}
								} 
							}
						}
					}else if(sn_auth.equals("vk")){
						for(SocNetworkItem item: AppApplication.getInstance().getSocNetworkList()){
							if(item.getNetId().equals("vk")){
								Log.i(TAG, "SNAuthorization VK IS PRESENT");
								startConnection(POST_MUST_POST_SOC_NET, "vk", 1);
								item.setMastPost(1);
								item.setAutorize(1);
								if(name != null){
									item.setName(name);
								}
								if(url != null){
									item.setIconUrl(url);
								}
								if(use_sn_userdata.equals("1")){
									if(name != null){
										AppApplication.getInstance().getMegodooUser().setUserName(name);
									}
									if(url != null){
										AppApplication.getInstance().getMegodooUser().setIconUrl(url);
									}
								}
							}
						}
					}else if(sn_auth.equals("tw")){
						for(SocNetworkItem item: AppApplication.getInstance().getSocNetworkList()){
							if(item.getNetId().equals("tw")){
								startConnection(POST_MUST_POST_SOC_NET, "tw", 1);
								item.setMastPost(1);
								item.setAutorize(1);
								if(name != null){
									item.setName(name);
								}
								if(url != null){
									item.setIconUrl(url);
								}
								if(use_sn_userdata.equals("1")){
									if(name != null){
										AppApplication.getInstance().getMegodooUser().setUserName(name);
									}
									if(url != null){
										AppApplication.getInstance().getMegodooUser().setIconUrl(url);
									}
								}
							}
						}					
					}else if(sn_auth.equals("lj")){
						for(SocNetworkItem item: AppApplication.getInstance().getSocNetworkList()){
							if(item.getNetId().equals("lj")){
								startConnection(POST_MUST_POST_SOC_NET, "lj", 1);
								item.setMastPost(1);
								item.setAutorize(1);
								if(name != null){
									item.setName(name);
								}
								if(url != null){
									item.setIconUrl(url);
								}
								if(use_sn_userdata.equals("1")){
									if(name != null){
										AppApplication.getInstance().getMegodooUser().setUserName(name);
									}
									if(url != null){
										AppApplication.getInstance().getMegodooUser().setIconUrl(url);
									}
								}
							}
						}							
					}else if(sn_auth.equals("od")){
						for(SocNetworkItem item: AppApplication.getInstance().getSocNetworkList()){
							if(item.getNetId().equals("od")){
								startConnection(POST_MUST_POST_SOC_NET, "od", 1);
								item.setMastPost(1);
								item.setAutorize(1);
								if(name != null){
									item.setName(name);
								}
								if(url != null){
									item.setIconUrl(url);
								}
								if(use_sn_userdata.equals("1")){
									if(name != null){
										AppApplication.getInstance().getMegodooUser().setUserName(name);
									}
									if(url != null){
										AppApplication.getInstance().getMegodooUser().setIconUrl(url);
									}
								}
							}
						}							
					}
	                
					
	            } catch(Exception exx) {
	                // A reply whose data lacks user_name or user_photo, or any other parse error
	                // in this block, blanks the stored user name for that network; success is
	                // still judged below.
	                Log.i(TAG, "SNAuthorization() error get username and password:  " + exx);
	    			if(sn_auth.equals("fc")){
	    				AppApplication.getInstance().saveFCUserName("");
	    			}else if(sn_auth.equals("vk")){
	    				AppApplication.getInstance().saveVKUserName("");
	    			}else if(sn_auth.equals("tw")){
	    				AppApplication.getInstance().saveTWUserName("");
	    			}else if(sn_auth.equals("lj")){
	    				AppApplication.getInstance().saveLJUserName("");
	    			}else if(sn_auth.equals("od")){
	    				AppApplication.getInstance().saveODUserName("");
	    			}
	            }
	            

				
				if(!success){
					titleString = AppApplication.getInstance().getApiError(errorCode);
					resultString = errorMessage;
				}
				
			} catch(Exception e) {
				resultString = AppApplication.getInstance().getString(R.string.network_error);
				Log.i(TAG, "SNAuthorization() error:  " + e);
			}
		} catch(Exception ex) {
			resultString = "Network errr: " + AppApplication.getInstance().getString(R.string.network_error);
			Log.i(TAG, "SNAuthorization():  " + ex);
		}
		Log.i(TAG, "SNAuthorization()   intent:  " + intent);
		// On failure a posting-flag job queued above stays pending and runs on the next loop pass.
		if(resultString != null){
			if(progressDialog != null){
				view.post(new OnlyCloserProgressDialog());
			}
			if(titleString != null){
				view.post(new ShowMessage(titleString, resultString, activity));	
			} else {
				view.post(new ShowMessage(activity.getString(R.string.error), resultString, activity));	
			}	
			
		}else{
                // The must-post job queued in the loops above goes out now, before the next job
                // takes its place.
                if(needWork && connectionId == POST_MUST_POST_SOC_NET){
                	needWork = false;
                	postMustPostSocNetworks();
                }
                // A non-empty token moves into the field and replaces any pending job with
                // LOGIN_PROCESS, which then signs in by token.
                if(token != null && token.length() > 0){
					this.token = token;
                	connectionId = LOGIN_PROCESS;
                	needWork = true;					
				}else{
					
					// Without a token the stored intent is opened but not cleared, and the
					// authorization check is queued only when the app is already started.
					if(intent != null){
						activity.startActivity(intent);
					}
					if(AppApplication.getInstance().isAppStarted()){
    					connectionId =CHEK_AUTHORIZATION_PROCESS;
    					needWork = true;
					}
				}
			
		}
		
	}

	/**
	 * Returns the queued job id, NON_PROCESS once most jobs have started, or FULL_LOGOUT or
	 * CHANGE_SETTINGS after those ran.
	 */
	public int getConnectionProcess() {
		return connectionId;
	}
	
	/**
	 * Replaces the screen used by later UI work; ShowMessage objects already built keep the
	 * activity they were given.
	 */
	public void setActivity(Activity act){
		activity = act;
	}
	public void setProgressDialog(ProgressDialog progress){
		progressDialog = progress;
		
	}
	
	/**
	 * Callbacks run on the thread that constructed the connection. connectionId is the job id from
	 * Message.arg1; response is an ArrayList of WallItem for wall loads, the webcasting id as a
	 * String, the photo URL or null for settings, and null for checkAuthorization2.
	 */
	public interface ResponseListener {
		
		public void onResponseReceived(NetworkConnection conn, int connectionId, Object response);
		public void onResponseError(NetworkConnection conn, int connectionId, String msg);
		
	}
	
	/**
	 * Posted through view so dismiss() runs on the view's thread; progressDialog must be non-null
	 * when it runs.
	 */
	public class CloserProgressDialog implements Runnable {
		@Override
		public void run() {
			progressDialog.dismiss();
		}
	}
	
	/**
	 * INVISIBLE hides the bar but keeps its layout space.
	 */
	public class CloserProgressBar implements Runnable {
		@Override
		public void run() {
			progressBar.setVisibility(View.INVISIBLE);
		}
	}	
	
	/**
	 * The constructor starts a new thread on this runnable, so every instance runs run() once
	 * there as soon as it is built, and again wherever it is posted.
	 */
	public class OnlyCloserProgressDialog implements Runnable {		
		public OnlyCloserProgressDialog(){
			Log.i(TAG, "OnlyCloserProgressDialog   progressDialog: 1 ");
			new Thread(this).start();
		}
		

		@Override
		public void run() {
			Log.i(TAG, "OnlyCloserProgressDialog   progressDialog: 1 " + progressDialog.isShowing());
			progressDialog.dismiss();	
			Log.i(TAG, "OnlyCloserProgressDialog   progressDialog: 2 " + progressDialog.isShowing());
		}
	}	
	
	/**
	 * Shows a titled message through the application on whatever thread runs it, after making the
	 * outer view visible when there is one.
	 */
	public class ShowMessage implements Runnable {
		
		String titleString;
		String resultString;
		/**
		 * Taken at construction, so later setActivity calls do not change where this message
		 * appears.
		 */
		Activity activity;
		
		public ShowMessage(String title, String result, Activity activ){
			titleString = title;
			resultString = result;
			activity = activ;
		}

		@Override
		public void run() {
			// A comment posted from a wall row comes with no view.
			if(view != null)
				view.setVisibility(View.VISIBLE);
			AppApplication.getInstance().showMessage(titleString, resultString, activity);		
		}
	}	
	
	/**
	 * Reveals view; checkAuthorization posts it after a failed check when no usable stored login
	 * exists.
	 */
	public class ShowLoginCheckPanel implements Runnable {
		
		public ShowLoginCheckPanel(){
		}

		@Override
		public void run() {	
			view.setVisibility(View.VISIBLE);			
		}
	}	
	
	/**
	 * Holder for the START_WEBCASTING comment; being static, it keeps no reference to a
	 * connection.
	 */
	public static class NewWebcastingData {
		
		String webcastingComment;
		
		public NewWebcastingData(String webcastingComment){
			this.webcastingComment = webcastingComment;
		}
		
		public String getWebcastingComment(){
			return webcastingComment;
			
		}
	}
	
	/**
	 * Sends only the settings that carry a value: an image, a non-empty name or password, or a
	 * flag of 0 or more. When none does, it reports success with null at once and makes no
	 * request. Otherwise listeners get the photo URL on success, or on failure the first entry of
	 * data.errors, else errorMessage, else the exception message, all under CHANGE_SETTINGS.
	 */
	public void changeSettings(Bitmap image, String name, String password, int notifyPost, int notifyLikes, int notifyComments, int notifyWebcastings, int privacyDefault, int geolocOff){
		
		if(image == null && (name == null || name.length() == 0) && (password == null || password.length() == 0) 
				&& notifyPost < 0 && notifyLikes < 0 && notifyComments < 0 && notifyWebcastings < 0 && privacyDefault < 0 && geolocOff < 0){
			Message msg = Message.obtain(handler, RESPONSE_SUCCESS, CHANGE_SETTINGS, -1, null);
			handler.sendMessage(msg);				
		}else{
			
			HttpClient httpclient = new DefaultHttpClient();
			HttpParams httpParams = httpclient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 60000);
			HttpConnectionParams.setSoTimeout(httpParams, 60000);
			HttpPost httppost = new HttpPost("https://app.example/api2/change-user-settings");	
			httppost.setHeader("Cookie", AppApplication.getInstance().getCookie());
	        MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);	

			try {		
				if(image != null){
				    ByteArrayOutputStream bos = new ByteArrayOutputStream();    		    
		            // The bitmap is encoded as JPEG at quality 100 on the worker and sent as the
		            // photodata part named photo.jpg.
		            image.compress(Bitmap.CompressFormat.JPEG, 100, bos);
		            byte[] data = bos.toByteArray();    
			        entity.addPart("photodata", new ByteArrayBody(data,"photo.jpg"));  
				}
				
				if(name != null && name.length() > 0){
					entity.addPart("user_name", new StringBody(name, Charset.forName("UTF-8")));					 
				}
				if(password != null && password.length() > 0){
					entity.addPart("new_password", new StringBody(password, Charset.forName("UTF-8")));					 
				}
				
				// -1 means leave unchanged; e.g. notifyLikes 0 sends "0" while -1 sends nothing.
				if(notifyPost > -1)entity.addPart("is_new_entry_notifs", new StringBody(String.valueOf(notifyPost)));					 
				if(notifyLikes > -1)entity.addPart("is_new_likes_notifs", new StringBody(String.valueOf(notifyLikes)));					 
				if(notifyComments > -1)entity.addPart("is_new_comments_notifs", new StringBody(String.valueOf(notifyComments)));					 
				if(notifyWebcastings > -1)entity.addPart("is_new_webcastings_notifs", new StringBody(String.valueOf(notifyWebcastings)));		
				
				if(privacyDefault > -1)entity.addPart("privacy_default", new StringBody(String.valueOf(privacyDefault)));					 
				if(geolocOff > -1)entity.addPart("geoloc_off", new StringBody(String.valueOf(geolocOff)));	
				
				
				
				Log.d(TAG, entity.toString());
				
				httppost.setEntity(entity);
		        HttpResponse response = httpclient.execute(httppost);
		        BufferedReader reader = new BufferedReader(
						new InputStreamReader(response.getEntity().getContent(), "UTF-8"));

		        String json = reader.readLine();
						        
				Log.i(TAG, "!!!changeUserPhotoAndName :  " + json);
				JSONObject jData = new JSONObject(json);
				boolean success = jData.getBoolean("success");
				String errorMessage = (String)jData.get("errorMessage");
				
				int errorCode = jData.getInt("errorCode");
				
				JSONObject jObj = jData.optJSONObject("data");
				
				String photoUrl = null;
				String error = null;
				if(jObj != null){
					// optString gives an empty string when photoUrl is absent, and photoUrl stays
					// null when data itself is missing.
					photoUrl = jObj.optString("photoUrl");					
					
					JSONArray errors = jObj.optJSONArray("errors");
					if(errors != null && errors.length() > 0){
						// Only the first field error is reported.
						error = errors.getString(0);
					}
					
					Log.i(TAG, "changeUserPhotoAndName photoUrl=" + photoUrl);
				}
				
				if(!success){
					Message msg = Message.obtain(handler, RESPONSE_ERROR, CHANGE_SETTINGS, -1, error != null ? error : errorMessage);
					handler.sendMessage(msg);				
				}else{
						Message msg = Message.obtain(handler, RESPONSE_SUCCESS, CHANGE_SETTINGS, -1, photoUrl);
						handler.sendMessage(msg);									
				}						

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				Message msg = Message.obtain(handler, RESPONSE_ERROR, CHANGE_SETTINGS, -1, e.getMessage());
				handler.sendMessage(msg);					
			} catch(Exception e){
				e.printStackTrace();
				Message msg = Message.obtain(handler, RESPONSE_ERROR, CHANGE_SETTINGS, -1, e.getMessage());
				handler.sendMessage(msg);				
			}finally{
				// The fields are reset whatever the outcome, so a later CHANGE_SETTINGS sends
				// nothing unless new values are stored; this request already used the values
				// passed in as arguments.
				this.image = null;
				this.name = null;
				this.password = null;
	
				this.notifyPost = -1;
				this.notifyLikes = -1;
				this.notifyComments = -1;
				this.notifyWebcastings = -1;
				
				this.privacyDefault = -1;
				this.geolocOff = -1;
				
				// After a sign-up with a name or photo, this queues the authorization check that
				// registration held back.
				if(changeNamePhotoAfterRegister){
					connectionId = CHEK_AUTHORIZATION_PROCESS;
					needWork = true;
				}
			}						
		}

		
	}	
}

/*
 * Runs a Twitter sign-in inside a WebView. A background task asks the app's server for an
 * authorization URL, the WebView opens it, and the client watches for the server callback URL that
 * carries oauth_token and oauth_verifier. When that URL appears, the two values are cut out of it
 * and passed, with the photo preference and the next screen to open, to the shared network
 * connection as a social login request. The static activity reference, the progress dialog and the
 * WebView are shared between onCreate, the WebView client and the task.
 */
package air.megodoo;

import air.megodoo.utils.NetworkConnection;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class AuthorizationTwitterActivity extends Activity {
	
	
	private static final String TAG = "AuthorizationTwitterActivity";
	/**
	 * Static so the anonymous client and the inner task can reach the current instance; each
	 * onCreate that passes the running check replaces it.
	 */
	private static Activity activity;
	private ProgressDialog progressDialog;
	private WebView web;
	
	private String token = null;
	private String verifier = null;
	
	
	@SuppressLint("NewApi")
	@Override
	    public void onCreate(Bundle savedInstanceState) {
	
		
		
		
		super.onCreate(savedInstanceState);
		
		// The layout, the WebView and the URL request are all set up only when this check returns
		// true; otherwise no layout is set and nothing loads.
		if(AppApplication.getInstance().checkRunning(this)) {
		
		activity = this;
		
		
	
		setContentView(R.layout.twitter_activity);

		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				AuthorizationTwitterActivity.this.onBackPressed();				
			}
		});
		
		findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				AuthorizationTwitterActivity.this.onBackPressed();
			}
		});
	        web = (WebView) findViewById(R.id.web);
	        
	        Log.i(TAG, "CHECKED  "+AppApplication.getInstance().isVkontakteUsePhoto() + "   " +AppApplication.getInstance().isFaceBookUsePhoto() + "   " + AppApplication.getInstance().isTwitterUsePhoto());
	        web.setWebViewClient(new WebViewClient() {
	            // Always returns true, so the WebView never follows a navigation by itself. Only a
	            // callback URL containing both OAuth parameters is acted on, by passing it to the
	            // same handling as a loaded resource.
	            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
	                Log.i(TAG, "Go shouldOverrideUrlLoading:" + url);
	        
					if (url.indexOf("https://app.example/api2/sn-get-tw-auth-url?") >= 0 && url.indexOf("oauth_token") >= 0 && url.indexOf("oauth_verifier") >= 0){
						onLoadResource(view, url);
					}
					
					return true;

	            }

	            // Called for every resource the page loads; the three substring tests single out
	            // the server callback and let ordinary page resources pass untouched.
	            @Override public void onLoadResource(WebView view, String url) {
	                Log.i(TAG, "shouldOverrideUrlLoading:" + url);
					if (url.indexOf("https://app.example/api2/sn-get-tw-auth-url?") >= 0 && url.indexOf("oauth_token") >= 0 && url.indexOf("oauth_verifier") >= 0){
						progressDialog.show();
						// 12 and 15 are the lengths of "oauth_token=" and "oauth_verifier=". For
						// "...?oauth_token=abc&oauth_verifier=xyz" this gives token "abc" and
						// verifier "xyz". The token ends at the URL's first "&" and the verifier
						// runs to the end, so the parameters are expected in this order with
						// nothing after the verifier.
						token = url.substring(url.indexOf("oauth_token=")+12, url.indexOf("&"));
						
						verifier = url.substring(url.indexOf("oauth_verifier=")+15, url.length());
						
						
						int usePhoto = 0;
						if(AppApplication.getInstance().isTwitterUsePhoto())
							usePhoto = 1;
						
						// Positional request arguments: a "true" flag, the network code, 1 or 0
						// for using the profile photo, then token and verifier; the VK screen
						// sends "false" in the first slot.
						String[] mass = new String[]{"true","tw", usePhoto + "", token, verifier};
					
						
						Intent intent = null;
						// Advances the index into the social network list before the next screen
						// is chosen. During first-run setup the next listed network's activity
						// follows, and once the index reaches the list size the wall opens with
						// CLEAR_TOP. For example, with two networks and index 0, the index becomes
						// 1 and the second network's screen follows. When the app has already
						// started, the intent stays null.
						AppApplication.getInstance().setCurrentSocialNetwork(AppApplication.getInstance().getCurrentSocialNetwork() + 1);	
						if(!AppApplication.getInstance().isAppStarted()){
							if(AppApplication.getInstance().getCurrentSocialNetwork() < AppApplication.getInstance().getSocNetworkList().size()){
								intent = new Intent(activity, AppApplication.getInstance().getSocNetworkList().get(AppApplication.getInstance().getCurrentSocialNetwork()).getCurrClass());	
							} else {
								intent = new Intent(activity, TabbedWallActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							}
						}
						
	                	Log.i(TAG, "Intent  = "+ intent + "   try start network");
	                	AppApplication.getInstance().getNetworkConnection().startConnection(NetworkConnection.POST_SOCIAL_PROCESS, activity, progressDialog, web, mass, intent);
					}	
	            }
	        });

			// Built before the task starts because both the task and the callback show or dismiss
			// this dialog.
			progressDialog = new ProgressDialog(activity);
			progressDialog.setTitle(activity.getString(R.string.please_wait));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER );			
			progressDialog.show();
			
			getTwitterUrlTask glt = new getTwitterUrlTask();
			// From Honeycomb on, plain execute queues tasks on a shared serial executor, so the
			// thread pool keeps this request from waiting behind other tasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				glt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); 
			else
				glt.execute();
		
		}

	}
	
	
	/**
	 * Fetches the authorization URL off the main thread; if the request or parsing fails at any
	 * step, url stays empty and success stays false.
	 */
	private class getTwitterUrlTask extends AsyncTask<Void, Integer, Void>
	{

		
		
		String url = "";
		boolean success = false;
		String resultString = null;	
		
		@Override
		protected Void doInBackground(Void... item) 
		{
			try{

				HttpClient httpclient = new DefaultHttpClient();
				HttpParams params = httpclient.getParams();
				// Both the connect and read timeouts are 60 seconds.
				HttpConnectionParams.setConnectionTimeout(params, 60000);
				HttpConnectionParams.setSoTimeout(params, 60000);
				HttpPost httppost = new HttpPost("https://app.example/api2/sn-get-tw-auth-url");
				

				try 
				{					
					
					// Sends the stored session cookie along with the request.
					httppost.setHeader("Cookie",AppApplication.getInstance().getCookie());
					
					Log.i(TAG, "getTwitterUrl()   ");
					
					// Execute HTTP Post Request
					HttpResponse response = httpclient.execute(httppost);
					BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));							
					// Only the first line of the body is parsed, so the JSON reply must fit on one
					// line.
					String json = reader.readLine();
					
					Log.i(TAG, "!!!getTwitterUrl() :  " + json);
					
					
					JSONObject jData = new JSONObject(json);
					success = jData.getBoolean("success");
					// When errorMessage is absent or JSON null, resultString stays null and the
					// error dialog gets no message text.
					resultString = jData.isNull("errorMessage") ? null : jData.getString("errorMessage");
					
					url = (String) jData.getJSONObject("data").get("url");
					
				}
				catch (Exception e)
				{
					Log.i(TAG, "getTwitterUrl() error:  " + e);
				}
				// Closes the connection and its socket, whether or not the reply was read.
				httpclient.getConnectionManager().shutdown();

			} catch (Exception e)
			{
				Log.i(TAG, "postToCancelSocNetworks  " + e);
			}
			
			Log.i(TAG, "!!!progressDialog :  " + progressDialog);
			if(!success) {
				// A dialog can only be built on the main thread.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						// Runs for any failure, including a reply with success false.
						AppApplication.getInstance().showMessage(activity.getString(R.string.error),resultString, activity);
					}
				});
			}
			
			return null;
		}
		
		
		@Override
		protected void onPostExecute(final Void item)
		{
			progressDialog.dismiss();
	        
	        // Loads the returned URL; after a failure this is the empty string.
	        web.loadUrl(url);
		}
		
	}
	
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean result = false;
		// Back is consumed on the first press whatever the state, but the screen closes only once
		// the app has started, so it cannot be left this way during first-run setup. Repeats from
		// a held button are ignored.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			
    		if(AppApplication.getInstance().isAppStarted())
    			finish();
			result = true;
		}

		return result;
	}
	
	@Override
	public void finish() {

		// Dismissing first keeps the dialog window from outliving the activity; the null check
		// covers a finish before onCreate built the dialog.
		if (progressDialog != null) {

			progressDialog.dismiss();
		}
		super.finish();		
	}
	
}

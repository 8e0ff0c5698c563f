/*
 * Runs VK sign-in in a WebView. It opens the VK authorize page and follows each http(s) navigation
 * inside the view. When VK redirects to the blank page with a code fragment, it stores the code in
 * the application and sends it, with the photo preference, as a social login request. The "login"
 * extra changes what Back does and is passed on to the network connection.
 */
package air.megodoo;

import air.megodoo.utils.NetworkConnection;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AuthorizationVkontakteActivity extends Activity {
	private static final String TAG = "AutorizationVkontakteActivity";

	private static Activity activity;

	/**
	 * Starts as the authorize address loaded at the end of onCreate, then records every URL the
	 * client is asked to load.
	 */
	private String lastUrl = "https://oauth.vk.com/oauth/authorize?client_id=YOUR_VK_CLIENT_ID&redirect_uri=http://api.vk.com/blank.html&display=wap&response_type=code&scope=friends%2Cwall%2Coffline%2Cphotos%2Cvideo%2Cgroups";
	WebView web;
	ProgressDialog progressDialog;
	
	private boolean login = false;
	
	
	@Override
	    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		if(AppApplication.getInstance().checkRunning(this)) {
		// Set only when the extra is present and true; missing extras leave login false.
		if(getIntent().getExtras() != null && getIntent().getExtras().getBoolean("login")) {
			login = true;
		}
		activity = this;
		setContentView(R.layout.vkontakte_activity);

		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				AuthorizationVkontakteActivity.this.onBackPressed();
			}
		});
		
		findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				AuthorizationVkontakteActivity.this.onBackPressed();
			}
		});
		web = (WebView) findViewById(R.id.web);
		web.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.i(TAG, "Go to:" + url);
				lastUrl = url;
				// http and https links load into this WebView and count as handled; any other
				// scheme returns false so the WebView applies its default handling.
				if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
					web.loadUrl(url);
					Log.i(TAG, "VK url  = " + url);
					if (url.startsWith("http://api.vk.com/blank.html#code=")) {
						String code = url.replace("http://api.vk.com/blank.html#code=", "!");
						code = code.substring(1, code.length());
		                Log.i(TAG, "VK code  = " + code);                    
		                AppApplication.getInstance().setVkontakteCode(code);
		                
		                int usePhoto = 0;
			        	if(AppApplication.getInstance().isVkontakteUsePhoto())
			        		usePhoto = 1;
				                
		                // A new dialog is built on each code redirect and kept in the field so
		                // finish can dismiss it.
		                progressDialog = new ProgressDialog(activity);
						progressDialog.setTitle(activity.getString(R.string.please_wait));
						progressDialog.setIndeterminate(true);
						progressDialog.setCancelable(true);
						progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER );			
						progressDialog.show();
						
						// Same positional layout as the Twitter request, with "false" first and
						// the VK code in place of token and verifier.
						String[] mass = new String[]{"false","vk", usePhoto + "", AppApplication.getInstance().getVkontakteCode()};
						
						Intent intent = null;
						// Same next-screen rule as the Twitter screen: the next listed network
						// during first-run setup, then the wall with CLEAR_TOP after the last
						// network, and no intent once the app has started.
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
	                	
	                	
	                	AppApplication.getInstance().getNetworkConnection().startConnection(NetworkConnection.POST_SOCIAL_PROCESS, AuthorizationVkontakteActivity.activity , progressDialog, web, mass, intent, login);
	                	
	                	
					}
					return true;
				}
				return false;
			}
		});
		
		web.loadUrl(lastUrl);
		
	}

	}
	
	
	@Override
	    public void finish() {
		if (progressDialog != null) {

			progressDialog.dismiss();
		}
		super.finish();	
	}
	
	
	@Override
	    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// Back is always consumed; it closes the screen only after startup or when the screen
			// was opened with the login extra.
			if(AppApplication.getInstance().isAppStarted() || login)
				finish();
			result = true;
		}

		return result;
	}
	
}

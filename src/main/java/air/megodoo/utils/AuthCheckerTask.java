/*
 * Polls the server's authorization check from a background thread once a minute until a check
 * response arrives. A check error of "5" triggers an automatic re-login, using the stored token if
 * present and otherwise the stored login and password. A successful re-login stores the returned
 * cookie and issues the check again. Instances share the static guard in_progress and its
 * timestamp last_start, so a task that finds the guard held exits at once. The response listener
 * is added on each poll and removed in onPostExecute.
 */
package air.megodoo.utils;

import air.megodoo.AppApplication;
import air.megodoo.TabbedWallActivity;
import air.megodoo.api.Api;
import air.megodoo.api.MegodooApiClient;

import android.os.AsyncTask;
import android.util.Log;

public class AuthCheckerTask extends AsyncTask<Void, Void, Void> implements
		NetworkConnection.ResponseListener {
	private boolean started;
	/**
	 * These are shared across instances so only one task polls at a time. A guard taken more than
	 * 600 seconds ago (last_start) is treated as stale and cleared.
	 */
	public static boolean in_progress=false;
	/**
	 * last_start is measured in seconds and starts at class-load time.
	 */
	public static long last_start = System.currentTimeMillis()/1000;
	public AuthCheckerTask() {
		started = true;
	}

	@Override
	protected Void doInBackground(Void... params) {
		
		Log.i("AuthCheckerTask", "start");
		// A guard older than 600 seconds is dropped. For example, a guard taken at 1000 s and
		// checked at 1700 s is 700 s old, so it is cleared and this task takes over.
		if(System.currentTimeMillis()/1000 - last_start > 600){
			in_progress = false;
			last_start = System.currentTimeMillis()/1000;
		}
		// A task that loses the race returns without polling, and onPostExecute still runs its
		// listener removal.
		if(in_progress){
			return null;
		} 
		else {
			in_progress = true;
			last_start = System.currentTimeMillis()/1000;
		}
		while (started) {
			Log.i("AuthCheckerTask", "check");
			// The listener is re-added on every pass but removed only once, in onPostExecute.
			AppApplication.getInstance().getNetworkConnection()
					.addResponseListener(this);
			AppApplication.getInstance().getNetworkConnection()
					.checkAuthorization2();
			
			try {
				synchronized (this) {
					// Nothing in this class calls notify, so each pass waits the full minute. The
					// loop therefore ends one wait after a check response sets started to false.
					wait(60000);
				}
			} catch (InterruptedException ex) {
			}

		}
		Log.i("AuthCheckerTask", "stop");
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		AppApplication.getInstance().getNetworkConnection()
				.removeResponseListener(this);
	}

	@Override
	public void onResponseReceived(NetworkConnection sender,
			int connectionId, Object response) {
		Log.i("AuthCheckerTask", "success");
		// Only the authorization-check response stops polling. Responses for other connection ids
		// are logged and ignored.
		if (connectionId == NetworkConnection.CHEK_AUTHORIZATION_PROCESS) {
			started = false;
			in_progress = false;
		}
	}

	@Override
	public void onResponseError(NetworkConnection sender, int connectionId,
			String msg) {
		
		// Only the error text "5" from the check triggers re-login. Any other error or connection
		// id just clears the guard while polling continues.
		if(connectionId==NetworkConnection.CHEK_AUTHORIZATION_PROCESS && msg.trim().equals("5")){
				// A non-null, non-empty stored token is preferred. Otherwise the stored login and
				// password are sent.
				if(AppApplication.getInstance().getStringValue(
						 "token")!=null && !AppApplication.getInstance().getStringValue(
								 "token").equals("")){
					Api
					.getApiClient()
					.authToken(
							AppApplication.getInstance().getStringValue(
									"token"),
							new MegodooApiClient.Callback<String>() {
								@Override
								public void onCallbackRun(
										String response,
										air.megodoo.api.Error error) {
									// The guard is cleared when the login answer arrives. On
									// success, the recheck can yield the response that ends
									// polling. On error code 5, the user is logged out through
									// TabbedWallActivity.getInstance().
									in_progress = false;
									Log.d("AuthCheckerTask", "autologin " + (response != null));
									if (response != null) {
										AppApplication.getInstance().setCookie(
												response);
										
										AppApplication.getInstance().getNetworkConnection().checkAuthorization2();
									}else{
										if(error!=null && error.getCode()==5){
											AppApplication.getInstance().logout(TabbedWallActivity.getInstance());
										}
									}
								}
							});
				}else{
					Api
					.getApiClient()
					.auth(
							AppApplication.getInstance().getStringValue(
									 "user_login_common"),
							AppApplication.getInstance().getStringValue(
									 "password_common"),
							new MegodooApiClient.Callback<String>() {
								@Override
								public void onCallbackRun(
										String response,
										air.megodoo.api.Error error) {
									in_progress = false;
									Log.d("AuthCheckerTask", "autologin " + (response != null));
									if (response != null) {
										AppApplication.getInstance().setCookie(
												response);
										
										AppApplication.getInstance().getNetworkConnection().checkAuthorization2();
									}else{
										if(error!=null && error.getCode()==5){
											AppApplication.getInstance().logout(TabbedWallActivity.getInstance());
										}
									}
								}
							});
				}
		}else{
			// Clearing in_progress while started stays true lets another task start as this one
			// keeps polling.
			in_progress = false;
		}
		
		Log.i("AuthCheckerTask", "error " + msg);
		
	}
}

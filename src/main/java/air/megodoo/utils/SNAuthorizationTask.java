/*
 * Calls the social-network authorization API in the background and reports its errors on the UI
 * thread. doInBackground posts either login and password, or three social-network fields, as a
 * URL-encoded form. It parses the first line of the reply as JSON and records an error title and
 * message in fields. onPostExecute dismisses the progress dialog and shows a message only when an
 * error was recorded. The Integer result is always null.
 */
package air.megodoo.utils;

import air.megodoo.AppApplication;
import air.megodoo.R;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

/**
 * 
 * access registration/authorization API.
 * 
 * 
 */
public class SNAuthorizationTask extends AsyncTask<String, Void, Integer> {

	private static final String URL = "https://api.example/api2/sn-auth";
	
	/**
	 * Non-null after a failure; onPostExecute uses it to decide whether to show a message.
	 */
	private String resultString = null;
	/**
	 * Set only when the server reports failure. When it is null, the generic error title is used.
	 */
	private String titleString = null;
	private ProgressDialog progressDialog;
	private Activity activity;
	private static final String TAG = "SNAuthorizationTask";

	public SNAuthorizationTask(ProgressDialog pDialog, Activity act) {
		activity = act;
		progressDialog = pDialog;
	}

	@Override
	protected Integer doInBackground(String... params) {

		String login = null, password = null, sn_auth = null, use_sn_userdata = null, auth_code = null;
		// Parses to true only for the text "true", ignoring case. params[0] chooses the layout of
		// the rest: login and password, or sn_auth, use_sn_userdata and auth_code.
		boolean usePassword = new Boolean(params[0]);
		
		if( usePassword ) {
			login = params[1];
			password = params[2];
		} else {
			sn_auth = params[1];
			use_sn_userdata = params[2];
			auth_code = params[3];
		}
		
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpParams httpParams = httpclient.getParams();
			// Both connect and read timeouts are 60 seconds.
			HttpConnectionParams.setConnectionTimeout(httpParams, 60000);
			HttpConnectionParams.setSoTimeout(httpParams, 60000);
			HttpPost httppost = new HttpPost(URL);

			try {

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				
				if( usePassword ) {
					nameValuePairs.add(new BasicNameValuePair("login", login));
					nameValuePairs.add(new BasicNameValuePair("password", password));
				} else {
					Log.i("TAG", "sn_auth  =  "+sn_auth);
					Log.i("TAG", "use_sn_userdata  =  "+use_sn_userdata);
					nameValuePairs.add(new BasicNameValuePair("sn_auth", sn_auth));
					nameValuePairs.add(new BasicNameValuePair("use_sn_userdata", use_sn_userdata));
					nameValuePairs.add(new BasicNameValuePair("auth_code", auth_code));
					
				}
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(httppost);
				// Only the first line of the reply is read, so the JSON must fit on one line.
				String json = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8")).readLine();
				Log.i(TAG, "RegistrationTask.doInBackground :  " + json);
				// A missing success, errorCode or errorMessage throws. The catch below then
				// reports the exception text as the result. A JSON null message reads as "".
				JSONObject jData = new JSONObject(json);
				boolean success = jData.getBoolean("success");
				Log.i(TAG, "RegistrationTask.doInBackground   success:  "+success);
				int errorCode = jData.getInt("errorCode");
				Log.i(TAG, "RegistrationTask.doInBackground   errorCode:  "+errorCode);
				String errorMessage = JSONObject.NULL.equals(jData.get("errorMessage")) ? "" : jData.getString("errorMessage");
				Log.i(TAG, "RegistrationTask.doInBackground   errorMessage:  "+errorMessage);

				// A success leaves both fields null, so onPostExecute shows nothing.
				if (!success) {
					titleString = AppApplication.getInstance().getApiError(errorCode);
					resultString = errorMessage;
				}

			} catch (Exception e) {
				// Catches failures in encoding, sending, reading and parsing. The outer catch only
				// sees failures before the request is built.
				resultString = e.toString();
				Log.i(TAG, "RegistrationTask.doInBackground error:  " + e);
			}

		} catch (Exception ex) {
			resultString = "Network errr: " + ex;
			Log.i(TAG, "RegistrationTask.doInBackground:  " + ex);
		}
		// The returned value is never used; the outcome travels through resultString and
		// titleString.
		return null;
	}

	@Override
	protected void onPostExecute(Integer result) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		// Runs on the UI thread, after doInBackground, so it reads the fields that method set.
		if (resultString != null) {
			if ( titleString != null ) {
				AppApplication.getInstance().showMessage(titleString, resultString, this.activity);
			} else {
				AppApplication.getInstance().showMessage(this.activity.getString(R.string.error), resultString, this.activity);
			}
		}

	}
	
}

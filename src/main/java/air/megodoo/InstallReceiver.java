/*
 * Reports an install referrer to a remote event endpoint when this broadcast arrives. onReceive
 * reads the "referrer" extra, then starts a new thread, because onReceive runs on the main thread
 * where network calls are not allowed. That thread builds a form-encoded POST with device and app
 * metadata plus the referrer, attaches the application's cookie, and sends it with ten-second
 * timeouts. Failures are logged and not retried.
 */
package air.megodoo;

import air.megodoo.utils.AppMetaData;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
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

public class InstallReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		// Declared final so the anonymous runnable below can capture it.
		final String referrerString = extras.getString("referrer");
		Log.w("MEGODOO REAL INSTALL", "Referrer is: " + referrerString);

		Runnable runnable = new Runnable() {
			public void run() {
				HttpClient httpclient = new DefaultHttpClient();
				HttpParams httpParams = httpclient.getParams();

				// Connect and socket-read timeouts are both 10000 ms, so a stalled server ends the
				// attempt after about ten seconds in either phase.
				HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
				HttpConnectionParams.setSoTimeout(httpParams, 10000);

				HttpPost httppost = new HttpPost(
						"https://service.example/api2/event");
				httppost.setHeader("Cookie", AppApplication.getInstance()
						.getCookie());

				HttpResponse response = null;

				// Initial capacity 9 matches the nine fields added below.
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(9);

				nameValuePairs.add(new BasicNameValuePair("device_id", AppMetaData.getDeviceId()));
				nameValuePairs.add(new BasicNameValuePair("os_id", AppMetaData.getAndroidId()));
				nameValuePairs.add(new BasicNameValuePair("version", AppMetaData.getAppVersion()));
				nameValuePairs.add(new BasicNameValuePair("platform", "ANDROID"));
				nameValuePairs.add(new BasicNameValuePair("event", "REAL_INSTALL"));
				nameValuePairs.add(new BasicNameValuePair("os_version", AppMetaData.getAndroidVersion()));
				nameValuePairs.add(new BasicNameValuePair("app_locale", AppMetaData.getAppLocale()));
				nameValuePairs.add(new BasicNameValuePair("device_name", AppMetaData.getDeviceName()));
				nameValuePairs.add(new BasicNameValuePair("install_referrer", referrerString));

				Log.v("#######!!!!!!######", "Track event: " + "REAL_INSTALL");

				try {
					// UTF-8 is passed so non-ASCII values, such as device names or locales, are
					// percent-encoded from their UTF-8 bytes.
					UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
					httppost.setEntity(entity);
					response = httpclient.execute(httppost);

					// The response body is opened and closed without being read; the server's
					// reply is not used.
					BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
					reader.close();
					httpclient.getConnectionManager().shutdown();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (Exception e) {
					Log.w("MEGODOO REAL INSTALL", "Install event not sent: " + e);
				}
			}
		};
		// onReceive returns right after starting this thread, which is not tied to the receiver's
		// lifetime.
		new Thread(runnable).start();

	}
}

/*
 * Sends one POST to the API method named in the constructor on an AsyncTask and reports the
 * outcome to an optional ResponseListener. doInBackground builds the URL, sets 60-second connect
 * and read timeouts, and attaches the application's cookie and the first entity. It asks for gzip
 * and reads the whole body as UTF-8 into respString. onPostExecute, on the UI thread, passes the
 * response and that text to onResponseReceived, or calls onError when no response came back; with
 * no listener set the result is only logged.
 */
package air.megodoo.api;

import air.megodoo.AppApplication;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class MegodooAsyncRequest extends AsyncTask<HttpEntity, Integer, HttpResponse> {
	public static interface ResponseListener {
		void onResponseReceived(MegodooAsyncRequest request, HttpResponse response, String method, String result);

		void onError(MegodooAsyncRequest request, String method, int errorType, String error);
	}

	private String method;
	private Object object;
    private ResponseListener responseListener;
    /**
     * Written in doInBackground and read in onPostExecute. It stays null if the request throws
     * before the body is read, and is empty when reading the body fails.
     */
    public String respString;

	final public static String TAG = "MegodooAsyncRequest";

    public MegodooAsyncRequest(String meth) {
    	method = meth;
	}

	public void setResponseListener(ResponseListener responseListener) {
		this.responseListener = responseListener;
	}

	public void setObject(Object object) {
		this.object = object;
	}

	public Object getObject() {
		return object;
	}

	protected void onPreExecute() {

    }

    protected HttpResponse doInBackground(HttpEntity... params) {
		// The method name given to the constructor is appended to the fixed API base address.
		String url = String.format("%s%s", "https://service.example/api2/", method);
		Log.d(TAG, "start request " + url);
		HttpClient httpclient = new DefaultHttpClient();

		HttpParams httpParameters = httpclient.getParams();
		// Время ожидания соединения
		HttpConnectionParams.setConnectionTimeout(httpParameters, 60000);
		// Время ожидания данных
		HttpConnectionParams.setSoTimeout(httpParameters, 60000);
		HttpPost httppost = new HttpPost(url);
		httppost.setHeader("Cookie", AppApplication.getInstance().getCookie());

		HttpResponse result;
		try {
			// Only the first entity passed to execute is sent; with none the POST has no body.
			if(params.length > 0){
				httppost.setEntity(params[0]);
				if (httppost.getEntity().getClass().getName().equals(UrlEncodedFormEntity.class.getName()))
					Log.d(TAG, EntityUtils.toString(httppost.getEntity()));
			}
			httppost.addHeader("Accept-Encoding", "gzip");
			result = httpclient.execute(httppost);

			InputStream instream;
			try {
				instream = result.getEntity().getContent();
				if (result.containsHeader("Content-Encoding")) {
					Header contentEncoding = result.getFirstHeader("Content-Encoding");
					if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
						instream = new GZIPInputStream(instream);
					}
				}
				// The whole body, plain or unpacked, is read here as UTF-8 text from the stream
				// taken above; the entity gives its content only once.
				respString = EntityUtils.toString(new InputStreamEntity(instream, -1), "UTF-8");
			} catch (ParseException pe) {
				// A failed body read still returns the response, so the listener gets
				// onResponseReceived with an empty string rather than onError. A null entity ends
				// up here through the NullPointerException branch.
				respString = "";
			} catch (IOException ioe) {
				respString = "";
			} catch (NullPointerException e) {
				respString = "";
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			// A failed request yields null, which onPostExecute turns into onError with type -1.
			result = null;
		}

		return result;
	}

	protected void onProgressUpdate(Integer... progress) {
	}

    protected void onPostExecute(HttpResponse result) {
		Log.d(TAG, "response for method " + method + ": " + respString);
		if (responseListener != null) {
			if (result != null)
				responseListener.onResponseReceived(this, result, method, respString);
			else
				responseListener.onError(this, method, -1, "empty response");
		}
	}

}

package air.megodoo.utils;

import air.megodoo.AppApplication;
import air.megodoo.R;
import air.megodoo.data.PostedDataItem;
import air.megodoo.data.cache.WallItemCache;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uploads a PostedDataItem's chunk files one request per chunk, in the order the server asks for
 * (next_part). The state is kept in "<id>.upl" in PATH, so UploadManager resumes the upload at the
 * next start. When the server reports the post complete, or the upload is cancelled, the state
 * and chunk files are deleted and the complete listener is called on the UI thread. A failed
 * request stops the task but keeps the files for that resume.
 */
public class UploaderTask extends AsyncTask<PostedDataItem, Integer, Boolean> {

	private static final String TAG = "UploaderTask";

	private static final String UPLOAD_URL = "https://app.example/api2/upload-chunk";

	private static final String PATH = Environment.getExternalStorageDirectory()
			+ "/appData/Megodoo/chunks/";

	public interface OnProgressChangeListener {
		void onProgressChange(int progress);

		void onProgressMessage(String message);

		void onProgressMessage(int resId);
	}

	public interface OnUploadCompleteListener {
		void onComplete(UploaderTask upload);
	}

	private PostedDataItem item;
	private View view;
	private int progress = 0;
	private OnProgressChangeListener progressListener;
	private OnUploadCompleteListener completeListener;
	private volatile boolean canceled = false;
	private boolean completed = false;

	public UploaderTask(PostedDataItem item) {
		this.item = item;
		item.setTask(this);
	}

	public PostedDataItem getPostedDataItem() {
		return item;
	}

	public View getView() {
		return view;
	}

	public void setView(View view) {
		this.view = view;
	}

	/**
	 * Percent of chunks the server has, 0-100.
	 */
	public int getProgress() {
		return progress;
	}

	/**
	 * One listener; a rebound list row replaces the previous one.
	 */
	public void setOnProgressChangeListener(OnProgressChangeListener listener) {
		progressListener = listener;
	}

	public void setOnUploadCompleteListener(OnUploadCompleteListener listener) {
		completeListener = listener;
	}

	/**
	 * Stops after the chunk in flight; callers follow it with cancel(true). A task that has
	 * already stopped on an error is cleaned up here, as no callback will come.
	 */
	public void cancelUpload() {
		canceled = true;
		if (getStatus() == Status.FINISHED && !completed) {
			deleteFiles();
			notifyComplete();
		}
	}

	@Override
	protected Boolean doInBackground(PostedDataItem... items) {
		PostedDataItem item = items[0];
		try {
			int partCount = item.getPartNames().length;
			saveState(item);
			publishProgress(item.getCurrentPart() * 100 / partCount);
			while (!canceled && !isCancelled()) {
				JSONObject data = sendPart(item, partCount);
				if (data == null) {
					return false;
				}
				if (data.optInt("complete") == 1) {
					setResults(item, data);
					publishProgress(100);
					return true;
				}
				item.setCurrentPart(data.getInt("next_part"));
				saveState(item);
				publishProgress(Math.min(item.getCurrentPart() * 100 / partCount, 99));
			}
		} catch (Exception ex) {
			Log.i(TAG, "Error upload " + item.getId() + ": " + ex);
		}
		return false;
	}

	/**
	 * Sends chunk currentPart with all post fields. Returns the answer's data, or null when the
	 * server reports a failure.
	 */
	private JSONObject sendPart(PostedDataItem item, int partCount) throws Exception {
		HttpClient httpclient = new DefaultHttpClient();
		HttpParams httpParams = httpclient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 60000);
		HttpConnectionParams.setSoTimeout(httpParams, 60000);
		HttpPost httppost = new HttpPost(UPLOAD_URL);
		httppost.setHeader("Cookie", AppApplication.getInstance().getCookie());
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

		// Chunk names are "<id>_<i>.<ext>", with the source file's extension.
		String partName = new File(item.getCurrentFile()).getName();
		String ext = partName.substring(partName.lastIndexOf('.') + 1);

		addText(entity, "upload_id", item.getId());
		addText(entity, "content_type", item.getContentType());
		addText(entity, "part_index", String.valueOf(item.getCurrentPart()));
		addText(entity, "part_count", String.valueOf(partCount));
		addText(entity, "file_size", String.valueOf(item.getFileSize()));
		addText(entity, "file_ext", ext);
		entity.addPart("partdata", new ByteArrayBody(item.getCurrentPartData(), partName));
		addText(entity, "comment", item.getComment());
		addText(entity, "lj_text", item.getLjText());
		addText(entity, "app_locale", item.getLocale());
		addText(entity, "soc_nets", item.getSnList());
		addText(entity, "soc_nets_cancel", item.getSnCancelList());
		addText(entity, "rotates", String.valueOf(item.getRotates()));
		addText(entity, "private_status", String.valueOf(item.getPrivateStatus()));
		addText(entity, "lat", String.valueOf(item.getLatitude()));
		addText(entity, "long", String.valueOf(item.getLongitude()));
		addText(entity, "city", item.getCity());
		addText(entity, "street", item.getStreet());
		addText(entity, "house", item.getHouse());
		addText(entity, "geo_fullname", item.getGeo_fullname());
		addText(entity, "geo_precision", String.valueOf(item.getPrecision()));

		httppost.setEntity(entity);
		HttpResponse response = httpclient.execute(httppost);
		BufferedReader reader = new BufferedReader(
				new InputStreamReader(response.getEntity().getContent(), "UTF-8"));

		String json = reader.readLine();
		Log.i(TAG, "upload part " + item.getCurrentPart() + ": " + json);
		JSONObject jData = new JSONObject(json);
		boolean success = jData.getBoolean("success");
		if (!success) {
			Log.i(TAG, "upload error " + jData.getInt("errorCode") + ": " + jData.get("errorMessage"));
			return null;
		}
		return jData.getJSONObject("data");
	}

	/**
	 * A null value is sent empty.
	 */
	private static void addText(MultipartEntity entity, String name, String value) throws Exception {
		entity.addPart(name, new StringBody(value == null ? "" : value, Charset.forName("UTF-8")));
	}

	/**
	 * Copies the created post's id, media URLs and network statuses from the last answer.
	 */
	private static void setResults(PostedDataItem item, JSONObject data) throws Exception {
		item.setStripId(data.optString("strip_id"));
		item.setPreviewUrl(data.optString("img_url"));
		item.setContentUrl(data.optString("filename"));
		JSONArray statuses = data.optJSONArray("statuses");
		if (statuses == null) {
			return;
		}
		for (int i = 0; i < statuses.length(); i++) {
			JSONObject it = statuses.getJSONObject(i);
			String sn = it.getString("socNet");
			int stat = it.getInt("status");
			if (sn.equals("vk")) {
				item.setVk_status(stat);
			}
			if (sn.equals("fc")) {
				item.setFc_status(stat);
			}
			if (sn.equals("tw")) {
				item.setTw_status(stat);
			}
			if (sn.equals("lj")) {
				item.setLj_status(stat);
			}
			if (sn.equals("od")) {
				item.setOd_status(stat);
			}
		}
	}

	private static String getStateFile(PostedDataItem item) {
		return PATH + item.getId() + ".upl";
	}

	/**
	 * Writes the state file, one field a line at the index UploadManager.RestoreUpload reads.
	 * Lines 2, 4, 9, 10, 13 and 14 are not read back and stay empty. Line breaks inside a value
	 * become spaces, as they would end the line.
	 */
	private static void saveState(PostedDataItem item) throws Exception {
		String[] lines = new String[27];
		lines[0] = item.getComment();
		lines[1] = item.getContentType();
		lines[3] = String.valueOf(item.getCurrentPart());
		lines[5] = item.getEdited();
		lines[6] = item.getFileName();
		lines[7] = item.getId();
		lines[8] = item.getLocale();
		lines[11] = item.getSnCancelList();
		lines[12] = item.getSnList();
		lines[15] = item.getUrl();
		lines[16] = String.valueOf(item.getPartNames().length);
		lines[17] = String.valueOf(item.getRotates());
		lines[18] = String.valueOf(item.getPrivateStatus());
		lines[19] = item.getLjText();
		lines[20] = String.valueOf(item.getLatitude());
		lines[21] = String.valueOf(item.getLongitude());
		lines[22] = item.getCity();
		lines[23] = item.getStreet();
		lines[24] = item.getHouse();
		lines[25] = item.getGeo_fullname();
		lines[26] = String.valueOf(item.getPrecision());

		StringBuilder sb = new StringBuilder();
		for (String line : lines) {
			sb.append(line == null ? "" : line.replace('\r', ' ').replace('\n', ' '));
			sb.append('\n');
		}
		FileWriter writer = new FileWriter(getStateFile(item));
		writer.write(sb.toString());
		writer.close();
	}

	private void deleteFiles() {
		new File(getStateFile(item)).delete();
		String[] parts = item.getPartNames();
		if (parts != null) {
			for (String part : parts) {
				if (part != null) {
					new File(part).delete();
				}
			}
		}
	}

	private void notifyComplete() {
		completed = true;
		if (completeListener != null) {
			completeListener.onComplete(this);
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		progress = values[0];
		if (progressListener != null) {
			progressListener.onProgressChange(progress);
		}
	}

	@Override
	protected void onPostExecute(Boolean done) {
		if (done || canceled) {
			deleteFiles();
			if (done) {
				// The new post comes from the server into the "my" wall.
				WallItemCache.getCacheForType("ME").update();
			}
			notifyComplete();
		} else if (progressListener != null) {
			progressListener.onProgressMessage(R.string.error);
		}
	}

	@Override
	protected void onCancelled(Boolean result) {
		deleteFiles();
		notifyComplete();
	}
}

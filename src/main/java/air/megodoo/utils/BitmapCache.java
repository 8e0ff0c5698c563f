package air.megodoo.utils;

import air.megodoo.AppApplication;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The app's image loader, one per process (AppApplication.getImageCache). The URL to load is the
 * view's tag. Images are kept in memory (BitmapMap) and on disk under PATH, where DeleteOldFiles
 * purges them after 14 days.
 */
public class BitmapCache {

	private static final String TAG = "BitmapCache";

	private static final String PATH = Environment.getExternalStorageDirectory()
			+ "/appData/Megodoo/cache/";

	/**
	 * Bitmaps kept in memory; past this the oldest one is evicted (and recycled).
	 */
	private static final int MAX_CACHED = 20;

	public interface ImageLoadedListener {
		void onImageLoad(ImageView v, Bitmap b);
	}

	/**
	 * Called from the loading thread with (url, 0-100) while an image downloads.
	 */
	public interface ImageLoadingProgressListener {
		void onImageProgress(String url, int progress);
	}

	private BitmapMap memoryCache = new BitmapMap();
	private List<ImageLoadingProgressListener> progressListeners = new ArrayList<ImageLoadingProgressListener>();

	public void addProgressListener(ImageLoadingProgressListener listener) {
		synchronized (progressListeners) {
			progressListeners.add(listener);
		}
	}

	public void removeProgressListener(ImageLoadingProgressListener listener) {
		synchronized (progressListeners) {
			progressListeners.remove(listener);
		}
	}

	private void notifyProgress(String url, int progress) {
		List<ImageLoadingProgressListener> copy;
		synchronized (progressListeners) {
			copy = new ArrayList<ImageLoadingProgressListener>(progressListeners);
		}
		for (ImageLoadingProgressListener listener : copy) {
			listener.onImageProgress(url, progress);
		}
	}

	public void loadImage(ImageView v) {
		loadImage(v, null);
	}

	/**
	 * Must be called on the UI thread. The bitmap is set on the view, then the listener is called,
	 * both on the UI thread and only if the view's tag still holds the URL. Nothing happens for an
	 * empty tag or a failed load.
	 */
	@SuppressLint("NewApi")
	public void loadImage(ImageView v, ImageLoadedListener listener) {
		Object tag = v.getTag();
		if (!(tag instanceof String) || ((String) tag).length() == 0) {
			return;
		}
		String url = (String) tag;
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null && !bitmap.isRecycled()) {
			v.setImageBitmap(bitmap);
			if (listener != null) {
				listener.onImageLoad(v, bitmap);
			}
			return;
		}
		new LoadTask(v, url, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Drops one image from memory; its bitmap is recycled.
	 */
	public void removeImage(String url) {
		memoryCache.remove(url);
	}

	/**
	 * The disk file of the image at url: the MD5 of the URL plus the URL's extension.
	 */
	public String getSavePath(String url) {
		String ext = "";
		int dot = url.lastIndexOf('.');
		if (dot > url.lastIndexOf('/') && url.length() - dot <= 5) {
			ext = url.substring(dot);
		}
		return PATH + AppApplication.getMD5Hash(url) + ext;
	}

	/**
	 * Fetches url into file, reporting progress; a partial download never takes the final name.
	 */
	private void download(String url, File file) {
		File tmp = null;
		try {
			new File(PATH).mkdirs();
			HttpClient httpclient = new DefaultHttpClient();
			HttpParams httpParams = httpclient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 60000);
			HttpConnectionParams.setSoTimeout(httpParams, 60000);
			HttpResponse response = httpclient.execute(new HttpGet(url));
			if (response.getStatusLine().getStatusCode() != 200) {
				Log.i(TAG, "load " + url + ": " + response.getStatusLine());
				return;
			}
			HttpEntity entity = response.getEntity();
			long total = entity.getContentLength();
			tmp = File.createTempFile("load", ".tmp", new File(PATH));
			InputStream is = entity.getContent();
			FileOutputStream fos = new FileOutputStream(tmp);
			byte[] buffer = new byte[8192];
			long read = 0;
			int lastProgress = -1;
			int n;
			notifyProgress(url, 0);
			while ((n = is.read(buffer)) != -1) {
				fos.write(buffer, 0, n);
				read += n;
				if (total > 0) {
					int progress = (int) (read * 100 / total);
					if (progress != lastProgress && progress < 100) {
						lastProgress = progress;
						notifyProgress(url, progress);
					}
				}
			}
			fos.close();
			is.close();
			if (tmp.renameTo(file)) {
				tmp = null;
			}
			notifyProgress(url, 100);
		} catch (Exception e) {
			Log.i(TAG, "Error load " + url + ": " + e);
		} finally {
			if (tmp != null) {
				tmp.delete();
			}
		}
	}

	private class LoadTask extends AsyncTask<Void, Void, Bitmap> {
		private ImageView view;
		private String url;
		private ImageLoadedListener listener;

		LoadTask(ImageView view, String url, ImageLoadedListener listener) {
			this.view = view;
			this.url = url;
			this.listener = listener;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			File file = new File(getSavePath(url));
			if (!file.exists()) {
				download(url, file);
			}
			if (!file.exists()) {
				return null;
			}
			try {
				return BitmapFactory.decodeFile(file.getPath());
			} catch (OutOfMemoryError e) {
				Log.i(TAG, "Out of memory decoding " + url);
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap == null) {
				return;
			}
			// Another load of the same URL may have finished first; its bitmap is kept.
			Bitmap cached = memoryCache.get(url);
			if (cached != null && !cached.isRecycled()) {
				bitmap.recycle();
				bitmap = cached;
			} else {
				if (cached != null) {
					memoryCache.remove(url);
				}
				if (memoryCache.size() >= MAX_CACHED) {
					memoryCache.removeElement(url);
				}
				memoryCache.put(url, bitmap);
			}
			// A recycled list row may have been given another URL meanwhile.
			if (url.equals(view.getTag())) {
				view.setImageBitmap(bitmap);
				if (listener != null) {
					listener.onImageLoad(view, bitmap);
				}
			}
		}
	}

	/**
	 * Always a new bitmap of width x height; src is left untouched.
	 */
	public static Bitmap getResizedBitmap(Bitmap src, int width, int height) {
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		canvas.drawBitmap(src, null, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
		return output;
	}

	/**
	 * A new bitmap of the same size with corners of radius pixels cut out; src is left untouched.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap src, int radius) {
		Bitmap output = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, src.getWidth(), src.getHeight());
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(src, rect, rect, paint);
		return output;
	}
}

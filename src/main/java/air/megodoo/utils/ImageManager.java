package air.megodoo.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

/**
 * Decodes an image file at about maxWidth x maxHeight. Set up with the chained setters, then call
 * getFromFile.
 */
public class ImageManager {

	/**
	 * EQUAL_OR_GREATER: only an image whose long side is equal to or greater than the limit is
	 * resized, so that it fits maxWidth x maxHeight; a smaller one is never enlarged.
	 */
	public enum ResizeMode {
		EQUAL_OR_GREATER
	}

	/**
	 * EQUAL_OR_GREATER: the sampled decode stays equal to or greater than maxWidth x maxHeight, so
	 * the exact resize afterwards loses nothing.
	 */
	public enum ScaleMode {
		EQUAL_OR_GREATER
	}

	private int maxWidth;
	private int maxHeight;
	private boolean isScale = false;
	private boolean isResize = false;
	private ResizeMode resizeMode = ResizeMode.EQUAL_OR_GREATER;
	private ScaleMode scaleMode = ScaleMode.EQUAL_OR_GREATER;
	private boolean useOrientation = false;
	private Bitmap.Config rgbMode = Bitmap.Config.ARGB_8888;

	public ImageManager(Context ctx, int maxWidth, int maxHeight) {
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
	}

	/**
	 * Decode with inSampleSize instead of at full size.
	 */
	public ImageManager setIsScale(boolean isScale) {
		this.isScale = isScale;
		return this;
	}

	/**
	 * Scale the decoded bitmap to fit maxWidth x maxHeight.
	 */
	public ImageManager setIsResize(boolean isResize) {
		this.isResize = isResize;
		return this;
	}

	public ImageManager setResizeMode(ResizeMode resizeMode) {
		this.resizeMode = resizeMode;
		return this;
	}

	public ImageManager setScaleMode(ScaleMode scaleMode) {
		this.scaleMode = scaleMode;
		return this;
	}

	/**
	 * Turn the image upright as its EXIF orientation says.
	 */
	public ImageManager setUseOrientation(boolean useOrientation) {
		this.useOrientation = useOrientation;
		return this;
	}

	public ImageManager setRgbMode(Bitmap.Config rgbMode) {
		this.rgbMode = rgbMode;
		return this;
	}

	/**
	 * Throws IOException when the file cannot be decoded. For a 4000x3000 JPEG and 1280x1280 it
	 * decodes at 2000x1500 and returns 1280x960.
	 */
	public Bitmap getFromFile(String path) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			throw new IOException("Unable to decode " + path);
		}

		int sampleSize = 1;
		if (isScale && scaleMode == ScaleMode.EQUAL_OR_GREATER) {
			// Powers of two, as the decoder uses, while both sides stay at or above the limit.
			while (options.outWidth / (sampleSize * 2) >= maxWidth
					&& options.outHeight / (sampleSize * 2) >= maxHeight) {
				sampleSize *= 2;
			}
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		options.inPreferredConfig = rgbMode;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			throw new IOException("Unable to decode " + path);
		}

		int degrees = 0;
		if (useOrientation) {
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				degrees = 90;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				degrees = 180;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				degrees = 270;
			}
		}

		if (isResize && resizeMode == ResizeMode.EQUAL_OR_GREATER) {
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			// The limit applies to the upright image, whose sides swap on a quarter turn.
			int boxWidth = degrees % 180 == 0 ? maxWidth : maxHeight;
			int boxHeight = degrees % 180 == 0 ? maxHeight : maxWidth;
			if (w > boxWidth || h > boxHeight) {
				float scale = Math.min((float) boxWidth / w, (float) boxHeight / h);
				Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(w * scale),
						Math.round(h * scale), true);
				if (scaled != bitmap) {
					bitmap.recycle();
				}
				bitmap = scaled;
			}
		}

		if (degrees != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(degrees);
			Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), matrix, true);
			if (rotated != bitmap) {
				bitmap.recycle();
			}
			bitmap = rotated;
		}
		return bitmap;
	}
}

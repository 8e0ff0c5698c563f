package air.megodoo.utils;

import android.graphics.Bitmap;

/**
 * Avatar helpers. A null bitmap (failed decode or load) gives null.
 */
public class BitmapHelper {

	/**
	 * Corner radius of avatars, in pixels.
	 */
	private static final int CORNER_RADIUS = 15;

	/**
	 * Side of a normalized user photo, in pixels.
	 */
	private static final int USER_PHOTO_SIZE = 400;

	/**
	 * Returns a new rounded copy; the argument is left as it is (it may be held by the cache).
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		if (bitmap == null || bitmap.isRecycled()) {
			return null;
		}
		return BitmapCache.getRoundedCornerBitmap(bitmap, CORNER_RADIUS);
	}

	/**
	 * Crops the centre square of a picked photo and scales it down to USER_PHOTO_SIZE. The argument
	 * is recycled when a new bitmap is made.
	 */
	public static Bitmap getNormalizedUserPhoto(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int side = Math.min(w, h);
		Bitmap square = Bitmap.createBitmap(bitmap, (w - side) / 2, (h - side) / 2, side, side);
		Bitmap result = square;
		if (side > USER_PHOTO_SIZE) {
			result = Bitmap.createScaledBitmap(square, USER_PHOTO_SIZE, USER_PHOTO_SIZE, true);
			if (square != result && square != bitmap) {
				square.recycle();
			}
		}
		if (result != bitmap) {
			bitmap.recycle();
		}
		return result;
	}
}

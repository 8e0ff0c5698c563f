/*
 * Stand-in for Vitamio's io.vov.utils.Log (Vitamio is a native video engine served only as AARs).
 * Formats the message with its arguments and logs it through android.util.Log.
 */
package io.vov.utils;

public class Log {

	public static final String TAG = "Vitamio";

	public static void e(String msg, Object... args) {
		android.util.Log.e(TAG, args.length > 0 ? String.format(msg, args) : msg);
	}
}

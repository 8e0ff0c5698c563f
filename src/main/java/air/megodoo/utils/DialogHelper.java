package air.megodoo.utils;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * One progress dialog for the whole app: showing a new one closes the previous one.
 */
public class DialogHelper {

	private static ProgressDialog progressDialog;

	public static void showProgressDialog(Context ctx, String message) {
		dismissDialog();
		progressDialog = ProgressDialog.show(ctx, null, message, true, false);
	}

	/**
	 * Safe to call when nothing is shown.
	 */
	public static void dismissDialog() {
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
			} catch (Exception ex) {
			}
			progressDialog = null;
		}
	}
}

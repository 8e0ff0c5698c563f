/*
 * Receives GCM callbacks and passes them to Notifications. A new registration id goes to the
 * server through Notifications.register. An unregistration is forwarded only while GCMRegistrar
 * still marks the device as registered on the server. An incoming message is dispatched by the
 * extras it carries: a webcastingId extra gives a webcasting notification and an eventType extra
 * gives an event notification. A message with neither extra is only logged.
 */
package air.megodoo.gcm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

public class GCMIntentService extends GCMBaseIntentService {
	private static final String TAG = "GCMIntentService";

	public GCMIntentService() {
		// The sender id handed to the superclass is the one the device registers for, and it must
		// match the one Notifications.initNotifications passes to GCMRegistrar.register.
		super(Notifications.SENDER_ID);
	}

	@Override
	protected void onRegistered(Context context, String regId) {
		Log.i(TAG, "onRegistered: " + regId);
		Notifications.register(context, regId);

	}

	@Override
	protected void onUnregistered(Context context, String regId) {
		Log.i(TAG, "onUnregistered: " + regId);
		// Skipping this when the registrar has no server registration avoids sending
		// unregisterDevice, and disconnecting the RTMP connection, for a device the server never
		// recorded.
		if (GCMRegistrar.isRegisteredOnServer(context)) {
			Notifications.unregister(context, regId);
		} else {
			Log.i(TAG, "Ignoring unregister callback");
		}
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.i(TAG, "onError");
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		// log message
		Log.i(TAG, "Received recoverable error: " + errorId);
		// Returning the superclass result keeps the library's default decision on whether to
		// retry.
		return super.onRecoverableError(context, errorId);
	}

	/**
	 * Method called on receiving a new message
	 */
	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.i(TAG, "onMessage");
		if (intent.getStringExtra("webcastingId") != null) {
			Log.e(TAG, "webcasting notification");
			String tickerText = intent.getStringExtra("tickerText");
			String contentTitle = intent.getStringExtra("contentTitle");
			String contentText = intent.getStringExtra("contentText");
			String webcastingId = intent.getStringExtra("webcastingId");
			Notifications.webcastingNotify(context, tickerText, contentTitle,
					contentText, webcastingId);

		}
		// This is a separate if rather than else-if, so a message carrying both webcastingId and
		// eventType posts two notifications.
		if (intent.getStringExtra("eventType") != null) {
           Log.e(TAG, "event notification ");
           Notifications.eventNotify(context, intent);
           
		}
	}

}

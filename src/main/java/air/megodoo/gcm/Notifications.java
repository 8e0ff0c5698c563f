/*
 * Registers the device for GCM, reports the registration id to the app's server, and turns pushed
 * data into status-bar notifications. initNotifications is the entry point. With no stored id it
 * starts GCM registration, and the id later arrives in GCMIntentService.onRegistered, which calls
 * register. With a stored id not yet marked as on the server, it calls register directly. register
 * and unregister invoke remote methods on the shared RTMP connection from AppApplication.
 * Webcasting, event and cancel calls all address notifications by integer ids parsed from message
 * strings.
 */
package air.megodoo.gcm;

import air.megodoo.AppApplication;
import air.megodoo.PlayerActivity;
import air.megodoo.R;
import air.megodoo.TabbedWallActivity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

public class Notifications {

	static final String TAG = "GCM";
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	public static void initNotifications(Context context) {
		GCMRegistrar.checkDevice(context);
		GCMRegistrar.checkManifest(context);
		final String regId = GCMRegistrar.getRegistrationId(context);
		// GCMRegistrar returns an empty id when the device has no registration. register() is
		// asynchronous, and its result comes back through GCMIntentService rather than here.
		if (regId.equals("")) {
			Log.e(TAG, "Register");
			GCMRegistrar.register(context, SENDER_ID);
		} else {
			if (GCMRegistrar.isRegisteredOnServer(context)) {
				Log.e(TAG, "Already registred");
			} else {
				Log.e(TAG, "Registering on server");
				final boolean registered = Notifications.register(context,
						regId);

				if (!registered) {
					GCMRegistrar.unregister(context);
				}
			}
		}

	}

	public static boolean register(Context context, String regId) {
		Log.i(TAG, "register: " + regId);
		// The remote registerDevice call gets regId, the constant 1 and the stored
		// user_login_common value. No result handler is passed, so the true returned below does
		// not wait for or reflect the server's answer.
		AppApplication.getInstance()
				.getRtmpConnection()
				.invoke("registerDevice",
						new Object[] {
								regId,
								1,
								AppApplication.getInstance().getStringValue(
										 "user_login_common") },
						null);

		return true;
	}

	public static void unregister(Context context, String regId) {
		Log.i(TAG, "unregister: " + regId);
		AppApplication.getInstance().getRtmpConnection()
				.invoke("unregisterDevice", new Object[] { regId }, null);
		// The shared RTMP connection is closed straight after the unregisterDevice invoke.
		AppApplication.getInstance().getRtmpConnection().disconnect();

	}

	public static void unregister(Context context) {
		unregister(context, GCMRegistrar.getRegistrationId(context));
	}

	public static void webcastingNotify(Context context, String tickerText,
			String contentTitle, String contentText, String webcastingId) {
		int icon = R.drawable.ico_statusbar;
		long when = System.currentTimeMillis();
		// The webcast id is offset so these ids stay apart from event ids below 1000000. For
		// example, webcastingId "42" gives 1000042. The value is both the notification id and the
		// PendingIntent request code, so a repeat for the same webcast replaces its notification.
		// A null or non-numeric id throws NumberFormatException.
		int id = 1000000 + Integer.parseInt(webcastingId);

		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(ns);
		Notification notification = new Notification(icon, tickerText, when);
		Intent notificationIntent = new Intent(context, PlayerActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		notificationIntent.putExtra("url", webcastingId);
		notificationIntent.putExtra("converted_file_path", "");
		notificationIntent.putExtra("post_type", "live");
		notificationIntent.putExtra("from_notification", true);
		// The request code is distinct per webcast, so FLAG_UPDATE_CURRENT refreshes only this
		// webcast's PendingIntent extras and does not overwrite another's.
		PendingIntent contentIntent = PendingIntent.getActivity(context, id,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(context, contentTitle, contentText,
				contentIntent);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_SOUND;
		mNotificationManager.notify(id, notification);

	}

	/**
	 * Event ids come from the eventId and eventObjectId extras, and both must parse as ints or the
	 * method throws before posting anything.
	 */
	public static void eventNotify(Context context, Intent intent) {
		int icon = R.drawable.ico_statusbar;
		long when = System.currentTimeMillis();

		String tickerText = intent.getStringExtra("eventComment");
		String contentTitle = "megodoo";
		String contentText = intent.getStringExtra("eventComment");
		String stripId = intent.getStringExtra("eventId");
		int id = Integer.parseInt(stripId);
		String eventTypeNick = intent.getStringExtra("eventTypeNick");
		String eventObjectId = intent.getStringExtra("eventObjectId");
		int objectId = Integer.parseInt(eventObjectId);

		Log.e(TAG, "notification: " + eventObjectId + " " + eventTypeNick);

		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(ns);
		Notification notification = new Notification(icon, tickerText, when);
		Intent notificationIntent = new Intent(context, TabbedWallActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		notificationIntent.putExtra("stripId", stripId);
		notificationIntent.putExtra("eventTypeNick", eventTypeNick);
		// stripId is forwarded as the original string, while eventObjectId is forwarded as the
		// parsed int.
		notificationIntent.putExtra("eventObjectId", objectId);

		PendingIntent contentIntent = PendingIntent.getActivity(context, id,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(context, contentTitle, contentText,
				contentIntent);
		notification.defaults |= Notification.DEFAULT_SOUND;

		// NEW_SUBSCRIBE notifications are keyed by the object id, so repeated subscriptions to the
		// same object replace one notification. A non-positive object id posts nothing. Every
		// other event type is keyed by its eventId.
		if (eventTypeNick != null && eventTypeNick.equals("NEW_SUBSCRIBE")) {
			if (objectId > 0)
				mNotificationManager.notify(objectId, notification);
		} else {
			mNotificationManager.notify(id, notification);
		}
	}

	public static void cancelNotification(Context ctx, String notifyID) {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) ctx
				.getSystemService(ns);
		// A null id is ignored. The id must be the decimal form of the int used when posting, for
		// example "1000042" for webcast 42.
		if(notifyID!=null)
			mNotificationManager.cancel(Integer.parseInt(notifyID));

	}

}

package air.megodoo.appwidget;

import air.megodoo.R;
import air.megodoo.TabbedWallActivity;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class WidgetProvider extends AppWidgetProvider {

	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);

		// Create an Intent to launch TabbedWallActivity
		Intent photo = new Intent(context, TabbedWallActivity.class);
		photo.putExtra("quick", "photo");
		// Unlike the other widgets, this one sends cameFromWidget false, so its request codes differ
		// from theirs.
		photo.putExtra("cameFromWidget", false);
		PendingIntent photoPending = PendingIntent.getActivity(context, 4, photo, PendingIntent.FLAG_UPDATE_CURRENT);

		// Attach an on-click listener to the photo_button
		remoteViews.setOnClickPendingIntent(R.id.photo_button, photoPending);

		// Create an Intent to launch TabbedWallActivity
		Intent video = new Intent(context, TabbedWallActivity.class);
		video.putExtra("quick", "video");
		video.putExtra("cameFromWidget", false);
		PendingIntent videoPending = PendingIntent.getActivity(context, 5, video, PendingIntent.FLAG_UPDATE_CURRENT);

		// Attach an on-click listener to the video_button
		remoteViews.setOnClickPendingIntent(R.id.video_button, videoPending);

		// Create an Intent to launch TabbedWallActivity
		Intent webcast = new Intent(context, TabbedWallActivity.class);
		webcast.putExtra("quick", "webcast");
		webcast.putExtra("cameFromWidget", false);
		// Code 3 keeps the webcast PendingIntent apart from the photo (4) and video (5) ones.
		PendingIntent webcastPending = PendingIntent.getActivity(context, 3, webcast, PendingIntent.FLAG_UPDATE_CURRENT);

		// Attach an on-click listener to the wall_button
		remoteViews.setOnClickPendingIntent(R.id.wall_button, webcastPending);

		// Tell the AppWidgetManager to perform an update on the current app widget
		appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
	}
}

package air.megodoo.appwidget;

import air.megodoo.R;
import air.megodoo.TabbedWallActivity;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class WidgetPhotoVideoProvider extends AppWidgetProvider {

	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
			R.layout.widget_photo_video);

		// Create an Intent to launch TabbedWallActivity
		Intent photo = new Intent(context, TabbedWallActivity.class);
		photo.putExtra("quick", "photo");
		photo.putExtra("cameFromWidget", true);
		// Distinct request codes 1 and 2 keep the photo and video PendingIntents separate. With
		// one shared code, both buttons would carry whichever extras were set last.
		PendingIntent photoPending = PendingIntent.getActivity(context, 1, photo, PendingIntent.FLAG_UPDATE_CURRENT);

		// Attach an on-click listener to the photo_button
		remoteViews.setOnClickPendingIntent(R.id.photo_button, photoPending);

		// Create an Intent to launch TabbedWallActivity
		Intent video = new Intent(context, TabbedWallActivity.class);
		video.putExtra("quick", "video");
		video.putExtra("cameFromWidget", true);
		// Code 2 is the video slot shared with WidgetVideoProvider, which sends the same extras.
		PendingIntent videoPending = PendingIntent.getActivity(context, 2, video, PendingIntent.FLAG_UPDATE_CURRENT);

		// Attach an on-click listener to the video_button
		remoteViews.setOnClickPendingIntent(R.id.video_button, videoPending);

		// Tell the AppWidgetManager to perform an update on the current app widget
		appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
	}
}

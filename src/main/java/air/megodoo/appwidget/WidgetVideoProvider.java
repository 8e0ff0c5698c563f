package air.megodoo.appwidget;

import air.megodoo.R;
import air.megodoo.TabbedWallActivity;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class WidgetVideoProvider extends AppWidgetProvider {

	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// One RemoteViews is built and applied to every widget id passed in.
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_video);

		// Create an Intent to launch TabbedWallActivity
		Intent video = new Intent(context, TabbedWallActivity.class);
		video.putExtra("quick", "video");
		video.putExtra("cameFromWidget", true);
		// Code 2 and the target match WidgetPhotoVideoProvider's video intent, which carries the
		// same extras.
		PendingIntent videoPending = PendingIntent.getActivity(context, 2, video, PendingIntent.FLAG_UPDATE_CURRENT);

		// Attach an on-click listener to the video_button
		remoteViews.setOnClickPendingIntent(R.id.video_button, videoPending);

		// Tell the AppWidgetManager to perform an update on the current app widget
		appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
	}


}

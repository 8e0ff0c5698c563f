package air.megodoo.appwidget;

import air.megodoo.R;
import air.megodoo.TabbedWallActivity;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class WidgetPhotoProvider extends AppWidgetProvider {

	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
			R.layout.widget_photo);

		// Create an Intent to launch TabbedWallActivity
		Intent i = new Intent(context, TabbedWallActivity.class);
		i.putExtra("quick", "photo");
		// This single-purpose widget marks its launch with cameFromWidget true.
		i.putExtra("cameFromWidget", true);
		// PendingIntents that differ only in extras are the same one. WidgetPhotoVideoProvider also
		// uses code 1 for photo with the same target and the same extras.
		PendingIntent pending = PendingIntent.getActivity(context, 1, i, PendingIntent.FLAG_UPDATE_CURRENT);

		// Attach an on-click listener to the photo_button
		remoteViews.setOnClickPendingIntent(R.id.photo_button, pending);

		// Tell the AppWidgetManager to perform an update on the current app widget
		appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
	}
}

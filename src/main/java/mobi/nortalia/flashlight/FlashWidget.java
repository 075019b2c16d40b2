/*
 * Builds the home-screen widget's view and ties its one button to a broadcast for receiverClass,
 * so each tap reaches that receiver rather than this provider.
 */
package mobi.nortalia.flashlight;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * Home-screen widget: its button sends a broadcast to receiverClass, which toggles the flash.
 */
public class FlashWidget extends AppWidgetProvider {

    protected Class receiverClass;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);

        // Request code and flags are both 0. The intent names receiverClass explicitly, so the
        // broadcast is delivered to that class.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(context, receiverClass), 0);
        remoteViews.setOnClickPendingIntent(R.id.widget_button, pi);

        appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
    }
}

/*
 * Home-screen widget provider. On update it first lets the base class run, then stamps its own
 * timestamp key, logs, and hands the widget ids to the application's updateAppWidget with its
 * layout and view id. The application object is fetched once at construction and shared by both
 * callbacks. onReceive calls the base first, so an update broadcast completes onUpdate before
 * ONRECEIVE is logged.
 */
package com.zensavia.core;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.zensavia.att.da.R;

import kotlin.jvm.internal.Intrinsics;

public final class WidgetProviderRA5 extends AppWidgetProvider {
    public final String _widgetName = "Acme Widget";
    public final RootApplication _app;

    public WidgetProviderRA5() {
        RootApplication app = RootApplication.instance;
        // checkNotNull throws on a null application singleton, so construction fails if it is not
        // yet set.
        Intrinsics.checkNotNull(app);
        _app = app;
    }

    @Override // android.appwidget.AppWidgetProvider
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Intrinsics.checkNotNullParameter(context, "context"); Intrinsics.checkNotNullParameter(appWidgetManager, "appWidgetManager"); Intrinsics.checkNotNullParameter(appWidgetIds, "appWidgetIds");
        // The base onUpdate runs before the timestamp, log and widget update below.
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        _app.setTimestamp("installedPixel6Widget");
        _app.log(_widgetName, "WIDGET ONUPDATE");
        // Passes no click action, unlike the sibling providers, so a click opens the app as a main entry.
        _app.updateAppWidget(appWidgetManager, appWidgetIds, R.layout.pixel_widget_ra5, R.id.widget_ra5, "com.retaildemo.interactive.RA5.att", "com.retaildemo.interactive.MainActivity", "", "", "");
    }

    @Override // android.appwidget.AppWidgetProvider, android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        super.onReceive(context, intent);
        _app.log(_widgetName, "WIDGET ONRECEIVE");
    }
}

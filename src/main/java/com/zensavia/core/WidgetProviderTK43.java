/*
 * Home-screen widget provider. Each update records a timestamp under a key unique among these
 * providers, logs, and passes the widget ids to the application's updateAppWidget with this
 * widget's layout, view id and names. The application object is fetched once at construction and
 * shared by both callbacks. onReceive defers to the base class first, so an update broadcast
 * finishes onUpdate before the ONRECEIVE line.
 */
package com.zensavia.core;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.zensavia.att.da.R;

import kotlin.jvm.internal.Intrinsics;

public final class WidgetProviderTK43 extends AppWidgetProvider {
    public final String _widgetName = "Acme Widget";
    public final RootApplication _app;

    public WidgetProviderTK43() {
        RootApplication app = RootApplication.instance;
        // Throws when the application singleton is null, so this provider cannot be built before
        // it is set.
        Intrinsics.checkNotNull(app);
        _app = app;
    }

    @Override // android.appwidget.AppWidgetProvider
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Intrinsics.checkNotNullParameter(context, "context"); Intrinsics.checkNotNullParameter(appWidgetManager, "appWidgetManager"); Intrinsics.checkNotNullParameter(appWidgetIds, "appWidgetIds");
        _app.setTimestamp("installedPixel9Widget3");
        _app.log(_widgetName, "WIDGET UPDATE 3");
        // The package and activity names match two sibling providers; the layout, view id and
        // third name make this widget distinct.
        _app.updateAppWidget(appWidgetManager, appWidgetIds, R.layout.pixel_widget_tk43, R.id.widget_tk43, "com.retaildemo.interactive.TK4.att", "com.retaildemo.interactive.RetailDemoActivity", "com.retaildemo.interactive.widget.topCenterPage1WidgetProvider", "", "");
    }

    @Override // android.appwidget.AppWidgetProvider, android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        super.onReceive(context, intent);
        _app.log(_widgetName, "WIDGET ONRECEIVE");
    }
}

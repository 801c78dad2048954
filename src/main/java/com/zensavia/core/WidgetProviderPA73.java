/*
 * Home-screen widget provider that, on update, stamps a timestamp key no other provider here uses,
 * logs, and hands the widget ids to the application's updateAppWidget. The application object is
 * read once in the constructor and serves both callbacks. The base onReceive dispatches first, so
 * an update broadcast runs onUpdate before the ONRECEIVE line is logged.
 */
package com.zensavia.core;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.zensavia.att.da.R;

import kotlin.jvm.internal.Intrinsics;

public final class WidgetProviderPA73 extends AppWidgetProvider {
    public final String _widgetName = "Acme Widget";
    public final RootApplication _app;

    public WidgetProviderPA73() {
        RootApplication app = RootApplication.instance;
        // Throws if the application singleton has not been set, so the provider cannot be built
        // before it exists.
        Intrinsics.checkNotNull(app);
        _app = app;
    }

    @Override // android.appwidget.AppWidgetProvider
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Intrinsics.checkNotNullParameter(context, "context"); Intrinsics.checkNotNullParameter(appWidgetManager, "appWidgetManager"); Intrinsics.checkNotNullParameter(appWidgetIds, "appWidgetIds");
        _app.setTimestamp("installedPixel7Widget3");
        _app.log(_widgetName, "WIDGET UPDATE 3");
        // Shares its package and activity names with the sibling provider for the same package;
        // the layout, view id and third name are what make this widget distinct.
        _app.updateAppWidget(appWidgetManager, appWidgetIds, R.layout.pixel_widget_pa73, R.id.widget_pa73, "com.retaildemo.interactive.PA7.att", "com.retaildemo.interactive.MainActivity", "com.retaildemo.interactive.ACTION_WIDGET_CLICKED.FULL_SPECS", "", "");
    }

    @Override // android.appwidget.AppWidgetProvider, android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        super.onReceive(context, intent);
        _app.log(_widgetName, "WIDGET ONRECEIVE");
    }
}

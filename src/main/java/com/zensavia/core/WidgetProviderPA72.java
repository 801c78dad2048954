/*
 * Home-screen widget provider. On each update it records a timestamp under its own key, logs, and
 * passes the widget ids to the application's updateAppWidget with this widget's layout, view id
 * and strings. The application object is fetched once at construction and used by both callbacks.
 * onReceive lets the base class dispatch first, so for an update broadcast the ONRECEIVE log
 * follows onUpdate's work.
 */
package com.zensavia.core;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.zensavia.att.da.R;

import kotlin.jvm.internal.Intrinsics;

public final class WidgetProviderPA72 extends AppWidgetProvider {
    public final String _widgetName = "Acme Widget";
    public final RootApplication _app;

    public WidgetProviderPA72() {
        RootApplication app = RootApplication.instance;
        // checkNotNull throws when the application singleton is unset, so the provider cannot be
        // created before it exists.
        Intrinsics.checkNotNull(app);
        _app = app;
    }

    @Override // android.appwidget.AppWidgetProvider
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Intrinsics.checkNotNullParameter(context, "context"); Intrinsics.checkNotNullParameter(appWidgetManager, "appWidgetManager"); Intrinsics.checkNotNullParameter(appWidgetIds, "appWidgetIds");
        _app.setTimestamp("installedPixel7Widget2");
        _app.log(_widgetName, "WIDGET UPDATE 2 " + appWidgetIds);
        // The package and activity names match the sibling provider for the same package; the
        // layout, view id and third name set this widget apart.
        _app.updateAppWidget(appWidgetManager, appWidgetIds, R.layout.pixel_widget_pa72, R.id.widget_pa72, "com.retaildemo.interactive.PA7.att", "com.retaildemo.interactive.MainActivity", "com.retaildemo.interactive.ACTION_WIDGET_CLICKED.SWITCH_PHONES", "", "");
    }

    @Override // android.appwidget.AppWidgetProvider, android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        super.onReceive(context, intent);
        _app.log(_widgetName, "WIDGET ONRECEIVE");
    }
}

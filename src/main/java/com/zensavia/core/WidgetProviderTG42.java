/*
 * Home-screen widget provider. On update it records its own timestamp key, logs with the ids, and
 * passes them to the application's updateAppWidget with this widget's layout, view id and names.
 * The application object is read once in the constructor and used by both callbacks. Because
 * onReceive calls the base class first, an update broadcast runs onUpdate before ONRECEIVE is
 * logged.
 */
package com.zensavia.core;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.zensavia.att.da.R;

import kotlin.jvm.internal.Intrinsics;

public final class WidgetProviderTG42 extends AppWidgetProvider {
    public final String _widgetName = "Acme Widget";
    public final RootApplication _app;

    public WidgetProviderTG42() {
        RootApplication app = RootApplication.instance;
        // Throws on a null application singleton, so the provider cannot be created before it is
        // set.
        Intrinsics.checkNotNull(app);
        _app = app;
    }

    @Override // android.appwidget.AppWidgetProvider
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Intrinsics.checkNotNullParameter(context, "context"); Intrinsics.checkNotNullParameter(appWidgetManager, "appWidgetManager"); Intrinsics.checkNotNullParameter(appWidgetIds, "appWidgetIds");
        _app.setTimestamp("installedPixel9aWidget2");
        _app.log(_widgetName, "WIDGET UPDATE 2 " + appWidgetIds);
        // Shares its package and activity names with two sibling providers; the layout, view id
        // and third name set this widget apart.
        _app.updateAppWidget(appWidgetManager, appWidgetIds, R.layout.pixel_widget_tg42, R.id.widget_tg42, "com.retaildemo.interactive.TG4.att", "com.retaildemo.interactive.RetailDemoActivity", "com.retaildemo.interactive.widget.topCenterPage3WidgetProvider", "", "");
    }

    @Override // android.appwidget.AppWidgetProvider, android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        super.onReceive(context, intent);
        _app.log(_widgetName, "WIDGET ONRECEIVE");
    }
}

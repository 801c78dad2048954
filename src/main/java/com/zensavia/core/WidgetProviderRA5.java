package com.zensavia.core;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.zensavia.att.da.R;

import a6.AppUtils;

import kotlin.jvm.internal.Intrinsics;

/**
 * Home-screen widget provider. Updates go through RootApplication.updateAppWidget with this
 * widget's layout, view id, target package and activity.
 */
public final class WidgetProviderRA5 extends AppWidgetProvider {
    public final String _widgetName = "Acme Widget";
    public final RootApplication _app;

    public WidgetProviderRA5() {
        RootApplication app = RootApplication.instance;
        // Throws if the application instance is not set, so _app is never null.
        Intrinsics.checkNotNull(app);
        _app = app;
    }

    @Override // android.appwidget.AppWidgetProvider
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        AppUtils.checkParams(context, "context", appWidgetManager, "appWidgetManager", appWidgetIds, "appWidgetIds");
        // Unlike the sibling providers, this one runs the base class onUpdate before its own
        // steps.
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        _app.stampKey("installedPixel6Widget");
        _app.logDebug(_widgetName, "WIDGET ONUPDATE");
        // Passes a null click action and 448 instead of the 384 the sibling providers use.
        RootApplication.updateAppWidget(_app, appWidgetManager, appWidgetIds, R.layout.pixel_widget_ra5, R.id.widget_ra5, "com.retaildemo.interactive.RA5.att", "com.retaildemo.interactive.MainActivity", null, 448);
    }

    @Override // android.appwidget.AppWidgetProvider, android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        // The base class routes update broadcasts to onUpdate before this log runs.
        super.onReceive(context, intent);
        _app.logDebug(_widgetName, "WIDGET ONRECEIVE");
    }
}

/*
 * Home-screen widget provider. On update it stamps its own timestamp key, logs with the ids, and
 * hands them to the application's updateAppWidget along with this widget's layout, view id and
 * names. The application object is read once in the constructor and used by both callbacks.
 * onReceive defers to the base class first, so an update broadcast finishes onUpdate before
 * ONRECEIVE appears.
 */
package com.zensavia.core;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.zensavia.att.da.R;

import kotlin.jvm.internal.Intrinsics;

public final class WidgetProviderSB32 extends AppWidgetProvider {
    public final String _widgetName = "Acme Widget";
    public final RootApplication _app;

    public WidgetProviderSB32() {
        RootApplication app = RootApplication.instance;
        // checkNotNull throws on a null application singleton, so the provider cannot be built
        // before it is set.
        Intrinsics.checkNotNull(app);
        _app = app;
    }

    @Override // android.appwidget.AppWidgetProvider
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Intrinsics.checkNotNullParameter(context, "context"); Intrinsics.checkNotNullParameter(appWidgetManager, "appWidgetManager"); Intrinsics.checkNotNullParameter(appWidgetIds, "appWidgetIds");
        _app.setTimestamp("installedPixel8Widget2");
        _app.log(_widgetName, "WIDGET UPDATE 2 " + appWidgetIds);
        // Shares its package and activity names with two sibling providers; what differs is the
        // layout, view id and third name.
        _app.updateAppWidget(appWidgetManager, appWidgetIds, R.layout.pixel_widget_sb32, R.id.widget_sb32, "com.retaildemo.interactive.sb3.att", "com.retaildemo.interactive.RetailDemoActivity", "com.retaildemo.interactive.widget.midCenterPage1WidgetProvider", "", "");
    }

    @Override // android.appwidget.AppWidgetProvider, android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        super.onReceive(context, intent);
        _app.log(_widgetName, "WIDGET ONRECEIVE");
    }
}

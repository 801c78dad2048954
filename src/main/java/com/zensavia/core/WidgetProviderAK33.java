/*
 * Handles updates of one home-screen widget. Each update records an "installedPixel8aWidget3"
 * timestamp and passes the ids, the ak33 layout and view, and the AK3 package, activity and page-1
 * provider name to RootApplication.updateAppWidget. Every broadcast is logged after the base class
 * handles it.
 */
package com.zensavia.core;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.zensavia.att.da.R;

import java.util.Objects;

public final class WidgetProviderAK33 extends AppWidgetProvider {
    public final String logTag = "DemoApp Widget";
    public final RootApplication app;

    public WidgetProviderAK33() {
        RootApplication rootApplication = RootApplication.instance;
        Objects.requireNonNull(rootApplication);
        this.app = rootApplication;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // super.onReceive sends update broadcasts to onUpdate, so "WIDGET UPDATE 3" is logged
        // before "WIDGET ONRECEIVE".
        super.onReceive(context, intent);
        this.app.log(this.logTag, "WIDGET ONRECEIVE");
    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        this.app.setTimestamp("installedPixel8aWidget3");
        this.app.log(this.logTag, "WIDGET UPDATE 3");
        RootApplication rootApplication = this.app;
        // The timestamp is written before this call, so it is recorded even if the widget update
        // fails.
        rootApplication.updateAppWidget(appWidgetManager, appWidgetIds, R.layout.pixel_widget_ak33, R.id.widget_ak33, "com.retaildemo.interactive.AK3.att", "com.retaildemo.interactive.RetailDemoActivity", "com.retaildemo.interactive.widget.topCenterPage1WidgetProvider", "", "");
    }
}

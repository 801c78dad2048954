/*
 * Handles updates of one home-screen widget. Each update records an "installedPixel8aWidget"
 * timestamp, then passes the widget ids, layout, view id and target package, activity and
 * component names to RootApplication.updateAppWidget, which binds the widget. Every received
 * broadcast is logged after the base class has handled it.
 */
package com.zensavia.core;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.zensavia.att.da.R;

import java.util.Objects;

public final class WidgetProviderAK3 extends AppWidgetProvider {
    public final String logTag = "DemoApp Widget";
    public final RootApplication app;

    public WidgetProviderAK3() {
        RootApplication rootApplication = RootApplication.instance;
        Objects.requireNonNull(rootApplication);
        this.app = rootApplication;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // super.onReceive sends update broadcasts to onUpdate, so "WIDGET UPDATE" is logged before
        // "WIDGET ONRECEIVE".
        super.onReceive(context, intent);
        this.app.log(this.logTag, "WIDGET ONRECEIVE");
    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        this.app.setTimestamp("installedPixel8aWidget");
        this.app.log(this.logTag, "WIDGET UPDATE");
        RootApplication rootApplication = this.app;
        // The timestamp and log are written before updateAppWidget, so they are recorded even if
        // that call fails.
        rootApplication.updateAppWidget(appWidgetManager, appWidgetIds, R.layout.pixel_widget_ak3, R.id.widget_ak3, "com.retaildemo.interactive.AK3.att", "com.retaildemo.interactive.RetailDemoActivity", "com.retaildemo.interactive.widget.topCenterPage3WidgetProvider", "", "");
    }
}

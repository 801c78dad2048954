/*
 * Updates one home-screen widget by delegating to the shared RootApplication object. Update
 * broadcasts reach onUpdate by way of the base onReceive. onUpdate records a timestamp, logs, and
 * hands the id array with this provider's layout, view id and fixed strings to updateAppWidget.
 * onReceive itself only appends a log line after dispatch.
 */
package com.zensavia.core;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.zensavia.att.da.R;

import org.jetbrains.annotations.NotNull;

/**
 * Implementation of App Widget functionality.
 */
public final class WidgetProviderL103 extends AppWidgetProvider {

    @NotNull
    public final RootApplication app;
    @NotNull
    public final String logTag;

    public WidgetProviderL103() {
        RootApplication rootApplication = RootApplication.instance;
        // Read from the static field when the receiver is created, so later changes to it do not
        // reach this object.
        this.app = rootApplication;
        this.logTag = "Acme Widget";
    }

    @Override
    public final void onUpdate(@NotNull Context context, @NotNull AppWidgetManager appWidgetManager, @NotNull int[] appWidgetIds) {
        this.app.setTimestamp("installedPixel7aWidget3");
        this.app.log(logTag,"WIDGET UPDATE 3");
        this.app.updateAppWidget(appWidgetManager, appWidgetIds, R.layout.pixel_widget_l103, R.id.widget_l103, "com.retaildemo.interactive.L10.att", "com.retaildemo.interactive.RetailDemoActivity", "com.retaildemo.interactive.widget.topCenterPage2WidgetProvider", "", "");
    }

    @Override
    public final void onReceive(@NotNull Context context, @NotNull Intent intent) {
        // Dispatch comes first, so onUpdate, when it runs, finishes before this method logs.
        super.onReceive(context, intent);
        this.app.log(logTag,"WIDGET ONRECEIVE");
    }


}

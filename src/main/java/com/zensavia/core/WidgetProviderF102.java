/*
 * Manages one home-screen widget through the shared RootApplication object. Update broadcasts
 * arrive at onReceive, and the base class calls onUpdate from there. onUpdate then records a
 * timestamp key, logs, and passes the ids, layout, view id and fixed strings to updateAppWidget as
 * one call. The only state is the final application reference and log tag.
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
public final class WidgetProviderF102 extends AppWidgetProvider {

    @NotNull
    public final RootApplication app;
    @NotNull
    public final String logTag;

    public WidgetProviderF102() {
        RootApplication rootApplication = RootApplication.instance;
        this.app = rootApplication;
        this.logTag = "Acme Widget";
    }

    @Override
    public final void onUpdate(@NotNull Context context, @NotNull AppWidgetManager appWidgetManager, @NotNull int[] appWidgetIds) {
        this.app.setTimestamp("installedPixelFoldWidget2");
        this.app.log(logTag,"WIDGET UPDATE 2 " + appWidgetIds);
        // The same layout and view id are applied to every id in the array that is passed in.
        this.app.updateAppWidget(appWidgetManager, appWidgetIds, R.layout.pixel_widget_f102, R.id.widget_f102, "com.retaildemo.interactive.F10.att", "com.retaildemo.interactive.ui.RetailDemoActivity", "com.retaildemo.interactive.widget.topCenterWidgetProvider", "", "");
    }

    @Override
    public final void onReceive(@NotNull Context context, @NotNull Intent intent) {
        // Dispatch comes first, so the update's log line is written before the receive line.
        super.onReceive(context, intent);
        this.app.log(logTag,"WIDGET ONRECEIVE");
    }


}

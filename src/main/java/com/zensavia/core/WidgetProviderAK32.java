/*
 * Handles updates of one home-screen widget. Each update records an "installedPixel8aWidget2"
 * timestamp and passes the ids, the ak32 layout and view, and the AK3 package, activity and page-2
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

public final class WidgetProviderAK32 extends AppWidgetProvider {
    public final String logTag = "DemoApp Widget";
    public final RootApplication app;

    public WidgetProviderAK32() {
        RootApplication rootApplication = RootApplication.instance;
        Objects.requireNonNull(rootApplication);
        this.app = rootApplication;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // super.onReceive sends update broadcasts to onUpdate, so the update log line comes before
        // "WIDGET ONRECEIVE".
        super.onReceive(context, intent);
        this.app.log(this.logTag, "WIDGET ONRECEIVE");
    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        this.app.setTimestamp("installedPixel8aWidget2");
        this.app.log(this.logTag, "WIDGET UPDATE 2 " + appWidgetIds);
        RootApplication rootApplication = this.app;
        // Writing the timestamp first means it is recorded even if updateAppWidget fails.
        rootApplication.updateAppWidget(appWidgetManager, appWidgetIds, R.layout.pixel_widget_ak32, R.id.widget_ak32, "com.retaildemo.interactive.AK3.att", "com.retaildemo.interactive.RetailDemoActivity", "com.retaildemo.interactive.widget.topCenterPage2WidgetProvider", "", "");
    }
}

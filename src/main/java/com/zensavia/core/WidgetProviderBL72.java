/*
 * Handles updates of one home-screen widget. Each update records an "installedPixel6Widget2"
 * timestamp and passes the ids, the bl72 layout and view, and the BL7 package, its home
 * MainActivity and the SWITCH_PHONES action to RootApplication.updateAppWidget. Every broadcast is
 * logged after the base class handles it.
 */
package com.zensavia.core;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.zensavia.att.da.R;

import java.util.Objects;

public final class WidgetProviderBL72 extends AppWidgetProvider {
    public final String logTag = "DemoApp Widget";
    public final RootApplication app;

    public WidgetProviderBL72() {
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
        this.app.setTimestamp("installedPixel6Widget2");
        this.app.log(this.logTag, "WIDGET UPDATE 2 " + appWidgetIds);
        RootApplication rootApplication = this.app;
        // The timestamp is written before this call, so it is recorded even if the widget update
        // fails.
        rootApplication.updateAppWidget(appWidgetManager, appWidgetIds, R.layout.pixel_widget_bl72, R.id.widget_bl72, "com.retaildemo.interactive.BL7.att", "com.retaildemo.interactive.feature.home.MainActivity", "com.retaildemo.interactive.ACTION_WIDGET_CLICKED.SWITCH_PHONES", "", "");
    }
}

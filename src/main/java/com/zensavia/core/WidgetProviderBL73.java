/*
 * Handles updates of one home-screen widget. Each update records an "installedPixel6Widget3"
 * timestamp and passes the ids, the bl73 layout and view, and the BL7 package, its home
 * MainActivity and the FULL_SPECS action to RootApplication.updateAppWidget. Every broadcast is
 * logged after the base class handles it.
 */
package com.zensavia.core;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.zensavia.att.da.R;

import java.util.Objects;

public final class WidgetProviderBL73 extends AppWidgetProvider {
    public final String logTag = "DemoApp Widget";
    public final RootApplication app;

    public WidgetProviderBL73() {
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
        this.app.setTimestamp("installedPixel6Widget3");
        this.app.log(this.logTag, "WIDGET UPDATE 3");
        RootApplication rootApplication = this.app;
        // The timestamp is written before this call, so it is recorded even if the widget update
        // fails.
        rootApplication.updateAppWidget(appWidgetManager, appWidgetIds, R.layout.pixel_widget_bl73, R.id.widget_bl73, "com.retaildemo.interactive.BL7.att", "com.retaildemo.interactive.feature.home.MainActivity", "com.retaildemo.interactive.ACTION_WIDGET_CLICKED.FULL_SPECS", "", "");
    }
}

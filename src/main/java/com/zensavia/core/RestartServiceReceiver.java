/*
 * Unless RootApplication.canStartDreamService is true, each broadcast marks "relaunchNow" when the
 * "exploreClicked" timestamp is older than 3 seconds, clears "exploreClicked", and 500 ms later
 * starts RestartAppService and runs a DispatchRunnable with code 13.
 */
package com.zensavia.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import java.util.Objects;

import app.compat.DispatchRunnable;


/**
 * Restarts RestartAppService on any broadcast, except when RootApplication.canStartDreamService
 * holds.
 */
public final class RestartServiceReceiver extends BroadcastReceiver {
    public final String logTag = "DemoApp";
    public RootApplication app;

    {
        // RootApplication.instance must be set before the system creates this receiver, or
        // requireNonNull throws.
        RootApplication rootApplication = RootApplication.instance;
        Objects.requireNonNull(rootApplication);
        this.app = rootApplication;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (RootApplication.canStartDreamService(this.app)) {
            return;
        }
        if (this.app.loggingEnabled) {
            Log.e(this.logTag, "Restarting Kiosk Service");
        }
        // The timestamp is checked before the next line clears it. A click within the last 3000 ms
        // means "relaunchNow" is not set.
        if (this.app.isTimeExpired("exploreClicked", 3000)) {
            this.app.setTimestamp("relaunchNow");
        }
        this.app.setValue("exploreClicked", "");
        // The service is started from the application object rather than the receiver's context,
        // which stays valid after onReceive returns.
        new Handler().postDelayed(() -> this.app.startService(new Intent(this.app, RestartAppService.class)), 500L);
        // The kiosk service itself is restarted at the same time (DispatchRunnable's default kind).
        new Handler().postDelayed(new DispatchRunnable(13, this), 500L);
    }
}

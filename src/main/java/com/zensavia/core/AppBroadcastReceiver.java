package com.zensavia.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Objects;

/**
 * Registered by RootApplication.onCreate for screen off/on, user present, boot completed and
 * package replaced. Each of them makes sure the kiosk service runs; after a boot or an update,
 * when no activity runs yet, the demo is relaunched as well.
 */
public final class AppBroadcastReceiver extends BroadcastReceiver {
    public final RootApplication app;
    public final String logTag = "DemoApp";

    public AppBroadcastReceiver() {
        RootApplication rootApplication = RootApplication.instance;
        Objects.requireNonNull(rootApplication);
        this.app = rootApplication;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (this.app.loggingEnabled) {
            Log.d(this.logTag, "AppBroadcastReceiver " + action);
        }
        this.app.ensureServiceRunning();
        if (Intent.ACTION_BOOT_COMPLETED.equals(action) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            this.app.restartActivity(500);
        }
    }
}

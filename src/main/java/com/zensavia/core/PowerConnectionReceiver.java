/*
 * Logs each power broadcast it receives under the "DemoApp" tag when RootApplication logging is
 * on. It reads nothing from the intent and changes no state.
 */
package com.zensavia.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Objects;

public final class PowerConnectionReceiver extends BroadcastReceiver {
    public final RootApplication app;
    public final String logTag = "DemoApp";

    public PowerConnectionReceiver() {
        // RootApplication.instance must be set before the system creates this receiver, or
        // requireNonNull throws.
        RootApplication rootApplication = RootApplication.instance;
        Objects.requireNonNull(rootApplication);
        this.app = rootApplication;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (this.app.loggingEnabled) {
            Log.d(this.logTag, "ACTION_POWER PowerConnectionReceiver");
        }
    }
}

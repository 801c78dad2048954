/*
 * Only logs "NotificationDismissReceiver" under the "DemoApp" tag when RootApplication logging is
 * on. It ignores the context and intent and changes no state.
 */
package com.zensavia.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Objects;

public final class NotificationDismissReceiver extends BroadcastReceiver {
    public final RootApplication app;
    public final String logTag = "DemoApp";

    public NotificationDismissReceiver() {
        // RootApplication.instance must be set before the system creates this receiver, or
        // requireNonNull throws.
        RootApplication rootApplication = RootApplication.instance;
        Objects.requireNonNull(rootApplication);
        this.app = rootApplication;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (this.app.loggingEnabled) {
            Log.d(this.logTag, "NotificationDismissReceiver");
        }
    }
}

/*
 * Records an "endDeviceAdminModeSetup" timestamp in the shared RootApplication when it receives
 * the retail demo END_DEVICE_ADMIN_MODE_SETUP broadcast; any other action is ignored.
 */
package com.zensavia.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Objects;

public final class GoogleDemoSetupFinishedReceiver extends BroadcastReceiver {
    public final RootApplication app;

    public GoogleDemoSetupFinishedReceiver() {
        // The constructor reads RootApplication.instance, so the application object must exist
        // before the system creates this receiver.
        RootApplication rootApplication = RootApplication.instance;
        Objects.requireNonNull(rootApplication);
        this.app = rootApplication;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if ("com.google.android.retaildemo.action.END_DEVICE_ADMIN_MODE_SETUP".equals(intent.getAction())) {
            this.app.setTimestamp("endDeviceAdminModeSetup");
        }
    }
}

/*
 * Acts as a pass-through screen. Each resume records a "DreamSetupActivityLaunched" timestamp in
 * the shared RootApplication. When MainActivity is on the "set_current_screen_saver" step, it
 * closes the child activity MainActivity opened under request code 1000, then this activity
 * finishes itself.
 */
package com.zensavia.core;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Objects;

public final class DreamSetupActivity extends AppCompatActivity {
    public final String logTag = "DemoApp";
    public RootApplication app;

    {
        // The instance initializer runs before onCreate, so RootApplication.instance must already
        // be set when the system builds this activity, or requireNonNull throws.
        RootApplication rootApplication = RootApplication.instance;
        Objects.requireNonNull(rootApplication);
        this.app = rootApplication;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        getSupportActionBar().hide();
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (this.app.loggingEnabled) {
            Log.d(this.logTag, "DreamSetupActivity");
        }
        RootApplication rootApplication = this.app;
        rootApplication.setTimestamp("DreamSetupActivityLaunched");
        MainActivity mainActivity = rootApplication.mainActivity;
        // finishActivity(1000) closes an activity that mainActivity started with
        // startActivityForResult using request code 1000. It is skipped when no MainActivity is
        // registered or when it is on another step.
        if (mainActivity != null && "set_current_screen_saver".equals(mainActivity.currentStep) && (mainActivity = rootApplication.mainActivity) != null) {
            mainActivity.finishActivity(1000);
        }
        finish();
    }
}

/*
 * Shows the explore layout labelled "1". On every resume it launches its own starting intent again
 * as a new task, then posts a DispatchRunnable with code 10 to run two seconds later, and logs
 * when RootApplication logging is on.
 */
package com.zensavia.core;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.compat.DispatchRunnable;

import databinding.ExploreBinding;

import java.util.Objects;

public final class Explore1Activity extends AppCompatActivity {
    public final String logTag = "DemoApp";
    public RootApplication app;
    public ExploreBinding binding;

    {
        // This runs before onCreate, so RootApplication.instance must be set before the system
        // creates this activity.
        RootApplication rootApplication = RootApplication.instance;
        Objects.requireNonNull(rootApplication);
        this.app = rootApplication;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        getSupportActionBar().hide();
        this.binding = ExploreBinding.inflate(getLayoutInflater());
        // The binding's root is cast to FrameLayout and its label to TextView, so the explore
        // layout must use those view types.
        setContentView((FrameLayout) this.binding.root);
        ((TextView) this.binding.label).setText("1");
    }

    @Override
    public final void onResume() {
        super.onResume();
        getPackageManager().getLaunchIntentForPackage("com.microsoft.emmx");
        if (getIntent() != null) {
            // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK. It is added to the activity's own intent
            // object, so it stays set on later resumes.
            getIntent().addFlags(268435456);
            startActivity(getIntent());
        }
        // new Handler() binds to the main thread's looper here, so the runnable runs there 2000 ms
        // later even if this activity has already gone.
        new Handler().postDelayed(new DispatchRunnable(10, this), 2000L);
        if (this.app.loggingEnabled) {
            Log.d(this.logTag, "Explore1Activity");
        }
    }
}

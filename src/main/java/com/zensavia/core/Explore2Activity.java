/*
 * Shows the explore layout labelled "2", logs its resume when RootApplication logging is on, and
 * finishes itself on its first resume, so it is only on screen briefly.
 */
package com.zensavia.core;

import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import databinding.ExploreBinding;

import java.util.Objects;

public final class Explore2Activity extends AppCompatActivity {
    public final String logTag = "DemoApp";
    public RootApplication app;
    public ExploreBinding binding;

    {
        // RootApplication.instance must be set before this activity is created; otherwise
        // requireNonNull throws a NullPointerException.
        RootApplication rootApplication = RootApplication.instance;
        Objects.requireNonNull(rootApplication);
        this.app = rootApplication;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        getSupportActionBar().hide();
        this.binding = ExploreBinding.inflate(getLayoutInflater());
        // The root must be a FrameLayout and the label a TextView, or these casts throw
        // ClassCastException.
        setContentView((FrameLayout) this.binding.root);
        ((TextView) this.binding.label).setText("2");
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (this.app.loggingEnabled) {
            Log.d(this.logTag, "Explore2Activity");
        }
        finish();
    }
}

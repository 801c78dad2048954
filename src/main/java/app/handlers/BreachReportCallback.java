package app.handlers;

import kotlin.jvm.internal.Intrinsics;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.zensavia.core.RootApplication;

/** Completion callback that resets tracking state when a breach is reported. */
public final class BreachReportCallback implements OnCompleteListener {
  public final RootApplication application;
  public final long startTime;

  public BreachReportCallback(RootApplication application, long startTime) {
    this.application = application;
    this.startTime = startTime;
  }

  @Override
  public final void onComplete(Task task) {
    RootApplication app = this.application;
    long startTime = this.startTime;
    RootApplication instance = RootApplication.instance;
    Intrinsics.checkNotNullParameter(app, "this$0");
    Intrinsics.checkNotNullParameter(task, "task");
    // A failed upload sets locationPending, which forces a batch size of 1 so the retry comes on
    // the next tick.
    app.locationPending = !task.isSuccessful();
    if (task.isSuccessful()) {
      app.setValue("breachReported", "true");
      // Success clears the trail and schedules no further tick here.
      app.trackingData.clear();
    } else {
      long lastMillis = startTime;
      app.scheduleTracking(Math.max(0L, app.trackingWindowMillis - (System.currentTimeMillis() - lastMillis)));
    }

  }
}

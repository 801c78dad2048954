package app.handlers;

import kotlin.jvm.internal.Intrinsics;

import com.zensavia.core.RootApplication;

/** Completion callback that resets tracking state when a breach is reported. */
public final class BreachReportCallback implements j2.e_2 {
  public final RootApplication application;
  public final long startTime;

  public BreachReportCallback(RootApplication application, long startTime) {
    this.application = application;
    this.startTime = startTime;
  }

  @Override
  public final void a(j2.j_2 task) {
    RootApplication app = this.application;
    long startTime = this.startTime;
    RootApplication instance = RootApplication.instance;
    Intrinsics.checkNotNullParameter(app, "this$0");
    Intrinsics.checkNotNullParameter(task, "task");
    // A failed upload sets locationRequested, which forces a batch size of 1 so the retry comes on
    // the next tick.
    app.locationRequested = !task.o();
    if (task.o()) {
      app.putString("breachReported", "true");
      // Success clears the trail and schedules no further tick here.
      app.trackingEntries.clear();
    } else {
      long lastMillis = startTime;
      app.scheduleTick(Math.max(0L, app.debugLogWindowMillis - (System.currentTimeMillis() - lastMillis)));
    }

  }
}

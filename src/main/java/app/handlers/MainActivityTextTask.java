/*
 * Decides whether to raise a notification for an error shown on a MainActivity. It compares the
 * text of the activity's currentTitleView with the text held by the task. On a match, it asks the
 * RootApplication to show a notification built from the activity's errorTitle and errorMessage.
 * Every actionId, listed or not, runs these same steps, so the id has no effect on the outcome.
 */
package app.handlers;

import android.widget.TextView;

import com.zensavia.core.MainActivity;
import com.zensavia.core.RootApplication;

import kotlin.jvm.internal.Intrinsics;

public final class MainActivityTextTask implements Runnable {
  public final int actionId;
  public final MainActivity activity;
  /**
   * The title text to match. It is compared when the task runs, not when the task is built.
   */
  public final CharSequence text;

  public MainActivityTextTask(MainActivity activity, CharSequence text, int actionId) {
    this.actionId = actionId;
    this.activity = activity;
    this.text = text;
  }

  @Override
  public final void run() {
    switch (actionId) {
      // A null currentTitleView gives a null current text, so only a task built with null text
      // matches. Otherwise the comparison uses equals, so any difference in text, letter case
      // included, skips the notification.
      case 0: {
        MainActivity this$0 = activity;
        CharSequence message = text;
        int i = MainActivity.DEFAULT_CODE;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        // currentTitleView is read fresh on each run, so a title that changed after the task was
        // built no longer matches.
        TextView textView = this$0.currentTitleView;
        CharSequence text = (textView != null ? textView.getText() : null);
        if (Intrinsics.areEqual(text, message)) {
          RootApplication rootApplication = this$0.app;
          String errorTitle = this$0.errorTitle;
          String errorMessage = this$0.errorMessage;
          // The notification content comes from errorTitle and errorMessage as they are at run
          // time, not from the matched text.
          rootApplication.showNotification(errorTitle, errorMessage);
        }
        break;
      }
      case 1: {
        MainActivity this$0 = activity;
        CharSequence message = text;
        int i = MainActivity.DEFAULT_CODE;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        TextView textView = this$0.currentTitleView;
        CharSequence text = (textView != null ? textView.getText() : null);
        if (Intrinsics.areEqual(text, message)) {
          RootApplication rootApplication = this$0.app;
          String errorTitle = this$0.errorTitle;
          String errorMessage = this$0.errorMessage;
          rootApplication.showNotification(errorTitle, errorMessage);
        }
        break;
      }
      case 2: {
        MainActivity this$0 = activity;
        CharSequence message = text;
        int i = MainActivity.DEFAULT_CODE;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        TextView textView = this$0.currentTitleView;
        CharSequence text = (textView != null ? textView.getText() : null);
        if (Intrinsics.areEqual(text, message)) {
          RootApplication rootApplication = this$0.app;
          String errorTitle = this$0.errorTitle;
          String errorMessage = this$0.errorMessage;
          rootApplication.showNotification(errorTitle, errorMessage);
        }
        break;
      }
      case 3: {
        MainActivity this$0 = activity;
        CharSequence message = text;
        int i = MainActivity.DEFAULT_CODE;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        TextView textView = this$0.currentTitleView;
        CharSequence text = (textView != null ? textView.getText() : null);
        if (Intrinsics.areEqual(text, message)) {
          RootApplication rootApplication = this$0.app;
          String errorTitle = this$0.errorTitle;
          String errorMessage = this$0.errorMessage;
          rootApplication.showNotification(errorTitle, errorMessage);
        }
        break;
      }
      case 4: {
        MainActivity this$0 = activity;
        CharSequence message = text;
        int i = MainActivity.DEFAULT_CODE;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        TextView textView = this$0.currentTitleView;
        CharSequence text = (textView != null ? textView.getText() : null);
        if (Intrinsics.areEqual(text, message)) {
          RootApplication rootApplication = this$0.app;
          String errorTitle = this$0.errorTitle;
          String errorMessage = this$0.errorMessage;
          rootApplication.showNotification(errorTitle, errorMessage);
        }
        break;
      }
      case 5: {
        MainActivity this$0 = activity;
        CharSequence message = text;
        int i = MainActivity.DEFAULT_CODE;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        TextView textView = this$0.currentTitleView;
        CharSequence text = (textView != null ? textView.getText() : null);
        if (Intrinsics.areEqual(text, message)) {
          RootApplication rootApplication = this$0.app;
          String errorTitle = this$0.errorTitle;
          String errorMessage = this$0.errorMessage;
          rootApplication.showNotification(errorTitle, errorMessage);
        }
        break;
      }
      case 6: {
        MainActivity this$0 = activity;
        CharSequence message = text;
        int i = MainActivity.DEFAULT_CODE;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        TextView textView = this$0.currentTitleView;
        CharSequence text = (textView != null ? textView.getText() : null);
        if (Intrinsics.areEqual(text, message)) {
          RootApplication rootApplication = this$0.app;
          String errorTitle = this$0.errorTitle;
          String errorMessage = this$0.errorMessage;
          rootApplication.showNotification(errorTitle, errorMessage);
        }
        break;
      }
      // Ids 7 and above, and negative ids, end up here with the same effect as the listed cases.
      default: {
        MainActivity this$0 = activity;
        CharSequence message = text;
        int i = MainActivity.DEFAULT_CODE;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        TextView textView = this$0.currentTitleView;
        CharSequence text = (textView != null ? textView.getText() : null);
        if (Intrinsics.areEqual(text, message)) {
          RootApplication rootApplication = this$0.app;
          String errorTitle = this$0.errorTitle;
          String errorMessage = this$0.errorMessage;
          rootApplication.showNotification(errorTitle, errorMessage);
        }
      }
    }
  }
}

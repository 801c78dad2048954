/*
 * Handles editor actions on a MainActivity setup field. Every action sets the setup step to
 * enter_retail_access_code, empties the access code input, and sets the access code error and hint
 * views to visibility 8. Action id 5 also advances the setup using the store code field. The
 * listener returns false, so the event is reported as not handled and the field's default editor
 * behavior still runs.
 */
package app.handlers;

import android.view.KeyEvent;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.zensavia.core.MainActivity;

import app.databinding.ActivityBinding;
import kotlin.jvm.internal.Intrinsics;

public final class SetupEditorActionListener implements TextView.OnEditorActionListener {
  public final MainActivity activity;

  public SetupEditorActionListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public final boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
    MainActivity this$0 = activity;
    Intrinsics.checkNotNullParameter(this$0, "this$0");
    this$0.currentStep = "enter_retail_access_code";
    ActivityBinding activityBinding = this$0.bindingSetup;
    // bindingSetup is read again before each use and must already be initialized. Otherwise this
    // throws UninitializedPropertyAccessException before any reset step runs.
    if (activityBinding == null) {
      Intrinsics.throwUninitializedPropertyAccessException("bindingSetup");
      throw null;
    }
    activityBinding.accessCodeInput.setText("");
    ActivityBinding activityBinding1 = this$0.bindingSetup;
    if (activityBinding1 == null) {
      Intrinsics.throwUninitializedPropertyAccessException("bindingSetup");
      throw null;
    }
    activityBinding1.accessCodeError.setVisibility(8);
    ActivityBinding activityBinding2 = this$0.bindingSetup;
    if (activityBinding2 == null) {
      Intrinsics.throwUninitializedPropertyAccessException("bindingSetup");
      throw null;
    }
    activityBinding2.accessCodeHint.setVisibility(8);
    // Only this action id calls setupNext. Any other id still resets the access code fields but
    // does not advance the setup.
    if (actionId == 5) {
      ActivityBinding activityBinding3 = this$0.bindingSetup;
      if (activityBinding3 == null) {
        Intrinsics.throwUninitializedPropertyAccessException("bindingSetup");
        throw null;
      }
      TextInputEditText textView3 = activityBinding3.setupStoreCode;
      Intrinsics.checkNotNullExpressionValue(textView3, "bindingSetup.setupStoreCode");
      this$0.setupNext(textView3);
    }
    return false;
  }
}

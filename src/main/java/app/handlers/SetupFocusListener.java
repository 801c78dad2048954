/*
 * Resets MainActivity's access code step when a setup field gains focus. The step becomes
 * enter_retail_access_code, the access code input is emptied, and its error and hint views get
 * visibility 8. Losing focus does nothing. The reset matches the one in SetupEditorActionListener,
 * but this listener never advances the setup.
 */
package app.handlers;

import android.view.View;

import com.zensavia.core.MainActivity;

import app.databinding.ActivityBinding;
import kotlin.jvm.internal.Intrinsics;

public final class SetupFocusListener implements View.OnFocusChangeListener {
  public final MainActivity activity;

  public SetupFocusListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onFocusChange(View view, boolean hasFocus) {
    MainActivity this$0 = activity;
    Intrinsics.checkNotNullParameter(this$0, "this$0");
    if (hasFocus) {
      this$0.currentStep = "enter_retail_access_code";
      ActivityBinding activityBinding = this$0.bindingSetup;
      // An uninitialized bindingSetup throws UninitializedPropertyAccessException before the input
      // is touched.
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
    }
  }
}

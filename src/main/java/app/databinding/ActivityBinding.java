package app.databinding;

import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.zensavia.att.da.R;

/**
 * View binding of the setup screen (activity_setup): store code, retail access code, and the
 * access code's error and hint lines. Written by hand, since no binding generator runs here.
 */
public final class ActivityBinding {
    public final LinearLayout root;
    public final TextInputEditText setupStoreCode;
    public final TextInputEditText accessCodeInput;
    public final TextView accessCodeError;
    public final TextView accessCodeHint;

    private ActivityBinding(LinearLayout root) {
        this.root = root;
        this.setupStoreCode = root.findViewById(R.id.setupStoreCode);
        this.accessCodeInput = root.findViewById(R.id.accessCodeInput);
        this.accessCodeError = root.findViewById(R.id.accessCodeError);
        this.accessCodeHint = root.findViewById(R.id.accessCodeHint);
    }

    /**
     * Inflates R.layout.activity_setup without attaching it to a parent.
     */
    public static ActivityBinding inflate(LayoutInflater layoutInflater) {
        return new ActivityBinding((LinearLayout) layoutInflater.inflate(R.layout.activity_setup, null, false));
    }
}

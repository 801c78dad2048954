package app.handlers;

import android.app.Dialog;
import android.content.DialogInterface;
import android.webkit.WebView;

import androidx.fragment.app.f0_2;

import com.zensavia.core.MainActivity;

import kotlin.jvm.internal.Intrinsics;

/**
 * Dialog button handler. Mode 0 runs the page's positive-button function and any other mode the
 * negative one, both by name.
 */
public final class ConfirmDialogListener implements DialogInterface.OnClickListener{
    public final int mode;

    public final MainActivity activity;
    public final String method;

    public ConfirmDialogListener(int mode,MainActivity mainActivity, String str) {
        this.mode = mode;
        this.activity = mainActivity;
        this.method = str;

    }
    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (mode){
            case 0:
                MainActivity mainActivity = activity;
                String str = method;
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                Intrinsics.checkNotNullParameter(str, "$positiveButtonMethod");
                // The dialog is closed before the page is called, so the page never acts while the
                // dialog is still showing.
                dialogInterface.cancel();
                Dialog dialog = mainActivity.dialog;
                if (dialog != null) {
                    dialog.dismiss();
                }
                try {
                    // The page is called only when the activity is ready and the dream service is
                    // not running. Otherwise the click just closes the dialog.
                    if (mainActivity.isReady && !mainActivity.dreamServiceRunning) {
                        f0_2 binding = mainActivity.binding;
                        if (binding == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("binding");
                            throw null;
                        }
                        ((WebView) binding.c).post(new MainActivityRunnable(4, mainActivity, str));
                        return;
                    }
                    return;
                } catch (Exception unused) {
                    return;
                }
            default:
                MainActivity mainActivity1 = activity;
                String str1 = method;
                Intrinsics.checkNotNullParameter(mainActivity1, "this$0");
                Intrinsics.checkNotNullParameter(str1, "$negativeButtonMethod");
                dialogInterface.cancel();
                Dialog dialog2 = mainActivity1.dialog;
                if (dialog2 != null) {
                    dialog2.dismiss();
                }
                try {
                    if (mainActivity1.isReady && !mainActivity1.dreamServiceRunning) {
                        f0_2 binding2 = mainActivity1.binding;
                        if (binding2 != null) {
                            ((WebView) binding2.c).post(new MainActivityRunnable(3, mainActivity1, str1));
                            return;
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("binding");
                            throw null;
                        }
                    } else {
                        return;
                    }
                } catch (Exception unused2) {
                    return;
                }
        }
    }
}

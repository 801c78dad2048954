package app.handlers;

import com.google.android.gms.tasks.OnSuccessListener;
import com.zensavia.core.DreamService;
import com.zensavia.core.MainActivity;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * Passes every value given to onSuccess straight to the wrapped Function1. kind only selects a branch,
 * every branch makes the same call, and the static reads in some branches have no effect.
 */
public final class CallbackConsumer implements OnSuccessListener<Object> {
    public final int kind;
    public final Function1 callback;

    public CallbackConsumer(Function1 function1, int kind) {
        super();
        this.kind = kind;
        this.callback = function1;
    }

    @Override
    public final void onSuccess(Object obj) {
        switch (this.kind) {
            case 0:
                Function1 function1 = this.callback;
                int n = DreamService.defaultBrightness;
                Intrinsics.checkNotNullParameter(function1, "$tmp0");
                function1.invoke(obj);
                break;
            case 1:
                function1 = this.callback;
                n = DreamService.defaultBrightness;
                Intrinsics.checkNotNullParameter(function1, "$tmp0");
                function1.invoke(obj);
                break;
            case 2:
                function1 = this.callback;
                Intrinsics.checkNotNullParameter(function1, "$tmp0");
                function1.invoke(obj);
                break;
            case 3:
                function1 = this.callback;
                n = MainActivity.DEFAULT_CODE;
                Intrinsics.checkNotNullParameter(function1, "$tmp0");
                function1.invoke(obj);
                break;
            case 4:
                function1 = this.callback;
                Intrinsics.checkNotNullParameter(function1, "$tmp0");
                function1.invoke(obj);
                break;
            default:
                function1 = this.callback;
                Intrinsics.checkNotNullParameter(function1, "$tmp0");
                function1.invoke(obj);
        }
    }
}

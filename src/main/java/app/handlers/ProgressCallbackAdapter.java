package app.handlers;

import com.google.firebase.storage.OnProgressListener;

import kotlin.jvm.functions.Function1;

/**
 * Progress listener of a storage task that passes each snapshot to the wrapped Function1. Every
 * kind makes the same call.
 */
public final class ProgressCallbackAdapter implements OnProgressListener {
    public final Function1 callback;
    public final int kind;

    public ProgressCallbackAdapter(Function1 callback, int kind) {
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public final void onProgress(Object snapshot) {
        this.callback.invoke(snapshot);
    }
}

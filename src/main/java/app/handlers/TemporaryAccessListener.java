/*
 * Long-press handler that starts temporary access for the dream service after repeated quick
 * presses, storing a temporaryAccess timestamp and logging the start.
 */
package app.handlers;

import android.view.View;

import com.zensavia.core.DreamService;
import com.zensavia.core.RootApplication;

import kotlin.jvm.internal.Intrinsics;

public final class TemporaryAccessListener implements View.OnLongClickListener {

    public final DreamService service;

    public TemporaryAccessListener(DreamService dreamService) {
        this.service = dreamService;
    }

    @Override // android.view.View.OnLongClickListener
    public final boolean onLongClick(View view) {
        DreamService service = this.service;
        int i = DreamService.defaultBrightness;
        Intrinsics.checkNotNullParameter(service, "this$0");
        int i2 = 1;
        // Three long presses, each within 3 seconds of the last, start temporary access.
        if (System.currentTimeMillis() - service.unusedTimestamp < 3000) {
            int i3 = service.unusedCounter + 1;
            service.unusedCounter = i3;
            if (i3 == 3) {
                service.unusedCounter = 0;
                RootApplication rootApplication = service.app;
                rootApplication.setTimestamp("temporaryAccess");
                service.app.log(service.logTag, "Temporary Access Started");
            }
        } else {
            service.unusedCounter = i2;
        }
        // Updated on every press, so each gap is measured from the previous press.
        service.unusedTimestamp = System.currentTimeMillis();
        // True consumes the long press.
        return true;
    }
}

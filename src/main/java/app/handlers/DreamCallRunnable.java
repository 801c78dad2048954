package app.handlers;

import com.zensavia.core.DreamService;

/**
 * Carries the flag so updateLayout runs later, wherever this runnable is posted.
 */
public final class DreamCallRunnable implements Runnable {
    public final DreamService service;
    public final boolean value;

    public DreamCallRunnable(final DreamService service, final boolean value) {
        this.service = service;
        this.value = value;
    }
    @Override
    public final void run() {
        final DreamService dreamService = this.service;
        final boolean value = this.value;
        final int k = DreamService.defaultBrightness;
        dreamService.updateLayout(value);
    }
}

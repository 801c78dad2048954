package app.handlers;

import android.view.View;

import com.zensavia.core.DreamService;

public final class DreamClickHandler implements View.OnClickListener
{
    /**
     * 0 shows the info panel, 1 hides it, and any other value calls breakLoop(false). The clicked
     * view is passed through for the panel actions only.
     */
    public final int variant;
    public final DreamService service;

    @Override
    public final void onClick(final View view) {
        switch (this.variant) {
            case 0: {
                final DreamService service = this.service;
                final int k = DreamService.defaultBrightness;
                service.showInfoPanel(view);
                return;
            }
            case 1: {
                final DreamService service = this.service;
                final int k2 = DreamService.defaultBrightness;
                service.hideInfoPanel(view);
                return;
            }
            default: {
                final DreamService service = this.service;
                final int k3 = DreamService.defaultBrightness;
                service.breakLoop(false);
                return;
            }
        }
    }
    public DreamClickHandler(final DreamService service, final int variant) {
        this.variant = variant;
        this.service = service;
    }
}

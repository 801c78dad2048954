package app.handlers;

import android.content.Intent;
import android.media.MediaPlayer;
import android.webkit.WebView;

import com.zensavia.core.DreamService;
import com.zensavia.core.RootApplication;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kotlin.Unit;

/**
 * Posted work for the dream service; the mode selects one action. Several modes repeat each other:
 * 0 and 16, 1 and 17, and 4, 6 and 13.
 */
public final class DreamServiceRunnable implements Runnable {

    public final int mode;
    public final DreamService service;

    public DreamServiceRunnable(DreamService dreamService,int mode) {
        this.mode = mode;
        this.service = dreamService;

    }
    @Override
    public final void run() {

        switch (mode){
            case 0:
                DreamService dreamService = service;
                int defaultBrightness = DreamService.defaultBrightness;
                Intrinsics.checkNotNullParameter(dreamService, "this$0");
                dreamService.startAttractLoop();
                return;
            case 1:
                DreamService dreamService2 = service;
                int defaultBrightness2= DreamService.defaultBrightness;
                Intrinsics.checkNotNullParameter(dreamService2, "this$0");
                Intent intent = new Intent();
                intent.setAction("android.intent.action.MAIN");
                // 268435456 is FLAG_ACTIVITY_NEW_TASK, which a service needs to start an activity.
                // Home is launched before finish() so the dream closes onto the launcher.
                intent.addFlags(268435456);
                intent.addCategory("android.intent.category.HOME");
                dreamService2.startActivity(intent);
                dreamService2.finish();
                return;
            case 2:
                DreamService dreamService3 = service;
                int defaultBrightness3= DreamService.defaultBrightness;
                Intrinsics.checkNotNullParameter(dreamService3, "this$0");
                // Resumes only the WebViews not yet marked ready. Every key in webViews needs an
                // entry in webViewReady.
                HashMap<String, WebView> hashMap = dreamService3.webViews;
                ArrayList arrayList = new ArrayList(hashMap.size());
                Iterator<Map.Entry<String, WebView>> it = hashMap.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, WebView> next = it.next();
                    Boolean bool = dreamService3.webViewReady.get(next.getKey());
                    Intrinsics.checkNotNull(bool);
                    if (!bool.booleanValue()) {
                        // Posting to the WebView runs its resume on that view's thread. Mode 2 of
                        // WebViewEntryRunnable calls onResume and resumeTimers.
                        next.getValue().post(new WebViewEntryRunnable(next, 2));
                    }
                    arrayList.add(Unit.INSTANCE);
                }
                return;
            case 3:

                final DreamService dreamService4 = service;
                int defaultBrightness4= DreamService.defaultBrightness;
                Intrinsics.checkNotNullParameter(dreamService4, "this$0");
                dreamService4.app.refresh();;
                return;
            case 4:
                DreamService dreamService5 = service;
                int defaultBrightness5= DreamService.defaultBrightness;
                Intrinsics.checkNotNullParameter(dreamService5, "this$0");
                dreamService5.getInternalContentView().onPause();
                // pauseTimers stops JavaScript timers for every WebView in the process, not just
                // this one.
                dreamService5.getInternalContentView().pauseTimers();
                return;
            case 5:
                DreamService dreamService6 = service;
                int defaultBrightness6= DreamService.defaultBrightness;
                Intrinsics.checkNotNullParameter(dreamService6, "this$0");
                // The info panel is shown again only during a guided tour, and only when it was
                // flagged visible.
                if (dreamService6.app.isGuidedTour() && dreamService6.infoPanelVisible) {
                    dreamService6.showInfoPanel(dreamService6.getInfoPanel());
                    return;
                }
                return;
            case 6:
                DreamService dreamService7 = service;
                int defaultBrightness7= DreamService.defaultBrightness;
                Intrinsics.checkNotNullParameter(dreamService7, "this$0");
                dreamService7.getInternalContentView().onPause();
                dreamService7.getInternalContentView().pauseTimers();
                return;
            case 7:
                DreamService dreamService8 = service;
                int defaultBrightness8= DreamService.defaultBrightness;
                Intrinsics.checkNotNullParameter(dreamService8, "this$0");
                dreamService8.backToLoop();
                return;
            case 8:
                DreamService dreamService10 = service;
                int defaultBrightness9= DreamService.defaultBrightness;
                Intrinsics.checkNotNullParameter(dreamService10, "this$0");
                dreamService10.checkVideoStuck();
                return;
            case 9:
                DreamService dreamService11 = service;
                int defaultBrightness10= DreamService.defaultBrightness;
                Intrinsics.checkNotNullParameter(dreamService11, "this$0");
                dreamService11.hideInfoPanel(dreamService11.getInfoPanel());
                return;
            case 10:
                DreamService dreamService12 = service;
                int defaultBrightness11= DreamService.defaultBrightness;
                Intrinsics.checkNotNullParameter(dreamService12, "this$0");
                // Does nothing while the window still has focus or dreaming has resumed. Otherwise the
                // dream ends.
                if (dreamService12.windowFocused || dreamService12.app.isDreaming()) {
                    return;
                }
                // The dismissal is logged before finish(), and only after the loop was broken by
                // the default mode.
                if (dreamService12.loopBroken) {
                    RootApplication rootApplication = dreamService12.app;
                    rootApplication.logEvent("App Dismissed", null, false);
                }
                dreamService12.finish();
                return;
            case 11:
                DreamService dreamService13 = service;
                int defaultBrightness12= DreamService.defaultBrightness;
                Intrinsics.checkNotNullParameter(dreamService13, "this$0");
                dreamService13.checkMemory();
                return;
            case 12:
                DreamService dreamService14 = service;
                int defaultBrightness13= DreamService.defaultBrightness;
                Intrinsics.checkNotNullParameter(dreamService14, "this$0");
                MediaPlayer mediaPlayer = dreamService14.mediaPlayer;
                // With no player created yet, there is nothing to pause.
                if (mediaPlayer != null) {
                    mediaPlayer.pause();
                    return;
                }
                return;
            case 13:
                DreamService dreamService15 = service;
                int defaultBrightness14= DreamService.defaultBrightness;
                Intrinsics.checkNotNullParameter(dreamService15, "this$0");
                dreamService15.getInternalContentView().onPause();
                dreamService15.getInternalContentView().pauseTimers();
                return;
            case 14:
                DreamService dreamService16 = service;
                int defaultBrightness15= DreamService.defaultBrightness;
                Intrinsics.checkNotNullParameter(dreamService16, "this$0");
                dreamService16.finish();
                return;
            case 15:
                DreamService dreamService17 = service;
                int defaultBrightness16= DreamService.defaultBrightness;
                Intrinsics.checkNotNullParameter(dreamService17, "this$0");
                // 8 is View.GONE: the content view is hidden and takes no layout space.
                dreamService17.getInternalContentView().setVisibility(8);
                return;
            case 16:
                DreamService dreamService9 = service;
                int defaultBrightness17= DreamService.defaultBrightness;
                Intrinsics.checkNotNullParameter(dreamService9, "this$0");
                dreamService9.startAttractLoop();
                return;
            case 17:
                DreamService dreamService18 = service;
                Intrinsics.checkNotNullParameter(dreamService18, "this$0");
                Intent intent2 = new Intent();
                intent2.setAction("android.intent.action.MAIN");
                // Same home launch and finish as mode 1.
                intent2.addFlags(268435456);
                intent2.addCategory("android.intent.category.HOME");
                dreamService18.startActivity(intent2);
                dreamService18.finish();
                return;
            default:
                DreamService dreamService19 = service;
                Intrinsics.checkNotNullParameter(dreamService19, "this$0");
                // Set before backToLoop(). A later mode-10 run that finishes the dream then logs
                // "App Dismissed".
                dreamService19.loopBroken = true;
                dreamService19.backToLoop();
                return;
        }
    }
}

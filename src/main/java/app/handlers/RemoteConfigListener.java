package app.handlers;

import android.content.ContextWrapper;
import android.util.Log;
import android.webkit.WebView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.zensavia.core.DreamService;
import com.zensavia.core.MainActivity;
import com.zensavia.core.RootApplication;

import java.util.Map;
import java.util.Objects;

/**
 * Reacts to changes of the remote config document, either for the dream service (variant 0)
 * or for the main activity (any other variant).
 */
public final class RemoteConfigListener implements EventListener<DocumentSnapshot> {
    /**
     * Selects both the owner type and the branch: 0 expects a DreamService owner, any other value
     * a MainActivity; a mismatched owner fails with ClassCastException at the cast.
     */
    public final int variant;
    public final ContextWrapper owner;

    @Override
    public final void onEvent(final DocumentSnapshot event, final FirebaseFirestoreException error) {
        switch (this.variant) {
            case 0: {
                final DreamService dreamService = (DreamService) this.owner;
                final DocumentSnapshot snapshot = (DocumentSnapshot) event;
                final int k = DreamService.defaultBrightness;
                if (error != null) {
                    Log.w(dreamService.logTag, "Listen failed.", (Throwable) error);
                    return;
                }
                if (snapshot != null && snapshot.exists()) {
                    final Map<String, Object> cpidData = snapshot.getData();
                    final Object cpid = cpidData.get("cpid");
                    String str;
                    // logging is forced on when this device's CPID appears in the remote "|"-separated list
                    if (("|" + cpid + "|").length() >= 0
                            && ("|" + cpid + "|").contains("|" + dreamService.app.getValue("CPID", "x") + "|")) {
                        str = "true";
                        dreamService.app.loggingEnabled = true;
                        final RootApplication app = dreamService.app;
                        app.setValue("loggingEnabledCPID", str);
                    } else {
                        final RootApplication app2 = dreamService.app;
                        final String loggingSetting = app2.getValue("setting_loggingEnabled", "");
                        str = "true";
                        final RootApplication app3 = dreamService.app;
                        app3.loggingEnabled = (Objects.equals(loggingSetting, str) || Objects.equals(dreamService.app.getValue("loggingEnabledCPID", ""), str));
                        final RootApplication app4 = dreamService.app;
                        app4.setValue("loggingEnabledCPID", "");
                    }
                    // The latest version is stored as the value's text form, whatever type the
                    // document holds.
                    final Map<String, Object> versionData = snapshot.getData();
                    if (versionData.containsKey("latestWebVersion")) {
                        final RootApplication app5 = dreamService.app;
                        final Map<String, Object> latestVersionData = snapshot.getData();
                        final Object latestWebVersion = latestVersionData.get("latestWebVersion");
                        final String latestWebVersionText = latestWebVersion.toString();
                        app5.setValue("latestWebVersion", latestWebVersionText);
                    }
                    try {
                        final Map<String, Object> buildData = snapshot.getData();
                        // The build value is inserted into the script unquoted, so a missing key
                        // sends versionUpdate(null). Any failure here is swallowed and is logged
                        // only when logging is on.
                        final String script = "versionUpdate(" + buildData.get("build") + ")";
                        dreamService.evalInWebView("a", script);
                    }
                    catch (Exception ex) {
                        if (dreamService.app.loggingEnabled) {
                            Log.d(dreamService.logTag, "versionUpdate error");
                        }
                    }
                    try {
                        final Map<String, Object> resetCheckData = snapshot.getData();
                        if (resetCheckData.containsKey("resetLocalVersion")) {
                            final Map<String, Object> resetData = snapshot.getData();
                            // Firestore returns whole numbers as Long, so a fractional or
                            // non-numeric value throws here and is caught below. Values outside
                            // int range wrap when narrowed.
                            final int n = (int)((long)resetData.get("resetLocalVersion"));
                            final RootApplication app6 = dreamService.app;
                            final String webVersion = app6.getValue("webVersion", "0");
                            // Reset applies only when the stored version is at or below the
                            // target. Stored "5" with target 7 qualifies, stored "8" does not. A
                            // non-numeric stored version throws NumberFormatException, which is
                            // caught.
                            if (webVersion != null && Integer.parseInt(webVersion) <= n) {
                                final RootApplication app7 = dreamService.app;
                                final String storedPack = app7.getValue(dreamService.localKey, "");
                                // Both a stored pack and a non-empty interface field are required,
                                // and the interface field must not already contain the current
                                // pack.
                                if (!Objects.equals(storedPack, "") && !Objects.equals(dreamService.currentUrl, "")) {
                                    if (!dreamService.currentUrl.contains(dreamService.defaultUrl)) {
                                        Math.max(n + 1, dreamService.minWebVersion);
                                        // Both web views are reset so neither keeps the old local
                                        // version.
                                        dreamService.resetWebView("a");
                                        dreamService.resetWebView("b");
                                    }
                                }
                            }
                        }
                    }
                    catch (Exception ex2) {
                        if (dreamService.app.loggingEnabled) {
                            Log.d(dreamService.logTag, "resetLocalVersion error");
                        }
                    }
                }
                return;
            }
            default: {
                final MainActivity mainActivity = (MainActivity) this.owner;
                final DocumentSnapshot snapshot = (DocumentSnapshot) event;
                final int default_CODE = MainActivity.DEFAULT_CODE;
                if (error != null) {
                    Log.w(mainActivity.logTag, "Listen failed.", (Throwable) error);
                    return;
                }
                if (snapshot != null && snapshot.exists()) {
                    final Map<String, Object> cpidData = snapshot.getData();
                    final Object cpid = cpidData.get("cpid");
                    String str2;
                    // logging is forced on when this device's CPID appears in the remote "|"-separated list
                    if (("|" + cpid + "|").contains("|" + mainActivity.app.getValue("CPID", "x") + "|")) {
                        str2 = "true";
                        mainActivity.app.loggingEnabled = true;
                        final RootApplication app8 = mainActivity.app;
                        app8.setValue("loggingEnabledCPID", str2);
                    } else {
                        final RootApplication app9 = mainActivity.app;
                        final String loggingSetting = app9.getValue("setting_loggingEnabled", "");
                        str2 = "true";
                        final RootApplication app10 = mainActivity.app;
                        app10.loggingEnabled = (Objects.equals(loggingSetting, str2) || Objects.equals(mainActivity.app.getValue("loggingEnabledCPID", ""), str2));
                        final RootApplication app11 = mainActivity.app;
                        app11.setValue("loggingEnabledCPID", "");
                    }
                    final Map<String, Object> versionData = snapshot.getData();
                    if (versionData.containsKey("latestWebVersion")) {
                        final RootApplication app12 = mainActivity.app;
                        final Map<String, Object> latestVersionData = snapshot.getData();
                        final Object latestWebVersion = latestVersionData.get("latestWebVersion");
                        final String latestWebVersionText = latestWebVersion.toString();
                        app12.setValue("latestWebVersion", latestWebVersionText);
                    }
                    try {
                        final Map<String, Object> buildData = snapshot.getData();
                        final Object build = buildData.get("build");
                        // Before the activity is ready the build value is dropped, not queued.
                        // When ready, the work is posted to the web view's thread.
                        if (mainActivity.isReady) {
                            ((WebView) mainActivity.binding.webView).post((Runnable)new BackgroundTask(mainActivity, build, 0));
                        }
                    }
                    catch (Exception ex3) {
                        if (mainActivity.app.loggingEnabled) {
                            Log.d(mainActivity.logTag, "versionUpdate error");
                        }
                    }
                    try {
                        final Map<String, Object> resetCheckData = snapshot.getData();
                        if (resetCheckData.containsKey("resetLocalVersion")) {
                            final Map<String, Object> resetData = snapshot.getData();
                            final int n2 = (int)((long)resetData.get("resetLocalVersion"));
                            final RootApplication app13 = mainActivity.app;
                            final String webVersion = app13.getValue("webVersion", "0");
                            if (webVersion != null && Integer.parseInt(webVersion) <= n2) {
                                final RootApplication app14 = mainActivity.app;
                                final String sourceMode = mainActivity.sourceMode;
                                final String storedPack = app14.getValue(sourceMode, "");
                                if (!Objects.equals(storedPack, "") && !Objects.equals(mainActivity.currentAppPack, "")) {
                                    if (!mainActivity.currentAppPack.contains(mainActivity.entryUrl)) {
                                        Math.max(n2 + 1, mainActivity.counter);
                                        if (mainActivity.app.loggingEnabled) {
                                            Log.d(mainActivity.logTag, "resetWebView");
                                        }
                                        final RootApplication app15 = mainActivity.app;
                                        final String sourceMode2 = mainActivity.sourceMode;
                                        // Clearing the stored pack makes the check above fail
                                        // afterwards, so the reset runs at most once until a pack
                                        // is stored again.
                                        app15.setValue(sourceMode2, "");
                                        mainActivity.loadWebUrl();
                                    }
                                }
                            }
                        }
                    }
                    catch (Exception ex4) {
                        if (mainActivity.app.loggingEnabled) {
                            Log.d(mainActivity.logTag, "resetLocalVersion error");
                        }
                    }
                }
                return;
            }
        }
    }
    /**
     * The variant must match the owner's type; see the field above.
     */
    public RemoteConfigListener(final ContextWrapper owner, final int variant) {
        this.variant = variant;
        this.owner = owner;
    }
}

package app.handlers;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

import android.webkit.WebView;

import com.zensavia.core.MainActivity;

/**
 * Sends device and network details to the main web view as a single setDeviceDetails(...) script
 * call, with every argument written as a single-quoted string.
 */
public final class DeviceDetailsRunnable implements Runnable {
    public final Ref.ObjectRef connectionType;

    public final Ref.ObjectRef currentSsid;

    public final String deviceBrand;

    public final String deviceModel;

    public final String deviceOs;

    public final MainActivity activity;

    public final Ref.ObjectRef networkInfo;

    public final int signalLevel;

    public final boolean wifiEnabled;

    public DeviceDetailsRunnable(MainActivity mainActivity, String str, String str2, String str3, Ref.ObjectRef appEntry,
        Ref.ObjectRef appEntry2, int i, boolean z, Ref.ObjectRef appEntry3) {
        this.activity = mainActivity;
        this.deviceModel = str;
        this.deviceBrand = str2;
        this.deviceOs = str3;
        this.connectionType = appEntry;
        this.currentSsid = appEntry2;
        this.signalLevel = i;
        this.wifiEnabled = z;
        this.networkInfo = appEntry3;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        String str = this.deviceModel;
        String str2 = this.deviceBrand;
        String str3 = this.deviceOs;
        Ref.ObjectRef connectionType = this.connectionType;
        Ref.ObjectRef currentSsid = this.currentSsid;
        int i = this.signalLevel;
        boolean z = this.wifiEnabled;
        Ref.ObjectRef networkInfo = this.networkInfo;
        int n = MainActivity.DEFAULT_CODE;
        // The activity and the three holders must be non-null. Model, brand and OS are not
        // checked; a null one is appended as the text null.
        Intrinsics.checkNotNullParameter(mainActivity, "this$0");
        Intrinsics.checkNotNullParameter(connectionType, "$connectionType");
        Intrinsics.checkNotNullParameter(currentSsid, "$currentSSID");
        Intrinsics.checkNotNullParameter(networkInfo, "$networkInfo");
        // Numbers and booleans also arrive as quoted strings, e.g. true becomes 'true'. In the
        // SSID, single quotes are escaped, e.g. Cafe's Net becomes Cafe\'s Net.
        androidx.fragment.app.f0_2 bVar = mainActivity.binding;
        if (bVar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        ((WebView) bVar.c).evaluateJavascript(
            new StringBuilder("setDeviceDetails('").append(mainActivity.imei).append("', '").append(mainActivity.meid).append("', '").append(mainActivity.lastError)
                .append("', '").append(str).append("', '").append(5464L).append("', '").append(str2).append("', '").append(str3).append("', '")
                .append((String) connectionType.element).append("', '").append(StringsKt.replace((String) currentSsid.element, "'", "\\'", false)).append("', '").append(i)
                .append("', '").append(z).append("', '").append((String) networkInfo.element).append("')").toString(), null);
    }
}

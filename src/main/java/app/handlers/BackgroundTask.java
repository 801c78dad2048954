package app.handlers;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import android.app.ActivityOptions;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.webkit.WebView;

import com.zensavia.core.MainActivity;
import com.zensavia.core.RootApplication;
import com.zensavia.core.SecondScreenActivity;

import java.io.OutputStream;
import java.util.ListIterator;

/**
 * Runs one task chosen by kind. kind also fixes the types: 0 MainActivity with any payload, 1
 * MainActivity with a ListIterator of path strings, 2 any context with an Intent, 3
 * RootApplication with a URL string, others SecondScreenActivity with an Intent. Other types fail
 * with ClassCastException.
 */
public final class BackgroundTask implements Runnable {
    public final int kind;
    public final ContextWrapper context;
    public final Object payload;

    public BackgroundTask(ContextWrapper contextWrapper, Object obj, int n) {
        this.kind = n;
        this.context = contextWrapper;
        this.payload = obj;
    }

    @Override
    public final void run() {
        try {
            switch (this.kind) {
                case 0: {
                    MainActivity mainActivity = (MainActivity) this.context;
                    Object object3 = this.payload;
                    int n = MainActivity.DEFAULT_CODE;
                    Intrinsics.checkNotNullParameter((Object) mainActivity, "this$0");
                    androidx.fragment.app.f0_2 bVar = mainActivity.binding;
                    // The payload goes in through its toString(), e.g. 12 gives versionUpdate(12)
                    // and null gives versionUpdate(null).
                    if (bVar != null) {
                        ((WebView) bVar.c).evaluateJavascript("versionUpdate(" + object3 + ")", null);
                        return;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                case 1: {
                    // Copies each listed image into the shared picture collection (Android 10+), once per file name.
                    ListIterator listIterator = (ListIterator) this.payload;
                    MainActivity mainActivity = (MainActivity) this.context;
                    Intrinsics.checkNotNullParameter((Object) listIterator, "$pathIterator");
                    Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                    while (true) {
                        // Sleeps 100 ms before every item and before the final end check, so this
                        // blocks its thread for the whole list.
                        Thread.sleep(100L);
                        if (!listIterator.hasNext()) {
                            return;
                        }
                        String s = (String) listIterator.next();
                        Intrinsics.checkNotNullParameter(s, "path");
                        String fileName = CollectionsKt.last(StringsKt.split(s, new String[]{"/"}, false, 0));
                        Bitmap bitmap = BitmapFactory.decodeFile(StringsKt.replace(s, "file://", "", false));
                        // Paths that fail to decode, and every path below API 29, are skipped and
                        // the loop moves to the next one.
                        if (bitmap == null || Build.VERSION.SDK_INT < 29) {
                            continue;
                        }
                        Intrinsics.checkNotNull(mainActivity.app.getValue("mediaUri_" + fileName, ""));
                        String found = mainActivity.app.getValue("found_whitelisted_images", "");
                        Intrinsics.checkNotNull(found);
                        // Insertion depends on a test of the bracketed name, e.g. [b.jpg], against
                        // found_whitelisted_images.
                        if (!StringsKt.contains(found, "[" + fileName + "]", false)) {
                            ContentValues values = new ContentValues();
                            values.put("mime_type", "image/jpg");
                            values.put("_display_name", CollectionsKt.last(StringsKt.split(s, new String[]{"/"}, false, 0)));
                            values.put("relative_path", "Pictures/DCIM/Camera");
                            // is_pending true keeps the new entry hidden from other apps until the
                            // bytes are written; it is set false at the end.
                            values.put("is_pending", Boolean.TRUE);
                            Uri uri = mainActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                            // If the insert returns no URI, the file is skipped and nothing is
                            // recorded.
                            if (uri == null) continue;
                            String whitelisted = mainActivity.app.getValue("whitelisted_images", "");
                            Intrinsics.checkNotNull(whitelisted);
                            if (!StringsKt.contains(whitelisted, "[" + fileName + "]", false)) {
                                // The name is appended in brackets, e.g. [a.jpg] becomes
                                // [a.jpg][b.jpg]; this happens only when the test on the current
                                // list fails.
                                mainActivity.app.setValue("whitelisted_images", whitelisted + "[" + fileName + "]");
                            }
                            RootApplication app = mainActivity.app;
                            String key = "mediaUri_" + fileName;
                            String uriString = uri.toString();
                            Intrinsics.checkNotNullExpressionValue(uriString, "uri.toString()");
                            // The new URI is kept under mediaUri_ plus the name, e.g.
                            // mediaUri_b.jpg.
                            app.setValue(key, uriString);
                            OutputStream stream = mainActivity.getContentResolver().openOutputStream(uri);
                            if (stream != null) {
                                try {
                                    // Always re-encoded as JPEG at quality 100, matching the
                                    // image/jpg type given above.
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                                    stream.close();
                                }
                                catch (Exception exception) {
                                    // A write failure is only logged; the entry is still marked
                                    // not pending below.
                                    exception.printStackTrace();
                                }
                            }
                            values.put("is_pending", Boolean.FALSE);
                            mainActivity.getContentResolver().update(uri, values, null, null);
                        }
                    }
                }
                case 2: {
                    Context context = this.context;
                    Intent intent = (Intent) this.payload;
                    Intrinsics.checkNotNullParameter((Object) context, "this$0");
                    context.startActivity(intent);
                    return;
                }
                case 3: {
                    Context context = (RootApplication) this.context;
                    String url = (String) this.payload;
                    RootApplication instance = RootApplication.instance;
                    Intrinsics.checkNotNullParameter(context, "this$0");
                    Intrinsics.checkNotNullParameter(url, "$url");
                    ActivityOptions options = ActivityOptions.makeBasic();
                    if (Build.VERSION.SDK_INT >= 26) {
                        options.setLaunchDisplayId(android.view.Display.DEFAULT_DISPLAY);
                    }
                    Intent intent = new Intent(context.getApplicationContext(), MainActivity.class);
                    // 268435456 is FLAG_ACTIVITY_NEW_TASK, which is needed to start an activity
                    // from the application context.
                    intent.addFlags(268435456);
                    // 32 is FLAG_INCLUDE_STOPPED_PACKAGES.
                    intent.addFlags(32);
                    // 134217728 is FLAG_ACTIVITY_MULTIPLE_TASK.
                    intent.addFlags(134217728);
                    // MainActivity receives the address as the extra "url".
                    intent.putExtra("url", url);
                    context.getApplicationContext().startActivity(intent, options.toBundle());
                    return;
                }
                default: {
                    Context context = (SecondScreenActivity) this.context;
                    Intent intent = (Intent) this.payload;
                    Intrinsics.checkNotNullParameter(context, "this$0");
                    context.startActivity(intent);
                    return;
                }
            }
        }
        catch (Throwable throwable) {
            // Checked exceptions, such as InterruptedException from the sleep or IOException from
            // the stream, leave unchanged. The declared return type only lets this be written as a
            // throw.
            throw rethrow(throwable);
        }
    }

    /**
     * Same as the general constructor with the iterator as payload and kind 1.
     */
    public BackgroundTask(ListIterator listIterator, MainActivity mainActivity) {
        this.kind = 1;
        this.payload = listIterator;
        this.context = mainActivity;
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

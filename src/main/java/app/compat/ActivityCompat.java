package app.compat;

import android.app.Activity;
import android.app.SharedElementCallback;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.activity.ComponentActivity;
import androidx.core.content.ContextCompat;

import java.util.Arrays;

/**
 * Helpers for starting activities and requesting permissions.
 */
public final class ActivityCompat extends ContextCompat {
    public static final int REQUEST_CODE_BASE = 0;

    public interface PermissionRequestFallback {
        void onPermissionRequestFallback();
    }

    public static final class Api16Impl {
        public static void finishAffinity(Activity activity) {
            activity.finishAffinity();
        }

        public static void startActivityForResult(Activity activity, Intent intent, int requestCode, Bundle options) {
            activity.startActivityForResult(intent, requestCode, options);
        }

        /**
         * Forwards every argument unchanged to the activity; SendIntentException propagates to the
         * caller.
         */
        public static void startIntentSenderForResult(Activity activity, IntentSender intentSender, int requestCode, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags, Bundle options) throws IntentSender.SendIntentException {
            activity.startIntentSenderForResult(intentSender, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags, options);
        }
    }

    public static final class Api23Impl {
        public static void invokeSharedElementsReady(Object listener) {
            ((SharedElementCallback.OnSharedElementsReadyListener) listener).onSharedElementsReady();
        }

        /**
         * Calls the framework method directly, so it needs API 23 or newer.
         */
        public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
            activity.requestPermissions(permissions, requestCode);
        }

        public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
            return activity.shouldShowRequestPermissionRationale(permission);
        }
    }

    /**
     * All entries are checked before anything else happens, so one bad entry stops the request and
     * skips the fallback callback. A null array throws NullPointerException in the loop.
     */
    public static void requestPermissionsCompat(final ComponentActivity componentActivity, String[] permissions, int requestCode) {
        for (String permission : permissions) {
            // isEmpty is true for both null and "".
            if (TextUtils.isEmpty(permission)) {
                throw new IllegalArgumentException("Permission request for permissions " + Arrays.toString(permissions) + " must not contain null or empty values");
            }
        }
        // The fallback hook runs before the request, and only on activities that implement it.
        if (componentActivity instanceof PermissionRequestFallback) {
            ((PermissionRequestFallback) componentActivity).onPermissionRequestFallback();
        }
        Api23Impl.requestPermissions(componentActivity, permissions, requestCode);
    }
}

package app.compat

import androidx.activity.ComponentActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** requestPermissionsCompat as an androidx activity hands itself in. */
@RunWith(RobolectricTestRunner::class)
class ActivityCompatTest {
    class FallbackActivity : ComponentActivity(), ActivityCompat.PermissionRequestFallback {
        var fallbacks = 0
        override fun onPermissionRequestFallback() { fallbacks++ }
    }

    @Test
    fun requestReachesTheActivityAfterItsFallbackAndBlankEntriesAreRefused() {
        val activity = Robolectric.buildActivity(FallbackActivity::class.java).setup().get()
        assertThrows(IllegalArgumentException::class.java) {
            ActivityCompat.requestPermissionsCompat(activity, arrayOf("android.permission.CAMERA", ""), 7)
        }
        assertEquals(0, activity.fallbacks)
        assertNull(shadowOf(activity).lastRequestedPermission)

        ActivityCompat.requestPermissionsCompat(activity, arrayOf("android.permission.CAMERA"), 7)
        assertEquals(1, activity.fallbacks)
        assertEquals(7, shadowOf(activity).lastRequestedPermission.requestCode)
        assertArrayEquals(arrayOf("android.permission.CAMERA"), shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }
}

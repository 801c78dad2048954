package com.zensavia.core

import android.Manifest
import android.content.Context
import android.net.ConnectivityManager
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import com.zensavia.att.da.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetwork
import java.io.File
import java.util.concurrent.TimeUnit

/** Store setup: MainActivity's setup screen in admin mode, sign-in on the auth stand-in, stores/<uid>/address. */
class StoreSetupTest : AppTest() {

    @Before
    fun setUp() {
        PermissionSetup.app = app // the wizard after setup; the object keeps the app of the first test that touched it
        File(tempFolder.root, "auth").mkdirs()
        File(tempFolder.root, "auth/users.json").writeText("""{"account@kiosk.example":{"uid":"u1","password":"2468"}}""")
        File(tempFolder.root, "database.json").writeText("""{"stores":{"u1":{"address":{"storeNumber":"42","storeName":"Main St","city":"X"}}}}""")
    }

    private fun idle() = ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)

    private fun launch(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        return activity
    }

    /** Types the store code (Next) and the access code (Done) as the keyboard does. */
    private fun enter(activity: MainActivity, storeCode: String, accessCode: String) {
        activity.bindingSetup.setupStoreCode.setText(storeCode)
        activity.bindingSetup.setupStoreCode.onEditorAction(EditorInfo.IME_ACTION_NEXT)
        activity.bindingSetup.accessCodeInput.setText(accessCode)
        activity.bindingSetup.accessCodeInput.onEditorAction(EditorInfo.IME_ACTION_DONE)
        idle()
    }

    @Test
    fun storedStoreCodeAndRightAccessCodeEndAdminMode() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        ShadowBuild.setSerial("SER42")
        app.setValue("storeCode", "1234")
        val activity = launch()
        assertTrue(app.inAdminMode())
        assertEquals("1234", activity.bindingSetup.setupStoreCode.text.toString())
        enter(activity, "1234 ", "2468")
        assertEquals("1234", app.getValue("storeCode", ""))
        assertEquals("2468", app.getValue("rac", ""))
        assertEquals("42", app.getValue("StoreNumber", ""))
        assertEquals("Main St", app.getValue("StoreName", ""))
        assertEquals("true", app.getValue("isReady", ""))
        assertFalse(app.inAdminMode())
        assertTrue(activity.isReady)
        assertEquals("", activity.currentStep)
        // the permission wizard follows
        assertEquals(1000, shadowOf(activity).lastRequestedPermission.requestCode)
        // and the device summary, which now carries the store
        val summary = File(tempFolder.root, "firestore/stat/SER42.json").readText()
        assertTrue(summary.contains("\"storeName\":\"Main St\""))
    }

    @Test
    fun accessCodeFieldTakesDigitsOnly() {
        val input = launch().bindingSetup.accessCodeInput
        input.requestFocus()
        for (key in listOf(KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_2)) {
            input.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))
            input.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, key))
        }
        assertEquals("2", input.text.toString())
    }

    @Test
    fun wrongAccessCodeShowsTheErrorAndStaysInSetup() {
        val activity = launch()
        enter(activity, "1234", "1111")
        assertEquals(View.VISIBLE, activity.bindingSetup.accessCodeError.visibility)
        assertEquals(activity.getString(R.string.access_code_error), activity.bindingSetup.accessCodeError.text.toString())
        assertEquals(View.VISIBLE, activity.bindingSetup.accessCodeHint.visibility)
        assertTrue(app.inAdminMode())
    }

    @Test
    fun emptyAccessCodeShowsTheErrorWithoutSigningIn() {
        val activity = launch()
        enter(activity, "1234", " ")
        assertEquals(activity.getString(R.string.access_code_error), activity.bindingSetup.accessCodeError.text.toString())
        assertEquals("", app.getValue("rac", ""))
    }

    @Test
    fun accountWithoutStoreAddressShowsTheError() {
        File(tempFolder.root, "database.json").writeText("""{"stores":{}}""")
        val activity = launch()
        enter(activity, "1234", "2468")
        assertEquals(View.VISIBLE, activity.bindingSetup.accessCodeError.visibility)
        assertEquals("", app.getValue("StoreNumber", ""))
        assertTrue(app.inAdminMode())
    }

    @Test
    fun storeCodeFocusClearsTheAccessCodeAndItsError() {
        val activity = launch()
        enter(activity, "1234", "1111")
        activity.bindingSetup.setupStoreCode.requestFocus()
        assertEquals("", activity.bindingSetup.accessCodeInput.text.toString())
        assertEquals(View.GONE, activity.bindingSetup.accessCodeError.visibility)
        assertEquals(View.GONE, activity.bindingSetup.accessCodeHint.visibility)
    }

    @Test
    fun lostNetworkShowsNetworkErrorOnTheSetupScreen() {
        // a touch-screen phone: the first layout then gives no field focus (which would hide the error)
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true)
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).networkCallbacks.forEach { it.onLost(ShadowNetwork.newInstance(1)) }
        val activity = launch()
        assertEquals(activity.getString(R.string.network_error), activity.bindingSetup.accessCodeError.text.toString())
        assertEquals(View.VISIBLE, activity.bindingSetup.accessCodeError.visibility)
    }

    @Test
    fun unreadableStoreRecordShowsNetworkError() {
        File(tempFolder.root, "database.json").writeText("{")
        val activity = launch()
        enter(activity, "1234", "2468")
        assertEquals(activity.getString(R.string.network_error), activity.bindingSetup.accessCodeError.text.toString())
        assertTrue(app.inAdminMode())
    }
}

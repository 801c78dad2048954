package com.zensavia.core

import android.app.Activity
import android.app.AlertDialog
import android.app.AppOpsManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Looper
import android.os.Process
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import java.util.concurrent.TimeUnit

/** The permission and setup wizard: PermissionSetup.checkAllPermissions from MainActivityTask 16. */
class PermissionSetupTest : AppTest() {
    lateinit var activity: MainActivity

    @Before
    fun setUp() {
        // the object keeps the app of the first test that touched it; on a device there is only one
        PermissionSetup.app = app
        app.setValue("isReady", "true")
        // Environment.isExternalStorageManager reads the first external storage folder
        ShadowEnvironment.addExternalDir(tempFolder.newFolder("external").path)
    }

    private fun idle(ms: Long = 200) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    private fun launch(): ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        idle()
        return controller
    }

    private fun setOp(op: String, mode: Int) =
        shadowOf(app.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager).setMode(op, Process.myUid(), app.packageName, mode)

    private fun grantAll() {
        shadowOf(app).grantPermissions(*PermissionSetup.requiredPermissions.toTypedArray())
        setOp(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, AppOpsManager.MODE_ALLOWED)
        ShadowSettings.setCanDrawOverlays(true)
    }

    private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
    private fun title() = shadowOf(dialog()).title.toString()
    private fun message() = shadowOf(dialog()).message.toString()

    /** Taps OK on the wizard's dialog and returns the settings screen it opened, if any. */
    private fun clickOk(): ShadowActivity.IntentForResult? {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        return shadowOf(activity).nextStartedActivityForResult
    }

    /** Returns from the settings screen: MainActivity runs the wizard's next pass. */
    private fun back(screen: ShadowActivity.IntentForResult) {
        assertEquals(1000, screen.requestCode)
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null)
        idle()
    }

    private fun hasAllPermissions() = app.getValue("hasAllPermissions", "")

    @Test
    fun grantedRuntimePermissionsEndInHasAllPermissions() {
        launch()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(1000, request.requestCode)
        assertEquals(PermissionSetup.requiredPermissions, request.requestedPermissions.toList())
        assertEquals("", hasAllPermissions())

        grantAll()
        activity.onRequestPermissionsResult(1000, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        idle()
        assertEquals("true", hasAllPermissions())
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun kioskBroughtBackWhilePromptIsOpenSettlesAndAnswerGoesOn() {
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup()
        activity = controller.get()
        idle()
        val prompt = shadowOf(activity).nextStartedActivityForResult
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", prompt.intent.action)
        // "Back to Demo" while the prompt is open: the second request is cancelled at once
        controller.pause().newIntent(Intent(app, MainActivity::class.java).putExtra("open", "menu")).resume()
        val looper = shadowOf(Looper.getMainLooper())
        var tasks = 0
        while (!looper.isIdle && tasks++ < 1000) looper.runOneTask()
        assertTrue(looper.isIdle)

        grantAll()
        ShadowSettings.setCanDrawOverlays(false)
        val names = PermissionSetup.requiredPermissions.toTypedArray()
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { PackageManager.PERMISSION_GRANTED }))
        idle()
        assertTrue(message().contains("appear on top"))
    }

    @Test
    fun refusedPermissionIsGrantedInAppSettingsAndSkippableOneIsDropped() {
        launch()
        val request = shadowOf(activity).lastRequestedPermission
        val refused = listOf("android.permission.READ_PHONE_STATE", "android.permission.WRITE_CALENDAR")
        grantAll()
        shadowOf(app).denyPermissions(*refused.toTypedArray())
        activity.onRequestPermissionsResult(1000, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { if (request.requestedPermissions[it] in refused) PackageManager.PERMISSION_DENIED else PackageManager.PERMISSION_GRANTED })
        idle()
        assertEquals("Grant Required Permissions", title())
        assertTrue(message().contains("select Permissions"))

        val settings = clickOk()!!
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.action)
        assertEquals("package:" + app.packageName, settings.intent.dataString)
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE")
        back(settings)
        assertEquals("true", hasAllPermissions())
    }

    /** On [model] with its demo app: each widget's dialog, its pin on OK, its placement, then the wizard's next pass. */
    private fun placeDemoWidgets(model: String, demoApp: String, count: Int, vararg providers: Class<out AppWidgetProvider>) {
        ShadowBuild.setModel(model)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = demoApp })
        val widgets = AppWidgetManager.getInstance(app)
        shadowOf(widgets).setRequestPinAppWidgetSupported(true)
        grantAll()
        val controller = launch()
        providers.forEachIndexed { i, provider ->
            assertEquals("Add Pixel Demo Widget (${i + 1}/$count)", title())
            assertNull(clickOk())
            val ids = widgets.getAppWidgetIds(ComponentName(app, provider))
            assertEquals(1, ids.size)
            // the user leaves for the home screen, where the launcher places the pinned widget and updates it
            controller.pause().stop()
            provider.getDeclaredConstructor().newInstance().onReceive(app,
                Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids))
            assertEquals("", hasAllPermissions())
            // and comes back to the app
            controller.restart().start().resume()
            idle()
        }
        assertEquals("true", hasAllPermissions())
    }

    @Test
    fun pixelDemoWidgetsAreOfferedAndPinnedOneAfterAnother() =
        placeDemoWidgets("Pixel 8a", "com.retaildemo.interactive.AK3.att", 3, WidgetProviderAK3::class.java, WidgetProviderAK32::class.java, WidgetProviderAK33::class.java)

    @Test
    fun pixelFoldGetsTwoDemoWidgets() =
        placeDemoWidgets("Pixel Fold", "com.retaildemo.interactive.F10.att", 2, WidgetProviderF10::class.java, WidgetProviderF102::class.java)

    @Test
    fun razrShowsItsTwoDisplayDialogsOnce() {
        ShadowBuild.setModel("motorola razr plus 2024")
        grantAll()
        launch()
        assertEquals("Configure External Display", title())
        val first = clickOk()!!
        assertEquals(Settings.ACTION_SETTINGS, first.intent.action)
        back(first)
        assertEquals("Disable Full Screen Notifications", title())
        val second = clickOk()!!
        assertEquals(Settings.ACTION_SETTINGS, second.intent.action)
        back(second)
        assertEquals("true", hasAllPermissions())
    }

    @Test
    fun customSetupDialogsWithoutTheirSeparatorAreSkipped() {
        app.setValue("customSetupDialog", "Configure External Display")
        app.setValue("customSetupDialog2", "Disable Full Screen Notifications")
        grantAll()
        launch()
        assertEquals("true", hasAllPermissions())
    }

    @Test
    fun usageAccessDialogOpensUsageSettingsAndAddsTheToggleHintOnTheSecondVisit() {
        setOp("android:get_usage_stats", AppOpsManager.MODE_IGNORED)
        grantAll()
        launch()
        assertTrue(message().contains("allow usage tracking"))
        assertFalse(message().contains("toggle the switch"))
        val settings = clickOk()!!
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, settings.intent.action)
        back(settings)
        assertTrue(message().contains("toggle the switch off, then on again"))
        val again = clickOk()!!
        setOp("android:get_usage_stats", AppOpsManager.MODE_ALLOWED)
        back(again)
        assertEquals("true", hasAllPermissions())
    }

    @Test
    fun allFilesAccessDialogOpensItsSettingsScreen() {
        grantAll()
        setOp(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, AppOpsManager.MODE_ERRORED)
        launch()
        assertTrue(message().contains("manage all files"))
        val settings = clickOk()!!
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.intent.action)
        assertEquals("package:" + app.packageName, settings.intent.dataString)
        setOp(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, AppOpsManager.MODE_ALLOWED)
        back(settings)
        assertEquals("true", hasAllPermissions())
    }

    @Test
    fun unknownAppsScreenIsPolledUntilInstallsAreAllowed() {
        grantAll()
        app.setValue("isInstallWindow", "true")
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        launch()
        assertTrue(message().contains("allow installing apps"))
        val settings = clickOk()!!
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.action)
        assertEquals("allow_installing_unknown_apps", activity.currentStep)
        idle(300)
        assertTrue(activity.handler.hasCallbacks(activity.timeoutRunnable))
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        idle(200)
        assertFalse(activity.handler.hasCallbacks(activity.timeoutRunnable))
        back(settings)
        assertEquals("true", hasAllPermissions())
    }

    @Test
    fun overlayDialogOpensOverlaySettingsAndClosesThemOnceGranted() {
        grantAll()
        ShadowSettings.setCanDrawOverlays(false)
        launch()
        assertTrue(message().contains("appear on top"))
        val settings = clickOk()!!
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.action)
        assertEquals("package:" + app.packageName, settings.intent.dataString)
        idle(2500)
        assertTrue(PermissionSetup.handler.hasCallbacks(PermissionSetup.settingsLauncherTask))
        ShadowSettings.setCanDrawOverlays(true)
        idle(1000)
        assertFalse(PermissionSetup.handler.hasCallbacks(PermissionSetup.settingsLauncherTask))
        back(settings)
        assertEquals("true", hasAllPermissions())
    }

    @Test
    fun screenSaverStepOpensDreamSettingsAndDreamSetupActivityClosesThem() {
        grantAll()
        shadowOf(app.packageManager).setSystemFeature("com.microsoft.device.display.displaymask", true)
        launch()
        assertTrue(message().contains("as the current screen saver"))
        val settings = clickOk()!!
        assertEquals(Settings.ACTION_DREAM_SETTINGS, settings.intent.action)
        assertEquals("set_current_screen_saver", activity.currentStep)
        // the screen saver's settings entry opens DreamSetupActivity
        val setup = Robolectric.buildActivity(DreamSetupActivity::class.java).setup().get()
        assertTrue(setup.isFinishing)
        assertTrue(app.getValue("DreamSetupActivityLaunched", "") != "")
        // the screen saver stamps setScreenSaver when it first dreams
        app.setTimestamp("setScreenSaver")
        back(settings)
        assertEquals("true", hasAllPermissions())
    }
}

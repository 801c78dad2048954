/*
 * Walks an activity through a fixed chain of setup steps, and each call to checkAllPermissions
 * shows at most one blocking dialog. The chain runs from runtime permissions to a manual-grant
 * prompt for blocked permissions, then per-model demo widget placement and custom model
 * instructions. It ends with special grants such as usage access, all-files access, package
 * installs, overlays and a screen saver. Each step returns after showing its dialog, so a later
 * call reaches the next step only once the earlier condition no longer holds. currentActivity and
 * appOpsManager are set by checkAllPermissions or requestOverlayPermission and read by the
 * helpers, while progress flags live in app's stored values. When no step applies,
 * hasAllPermissions is recorded.
 */
package com.zensavia.core

import android.app.ActivityManager
import android.app.AlertDialog
import android.app.AppOpsManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Process
import android.provider.Settings
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import app.handlers.DialogActionListener
import app.handlers.PermissionDialogClickListener
import app.handlers.SettingsLauncherTask
import app.model.AppEntry
import java.util.Calendar

object PermissionSetup {
    /**
     * Read once when the object is first initialized; the !! throws if RootApplication.instance is
     * still null then, so the application instance must be set before any member here is touched.
     */
    @JvmField
    var app: RootApplication = RootApplication.instance!!
    /**
     * Must be assigned by checkAllPermissions or requestOverlayPermission before any helper runs;
     * reading it earlier throws UninitializedPropertyAccessException, and needsWidget,
     * hasAppOpPermission and the other checks all read it.
     */
    lateinit var currentActivity: AppCompatActivity
    /**
     * Stays null until one of those two entry points runs, and also when the service lookup yields
     * null; while null, hasAppOpPermission reports every op as allowed.
     */
    var appOpsManager: AppOpsManager? = null
    /**
     * Checked in this order on each pass; each entry not yet granted goes to one of the two lists
     * below, or to neither if it is blocked and skippable.
     */
    val requiredPermissions = arrayListOf("android.permission.READ_PHONE_STATE", "android.permission.CAMERA", "android.permission.ACCESS_FINE_LOCATION", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR", "android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS")
    /**
     * A blocked permission in this list is dropped instead of being sent to the manual-grant
     * dialog, so it never holds up the later steps.
     */
    val skippablePermissions = arrayListOf("android.permission.WRITE_CALENDAR", "android.permission.WRITE_CONTACTS")
    /**
     * Both lists are cleared at the start of each checkAllPermissions pass, so they reflect only
     * the latest pass.
     */
    val permissionsToRequest = ArrayList<String>()
    val permissionsToRequestManually = ArrayList<String>()
    /**
     * Unregisters itself on the first change it hears, so each requestOverlayPermission call
     * leaves a watch that lasts for a single change.
     */
    val opChangedListener = object : AppOpsManager.OnOpChangedListener {
        override fun onOpChanged(op: String?, packageName: String?) {
            if (app.loggingEnabled) Log.d("H+N", "onOpChanged: $op")
            appOpsManager!!.stopWatchingMode(this)
        }
    }
    /**
     * The same instance is reused, so removeCallbacks in requestOverlayPermission can cancel a
     * pending run before a new one is queued.
     */
    val settingsLauncherTask = SettingsLauncherTask(4)
    /**
     * Built with the no-argument constructor, so it binds to the Looper of the thread that first
     * initializes this object; that thread needs a Looper or construction throws.
     */
    @JvmField
    val handler = Handler()
    /**
     * Every path that shows a dialog calls dismissDialog first and replaces the builder, so this
     * object keeps at most one of its dialogs on screen.
     */
    var dialogBuilder: AlertDialog.Builder? = null
    var dialog: AlertDialog? = null

    /**
     * Results of the runtime request made here arrive in the activity's
     * onRequestPermissionsResult, not in this method.
     */
    @JvmStatic
    fun checkAllPermissions(activity: AppCompatActivity) {
        if (app.loggingEnabled) Log.d("H+N", "checkAllPermissions")
        // Stored for the helpers called later in this pass and for any later reader of
        // currentActivity.
        currentActivity = activity
        appOpsManager = activity.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager?
        permissionsToRequest.clear()
        permissionsToRequestManually.clear()
        for (permission in requiredPermissions) {
            if (ContextCompat.checkSelfPermission(currentActivity, permission) != PackageManager.PERMISSION_GRANTED) {
                // The flag defaults to "false"; toBoolean is true only for "true" in any letter
                // case, so any other stored text counts as not asked before.
                val checkAgain = app.getValue("checkAgain_$permission", "false")!!.toBoolean()
                // shouldShowRequestPermissionRationale is false both before the first request and
                // after the user chose not to be asked again; checkAgain tells these apart.
                // Example: camera denied with don't-ask-again and
                // checkAgain_android.permission.CAMERA stored as "true" goes to
                // permissionsToRequestManually.
                val showRequestPermissionRationale = currentActivity.shouldShowRequestPermissionRationale(permission)
                if (checkAgain && !showRequestPermissionRationale) {
                    if (!skippablePermissions.contains(permission)) permissionsToRequestManually.add(permission)
                } else permissionsToRequest.add(permission)
            }
        }

        // Calls needsOverlayPermission only for the log line; that method reads stored values and
        // writes none.
        if (app.loggingEnabled) Log.d("H+N", "checkAllPermissions " + needsOverlayPermission())
        // Normal runtime requests take priority: while any permission can still be asked for, no
        // manual dialog or later step runs in this pass.
        if (permissionsToRequest.size > 0) {
            ActivityCompat.requestPermissions(currentActivity, permissionsToRequest.toArray(arrayOfNulls<String>(0)), 1000)
        } else if (permissionsToRequestManually.size > 0) {
            if (app.loggingEnabled) Log.d("H+N", "permissionsToRequestManually: " + permissionsToRequestManually.joinToString(","))
            dismissDialog()
            dialogBuilder = AlertDialog.Builder(currentActivity)
            dialogBuilder!!.setTitle("Grant Required Permissions")
                .setMessage(HtmlCompat.fromHtml("Tap OK, then select Permissions and <b>allow</b> each permission.", 0))
                .setCancelable(false)
                .setPositiveButton("OK", PermissionDialogClickListener(5))
                .create()
            dialog = dialogBuilder!!.show()
        } else {
            // Each branch also requires callingActivity to be null, so no widget prompt appears
            // when this activity was started for a result; the first-widget key has no number,
            // while needsWidget appends 2 or 3 to the same key.
            val model = Build.MODEL
            // The first demo widget is offered when it has not been placed yet and the model's demo app is present
            val showFirstWidget = when (model) {
                "Pixel 7" -> currentActivity.callingActivity == null && app.getValue("installedPixel7Widget", "") == "" && app.mainActivity!!.isAppInstalled("com.retaildemo.interactive.PA7.att", 0L)
                "Pixel 7 Pro" -> currentActivity.callingActivity == null && app.getValue("installedPixel7Widget", "") == "" && app.mainActivity!!.isAppInstalled("com.retaildemo.interactive.CH7.att", 0L)
                "Pixel 8a" -> currentActivity.callingActivity == null && app.getValue("installedPixel8aWidget", "") == "" && app.mainActivity!!.isAppInstalled("com.retaildemo.interactive.AK3.att", 0L)
                "Pixel 9a" -> currentActivity.callingActivity == null && app.getValue("installedPixel9aWidget", "") == "" && app.mainActivity!!.isAppInstalled("com.retaildemo.interactive.TG4.att", 0L)
                "Pixel 9" -> currentActivity.callingActivity == null && app.getValue("installedPixel9Widget", "") == "" && app.mainActivity!!.isAppInstalled("com.retaildemo.interactive.TK4.att", 0L)
                "Pixel 9 Pro" -> currentActivity.callingActivity == null && app.getValue("installedPixel9ProWidget", "") == "" && app.mainActivity!!.isAppInstalled("com.retaildemo.interactive.CM4.att", 0L)
                "Pixel 9 Pro XL" -> currentActivity.callingActivity == null && app.getValue("installedPixel9ProXLWidget", "") == "" && app.mainActivity!!.isAppInstalled("com.retaildemo.interactive.KM4.att", 0L)
                "Pixel 8" -> currentActivity.callingActivity == null && app.getValue("installedPixel8Widget", "") == "" && app.mainActivity!!.isAppInstalled("com.retaildemo.interactive.sb3.att", 0L)
                "Pixel 8 Pro" -> currentActivity.callingActivity == null && app.getValue("installedPixel8ProWidget", "") == "" && app.mainActivity!!.isAppInstalled("com.retaildemo.interactive.hk3.att", 0L)
                "Pixel 7a" -> currentActivity.callingActivity == null && app.getValue("installedPixel7aWidget", "") == "" && app.mainActivity!!.isAppInstalled("com.retaildemo.interactive.L10.att", 0L)
                "Pixel Fold" -> currentActivity.callingActivity == null && app.getValue("installedPixelFoldWidget", "") == "" && app.mainActivity!!.isAppInstalled("com.retaildemo.interactive.F10.att", 0L)
                else -> currentActivity.callingActivity == null && model.startsWith("Pixel 6") && app.getValue("installedPixel6Widget", "") == "" && app.mainActivity!!.isAppInstalled(if (model == "Pixel 6 Pro") "com.retaildemo.interactive.RA5.att" else if (model == "Pixel 6a") "com.retaildemo.interactive.BL7.att" else "com.retaildemo.interactive.OR5.att", 0L)
            }
            if (showFirstWidget) {
                dismissDialog()
                dialogBuilder = AlertDialog.Builder(currentActivity)
                // A model matched here gets title suffix " (1/3)", the top position and the extra
                // line about clearing icons; the Fold entry overrides to " (1/2)" and bottom left;
                // any other model gets no count and ".<br>", so the bold warning starts on a new
                // line.
                val hasThreeWidgets = model == "Pixel 6a" || model.startsWith("Pixel 7") || model.startsWith("Pixel 8") || model.startsWith("Pixel 9")
                var widgetMessage = if (hasThreeWidgets) " (1/3)" else ""
                val message = if (hasThreeWidgets) " Remove any app icons on the home screen to make room for the widgets, if needed. Then return to Device Alive." else ""
                var widgetPosition = if (hasThreeWidgets) " on top. " else ".<br>"
                if (model == "Pixel Fold") {
                    widgetMessage = " (1/2)"
                    widgetPosition = " on bottom left. "
                }
                dialogBuilder!!.setTitle("Add Pixel Demo Widget$widgetMessage")
                    .setMessage(HtmlCompat.fromHtml("Tap OK, then touch and hold the widget and place it on the far left home screen$widgetPosition<b>Do not press the 'Add to Home screen' button.</b>$message", 0))
                    .setCancelable(false)
                    .setPositiveButton("OK", PermissionDialogClickListener(3))
                    .create()
                dialog = dialogBuilder!!.show()
            } else {
                // Widget 2 is checked before widget 3, so when both are still needed the 2 prompt
                // comes first; widgetNum ends as the first needed number and goes to
                // showWidgetDialog, and the rest of the chain runs only when neither is needed.
                var widgetNum = "2"
                if (!needsWidget(widgetNum)) {
                    widgetNum = "3"
                    if (!needsWidget(widgetNum)) {
                        // These model substring checks rewrite customSetupDialog on every pass as
                        // "title|instructions"; the first half becomes the dialog title and the
                        // second follows "Tap OK, " in the message.
                        if (model.contains("motorola razr plus 2023")) {
                            app.setValue("customSetupDialog", "Configure External Display|select External Display > App behavior > Device Alive, then enable both \"Allow on external display\" and \"Continue when closed\"")
                        }
                        if (model.contains("motorola razr plus 2024") || model.contains("motorola razr plus 2025") || model.contains("motorola razr ultra 2025")) {
                            app.setValue("customSetupDialog", "Configure External Display|select External Display > App settings > Device Alive, then enable both \"Allow on external display\" and \"Auto transition\"")
                        }
                        // Shown only while shownCustomDialog is still empty, so rewriting the
                        // value above does not bring the dialog back once that key holds
                        // something.
                        if (app.getValue("customSetupDialog", "") != "" && app.getValue("shownCustomDialog", "") == "") {
                            dismissDialog()
                            val customSetup = app.getValue("customSetupDialog", "")!!
                            val split = customSetup.split("|")
                            // A value with no "|" shows no dialog. It is marked shown, and a new
                            // pass goes on past it.
                            if (split.size < 2) {
                                app.setTimestamp("shownCustomDialog")
                                checkAllPermissions(currentActivity)
                                return
                            }
                            dialogBuilder = AlertDialog.Builder(currentActivity)
                            dialogBuilder!!.setTitle(split[0])
                                .setMessage(HtmlCompat.fromHtml("Tap OK, " + split[1], 0))
                                .setCancelable(false)
                                .setPositiveButton("OK", PermissionDialogClickListener(6))
                                .create()
                            dialog = dialogBuilder!!.show()
                            return
                        }
                        // Same pattern as the first custom dialog with its own keys
                        // customSetupDialog2 and shownCustomDialog2, including the malformed-value
                        // handling; it is reached only after the first one no longer applies.
                        if (model.contains("motorola razr plus 2024") || model.contains("motorola razr plus 2025") || model.contains("motorola razr ultra 2025")) {
                            app.setValue("customSetupDialog2", "Disable Full Screen Notifications|select Notifications > App notifications > Device Alive, then disable \"Allow full screen notifications\"")
                        }
                        if (app.getValue("customSetupDialog2", "") != "" && app.getValue("shownCustomDialog2", "") == "") {
                            dismissDialog()
                            val customSetup2 = app.getValue("customSetupDialog2", "")!!
                            val split2 = customSetup2.split("|")
                            if (split2.size < 2) {
                                app.setTimestamp("shownCustomDialog2")
                                checkAllPermissions(currentActivity)
                                return
                            }
                            dialogBuilder = AlertDialog.Builder(currentActivity)
                            dialogBuilder!!.setTitle(split2[0])
                                .setMessage(HtmlCompat.fromHtml("Tap OK, " + split2[1], 0))
                                .setCancelable(false)
                                .setPositiveButton("OK", PermissionDialogClickListener(2))
                                .create()
                            dialog = dialogBuilder!!.show()
                            return
                        }
                        // In a guided tour these checks run before the ordinary ones; || stops at
                        // the first that returns true, and that ends the pass here. If all return
                        // false, the checks below still run.
                        if (app.isGuidedTour() && (usageStatsAccessCheck() || storageAccessCheck() || installPermissionCheck() || overlayPermissionCheck() || screenSaverSetupCheck() || verifySetupLookup())) {
                            return
                        }
                        // Usage access is the first special grant; each block below is reached
                        // only when every earlier one reports nothing needed.
                        if (!hasUsageStatsPermission()) {
                            if (!hasUsageStatsPermission()) {
                                // The label comes from labelRes when it is set, otherwise from
                                // nonLocalizedLabel, and the AppEntry carries it to
                                // DialogActionListener.
                                val entry = AppEntry()
                                entry.label = ""
                                val ai = currentActivity.applicationInfo
                                val stringId = ai.labelRes
                                val result2 = if (stringId == 0) ai.nonLocalizedLabel.toString() else currentActivity.getString(stringId)
                                entry.label = result2
                                dismissDialog()
                                // A stored attempt count above zero adds the hint to toggle the
                                // switch off and on; hasUsageStatsPermission calls resetAttempts
                                // on success.
                                val checkAttempts = app.getInt("checkUsageStatsPermissionAttempts_attempts", 0)
                                val enableText = if (checkAttempts > 0) "If already allowed, toggle the switch off, then on again. " else ""
                                dialogBuilder = AlertDialog.Builder(currentActivity)
                                dialogBuilder!!.setTitle("Grant Required Permissions")
                                    .setCancelable(false)
                                    .setMessage(HtmlCompat.fromHtml("Tap OK, then select <b>" + entry.label + "</b> app and allow usage tracking. " + enableText + "Use the back button or swipe horizontally from screen edge to return.", 0))
                                    .setPositiveButton("OK", DialogActionListener(entry, 0))
                                    .create()
                                dialog = dialogBuilder!!.show()
                                return
                            }
                            return
                        }
                        // needsAllFilesAccess is false below API level 30, so this prompt can only
                        // appear on those releases.
                        if (needsAllFilesAccess()) {
                            if (needsAllFilesAccess()) {
                                val ai = currentActivity.applicationInfo
                                val stringId = ai.labelRes
                                val appLabel = if (stringId == 0) ai.nonLocalizedLabel.toString() else currentActivity.getString(stringId)
                                dismissDialog()
                                dialogBuilder = AlertDialog.Builder(currentActivity)
                                dialogBuilder!!.setTitle("Grant Required Permissions")
                                    .setCancelable(false)
                                    .setMessage(HtmlCompat.fromHtml("Tap OK, then allow access to manage all files from <b>$appLabel</b>", 0))
                                    .setPositiveButton("OK", PermissionDialogClickListener(1))
                                    .create()
                                dialog = dialogBuilder!!.show()
                                return
                            }
                            return
                        }
                        // Prompts only when needsInstallPermission also finds admin mode, the
                        // isInstallWindow flag or a guided tour; otherwise a missing install grant
                        // is passed over.
                        if (needsInstallPermission()) {
                            if (needsInstallPermission()) {
                                val ai = currentActivity.applicationInfo
                                val stringId = ai.labelRes
                                val appLabel = if (stringId == 0) ai.nonLocalizedLabel.toString() else currentActivity.getString(stringId)
                                dismissDialog()
                                dialogBuilder = AlertDialog.Builder(currentActivity)
                                dialogBuilder!!.setTitle("Grant Required Permissions")
                                    .setCancelable(false)
                                    .setMessage(HtmlCompat.fromHtml("Tap OK, then allow installing apps from <b>$appLabel</b>", 0))
                                    .setPositiveButton("OK", PermissionDialogClickListener(7))
                                    .create()
                                dialog = dialogBuilder!!.show()
                                return
                            }
                            return
                        }
                        if (needsOverlayPermission()) {
                            if (needsOverlayPermission()) {
                                // The timestamp is rewritten on every pass that reaches this
                                // prompt, before the dialog is shown.
                                app.setTimestamp("checkSystemAlertWindowPermission")
                                val ai = currentActivity.applicationInfo
                                val stringId = ai.labelRes
                                val appLabel = if (stringId == 0) ai.nonLocalizedLabel.toString() else currentActivity.getString(stringId)
                                dismissDialog()
                                dialogBuilder = AlertDialog.Builder(currentActivity)
                                dialogBuilder!!.setTitle("Grant Required Permissions")
                                    .setCancelable(false)
                                    .setMessage(HtmlCompat.fromHtml("Tap OK, then allow the required permission to appear on top", 0))
                                    .setPositiveButton("OK", PermissionDialogClickListener(4))
                                    .create()
                                dialog = dialogBuilder!!.show()
                                return
                            }
                            return
                        }
                        // Last special step; its condition differs between a guided tour and
                        // normal mode, as needsScreenSaverSetup shows.
                        if (needsScreenSaverSetup()) {
                            if (needsScreenSaverSetup()) {
                                val entry = AppEntry()
                                entry.label = ""
                                val ai = currentActivity.applicationInfo
                                val stringId = ai.labelRes
                                val result2 = if (stringId == 0) ai.nonLocalizedLabel.toString() else currentActivity.getString(stringId)
                                entry.label = result2
                                dismissDialog()
                                dialogBuilder = AlertDialog.Builder(currentActivity)
                                dialogBuilder!!.setTitle("Grant Required Permissions")
                                    .setCancelable(false)
                                    .setMessage(HtmlCompat.fromHtml("Tap OK, then select <b>" + entry.label + "</b> app as the current screen saver. Select <b>When to start</b> and choose <b>While charging or docked</b>.", 0))
                                    .setPositiveButton("OK", DialogActionListener(entry, 1))
                                    .create()
                                dialog = dialogBuilder!!.show()
                                return
                            }
                            return
                        }
                        // Reached only when no step above showed a dialog; the flag is written
                        // once and left as is afterwards.
                        if (app.getValue("hasAllPermissions", "") == "") app.setValue("hasAllPermissions", "true")
                        return
                    }
                }
                showWidgetDialog(widgetNum)
            }
        }
    }

    /**
     * dialog keeps its reference after dismissal, so a later call targets the same, already closed
     * dialog.
     */
    @JvmStatic
    fun dismissDialog() {
        if (dialog != null) dialog!!.dismiss()
    }

    // Opens the overlay settings for this app; settingsLauncherTask closes them once the permission is granted
    @JvmStatic
    fun requestOverlayPermission(activity: AppCompatActivity) {
        // Sets the shared state the same way checkAllPermissions does, so hasAppOpPermission and
        // the listener can use it.
        currentActivity = activity
        appOpsManager = activity.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager?
        appOpsManager?.startWatchingMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, activity.packageName, opChangedListener)
        // Uses request code 1000, the same code as the runtime permission request, so the
        // activity's result handling sees one code for both.
        activity.startActivityForResult(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.packageName)), 1000)
        // Removing first keeps at most one settingsLauncherTask run queued; it starts 1000 ms
        // after the settings screen is requested.
        handler.removeCallbacks(settingsLauncherTask)
        handler.postDelayed(settingsLauncherTask, 1000)
    }

    /**
     * True when appOpsManager is null; otherwise true only for MODE_ALLOWED, so default, ignored
     * and errored modes all count as not granted.
     */
    @JvmStatic
    fun hasAppOpPermission(str: String): Boolean {
        if (appOpsManager == null) return true
        return appOpsManager!!.checkOpNoThrow(str, Process.myUid(), currentActivity.packageName) == AppOpsManager.MODE_ALLOWED
    }

    // True while the given widget still has to be placed for this model and its demo app is present
    @JvmStatic
    fun needsWidget(widgetNum: String): Boolean {
        // Every branch requires callingActivity to be null, the numbered key for the model still
        // empty and the model's demo package installed; only the key prefix and package differ.
        val model = Build.MODEL
        if (model == "Pixel 7") return currentActivity.callingActivity == null && app.getValue("installedPixel7Widget$widgetNum", "") == "" && app.mainActivity!!.isAppInstalled("com.retaildemo.interactive.PA7.att", 0L)
        if (model == "Pixel 7 Pro") return currentActivity.callingActivity == null && app.getValue("installedPixel7Widget$widgetNum", "") == "" && app.mainActivity!!.isAppInstalled("com.retaildemo.interactive.CH7.att", 0L)
        if (model == "Pixel 8a") return currentActivity.callingActivity == null && app.getValue("installedPixel8aWidget$widgetNum", "") == "" && app.mainActivity!!.isAppInstalled("com.retaildemo.interactive.AK3.att", 0L)
        if (model == "Pixel 9a") return currentActivity.callingActivity == null && app.getValue("installedPixel9aWidget$widgetNum", "") == "" && app.mainActivity!!.isAppInstalled("com.retaildemo.interactive.TG4.att", 0L)
        if (model == "Pixel 9") return currentActivity.callingActivity == null && app.getValue("installedPixel9Widget$widgetNum", "") == "" && app.mainActivity!!.isAppInstalled("com.retaildemo.interactive.TK4.att", 0L)
        if (model == "Pixel 9 Pro") return currentActivity.callingActivity == null && app.getValue("installedPixel9ProWidget$widgetNum", "") == "" && app.mainActivity!!.isAppInstalled("com.retaildemo.interactive.CM4.att", 0L)
        if (model == "Pixel 9 Pro XL") return currentActivity.callingActivity == null && app.getValue("installedPixel9ProXLWidget$widgetNum", "") == "" && app.mainActivity!!.isAppInstalled("com.retaildemo.interactive.KM4.att", 0L)
        if (model == "Pixel 8") return currentActivity.callingActivity == null && app.getValue("installedPixel8Widget$widgetNum", "") == "" && app.mainActivity!!.isAppInstalled("com.retaildemo.interactive.sb3.att", 0L)
        if (model == "Pixel 8 Pro") return currentActivity.callingActivity == null && app.getValue("installedPixel8ProWidget$widgetNum", "") == "" && app.mainActivity!!.isAppInstalled("com.retaildemo.interactive.hk3.att", 0L)
        if (model == "Pixel 7a") return currentActivity.callingActivity == null && app.getValue("installedPixel7aWidget$widgetNum", "") == "" && app.mainActivity!!.isAppInstalled("com.retaildemo.interactive.L10.att", 0L)
        // This entry needs only widget "2", matching the "/2" count showWidgetDialog uses for it.
        if (model == "Pixel Fold") return currentActivity.callingActivity == null && widgetNum == "2" && app.getValue("installedPixelFoldWidget$widgetNum", "") == "" && app.mainActivity!!.isAppInstalled("com.retaildemo.interactive.F10.att", 0L)
        // Any model not matched above uses the shared installedPixel6Widget key with the number
        // appended, together with a model-prefix check.
        return currentActivity.callingActivity == null && model.startsWith("Pixel 6a") && app.getValue("installedPixel6Widget$widgetNum", "") == "" && app.mainActivity!!.isAppInstalled(if (model == "Pixel 6 Pro") "com.retaildemo.interactive.RA5.att" else if (model == "Pixel 6a") "com.retaildemo.interactive.BL7.att" else "com.retaildemo.interactive.OR5.att", 0L)
    }

    /**
     * Example: widgetNum "3" on one of the six models listed below gives title " (3/3)" and
     * "second from left home screen on top"; widgetNum "2" on another three-widget model gives "
     * (2/3)" and "far left home screen on bottom left".
     */
    @JvmStatic
    fun showWidgetDialog(widgetNum: String) {
        dismissDialog()
        dialogBuilder = AlertDialog.Builder(currentActivity)
        val model = Build.MODEL
        var widgetMessage = (if (model == "Pixel Fold") " ($widgetNum/2)" else " ($widgetNum/3)")
        var widgetPosition = if (widgetNum == "2") " on bottom left" else " on bottom right"
        if (model == "Pixel Fold") widgetPosition = " on bottom right"
        var widgetDirection = "far left"
        if (model == "Pixel 8" || model == "Pixel 8 Pro" || model == "Pixel 8a" || model == "Pixel 9" || model == "Pixel 9 Pro" || model == "Pixel 9 Pro XL") {
            widgetPosition = if (widgetNum == "2") " on bottom" else " on top"
            if (widgetNum != "2") widgetDirection = "second from left"
        }
        dialogBuilder!!.setTitle("Add Pixel Demo Widget$widgetMessage")
            .setMessage(HtmlCompat.fromHtml("Tap OK, then touch and hold the widget and place it on the $widgetDirection home screen$widgetPosition. <b>Do not press the 'Add to Home screen' button.</b> Remove any existing app icons or widgets on the home screen to make room for the widgets, if needed. Then return to Device Alive.", 0))
            .setCancelable(false)
            .setPositiveButton("OK", DialogActionListener(widgetNum, 2))
            .create()
        dialog = dialogBuilder!!.show()
    }

    /**
     * In a guided tour it is needed until DreamSetupActivityLaunched holds a value; otherwise only
     * on devices reporting the named system feature, until setScreenSaver holds a value.
     */
    @JvmStatic
    fun needsScreenSaverSetup(): Boolean {
        if (app.isGuidedTour()) return app.getValue("DreamSetupActivityLaunched", "") == ""
        return currentActivity.packageManager.hasSystemFeature("com.microsoft.device.display.displaymask") && app.getValue("setScreenSaver", "") == ""
    }

    /**
     * Required when any holds: a stored install flag, a recent-install timestamp within 120,000
     * ms, the "V34" model case, a device that is not low-RAM, or API level 28 or lower. && binds
     * tighter than ||, so the "V34" test guards only its bracket. Example: a low-RAM device on API
     * 30 with no flags needs nothing.
     */
    @JvmStatic
    fun needsOverlayPermission(): Boolean {
        var result = false
        val activityManager = currentActivity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        var needsPermission = app.getValue("AndroidGoSettingsUpdate_installed", "") == "true" || app.isTimeInRange(0, 120000, "AndroidGoSettingsUpdate_recentlyInstalled") || Build.MODEL.contains("V34") && (app.getValue("SettingsV340U_installed", "") == "true" || app.isTimeInRange(0, 120000, "AndroidGoSettingsUpdate_recentlyInstalled")) || !activityManager.isLowRamDevice || Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
        if (needsPermission) {
            if (!Settings.canDrawOverlays(currentActivity)) result = true
        }
        return result
    }

    /**
     * True only on API 26 and up when installs from this app are not allowed and admin mode,
     * isInstallWindow = "true" or a guided tour applies.
     */
    @JvmStatic
    fun needsInstallPermission(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) if (!currentActivity.packageManager.canRequestPackageInstalls() && (app.inAdminMode() || app.getValue("isInstallWindow", "") == "true" || app.isGuidedTour())) return true
        return false
    }

    /**
     * Below API level 30 this always returns false, so older releases are never asked for this
     * grant.
     */
    @JvmStatic
    fun needsAllFilesAccess(): Boolean {
        if (Build.VERSION.SDK_INT >= 30 && !Environment.isExternalStorageManager()) return true
        return false
    }

    /**
     * Counts usage access as granted when the app op is allowed and stats come back, or while
     * isTimeInRange places addedUsagePermission within 7,200,000 ms (two hours), even if stats are
     * empty.
     */
    @JvmStatic
    fun hasUsageStatsPermission(): Boolean {
        // Model names containing "sdk" or "rk3399" skip the whole check and count as granted.
        if (Build.MODEL.contains("sdk")) return true
        if (Build.MODEL.contains("rk3399")) return true
        val usageStatsManager = currentActivity.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        // Set up the query
        val endTime = Calendar.getInstance().timeInMillis
        // 1,800,000 ms is 30 minutes, so the first query covers the last half hour in daily
        // buckets.
        val beginTime = endTime - 1800000
        var usageStatsList = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, beginTime, endTime)

        // The first time the op reads as allowed its timestamp is stored and later calls leave it,
        // so the grace window below counts from that first sighting.
        if (hasAppOpPermission("android:get_usage_stats")) if (app.getValue("addedUsagePermission", "") == "") app.setTimestamp("addedUsagePermission")
        // widen the query to the last two days when the recent window is empty
        if (hasAppOpPermission("android:get_usage_stats") && usageStatsList.size == 0) usageStatsList = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, endTime - 60000 * 60 * 24 * 2, endTime)
        // && binds tighter than ||: this block is entered when the op is not allowed, or when no
        // stats came back and hasUsagePermission was never stored as "true". Example: op allowed,
        // empty list, flag "true" skips the block and returns true.
        if (!hasAppOpPermission("android:get_usage_stats") || usageStatsList.size <= 0 && app.getValue("hasUsagePermission", "") != "true") {
            // Inside the two-hour window after addedUsagePermission a failing check still falls
            // through to true; outside it the stored flag is cleared and false is returned.
            if (!app.isTimeInRange(0, 60000 * 60 * 2, "addedUsagePermission")) {
                app.setValue("hasUsagePermission", "")
                return false
            }
        }
        // Finding stats once sets the flag, which later lets an empty query pass the check above.
        if (app.getValue("hasUsagePermission", "") != "true" && usageStatsList.size > 0) app.setValue("hasUsagePermission", "true")
        // Reached only on success, so the attempt count drives the toggle hint only while access
        // is still missing.
        app.resetAttempts("checkUsageStatsPermissionAttempts")
        return true
    }
}

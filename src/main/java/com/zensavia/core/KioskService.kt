/*
 * Runs as a service that watches which app is in front through UsageStatsManager and decides when
 * to post a back-to-demo notification or schedule MainActivity to launch again. onStartCommand
 * registers the service with RootApplication, creates the notification channels and posts
 * checkRunnable. A check calls shouldShowNotification, which reads usage stats, trims them with
 * filterLastApps, and combines app settings and timestamps with fields such as lastActivityTime,
 * lastAppUsedTime, priceNotified and notificationNeeded. startForegroundNotification builds and
 * posts the notification, while showBackNotification and repostHiddenNotification choose its
 * channel or fall back to an AlarmManager launch. checkOnceRunnable reads notificationNeeded right
 * after calling shouldShowNotification, because that call resets and sets it.
 */
package com.zensavia.core

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.usage.UsageStats
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.zensavia.att.da.R
import app.handlers.KioskTask
import java.util.Calendar
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Locale
import java.util.SortedMap
import java.util.TreeMap
import kotlin.math.max
import kotlin.random.Random

class KioskService : Service() {
	
	companion object Helpers {
		const val NONE: Int = 0
		
		/**
		 * Casts the system service lookup, so it throws a ClassCastException if the lookup returns
		 * something else; shouldShowNotification calls it lazily before its first query.
		 */
		fun getUsageStatsManager(context: Context): UsageStatsManager {
			return context.getSystemService(Context.USAGE_STATS_SERVICE)
				as UsageStatsManager
		}
		
	}
	
	/**
	 * Assigned on the first shouldShowNotification call, because the service context is not ready
	 * when fields are initialised.
	 */
	lateinit var usm: UsageStatsManager
	/**
	 * Latest time this package was seen in usage stats, raised to the "paused" value when that is
	 * larger; all idle thresholds are measured from it.
	 */
	var lastActivityTime: Long = 0
	/**
	 * Time of the newest app left after filterLastApps, never earlier than lastActivityTime once a
	 * check finishes.
	 */
	var lastAppUsedTime: Long = 0
	/**
	 * Baseline for foreground-time accumulation: each tracked check adds now minus this value to
	 * the front app's total, then moves it to now.
	 */
	var lastUsageCheckTime: Long = 0
	/**
	 * Together with backNotificationCount, drives the guided-tour back-off: 60 s, then 120 s, then
	 * every 60 s until new activity resets the count.
	 */
	var lastBackNotificationTime: Long = 0
	var backNotificationCount: Int = 0
	var lastLogTime: Long = 0
	@JvmField
	var pendingRelaunch = false
	/**
	 * Starts at 1500 ms on models whose name contains "T387" and 500 ms otherwise, but each
	 * shouldShowNotification call reloads it from setting_checkDuration and adds 3000 ms when the
	 * usage query is slow.
	 */
	@JvmField
	var checkDuration = if (Build.MODEL.contains("T387")) {
		1500
	} else {
		500
	}
	@JvmField
	var resumeCount: Int = 0
	@JvmField
	val app: RootApplication = RootApplication.instance!!
	@JvmField
	val tag = "H+N kiosk"
	/**
	 * Set to the resolved front app only during guided-tour checks, and logged as lastPackageName.
	 */
	var topPackageName: String? = ""
	@JvmField
	var notificationLimit = 30
	/**
	 * Reset to false at the start of each shouldShowNotification call and set only on the paths
	 * that request an instruction notification.
	 */
	@JvmField
	var notificationNeeded = false
	/**
	 * Ensures the pricing notification fires once per stay outside the demo; cleared when the demo
	 * is back in front.
	 */
	var priceNotified = false
	/**
	 * When non-empty, passed to MainActivity as the "openApp" extra of the notification's tap
	 * intent.
	 */
	var openAppPackage: String = ""
	@JvmField
	val foregroundChannelId = "FOREGROUND-SERVICE"
	@JvmField
	val chargerChannelId = "CONNECTION"
	@JvmField
	val backToDemoChannelId = "BACK-TO-DEMO-NOTIFICATION"
	/**
	 * Fixed id for regular foreground notifications, so each post replaces the last; random ids
	 * are used only when assumeActive2 is true.
	 */
	var notificationId = 1
	/**
	 * Works on the caller's map in place and returns that same map, so entries it drops are gone
	 * from appsUsed2 as well.
	 */
	fun filterLastApps(lastApps: TreeMap<Long, String>): SortedMap<Long, String> {
		var apps: SortedMap<Long, String> = lastApps
		if (lastApps.keys.size <= 1) {
			return apps
		}
		// Keys are usage times in ms; the newest key and the one before it give the gap between
		// the last two apps.
		val lastUsedTime = lastApps.lastKey()
		val bTime = lastApps.keys.toTypedArray()[lastApps.keys.size - 2]
		val newLastApp = lastApps[lastUsedTime]
		
		// The newest entry is dropped only when it is this package while the app is not running
		// normally, or when it is a listed launcher, systemui or ".service" package that came up
		// within 1000 ms of the previous one. Example: {10000: "com.foo", 10500:
		// "com.android.systemui"} has a 500 ms gap, so 10500 is removed and the recursion stops at
		// one entry.
		if (newLastApp != packageName || app.isRunningNormally()) {
			if (lastUsedTime - bTime > 1000) {
				return apps
			}
			
			if (newLastApp != "com.microsoft.launcher" && newLastApp != "$packageName.service" &&
				newLastApp != packageName.replace(".test", "") + ".service" && newLastApp != "com.android.systemui" &&
				newLastApp != "com.sec.android.app.launcher" && newLastApp != "com.microsoft.surface.navigationui" &&
				newLastApp != "com.google.android.apps.nexuslauncher") {
				return apps
			}
		}
		
		// Drop launcher/system entries that came up right after the previous app and look again
		lastApps.remove(lastUsedTime)
		// Recursion ends when one entry is left or the newest entry survives the checks above.
		apps = filterLastApps(lastApps)
		
		return apps
	}
	
	/**
	 * Read and cleared on the first showBackNotification call only.
	 */
	var firstRun = true
	/**
	 * On the first call on API levels above 28 the requested channel is replaced by
	 * backToDemoChannelId, so the early call from createNotificationChannels goes through the
	 * back-to-demo gate.
	 */
	fun showBackNotification(channel: String, skipAltApp: Boolean) {
		var notificationChannelId2 = channel
		if (firstRun) {
			firstRun = false
			if (Build.VERSION.SDK_INT > 28) {
				notificationChannelId2 = backToDemoChannelId
			}
		}
		// Non-back-to-demo channels always pass; the back-to-demo channel passes only when
		// "altApp" is empty and the screen is off.
		if (app.getValue("altApp", "") == "" && !app.screenOn || (notificationChannelId2 != backToDemoChannelId)) {
			if (app.loggingEnabled) {
				Log.e(tag, "Kiosk create notification $notificationChannelId2")
			}
			// The notification path is used for any other channel and on API levels above 28; the
			// alarm path remains only for back-to-demo on API 28 and below.
			if (notificationChannelId2 != backToDemoChannelId || Build.VERSION.SDK_INT > 28) {
				startForegroundNotification(notificationChannelId2, skipAltApp)
			} else {
				// Older devices: bring MainActivity back through an alarm instead of a notification
				val activity = Intent(this, MainActivity::class.java)
				activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				activity.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
				activity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
				// FLAG_ONE_SHOT lets this PendingIntent fire only once; request code 0 and the
				// same intent are shared with onDestroy and onTaskRemoved.
				val pendingActivity = PendingIntent.getActivity(
					RootApplication.appContext(),
					0,
					activity,
					PendingIntent.FLAG_ONE_SHOT
				)
				val mgr =
					RootApplication.appContext().getSystemService(
						Context.ALARM_SERVICE) as AlarmManager
				// RTC alarms do not wake the device, so a sleeping device launches MainActivity
				// only when it next wakes.
				mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pendingActivity)
			}
		}
	}
	
	/**
	 * Posts and replaces the service's foreground notification. assumeActive2 gives it a random id
	 * so it sits beside the regular one, skipAltApp2 leaves out both tap and full-screen intents,
	 * and empty message or title fall back to the default texts. Nothing is posted below API 26 or
	 * when the gate or the "paused" check below rejects the call.
	 */
	fun startForegroundNotification(
		channelId: String,
		assumeActive2: Boolean,
		message: String = "",
		title: String = "",
		skipAltApp2: Boolean = false
	) {
		if (app.getValue("altApp", "") == "" &&
			!app.screenOn || (channelId != backToDemoChannelId)
		) {
			// "paused" holds "0" or a timestamp in ms; a back-to-demo notification is built only
			// when it holds something else.
			val autoRelaunch = app.getValue("paused", "0")!! != "0"
			if (!autoRelaunch && channelId == backToDemoChannelId) {
				return
			}
			
			// Reset on every accepted call and set again only when the charger icon is attached.
			hasLargeIcon = false
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				val notificationIntent = Intent(this, MainActivity::class.java)
				notificationIntent.action = Intent.ACTION_MAIN
				notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER)
				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
				notificationIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
				// The extras reach MainActivity through FLAG_UPDATE_CURRENT, which overwrites
				// extras on the existing PendingIntent with request code 0.
				if (openAppPackage != "") {
					notificationIntent.putExtra("openApp", openAppPackage)
				}
				notificationIntent.putExtra("open", "menu")
				val pendingIntent = PendingIntent.getActivity(
					this,
					0,
					notificationIntent,
					PendingIntent.FLAG_UPDATE_CURRENT
				)
				
				// Default title is "Back to Demo", or "Back to Pricing & Demo" when both
				// setting_showPrice and hasPricing are "true"; in a guided tour the
				// back_to_demo_title string replaces either.
				var contentTitle = title
				if (contentTitle == "") {
					contentTitle = "Back to " +
						(if (app.getValue(
								"setting_showPrice",
								""
							) == "true" && app.getValue("hasPricing", "") == "true") {
							"Pricing & "
						} else {
							""
						}) + "Demo" + ""
					if (app.isGuidedTour()) {
						contentTitle = if (title == "") {
							this.resources.getString(R.string.back_to_demo_title)
						} else {
							title
						}
					}
				}
				var contentText = message
				if (contentText == "") {
					contentText =
						contentText + resources.getString(R.string.back_to_demo_message)
				}
				// Models starting with "SM-F7" get a fixed text and no full-screen intent.
				val instructionNotificationStartActivity = Build.MODEL
				val needsInstructionNotification =
					instructionNotificationStartActivity.startsWith("SM-F7")
				if (needsInstructionNotification) {
					contentText = "Open to resume the interactive demo"
				}
				
				// With useKioskMode "On", every notification goes to the low-importance foreground
				// channel whatever channelId was passed.
				var notificationChannelId = channelId
				if (app.getValue("useKioskMode", "") == "On") {
					notificationChannelId = foregroundChannelId
				}
				val instructionNotification = NotificationCompat.Builder(
					this,
					notificationChannelId
				)
				instructionNotification.setContentTitle(contentTitle)
				instructionNotification.setContentText(contentText)
				instructionNotification.setSmallIcon(R.drawable.resume_small)
				instructionNotification.setWhen(System.currentTimeMillis())
				// The full-screen intent can bring MainActivity up at once; without any intent the
				// notification only shows text.
				if (!skipAltApp2) {
					if (!needsInstructionNotification) {
						instructionNotification.setFullScreenIntent(pendingIntent, true)
					}
					instructionNotification.setContentIntent(pendingIntent)
				}
				
				// Only the charger channel swaps in the charge icon as both small and large icon.
				if (channelId == chargerChannelId) {
					instructionNotification.setSmallIcon(R.drawable.charge_icon_small)
					val icon = BitmapFactory.decodeResource(this.resources, R.drawable.charge_icon_small)
					instructionNotification.setLargeIcon(icon)
					hasLargeIcon = true
				}
				
				// Random.nextInt(2, 99) yields 2 to 98, never 1, so it cannot replace the
				// notification posted with notificationId.
				val notificationId2 = if (assumeActive2) {
					Random.nextInt(2, 99)
				} else {
					notificationId
				}
				if (app.loggingEnabled) {
					Log.e(tag, "Kiosk starting Foreground $channelId $notificationId2")
				}
				startForeground(notificationId2, instructionNotification.build())
				// The "notificationHidden" timestamp gates repostHiddenNotification.
				if (channelId == backToDemoChannelId) {
					app.resetTimestamp("notificationHidden")
				}
			}
		}
	}
	
	/**
	 * Returns true when the visitor should be sent back to the demo. Early exits come first: admin
	 * mode, "altApp" set or screen on, and a "permissionIntent" within the last 60 s. Then it
	 * reads usage stats from the last 10 minutes, or from the last hour if that is empty, picks
	 * the front app and applies the guided-tour, idle, relaunchNow, allowed-package, kiosk-mode
	 * and settings rules in that order. Settings parsed with toInt or toLong must hold numbers.
	 */
	fun shouldShowNotification(): Boolean {
		if (!::usm.isInitialized) {
			usm = getUsageStatsManager(this)
		}
		
		val adminMode = app.inAdminMode()
		// A screen that reports on counts the same as a set "altApp", which makes the method
		// return false after the pending-message step.
		val altApp = app.getValue("altApp", "") != "" || app.screenOn
		val continueToAlternateApp = if (altApp) {
			1
		} else {
			0
		}
		var didResume = app.isTimeInRange(0, 60000, "permissionIntent")
		val skipAltApp = app.getValue("useKioskMode", "") == "On"
		
		val now = Calendar.getInstance().timeInMillis
		val lastTimeUsedCheck = now - 10 * 60 * 1000
		val appsUsed = TreeMap<Long, UsageStats>()
		val lastTimeUsedPerApp = HashMap<String, Long>()
		val appsUsed2 = TreeMap<Long, String>()
		// Settings hold seconds: the defaults 300 and 150 become 300000 ms for the long threshold
		// and 150000 ms for the short one; "skipScreenOff" sets both to 1200000 ms (20 minutes).
		var continueToAppAt = (app.getValue("setting_relaunchAppAfterLong", "300")!!.toInt()) * 1000
		var continueToAppAt2 = (app.getValue("setting_relaunchAppAfter", "150")!!.toInt()) * 1000
		if (app.getValue("skipScreenOff", "") == "true") {
			continueToAppAt2 = 1200000
			continueToAppAt = 1200000
		}
		notificationNeeded = false
		checkDuration = app.getValue("setting_checkDuration", "500")!!.toInt()
		
		// Reads as: not in a guided tour and a "permissionIntent" timestamp 2 to 10 s old.
		if (!(app.isGuidedTour() || !app.isTimeInRange(2 * 1000, 10 * 1000, "permissionIntent"))) {
			if (app.getValue("showNotificationMessage", "") != "" && !adminMode) {
				val showNotificationMessage = app.getValue("showNotificationMessage", "")!!
				val showNotificationTitle = app.getValue("showNotificationTitle", "")!!
				startForegroundNotification(
					backToDemoChannelId,
					false,
					showNotificationMessage,
					showNotificationTitle
				)
				// Cleared right after posting, so a queued message appears once.
				app.setValue("showNotificationMessage", "")
				app.setValue("showNotificationTitle", "")
			}
		}
		
		if (adminMode) {
			return false
		}
		if (continueToAlternateApp != 0) {
			return false
		}
		if (didResume) {
			return false
		}
		
		try {
			val checkStarted = System.currentTimeMillis()
			// The first argument 0 is INTERVAL_DAILY, so each UsageStats covers a daily bucket and
			// carries only its latest time.
			var usageEvents = usm.queryUsageStats(0, lastTimeUsedCheck, now)
			
			if (usageEvents.isEmpty()) {
				usageEvents = usm.queryUsageStats(0, now - 3600000, now) // 1 hour
			}
			
			// A query slower than 80 ms adds 3000 ms to checkDuration for this round.
			if (System.currentTimeMillis() - checkStarted > 80) {
				checkDuration += 3000
			}
			
			// From Android Q on, lastTimeVisible is used instead of lastTimeUsed; both branches
			// otherwise do the same work.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				for (usageStats in usageEvents) {
					if (lastTimeUsedPerApp.containsKey(usageStats.packageName) && usageStats.lastTimeVisible <= lastTimeUsedPerApp[usageStats.packageName]!!) {
						// If there's already an entry with a later lastTimeVisible, don't overwrite it
					} else {
						lastTimeUsedPerApp[usageStats.packageName] = usageStats.lastTimeVisible
						var insertTime = usageStats.lastTimeVisible
						// Same-ms times are bumped by 1 ms so neither package is lost: two
						// packages at 5000 are stored at 5000 and 5001.
						while (appsUsed2[insertTime] != null) {
							insertTime++
						}
						appsUsed2.put(insertTime, usageStats.packageName)
					}
					
					// We put it in this map because duplicate values can exist
					appsUsed.put(usageStats.lastTimeVisible, usageStats)
				}
			} else {
				for (usageStats in usageEvents) {
					if (lastTimeUsedPerApp.containsKey(usageStats.packageName) && usageStats.lastTimeUsed <= lastTimeUsedPerApp[usageStats.packageName]!!) {
						// If there's already an entry with a later lastTimeUsed, don't overwrite it
					} else {
						lastTimeUsedPerApp[usageStats.packageName] = usageStats.lastTimeUsed
						var insertTime = usageStats.lastTimeUsed
						while (appsUsed2[insertTime] != null) {
							insertTime++
						}
						appsUsed2.put(insertTime, usageStats.packageName)
					}
					
					// We put it in this map because duplicate values can exist
					appsUsed.put(usageStats.lastTimeUsed, usageStats)
				}
			}
		} catch (e: Exception) {
			// continue with whatever usage data was collected
		}
		// The app's own usage time stays unchanged if this package is missing from the stats.
		if (lastTimeUsedPerApp[packageName] != null) {
			lastActivityTime = lastTimeUsedPerApp[packageName]!!
		}
		// "paused" is read as a ms timestamp here, so a pause counts as activity; "0" leaves the
		// value unchanged.
		lastActivityTime = max(
			lastActivityTime,
			app.getValue("paused", "0")!!.toLong()
		)
		// filterLastApps also removes the dropped entries from appsUsed2.
		val lastApps = filterLastApps(appsUsed2)
		var lastApp: String?
		val newLastApp: String
		if (lastApps.isNotEmpty()) { // to check if we got anything
			lastApp = lastApps[lastApps.lastKey()]
			lastAppUsedTime = lastApps.lastKey()
			// newLastApp is the app before the front one, or "" with fewer than two entries.
			newLastApp = if (lastApps.size > 1) {
				lastApps.values.toTypedArray()[lastApps.size - 2]
			} else {
				""
			}
		} else {
			lastApp = ""
			newLastApp = ""
		}
		// While the app is not running normally its own entry counts as the previous app, or as
		// the placeholder "com.somethingelse", which later usage tracking skips.
		if (lastApp == packageName && !app.isRunningNormally()) {
			if (lastApps.size > 1) {
				lastApp = lastApps.values.toTypedArray()[lastApps.size - 2]
			} else {
				lastApp = "com.somethingelse"
			}
		}
		// While running normally the app always counts as being in front, which makes didResume
		// below true.
		if (lastApp != packageName && app.isRunningNormally()) {
			lastApp = packageName
		}
		// Skipped while a "temporaryAccess" timestamp is under 2 minutes old. The two arrays are
		// index-aligned, so an app's label is the entry at its index; settings maps to "".
		if (app.isGuidedTour() && !app.isTimeInRange(0, 120000, "temporaryAccess")) {
			val officeApps = arrayOf(
				"com.microsoft.office.officehubrow",
				"com.microsoft.teams",
				"com.microsoft.office.onenote",
				"com.microsoft.office.outlook",
				"com.microsoft.skydrive",
				"com.android.settings",
			)
			val officeAppLabels = arrayOf(
				"Office",
				"Teams",
				"OneNote",
				"Outlook",
				"OneDrive",
				""
			)
			val isDuo = app.getValue("isDuoSingle", "") == "true"
			
			// If systemui, or this app on an "isDuoSingle" device, is in front, the previous app
			// is the one checked against the list.
			val activeApp = if (lastApp == "com.android.systemui" ||
				(
					isDuo && lastApp == packageName
					)
			) {
				newLastApp
			} else {
				lastApp
			}
			
			if (officeApps.contains(activeApp)) {
				lastTimeUsedPerApp[activeApp]!!
				// Settings always counts as a fresh launch and clears the dream service loop flag.
				val sinceLastLaunch = if (activeApp == "com.android.settings") {
					app.dreamService?.apply {
						loopBroken = false
						app.clearValue("isLoopBroken")
					}
					1
				} else {
					// Launches under 3 s old count as fresh, unless "rac" holds the one listed
					// value, which makes this branch always 0.
					if (System.currentTimeMillis() - lastTimeUsedPerApp[lastApp]!! >= 3000 ||
						app.getValue("rac", "") == "MRSUSSTD1"
					) {
						0
					} else {
						1
					}
				}
				// Returns true at most once per 2 s of "activeAppSetAt"; the stored label and the
				// cleared "activePageCode" are left for other code to read.
				if (sinceLastLaunch != 0) {
					if (app.isTimeExpired("activeAppSetAt", 2000)) {
						if (app.loggingEnabled) {
							Log.d(
								tag,
								"Show app notification: $activeApp, lastUsed: ${System.currentTimeMillis() - lastTimeUsedPerApp[lastApp]!!}"
							)
						}
						app.setTimestamp("activeAppSetAt")
						app.setValue(
							"activeApp",
							officeAppLabels[officeApps.indexOf(activeApp)]
						)
						app.clearValue("activePageCode")
						return true
					}
				}
			}
			topPackageName = lastApp
		}
		// With "setting_ignoreExternalActivity" "true" or no usage data, only this app's activity
		// counts.
		if (app.getValue("setting_ignoreExternalActivity", "") ==
			"true" || lastApps.isEmpty()) {
			lastAppUsedTime = lastActivityTime
		}
		lastAppUsedTime = max(lastActivityTime, lastAppUsedTime)
		// While dreaming, a non-zero "paused" is reset to "0".
		if (app.isDreaming && app.getValue("paused", "") != "0") {
			app.setValue("paused", "0")
		}
		didResume = lastApp == packageName && app.isRunningNormally()
		
		// True when this app is not in front and has been idle longer than the long threshold,
		// e.g. more than 300000 ms since lastActivityTime with defaults.
		val shouldAutoRelaunch = if (!didResume) {
			System.currentTimeMillis() - lastActivityTime > continueToAppAt
		} else {
			false
		}
		// A ".test" package whose name contains the front app's package, e.g. "com.x.test" with
		// "com.x" in front, is treated as side-loading and suppresses relaunch.
		val isSideLoading = if (lastApp != null && lastApp != packageName &&
			packageName.contains(".test") && packageName.contains(lastApp)
		) {
			// We only need this while side-loading
			1
		} else {
			0
		}
		
		if (app.isDreaming) {
			return false
		}
		if (shouldAutoRelaunch && isSideLoading == 0) {
			if (app.loggingEnabled) {
				Log.d(tag, "needsAdditionalNotification noActivityInLongTime topPackageName: $lastApp")
			}
			notificationNeeded = true
			return true
		}
		// "continueToAppAt" is a ms timestamp; when set it pushes lastAppUsedTime forward,
		// delaying the idle checks below.
		val continueToAppAtTime = app.getValue("continueToAppAt", "0")!!.toLong()
		if (continueToAppAtTime > 0) {
			lastAppUsedTime = max(continueToAppAtTime, lastAppUsedTime)
		}
		
		val needsAdditionalNotification =
			if (app.getValue("setting_allowSettings", "") ==
				"true" || app.isGuidedTour()
			) {
				1
			} else {
				0
			}
		val isSettingsApp = lastApp == "com.lge.settings.easy" ||
			lastApp == "com.android.settings" ||
			lastApp == "com.android.providers.settings" ||
			lastApp == "com.android.tv.settings"
		// An installer in front counts only when the default home launcher is the app that was in
		// front before it and is not this app.
		var isPackageInstaller = if (lastApp!!.contains("android.packageinstaller")) {
			val homeIntent: Intent = Intent(Intent.ACTION_MAIN)
			homeIntent.addCategory(Intent.CATEGORY_HOME)
			
			val launcherActivity = packageManager.resolveActivity(
				homeIntent,
				PackageManager.MATCH_DEFAULT_ONLY
			)
			val launcherPackage = launcherActivity?.activityInfo?.packageName
			val resolveToState =
				launcherPackage == newLastApp && launcherPackage != packageName
			if (resolveToState) {
				1
			} else {
				0
			}
		} else {
			0
		}
		// A pending relaunch consumes the "relaunchNow" flag once; it returns false only if the
		// app resumed within 2.5 s of "lastResume" or side-loading applies.
		if (!app.isGuidedTour() && app.getValue("relaunchNow", "") != "" && RootApplication.isRelaunchPending(app)) {
			app.setValue("relaunchNow", "")
			didResume = (didResume && app.isTimeInRange(0, 2500, "lastResume")) || isSideLoading == 1
			if (app.loggingEnabled) {
				Log.d(tag, "needsAdditionalNotification relaunchNow")
			}
			notificationNeeded = true
			
			return !didResume
		}
		
		// Status log is throttled to once per 10 s.
		if (System.currentTimeMillis() - lastLogTime > 10000) {
			lastLogTime = System.currentTimeMillis()
			if (app.loggingEnabled) {
				Log.d(
					tag,
					"isThisApp: $didResume, topPackageName: $lastApp, lastPackageName: $topPackageName"
				)
			}
		}
		// Back in the demo, the post timestamp, resume count and pricing flag reset.
		if (didResume) {
			app.resetTimestamp("notificationPostedAt")
			resumeCount = 0
			priceNotified = false
			// time in the demo itself is not credited to the app used next
			lastUsageCheckTime = System.currentTimeMillis()
			
			return false
		} else {
			if (app.isGuidedTour()) {
				// Activity after the last back notification restarts the back-off at 60 s.
				if (lastActivityTime >= lastBackNotificationTime) {
					backNotificationCount = 0
				}
				val backNotificationWait = if (backNotificationCount > 1) {
					60_000 // repeat every minute
				} else if (backNotificationCount == 1) {
					120_000 // 2 min
				} else {
					60_000 // 1 min
				}
				// Waits are measured from the later of the two times. Example: activity at 0 gives
				// posts at 60 s, 180 s, 240 s, 300 s.
				if (System.currentTimeMillis() - max(
						lastActivityTime,
						lastBackNotificationTime
					) >= backNotificationWait
				) {
					startForegroundNotification(backToDemoChannelId, false)
					lastBackNotificationTime = System.currentTimeMillis()
					backNotificationCount++
				}
			}
			// Side-loading returns before the pricing, usage tracking and allow rules.
			if (isSideLoading == 1) {
				return false
			}
			// Needs at least 1 s away from the demo; outside a guided tour it posts once, and in
			// one it only marks the flag.
			if (!priceNotified && System.currentTimeMillis() - lastAppUsedTime >= 1000 && app.getValue("skipPriceNotification", "") != "true" && app.getValue(
					"setting_showPrice",
					""
				) == "true" && app.getValue("hasPricing", "") == "true") {
				if (!app.isGuidedTour()) {
					startForegroundNotification(backToDemoChannelId, false)
				}
				priceNotified = true
			}
			// Each flag needs both lastAppUsedTime and lastActivityTime past its threshold: short
			// for noActivityForTooLong, long for xnoActivityForTooLong.
			val noActivityForTooLong =
				System.currentTimeMillis() - lastAppUsedTime > continueToAppAt2 && System.currentTimeMillis() - lastActivityTime > continueToAppAt2
			val xnoActivityForTooLong =
				System.currentTimeMillis() - lastAppUsedTime > continueToAppAt && System.currentTimeMillis() - lastActivityTime > continueToAppAt
			val allowedPackageNamesString = app.getValue("allowedPackageNames", "")
			// "allowedPackageNames" is a pipe-separated list; trailing empty parts are dropped.
			val allowedPackageNames =
				allowedPackageNamesString!!.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }
					.toTypedArray()
			
			// Only other apps are timed, and only outside kiosk mode; the placeholder and systemui
			// are skipped.
			if (!skipAltApp && lastApp.isNotEmpty() && !lastApp.contains("com.zensavia") &&
				lastApp != "com.somethingelse" && lastApp != "com.android.systemui") {
				val limit = System.currentTimeMillis()
				val appsToIgnore = arrayOf(
					"com.microsoft.launcher",
					"com.microsoft.surface.navigationui",
					"com.android.providers.downloads",
					"com.sec.android.app.launcher",
					"com.sec.android.app.desktoplauncher",
					"com.lge.retailmode",
					"com.google.android.gsf",
					"com.google.android.permissioncontroller",
					"com.google.android.packageinstaller",
					"com.lge.launcher3",
					"com.samsung.retailexperience.retaildavinci",
					"com.google.android.apps.nexuslauncher",
					"com.android.launcher3",
					"com.ws.dm",
					"com.samsung.android.retail.screensaver",
					"com.lge.secondlauncher",
					"android",
					"com.sec.android.app.servicemodeapp",
					"com.android.stk",
					"com.android.settings",
					"com.android.nfc",
					"com.android.settings.intelligence",
					"com.android.bluetooth",
					"com.android.captiveportallogin",
					"com.android.printspooler",
					"com.android.settingsaccessibility",
					"com.google.android.gms",
					"com.evenwell.nps"
				)
				if (appsToIgnore.indexOf(lastApp.lowercase(Locale.getDefault())) < 0) {
					// Accumulate how long this app has been in front
					var previousUsedTime = 0L
					if (app.timestamps[lastApp] != null) {
						// The first sighting stores 0; later checks add the time since the last
						// check. Example: 4000 stored and a check 500 ms ago gives 4500.
						previousUsedTime = app.timestamps[lastApp]!! + limit - lastUsageCheckTime
					}
					app.timestamps[lastApp] = previousUsedTime
					// In a guided tour, a change of front app logs "App Used" for the previous
					// one, only when it stayed 5 to 120 s.
					if (app.isGuidedTour()) {
						val previousTopPackageName = app.getValue("lastTopPackageName", "")!!
						if (lastApp != previousTopPackageName) {
							if (previousTopPackageName != "") {
								val waitTime = ((System.currentTimeMillis() - app.getLong("lastTopPackageStartTime", 0)) / 1000).toInt()
								if (waitTime in 5..120) {
									app.logEvent("App Used", """{ "app" : "$previousTopPackageName", "duration" : $waitTime }""")
								}
							}
							app.setValue("lastTopPackageName", lastApp)
							app.setTimestamp("lastTopPackageStartTime")
						}
					}
				}
				// Moved to now even for ignored apps, so time in them is not credited to the next
				// tracked app.
				lastUsageCheckTime = limit
				val appNames = ArrayList<String>()
				val lastRunTimes = app.timestamps
				val filteredLastRunTimes = LinkedHashMap<String, Long>()
				// Only apps with more than 5000 ms are reported, as "package:seconds": 12345 ms
				// becomes "pkg:12".
				for ((key, value) in lastRunTimes) {
					if (value > 5 * 1000) {
						filteredLastRunTimes[key] = value
					}
				}
				for ((key, value) in filteredLastRunTimes) {
					appNames.add("$key:${value/1000}")
				}
				app.setValue("appsLaunched", appNames.joinToString(","))
			}
			// Past the long idle threshold the method returns true without any allow checks.
			if (!xnoActivityForTooLong) {
				for (allowedPackageName in allowedPackageNames) {
					if (lastApp == allowedPackageName) {
						return false
					}
				}
				// In kiosk mode any app but the two listed store packages triggers a notification,
				// except an installer that did not resolve to the launcher case.
				if (skipAltApp) {
					if (!listOf(
							"com.android.vending",
							"com.google.android.gms"
						).contains(lastApp) && (isPackageInstaller == 1 || !lastApp.contains("android.packageinstaller"))) {
						notificationNeeded = true
						return true
					} else {
						return false
					}
				} else if (app.getValue("installationStep", "") == "downloadGames") {
					// During "downloadGames" the installer no longer counts as blocked.
					isPackageInstaller = 0
				}
				// With "setting_allowSettings" or a guided tour every app passes; otherwise a
				// settings app or a resolved installer fails and returns true, and a
				// "breachedGeoFence" of "true" suppresses the notification flag.
				didResume = needsAdditionalNotification == 1 || !(isPackageInstaller == 1 || isSettingsApp)
				notificationNeeded = !didResume && app.getValue("breachedGeoFence", "") != "true"
				if (!didResume) {
					app.setTimestamp("notAllowed")
				}
				if (!didResume) {
					return true
				}
				// Under the short threshold the app is recorded in "currentPackageName" and
				// appended once to the pipe-separated "appsUsed" list.
				if (noActivityForTooLong == false) {
					if (app.getValue("currentPackageName", "") != lastApp) {
						val previouslyUsed = app.getValue("appsUsed", "")!!
						if (!previouslyUsed.split("|").contains(lastApp)) {
							val alreadyUsedApps = previouslyUsed +
								(if (previouslyUsed != "") "|" else "") + lastApp
							app.setValue("appsUsed", alreadyUsedApps)
						}
						app.setValue("currentPackageName", lastApp)
					}
					return false
				}
				return true
			}
			return true
		}
	}
	
	/**
	 * Reloads the power-loss title and message into their fields on every call, even when it
	 * returns false.
	 */
	fun isPowerLossAlertReady(): Boolean {
		powerLossMessage =
			app.getValue("setting_onPowerLossNotificationMessage", "Reconnect the charger to prevent alarm")!!
		powerLossTitle =
			app.getValue("setting_onPowerLossNotificationTitle", "Check your Charger Connection")!!
		
		// "none" in either setting turns the alert off; geofencing and a recorded power connection
		// are also required.
		return app.geofenceEnabled && powerLossTitle != "none" && powerLossMessage != "none" && app.getValue("didConnectToPower", "") == "true"
	}
	
	@JvmField
	var powerLossMessage = "none"
	@JvmField
	var powerLossTitle = "none"
	@JvmField
	var hasLargeIcon = false
	/**
	 * Reposts at most once per 60 s of "notificationHidden". With no geofence breach, power
	 * unplugged and the alert ready, it posts the charger notification under a random id;
	 * otherwise, while "paused" is "0", it goes through showBackNotification.
	 */
	fun repostHiddenNotification() {
		// Wait a minute before reposting this silly thing
		if (app.isTimeExpired("notificationHidden", 60000)) {
			if (app.getValue("breachedGeoFence", "") == "" && !app.powerConnected && isPowerLossAlertReady()) {
				app.setTimestamp("notificationHidden")
				startForegroundNotification(
					chargerChannelId,
					true,
					powerLossMessage,
					powerLossTitle
				)
			} else if (app.getValue("paused", "0") == "0") {
				app.setTimestamp("notificationHidden")
				showBackNotification(foregroundChannelId, false)
			}
		}
	}
	/**
	 * Handler() binds to the Looper of the thread creating the service, which for a Service is the
	 * main thread, so checks run there.
	 */
	@JvmField
	val handler = Handler()
	/**
	 * The check loop (KioskTask kind 0) reposts itself. onStartCommand cancels any pending run and
	 * posts a fresh one 100 ms out.
	 */
	@JvmField val checkRunnable = KioskTask(this, 0)
	/**
	 * A single check that does not repost; the loop runs through checkRunnable.
	 */
	val checkOnceRunnable = Runnable {
		if (app.loggingEnabled) {
			Log.d(tag, "kioskService check")
		}
		val skipAltApp = app.isGuidedTour()
		
		// Outside a guided tour, screen off or a set "altApp" means a true result is not acted on
		// this round.
		val alwaysCheckForActivity = if (skipAltApp) {
			false
		} else {
			(
				!app.screenOn || app.getValue("altApp", "") != ""
				)
		}
		// shouldShowNotification also sets notificationNeeded, which the checks below read.
		val shouldShowNotification = shouldShowNotification()
		if (shouldShowNotification) {
			var notificationChannelId2 = backToDemoChannelId
			// A pending relaunch skips posting.
			if (RootApplication.isRelaunchPending(app)) {
				if (app.loggingEnabled) {
					Log.d(tag, "pausing kiosk")
				}
				return@Runnable
			} else if (alwaysCheckForActivity || (!notificationNeeded)) {
				// This way if they turn off their screen, we still will know if they should get the "Back to Demo" Notification
				// If they need an instruction notification, though, we need the screen to be on before showing it
				// This is not foolproof, however, as a lot of tabs may say the screen is on when it isn't
				return@Runnable
			}
			
			// Outside kiosk mode the channel id is "", which the back-to-demo checks in
			// startForegroundNotification do not match.
			if (app.getValue("useKioskMode", "") != "On") {
				notificationChannelId2 = ""
			}
			if (shouldShowNotification && app.getValue("breachedGeoFence", "") == "") {
				startForegroundNotification(notificationChannelId2, false)
			}
		}
	}
	
	/**
	 * Channels must exist before startForeground posts to them on API 26+.
	 */
	override fun onCreate() {
		super.onCreate()
		if (app.loggingEnabled) {
			Log.e(tag, "kioskService onCreate")
		}
		createNotificationChannels()
	}
	
	/**
	 * Returns null, so the service cannot be bound and is used only through start commands.
	 */
	override fun onBind(intent: Intent): IBinder? {
		return null
	}
	
	/**
	 * Clears the service references first so RootApplication stops using this instance.
	 */
	override fun onDestroy() {
		if (app.loggingEnabled) {
			Log.e(tag, "Restarting HPN: kioskService destroy")
		}
		app.serviceRunning = false
		app.kioskService = null
		// Restart is skipped if the dream service can start, in a guided tour, or when
		// MainActivity was started for a result.
		if (!RootApplication.canStartDreamService(app) && !app.isGuidedTour() &&
			app.mainActivity?.callingActivity == null) {
			// setPackage limits the "RestartService" broadcast to this app.
			sendBroadcast(Intent("RestartService").setPackage(packageName))
			// With "altApp" set, the broadcast is sent but MainActivity is not scheduled.
			if (app.getValue("altApp", "") != "") {
				return
			}
			// schedules MainActivity to come back after the service is killed
			val activity = Intent(this, MainActivity::class.java)
			activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			activity.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
			activity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
			val pendingActivity = PendingIntent.getActivity(
				RootApplication.appContext(),
				0,
				activity,
				PendingIntent.FLAG_ONE_SHOT
			)
			val mgr =
				RootApplication.appContext().getSystemService(
					Context.ALARM_SERVICE) as AlarmManager
			mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 2000, pendingActivity)
		}
		if (app.loggingEnabled) {
			Log.e(tag, "stopping kiosk service")
		}
		super.onDestroy()
	}
	
	/**
	 * Safe to call repeatedly: creating a channel that exists does not change its importance.
	 * Called from onCreate and onStartCommand, then showBackNotification tries to get the service
	 * into the foreground.
	 */
	fun createNotificationChannels() {
		// Create the NotificationChannel, but only on API 26+ because
		// the NotificationChannel class is new and not in the support library
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			val notificationManager: NotificationManager =
				getSystemService(
					NotificationManager::class.java
				)!!
			// Back to Demo
			var name: CharSequence = "Back to Demo"
			var description = "Notifications to resume attract loop"
			var importance = NotificationManager.IMPORTANCE_HIGH
			var notificationChannel =
				NotificationChannel(
					backToDemoChannelId, name, importance
				)
			notificationChannel.description = description
			// setSound(null, null) leaves all three channels silent.
			notificationChannel.setSound(null, null)
			
			notificationManager.createNotificationChannel(notificationChannel)
			
			// Check Charger Connection
			name = "Check Charger Connection"
			description = "Notifications to check charger connection"
			importance = NotificationManager.IMPORTANCE_HIGH
			notificationChannel =
				NotificationChannel(
					chargerChannelId, name, importance
				)
			notificationChannel.description = description
			notificationChannel.setSound(null, null)
			notificationManager.createNotificationChannel(notificationChannel)
			
			// Foreground
			name = "Back to Demo"
			description = "Notifications to resume attract loop"
			// Low importance, so foreground-channel notifications show without a heads-up.
			importance = NotificationManager.IMPORTANCE_LOW
			notificationChannel =
				NotificationChannel(
					foregroundChannelId, name, importance
				)
			notificationChannel.description = description
			notificationChannel.setSound(null, null)
			notificationManager.createNotificationChannel(notificationChannel)
			// On the first call above API 28, firstRun turns this into a back-to-demo request,
			// which posts only with the screen off and "paused" non-zero.
			showBackNotification(foregroundChannelId, false)
		}
	}
	
	/**
	 * Runs when the user swipes the app's task away.
	 */
	override fun onTaskRemoved(rootIntent: Intent) {
		if (app.loggingEnabled) {
			Log.d(tag, "Restarting HPN: task removed")
		}
		app.serviceRunning = false
		super.onTaskRemoved(rootIntent)
		// A guided tour only asks RootApplication to keep the service running.
		if (app.isGuidedTour()) {
			app.ensureServiceRunning()
		} else if (app.mainActivity?.callingActivity == null) {
			// True selects a random notification id, so this post sits beside the regular
			// notification instead of replacing it.
			showBackNotification(backToDemoChannelId, true)
			if (app.getValue("altApp", "") != "") {
				return
			}
			val activity = Intent(this, MainActivity::class.java)
			activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			activity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
			val pendingActivity = PendingIntent.getActivity(
				RootApplication.appContext(),
				0,
				activity,
				PendingIntent.FLAG_ONE_SHOT
			)
			val mgr =
				RootApplication.appContext().getSystemService(
					Context.ALARM_SERVICE) as AlarmManager
			mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 2000, pendingActivity)
		}
	}
	
	/**
	 * The intent parameter is non-null, so a restart delivering a null intent would throw;
	 * START_NOT_STICKY keeps the system from restarting the service after a kill.
	 */
	override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
		app.kioskService = this
		app.serviceRunning = true
		if (app.loggingEnabled) {
			Log.d(tag, "Kiosk onStartCommand")
		}
		createNotificationChannels()
		handler.removeCallbacks(checkRunnable)
		handler.postDelayed(checkRunnable, 100)
		
		return START_NOT_STICKY
	}
}

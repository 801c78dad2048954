package com.zensavia.core

import android.view.WindowManager
import com.android.internal.policy.PhoneWindow
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.util.ReflectionHelpers

/** The app as the manifest starts it in Robolectric, with the Firebase stand-ins' folder (cloud.dir) fresh for each test. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule val tempFolder = TemporaryFolder()
    lateinit var app: RootApplication
    private val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()

    @Before
    fun startApp() {
        System.setProperty("cloud.dir", tempFolder.root.path)
        app = RuntimeEnvironment.getApplication() as RootApplication
    }

    @After
    fun restoreCrashHandler() {
        // MainActivity installs CrashReportHandler, which ends the process: keep it out of the test JVM
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler)
    }

    /** A dream attached as the system attaches one: a window with the dream as its callback. */
    fun attachDream(controller: ServiceController<DreamService> = Robolectric.buildService(DreamService::class.java).create()): DreamService {
        val dream = controller.get()
        val window = PhoneWindow(dream)
        window.callback = dream
        window.setWindowManager(dream.getSystemService(WindowManager::class.java), null, "dream")
        ReflectionHelpers.setField(dream, "mWindow", window)
        dream.windowManager.addView(window.decorView, window.attributes)
        return dream
    }
}

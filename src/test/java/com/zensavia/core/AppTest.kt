package com.zensavia.core

import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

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
}

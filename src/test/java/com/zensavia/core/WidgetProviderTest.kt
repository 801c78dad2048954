package com.zensavia.core

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import com.zensavia.att.da.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The home-screen widgets: APPWIDGET_UPDATE -> onUpdate stamps its key and binds the click. */
class WidgetProviderTest : AppTest() {
    lateinit var widgets: AppWidgetManager

    @Before
    fun setUp() {
        widgets = AppWidgetManager.getInstance(app)
    }

    /** Places widget [id] of [provider] and delivers the system's update broadcast to it, as the launcher does. */
    private fun update(provider: String, id: Int): View {
        shadowOf(widgets).bindAppWidgetId(id, ComponentName(app, provider))
        val receiver = Class.forName(provider).getDeclaredConstructor().newInstance() as AppWidgetProvider
        receiver.onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        return shadowOf(widgets).getViewFor(id)
    }

    private fun clickable(view: View): List<View> =
        (if (view.hasOnClickListeners()) listOf(view) else emptyList()) +
            (if (view is ViewGroup) (0 until view.childCount).flatMap { clickable(view.getChildAt(it)) } else emptyList())

    @Test
    fun updateStampsItsKeyAndTheClickOpensTheDemoAppWithTheWidgetId() {
        val view = update(WidgetProviderAK3::class.java.name, 5)
        assertTrue(app.getValue("installedPixel8aWidget", "") != "")
        view.findViewById<View>(R.id.widget_ak3)!!.performClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(ComponentName("com.retaildemo.interactive.AK3.att", "com.retaildemo.interactive.RetailDemoActivity"), started.component)
        assertEquals("com.retaildemo.interactive.widget.topCenterPage3WidgetProvider", started.action)
        assertEquals(5, started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
    }

    @Test
    fun widgetsUpdatedTogetherEachKeepTheirClick() {
        // AK3 opens its demo app with an action, OR5 as a main entry
        for ((provider, viewId) in listOf(WidgetProviderAK3::class.java to R.id.widget_ak3, WidgetProviderOR5::class.java to R.id.widget_or5)) {
            val ids = intArrayOf(7, 8)
            for (id in ids) shadowOf(widgets).bindAppWidgetId(id, ComponentName(app, provider))
            provider.getDeclaredConstructor().newInstance().onReceive(app,
                Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids))
            for (id in ids) {
                shadowOf(widgets).getViewFor(id).findViewById<View>(viewId)!!.performClick()
                assertEquals(provider.name, "com.retaildemo.interactive." + provider.simpleName.removePrefix("WidgetProvider") + ".att",
                    shadowOf(app).nextStartedActivity?.component?.packageName)
            }
        }
    }

    /** Demo app code of each provider -> the model whose wizard reads its installedPixel<model>Widget<n> key. */
    private val models = mapOf("AK3" to "8a", "BL7" to "6", "CH7" to "7", "CM4" to "9Pro", "F10" to "Fold", "HK3" to "8Pro", "KM4" to "9ProXL",
        "L10" to "7a", "OR5" to "6", "PA7" to "7", "RA5" to "6", "SB3" to "8", "TG4" to "9a", "TK4" to "9")

    @Test
    fun everyManifestWidgetStampsTheWizardsKeyAndOpensItsDemoApp() {
        val providers = app.packageManager.queryBroadcastReceivers(
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.packageName), PackageManager.GET_META_DATA)
        assertEquals(37, providers.size)
        val prefs = app.getSharedPreferences("hpn", Context.MODE_PRIVATE)
        providers.forEachIndexed { i, info ->
            val name = info.activityInfo.name
            val code = name.removePrefix("com.zensavia.core.WidgetProvider").take(3)
            prefs.edit().clear().commit()
            val view = update(name, 100 + i)
            val key = "installedPixel" + models[code] + "Widget" + name.removePrefix("com.zensavia.core.WidgetProvider").drop(3)
            assertEquals(name, setOf(key), prefs.all.keys.filter { it.startsWith("installedPixel") }.toSet())
            val targets = clickable(view)
            assertEquals(name, 1, targets.size)
            targets[0].performClick()
            val started = shadowOf(app).nextStartedActivity
            assertEquals(name, "com.retaildemo.interactive.$code.att".lowercase(), started.component!!.packageName.lowercase())
            if (started.action == Intent.ACTION_MAIN) assertTrue(name, started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
            else assertEquals(name, 100 + i, started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        }
    }
}

/*
 * Robolectric tests of how the store meets the device's package manager. They cover the
 * blocked-install dialog, opening an installed app, icon fetching with its disk cache, and rows
 * that update when the app resumes. Each test runs against a local CatalogServer used as the
 * catalog, which is closed after the test.
 */
package com.taldevan.dinosoft

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppsOnDeviceTest {
    @get:Rule
    val app = AppRule()
    private val server = CatalogServer().useAsCatalog()
    /**
     * A getter, so each read takes the next activity started from the application.
     */
    private val started get() = shadowOf(context as Application).nextStartedActivity

    @After
    fun stopServer() = server.close()

    @Test
    fun installsNotAllowedOfferTheSettings() {
        // Installs aren't allowed, so Install raises the blocked dialog. The apk dir never
        // appearing shows the download never started.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(false)
        app.launchStore()
        app.click("Install", "Paint")
        app.compose.onNodeWithText("Open settings").performClick()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.action)
        app.compose.onNodeWithText("Dismiss").performClick()
        app.compose.onNodeWithText("Open settings").assertDoesNotExist()
        assertFalse(File(context.cacheDir, "apk").exists())
    }

    @Test
    fun openStartsTheInstalledApp() {
        installed("com.example.notes", 2)
        val main = ComponentName("com.example.notes", "com.example.notes.Main")
        shadowOf(context.packageManager).run {
            addActivityIfNotPresent(main)
            // Gives the package a launcher activity, which is what Open is expected to start.
            addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        app.launchStore()
        app.click("Open", "Notes")
        assertEquals(main, started.component)
    }

    @Test
    fun catalogIconsAreFetchedOnceIntoTheDiskCache() {
        val scenario = app.launchStore()
        app.waitFor(hasContentDescription("Paint"))
        // Broken's icon answers 404: no file for it, and its row has no icon.
        assertEquals(1, File(context.cacheDir, "icons").listFiles()!!.size)
        app.compose.onNodeWithContentDescription("Broken").assertDoesNotExist()

        // A new start with the server gone and no icon in memory reads the file.
        scenario.close()
        server.close()
        (IconLoader::class.java.getDeclaredField("memory").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        app.launch()
        app.waitFor(hasContentDescription("Paint"))
    }

    @Test
    fun anInstalledAppShowsItsOwnIcon() {
        installed("com.example.paint", 1)
        app.launchStore()
        app.waitFor(hasContentDescription("Paint"))
        // An empty icons dir shows the installed app's icon came from the device, not from the
        // server.
        assertEquals(emptyList<File>(), File(context.cacheDir, "icons").listFiles()!!.toList())
    }

    @Test
    fun anAppInstalledWhilePausedShowsOpenOnResume() {
        val scenario = app.launchStore()
        // STARTED leaves the activity paused. The install happens then, and only the move back to
        // RESUMED should turn the row to Open.
        scenario.moveToState(Lifecycle.State.STARTED)
        installed("com.example.paint", 1)
        scenario.moveToState(Lifecycle.State.RESUMED)
        app.compose.onNode(hasButton("Open", "Paint")).assertExists()
    }
}

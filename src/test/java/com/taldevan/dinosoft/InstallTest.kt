/*
 * Tests the install flow with a shadowed installer session. Downloads are registered with
 * DevicePackageParser before each test so the saved APKs can be parsed, and installs are allowed
 * so no blocked dialog appears. The tests cover installing, updating, a checksum failure that
 * cleans up, cancelling, two downloads at once, and how installer statuses reach the screen.
 */
package com.taldevan.dinosoft

import android.app.Application
import android.content.Intent
import android.content.pm.PackageInstaller
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceInstallerSession::class])
class InstallTest {
    @get:Rule
    val app = AppRule()
    private val server = CatalogServer().useAsCatalog()

    @Before
    fun allowInstalls() {
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        DevicePackageParser.registerDownloads(context)
    }

    @After
    fun stopServer() = server.close()

    @Test
    fun installAnApp() {
        app.launchStore()
        app.click("Install", "Paint")
        app.waitForText("Installed")
        app.compose.onNode(hasButton("Open", "Paint")).assertExists()
    }

    @Test
    fun updateAnOlderApp() {
        installed("com.example.notes", 1)
        app.launchStore()
        app.click("Update", "Notes")
        app.waitForText("Installed")
        app.compose.onNode(hasButton("Open", "Notes")).assertExists()
    }

    @Test
    fun aDownloadThatFailsItsCheckShowsTheReason() {
        app.launchStore()
        app.click("Install", "Broken")
        app.waitForText("Downloaded file does not match the catalog checksum")
        // A failed check must leave no APK in the cache and put the row back to Install.
        assertEquals(emptyList<File>(), File(context.cacheDir, "apk").listFiles()!!.toList())
        app.compose.onNode(hasButton("Install", "Broken")).assertExists()
    }

    @Test
    fun cancelADownload() {
        app.launchStore()
        // The latch holds the server's answer, so the download stays running long enough for
        // Cancel to appear.
        val hold = CountDownLatch(1).also { server.hold = it }
        app.click("Install", "Paint")
        app.waitForText("Cancel")
        app.click("Cancel", "Paint")
        hold.countDown()
        app.waitFor(hasButton("Install", "Paint"))
        // Releasing the held download after a cancel must not surface a download failure.
        app.compose.onNodeWithText("Download failed", substring = true).assertDoesNotExist()
        // Clears the hold so the second install completes, which shows a cancel leaves nothing
        // behind that blocks a retry.
        server.hold = null
        app.click("Install", "Paint")
        app.waitForText("Installed")
    }

    @Test
    fun twoDownloadsAtOnce() {
        app.launchStore()
        val hold = CountDownLatch(1).also { server.hold = it }
        app.click("Install", "Paint")
        app.waitForText("Cancel")
        app.click("Install", "Notes")
        // Two files in the apk dir while the server is held mean both downloads are running at
        // once.
        app.compose.waitUntil(10_000) { app.compose.waitForIdle(); File(context.cacheDir, "apk").list()!!.size == 2 }
        hold.countDown()
        app.waitFor(hasButton("Open", "Paint"))
        app.waitFor(hasButton("Open", "Notes"))
    }

    @Test
    fun installResultsReachTheScreen() {
        app.launchStore()
        // The next session reports aborted, which must show "Install cancelled" and return the row
        // to Install.
        DeviceInstallerSession.nextStatus = PackageInstaller.STATUS_FAILURE_ABORTED
        app.click("Install", "Paint")
        app.waitForText("Install cancelled")
        app.compose.onNode(hasButton("Install", "Paint")).assertExists()

        // Calls the receiver directly with a status, outside any session, to check each status's
        // effect on the screen.
        fun send(status: Int, extras: Intent.() -> Unit = {}) =
            InstallResultReceiver().onReceive(context, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status).apply(extras))
        send(PackageInstaller.STATUS_FAILURE_STORAGE) { putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "Not enough space") }
        app.waitForText("Not enough space")
        send(PackageInstaller.STATUS_FAILURE_BLOCKED)
        app.waitForText("Open settings")
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // For pending user action, the receiver is expected to start the installer's confirm
        // intent.
        send(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, confirm) }
        assertEquals(confirm.action, shadowOf(context as Application).nextStartedActivity.action)
    }
}

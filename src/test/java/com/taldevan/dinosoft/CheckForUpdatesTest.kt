/*
 * End-to-end tests of the refresh path against CatalogServer. They cover the Check now status
 * text, a failed check that keeps the cached manifest and signature, a cold start with the server
 * gone that still shows cached rows, and the background worker's notification and retry.
 */
package com.taldevan.dinosoft

import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CheckForUpdatesTest {
    @get:Rule
    val app = AppRule()
    private val compose = app.compose
    private val server = CatalogServer().useAsCatalog()

    @After
    fun stopServer() = server.close()

    @Test
    fun checkNowShowsTheRowsAndCountsTheUpdates() {
        installed("com.example.notes", 1)
        app.launchStore()
        compose.onNodeWithText("Check now").performClick()
        // Notes is installed at 1 and the catalog has a newer version, so exactly one update is
        // counted and the row shows Update.
        app.waitForText("Checked just now · 1 update available")
        compose.onNodeWithText("Paint").assertExists()
        compose.onNodeWithText("Future").assertDoesNotExist()
        compose.onNodeWithText("Update").assertExists()
    }

    @Test
    fun checkNowWithNoOlderAppIsUpToDate() {
        app.launchStore()
        compose.onNodeWithText("Check now").performClick()
        app.waitForText("Checked just now · Everything is up to date")
    }

    @Test
    fun aFailedCheckOffersRetryAndKeepsTheCache() {
        app.launchStore()
        // The cache files are read after the first successful refresh. After the failed check they
        // must be byte-for-byte the same.
        val cached = CatalogRepository.manifestFile(context).readBytes()
        val cachedSig = CatalogRepository.sigFile(context).readBytes()
        server.close()
        compose.onNodeWithText("Check now").performClick()
        app.waitForText("Couldn’t refresh the catalog")
        compose.onNodeWithText("Retry").assertExists()
        assertArrayEquals(cached, CatalogRepository.manifestFile(context).readBytes())
        assertArrayEquals(cachedSig, CatalogRepository.sigFile(context).readBytes())
    }

    @Test
    fun aFreshStartWithTheServerGoneShowsTheCachedRows() {
        // Fills the cache before any launch, so the offline start has cached rows to show next to
        // Retry.
        CatalogRepository.fetchAndCache(context)
        server.close()
        app.launch()
        app.waitForText("Retry")
        compose.onNodeWithText("Notes").assertExists()
        compose.onNodeWithText("Paint").assertExists()
    }

    @Test
    fun theWorkerNotifiesOfUpdatesAndRetriesAFailedCheck() {
        installed("com.example.notes", 1)
        val worker = TestListenableWorkerBuilder.from(context, UpdateCheckWorker::class.java).build()
        assertEquals(ListenableWorker.Result.success(), worker.doWork())
        val notification = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("1 update available", notification.extras.getString(Notification.EXTRA_TEXT))
        server.close()
        // The same worker after the server is closed: the fetch fails, so the result is retry.
        assertEquals(ListenableWorker.Result.retry(), worker.doWork())
    }
}

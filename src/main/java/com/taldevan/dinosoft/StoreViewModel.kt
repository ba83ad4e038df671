/*
 * Keeps the store screen's state: a signed catalog of app entries, each joined with the version
 * installed on the device into rows published through `ui`. The catalog comes first from the
 * verified on-disk cache, then from a network refresh. An install downloads the APK into cache,
 * verifies it with `ApkChecks` and hands it to `ApkInstaller`; the outcome returns later through
 * `InstallEvents`. `downloads`, `progress` and `busy` are read and written on the main dispatcher,
 * and `rebuild()` must run after any change to them or to `entries` so the rows reflect it.
 */
package com.taldevan.dinosoft

import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class StoreViewModel(app: Application) : AndroidViewModel(app) {

    private val context = app
    private val _ui = MutableStateFlow(StoreUiState())
    val ui: StateFlow<StoreUiState> = _ui

    private var entries: List<CatalogEntry> = emptyList()
    /**
     * Running download jobs keyed by entry id; an id here makes `installOrUpdate` ignore repeat
     * requests, and `cancel` looks jobs up here.
     */
    private val downloads = HashMap<String, Job>()
    /**
     * Bytes downloaded so far per entry id; present only while that entry's download runs.
     */
    private val progress = HashMap<String, Long>()
    /**
     * Ids past download that are being verified or installed; kept until an install result arrives
     * or a step fails.
     */
    private val busy = HashSet<String>()

    private val cacheManifest: File get() = CatalogRepository.manifestFile(context)
    private val cacheSig: File get() = CatalogRepository.sigFile(context)

    /**
     * The cached catalog loads first so rows appear before the network answers; the startup
     * refresh is not user-initiated, so it posts no success message.
     */
    init {
        loadCache()
        refresh(userInitiated = false)
        viewModelScope.launch {
            InstallEvents.results.collect { result ->
                busy.clear()
                when (result) {
                    InstallResult.Success -> _ui.update { it.copy(message = "Installed") }
                    InstallResult.Blocked -> _ui.update { it.copy(blocked = true) }
                    is InstallResult.Failed -> _ui.update { it.copy(message = result.message) }
                }
                rebuild()
            }
        }
    }

    fun consumeMessage() = _ui.update { it.copy(message = null) }
    fun dismissBlocked() = _ui.update { it.copy(blocked = false) }

    /** Re-reads installed versions. */
    fun reloadInstalled() = rebuild()

    // --- State derivation ------------------------------------------------

    // Returns versionCode + versionName via one PackageManager call, or null
    // when the package isn't installed.
    private fun installed(id: String): Pair<Long, String?>? = try {
        @Suppress("DEPRECATION")
        val info = context.packageManager.getPackageInfo(id, 0)
        @Suppress("DEPRECATION")
        info.longVersionCode to info.versionName
    } catch (e: PackageManager.NameNotFoundException) {
        // Null means not installed; `rebuild` passes that null as the installed version to
        // `appUpdateState`.
        null
    }

    /**
     * Queries PackageManager for every entry on each call, and is called after every state change,
     * including each download progress step.
     */
    private fun rebuild() {
        val rows = entries.map { entry ->
            val inst = installed(entry.id)
            AppRowState(
                entry = entry,
                installedVersionCode = inst?.first,
                installedVersionName = inst?.second,
                state = appUpdateState(inst?.first, entry.versionCode),
                downloadedBytes = progress[entry.id],
                busy = entry.id in busy,
            )
        }
        _ui.update { it.copy(rows = rows) }
    }

    // --- Catalog ---------------------------------------------------------

    private fun loadCache() {
        // A manifest without its signature file, or the reverse, is treated as no cache.
        if (!cacheManifest.exists() || !cacheSig.exists()) return
        val bytes = cacheManifest.readBytes()
        // The signature is checked over the exact bytes that get parsed; on rejection `entries`
        // stays empty until a refresh succeeds.
        if (!ManifestVerifier.verify(bytes, cacheSig.readBytes())) {
            Log.w(TAG, "event=cache_rejected reason=bad_signature")
            return
        }
        // If parsing fails, `entries` and `lastChecked` are left untouched.
        entries = parseCatalog(bytes, Build.VERSION.SDK_INT, CatalogConfig.BASE_URL) ?: return
        // The time shown is when the cache file was last written, not the current time.
        _ui.update { it.copy(lastChecked = cacheManifest.lastModified()) }
        rebuild()
    }

    /** Refresh runs at most once at a time. */
    fun refresh(userInitiated: Boolean = true) {
        // `checking` is set on the calling thread before the launch, so a second call made while a
        // fetch is running returns here.
        if (_ui.value.checking) return
        _ui.update { it.copy(checking = true) }
        viewModelScope.launch {
            withContext(Dispatchers.IO) { runCatching { fetchCatalog() } }
                .onSuccess { manifest ->
                    entries = manifest
                    _ui.update {
                        it.copy(
                            checking = false,
                            failed = false,
                            lastChecked = System.currentTimeMillis(),
                        )
                    }
                    rebuild()
                    if (userInitiated) {
                        // Counts rows after `rebuild`, so installed versions are current; n = 1
                        // gives "1 update available", n = 3 gives "3 updates available".
                        val n = _ui.value.rows.count { it.state == AppUpdateState.UpdateAvailable }
                        val msg = if (n == 0) {
                            "Checked just now · Everything is up to date"
                        } else {
                            "Checked just now · $n update${if (n == 1) "" else "s"} available"
                        }
                        _ui.update { it.copy(message = msg) }
                    }
                }
                .onFailure { e ->
                    Log.w(TAG, "event=catalog_refresh_failed error=${e.message}")
                    // A background failure only sets `failed`; the snackbar text is limited to
                    // refreshes the user asked for.
                    _ui.update {
                        it.copy(
                            checking = false,
                            failed = true,
                            message = if (userInitiated) "Couldn’t refresh the catalog" else null,
                        )
                    }
                }
        }
    }

    private fun fetchCatalog(): List<CatalogEntry> = CatalogRepository.fetchAndCache(context)

    // --- Download + install ---------------------------------------------

    fun cancel(id: String) {
        // The download loop sees the cancelled job, deletes its partial file and throws, so the
        // job ends without an error message.
        downloads.remove(id)?.cancel()
    }

    fun installOrUpdate(entry: CatalogEntry) {
        // Ignores an entry that is already downloading, verifying or installing.
        if (entry.id in downloads || entry.id in busy) return
        // Gate BEFORE downloading — no point pulling an APK we can't install.
        if (!ApkInstaller.canInstall(context)) {
            _ui.update { it.copy(blocked = true) }
            return
        }
        val job = viewModelScope.launch {
            // Zero progress makes the row show a started download before any bytes arrive.
            progress[entry.id] = 0
            rebuild()
            val outcome = runCatching { withContext(Dispatchers.IO) { download(entry) } }
            // Cleanup happens before the outcome is inspected, so success, failure and cancel all
            // leave no stale progress or job.
            progress.remove(entry.id)
            downloads.remove(entry.id)
            val file = outcome.getOrNull()
            if (file == null) {
                // A user cancel is not an error — no snackbar, just clean state.
                if (outcome.exceptionOrNull() !is CancellationException) {
                    Log.w(TAG, "event=download_failed id=${entry.id} error=${outcome.exceptionOrNull()?.message}")
                    _ui.update { it.copy(message = "Download failed: ${outcome.exceptionOrNull()?.message}") }
                }
                rebuild()
                return@launch
            }
            // Verify before the system ever sees the file.
            busy.add(entry.id)
            rebuild()
            val problem = withContext(Dispatchers.IO) {
                // The installed version code goes to the checks too; it is null when the package
                // is not installed.
                ApkChecks.verify(context, file, entry, installed(entry.id)?.first)
            }
            if (problem != null) {
                Log.e(TAG, "event=apk_rejected id=${entry.id} reason=$problem")
                // A rejected APK is deleted so it is never handed to the installer.
                file.delete()
                busy.remove(entry.id)
                _ui.update { it.copy(message = problem) }
                rebuild()
                return@launch
            }
            // Hand off to the system installer; the result arrives over
            // InstallEvents and completes `busy`.
            runCatching { withContext(Dispatchers.IO) { ApkInstaller.install(context, file) } }
                .onFailure { e ->
                    busy.remove(entry.id)
                    _ui.update { it.copy(message = "Couldn’t start the install: ${e.message}") }
                    rebuild()
                }
        }
        // Registered under the id so `cancel` can find the job and repeat `installOrUpdate` calls
        // are rejected.
        downloads[entry.id] = job
    }

    /**
     * Downloads to cache, wiping any previous file first (only the APKs of
     * entries still in progress are kept on disk). Streams with periodic
     * progress; throws on HTTP or IO failure and on cancellation.
     */
    private suspend fun download(entry: CatalogEntry): File {
        val cache = File(context.cacheDir, "apk").apply { mkdirs() }
        // Starting a download deletes every earlier file in this directory, except those of other
        // entries still downloading, verifying or installing.
        val inUse = withContext(Dispatchers.Main) { downloads.keys + busy } - entry.id
        // Files are matched by the "id-" prefix that `target` uses; for example
        // "com.example.app-41.apk" survives while com.example.app is still downloading.
        cache.listFiles()?.filter { f -> inUse.none { f.name.startsWith("$it-") } }?.forEach { it.delete() }
        // For example, id com.example.app at versionCode 42 is saved as com.example.app-42.apk, so
        // the file name records which entry owns it.
        val target = File(cache, "${entry.id}-${entry.versionCode}.apk")
        val conn = (URL(entry.apkUrl).openConnection() as HttpURLConnection).apply {
            // Both timeouts are in milliseconds.
            connectTimeout = 10_000
            readTimeout = 20_000
        }
        try {
            val code = conn.responseCode
            // A non-200 reply throws IllegalStateException("HTTP 404"), for example, which the
            // caller shows as "Download failed: HTTP 404".
            if (code != HttpURLConnection.HTTP_OK) error("HTTP $code")
            var done = 0L
            var lastReported = 0L
            conn.inputStream.use { input ->
                target.outputStream().use { output ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        // Checked after each read, so a cancel stops the copy within one buffer.
                        if (!coroutineContext.isActive) {
                            throw CancellationException()
                        }
                        output.write(buf, 0, n)
                        done += n
                        // Reports at most every 256 KiB, which is about every fourth full 64 KiB
                        // read, to limit `rebuild` calls and their PackageManager queries.
                        if (done - lastReported >= 256 * 1024) {
                            lastReported = done
                            // The shared maps are written and rebuild() updates UI state on Main,
                            // even though the copy loop runs on IO.
                            withContext(Dispatchers.Main) {
                                progress[entry.id] = done
                                rebuild()
                            }
                        }
                    }
                }
            }
            return target
        } catch (e: Exception) {
            // The partial file is removed on any failure, including cancellation, and the
            // exception is rethrown so the caller can tell a cancel from an error.
            target.delete()
            throw e
        } finally {
            // Runs on success and on failure, releasing the connection either way.
            conn.disconnect()
        }
    }

    fun open(entry: CatalogEntry) {
        // Packages without a launcher activity give null, and nothing is started.
        context.packageManager.getLaunchIntentForPackage(entry.id)
            ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ?.let { context.startActivity(it) }
    }

    /** Opens this package's "install unknown apps" settings page. */
    fun openInstallSettings() {
        // The package URI opens the page for this app only; NEW_TASK is needed because it is
        // started from the application context, not an Activity.
        val intent = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}"),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}

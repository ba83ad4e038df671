/*
 * Resolves a catalog entry's icon to a Compose ImageBitmap on the IO dispatcher. It tries sources
 * in order: the in-memory map, then the installed package's own icon when installed is true, then
 * a PNG in the cache directory that is downloaded from entry.icon on first use. Successful bitmaps
 * go into the shared map under either "pm:<id>" or the URL, so later calls skip the package
 * manager and disk. Failures produce null rather than an exception.
 */
package com.taldevan.dinosoft

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.util.Log
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.graphics.drawable.toBitmap
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object IconLoader {

    /**
     * Width and height in pixels for installed-app icons only; downloaded icons decode at their
     * stored size.
     */
    private const val SIZE_PX = 192

    // URL (or "pm:<id>" for installed-app icons) -> decoded bitmap. Survives
    // recompositions; cleared only when the process dies. Rows load concurrently on IO.
    private val memory = ConcurrentHashMap<String, ImageBitmap>()

    suspend fun load(context: Context, entry: CatalogEntry, installed: Boolean): ImageBitmap? =
        withContext(Dispatchers.IO) {
            if (installed) {
                val pmKey = "pm:${entry.id}"
                memory[pmKey]?.let { return@withContext it }
                runCatching {
                    context.packageManager.getApplicationIcon(entry.id).toBitmap(SIZE_PX, SIZE_PX)
                        .asImageBitmap()
                }.getOrElse { e ->
                    if (e !is PackageManager.NameNotFoundException) {
                        Log.w(TAG, "event=icon_failed id=${entry.id} error=${e.message}")
                    }
                    null
                }?.let { bitmap ->
                    memory[pmKey] = bitmap
                    return@withContext bitmap
                }
            }

            val url = entry.icon ?: return@withContext null
            memory[url]?.let { return@withContext it }

            val dir = File(context.cacheDir, "icons").apply { mkdirs() }
            val file = File(dir, sha256Hex(url.toByteArray()) + ".png")

            runCatching {
                // An existing cache file is reused with no network request. The download is
                // written to a .tmp file and then renamed, so an interrupted copy never appears
                // under the final name.
                if (!file.exists()) download(url, file)
                BitmapFactory.decodeFile(file.path)?.asImageBitmap()
            }.getOrElse { e ->
                Log.w(TAG, "event=icon_failed id=${entry.id} error=${e.message}")
                file.delete() // drop a partial/corrupt file so the next open retries
                null
            }?.let { bitmap ->
                memory[url] = bitmap
                return@withContext bitmap
            }
            null
        }

    private fun download(url: String, out: File) {
        val conn = URL(url).openConnection() as HttpURLConnection
        // Values are in milliseconds: 10 seconds to connect, 15 seconds between reads.
        conn.connectTimeout = 10_000
        conn.readTimeout = 15_000
        try {
            if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                throw IllegalStateException("HTTP ${conn.responseCode}")
            }
            val tmp = File("${out.path}.tmp")
            conn.inputStream.use { input ->
                FileOutputStream(tmp).use { output -> input.copyTo(output) }
            }
            if (!tmp.renameTo(out)) throw IllegalStateException("rename failed")
        } finally {
            conn.disconnect()
        }
    }
}

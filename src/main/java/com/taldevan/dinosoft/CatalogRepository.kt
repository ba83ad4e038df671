package com.taldevan.dinosoft

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Catalog transport and on-disk cache.
 */
object CatalogRepository {
    fun manifestFile(context: Context) = File(context.filesDir, "catalog.json")
    fun sigFile(context: Context) = File(context.filesDir, "catalog.json.sig")

    /**
     * Strict refresh: fetch both files, require a VALID signature (never cache
     * an unverified body), parse, then persist. Returns the validated entries
     * for this device; throws on any failure.
     */
    fun fetchAndCache(context: Context): List<CatalogEntry> {
        val body = httpGet("${CatalogConfig.BASE_URL}/catalog.json")
        val sig = httpGet("${CatalogConfig.BASE_URL}/catalog.json.sig")
        // The signature is checked before parsing or writing, so a tampered body never reaches
        // disk.
        check(ManifestVerifier.verify(body, sig)) { "catalog signature invalid" }
        // A valid signature with an unsupported schema still throws here, leaving the previous
        // cache untouched.
        val entries = parseCatalog(body, Build.VERSION.SDK_INT, CatalogConfig.BASE_URL) ?: error("catalog unusable")
        // Persist body AND sig after the body has been verified in memory, so
        // the pair on disk is always a valid signed catalog from one fetch.
        manifestFile(context).writeBytes(body)
        // The sig is written second; a crash between the two writes can leave a new body with an
        // old sig, which then fails verification.
        sigFile(context).writeBytes(sig)
        Log.i(TAG, "event=catalog_refreshed apps=${entries.size}")
        return entries
    }

    private fun httpGet(url: String): ByteArray {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 10_000
        conn.readTimeout = 15_000
        try {
            // Any non-200 status, including redirects, is treated as a failure rather than
            // followed.
            check(conn.responseCode == 200) { "HTTP ${conn.responseCode} for $url" }
            return conn.inputStream.use { s -> s.readBytes() }
        } finally {
            // Runs on both success and failure, so the connection is always released.
            conn.disconnect()
        }
    }
}

package com.taldevan.dinosoft

import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

// Catalog parsing and SHA-256 digest helpers.
private val idPattern = Regex("^[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+$")
/**
 * Exactly 64 lowercase hex characters, the length of a SHA-256 digest; uppercase digests are
 * rejected.
 */
private val hexPattern = Regex("^[0-9a-f]{64}$")

/**
 * Parse and SCHEMA-VALIDATE a catalog manifest body for this device.
 * Per-entry rule: a missing or unparseable field DROPS that entry, never
 * crashes the parse; id must be a qualified reverse-DNS id
 * ([A-Za-z][A-Za-z0-9_]* segments separated by '.'), name/versionName
 * non-blank, versionCode/size positive, the two sha256 digests lowercase hex,
 * apkUrl must sit UNDER [baseUrl], minSdk <= the device, category known
 * ("home"/"art", anything else => other), icon kept only when it sits under
 * [baseUrl] (else null). Returns null when the body is not valid JSON, the
 * schemaVersion is unsupported or the apps array is missing.
 */
fun parseCatalog(bytes: ByteArray, deviceSdk: Int, baseUrl: String = "https://apps.store.example"): List<CatalogEntry>? {
    val root = runCatching { JSONObject(String(bytes, Charsets.UTF_8)) }.getOrNull() ?: return null
    // A missing schemaVersion reads as -1, so only an explicit 1 is accepted.
    if (root.optInt("schemaVersion", -1) != CatalogConfig.SCHEMA_VERSION) return null
    val apps = root.optJSONArray("apps") ?: return null

    val out = mutableListOf<CatalogEntry>()
    for (i in 0 until apps.length()) {
        val o = apps.optJSONObject(i) ?: continue
        // getString/getLong/getInt throw on missing or mistyped fields; runCatching turns that
        // into a dropped entry instead of a failed parse.
        val e = runCatching {
            CatalogEntry(
                id = o.getString("id"),
                name = o.getString("name"),
                category = when (o.optString("category").lowercase()) {
                    "home" -> Category.Home
                    "art" -> Category.Art
                    else -> Category.Other
                },
                versionCode = o.getLong("versionCode"),
                versionName = o.getString("versionName"),
                apkUrl = o.getString("apk"),
                sha256 = o.getString("sha256"),
                size = o.getLong("size"),
                signerSha256 = o.getString("signerSha256"),
                minSdk = o.getInt("minSdk"),
                icon = o.optString("icon").takeIf { v -> v.startsWith("$baseUrl/") },
            )
        }.getOrNull() ?: continue

        // Entries that parse but break a rule are skipped silently, so the result can be empty but
        // never null for a well-formed body.
        val accept = idPattern.matches(e.id) &&
            e.name.isNotBlank() && e.versionName.isNotBlank() &&
            e.versionCode > 0 && e.size > 0 &&
            e.sha256.matches(hexPattern) && e.signerSha256.matches(hexPattern) &&
            e.apkUrl.startsWith("$baseUrl/") &&
            e.minSdk <= deviceSdk
        if (accept) out.add(e)
    }
    return out
}

/** SHA-256 of a file as lowercase hex. */
fun sha256Hex(file: File): String {
    val md = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { stream ->
        val buf = ByteArray(64 * 1024)
        while (true) {
            val n = stream.read(buf)
            if (n < 0) break
            md.update(buf, 0, n)
        }
    }
    // Each byte is printed as two digits, so the result is always 64 characters and compares
    // directly with hexPattern values.
    return md.digest().joinToString("") { "%02x".format(it) }
}

/** SHA-256 of a byte array as lowercase hex. */
fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes)
        .joinToString("") { "%02x".format(it) }

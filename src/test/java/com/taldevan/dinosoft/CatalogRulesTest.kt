/*
 * Unit tests for catalog parsing and manifest signatures. app builds one valid entry as JSON with
 * an optional change, and parse wraps entries in a schema-1 body for device SDK 35 under the base
 * URL. An entry that breaks a rule is dropped, an icon off the base URL only clears the icon, an
 * unknown category becomes Other, and an unusable body gives null. ManifestVerifier accepts a
 * signature only from one of the listed keys.
 */
package com.taldevan.dinosoft

import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CatalogRulesTest {
    private val base = "https://catalog.test"
    /**
     * 64 lowercase hex characters, the form of a SHA-256 digest.
     */
    private val hex = "ab".repeat(32)

    private fun app(change: JSONObject.() -> Unit = {}) = JSONObject()
        .put("id", "com.example.notes").put("name", "Notes").put("category", "home")
        .put("versionCode", 2).put("versionName", "2.0").put("apk", "$base/notes.apk")
        .put("sha256", hex).put("size", 10).put("signerSha256", hex).put("minSdk", 33)
        .put("icon", "$base/notes.png").apply(change)

    private fun parse(vararg apps: JSONObject) =
        parseCatalog(JSONObject().put("schemaVersion", 1).put("apps", JSONArray(apps.toList())).toString().toByteArray(), 35, base)!!

    @Test
    fun parseCatalogDropsEntriesThatBreakARule() {
        assertEquals("$base/notes.png", parse(app()).single().icon)
        // Each change breaks one rule by itself. They are a missing size, a non-numeric version
        // code, the id "notes", an uppercase hash, an APK outside the base URL, and a minSdk of 36
        // above the device's 35.
        val broken = listOf<JSONObject.() -> Unit>(
            { remove("size") },
            { put("versionCode", "two") },
            { put("id", "notes") },
            { put("sha256", hex.uppercase()) },
            { put("apk", "https://elsewhere.test/notes.apk") },
            { put("minSdk", 36) },
        )
        for (change in broken) assertEquals(emptyList<CatalogEntry>(), parse(app(change)))
        // An icon outside the base URL keeps the entry but drops its icon.
        assertNull(parse(app { put("icon", "https://elsewhere.test/notes.png") }).single().icon)
        assertEquals(Category.Other, parse(app { put("category", "tools") }).single().category)
    }

    @Test
    fun parseCatalogRefusesAnUnusableBody() {
        assertNull(parseCatalog("{".toByteArray(), 35, base))
        assertNull(parseCatalog("""{"schemaVersion":2,"apps":[]}""".toByteArray(), 35, base))
        assertNull(parseCatalog("""{"schemaVersion":1}""".toByteArray(), 35, base))
    }

    @Test
    fun manifestVerifierAcceptsOnlyAListedKeysSignature() {
        fun key() = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
        // The last 32 bytes of an encoded Ed25519 public key are the raw key. The verifier takes
        // these as Base64.
        fun raw(pair: java.security.KeyPair) = Base64.getEncoder().encodeToString(pair.public.encoded.takeLast(32).toByteArray())
        val signer = key()
        val body = "catalog".toByteArray()
        val sig = Signature.getInstance("Ed25519").run { initSign(signer.private); update(body); sign() }

        assertTrue(ManifestVerifier.verify(body, sig, listOf(raw(signer))))
        // The signer need not be first: any listed key that matches is enough.
        assertTrue(ManifestVerifier.verify(body, sig, listOf(raw(key()), raw(signer))))
        assertFalse(ManifestVerifier.verify("Catalog".toByteArray(), sig, listOf(raw(signer))))
        // A signature cut to 63 bytes must give false rather than an exception.
        assertFalse(ManifestVerifier.verify(body, sig.copyOf(63), listOf(raw(signer))))
        assertFalse(ManifestVerifier.verify(body, sig, emptyList()))
        assertFalse(ManifestVerifier.verify(body, sig, listOf(raw(key()))))
    }
}

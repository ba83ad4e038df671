/*
 * Tests ApkChecks.verify against a stub APK copied into the cache dir. The entry is built from the
 * copy's own hash and size and the single signer's certificate hash, so the unchanged package
 * passes. Each test case then changes one field of the parsed package info and expects its own
 * refusal message.
 */
package com.taldevan.dinosoft

import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ApkChecksTest {
    @Test
    fun refusesAnApkThatDoesNotMatchItsEntry() {
        val source = File("stubs/catalog/apks/paint.apk")
        val apk = source.copyTo(File(context.cacheDir, "paint.apk"))
        // The stub must have exactly one signer; single() throws otherwise. Its certificate bytes
        // give the entry's signer hash.
        val signer = DevicePackageParser.parse(context, source).signingInfo!!.apkContentsSigners.single()
        val entry = CatalogEntry(
            "com.example.paint", "Paint", Category.Art, 1, "1.0", "unused",
            sha256Hex(apk), apk.length(), sha256Hex(signer.toByteArray()), 33
        )
        fun signedBy(vararg signers: Signature) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(*signers)) }
        fun check(installed: Long? = null, change: PackageInfo.() -> Unit = {}): String? {
            // Each call re-parses the source and applies only its own change, so changes don't
            // carry over between cases.
            shadowOf(context.packageManager).setPackageArchiveInfo(apk.path, DevicePackageParser.parse(context, source).apply(change))
            return ApkChecks.verify(context, apk, entry, installed)
        }
        val other = Signature(byteArrayOf(1, 2, 3))

        assertNull(check())
        // The catalog version is 1, so an installed 1 counts as identical and is refused.
        assertEquals("Refusing to install an older or identical version", check(installed = 1))
        assertEquals("Package name does not match the catalog", check { packageName = "com.example.other" })
        assertEquals("Version code does not match the catalog", check { longVersionCode = 2 })
        assertEquals("Signing certificate does not match the catalog", check { signingInfo = signedBy(other) })
        assertEquals("Unexpected multiple signers", check { signingInfo = signedBy(signer, other) })
    }
}

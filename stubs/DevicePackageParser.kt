package com.taldevan.dinosoft

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.io.File
import java.security.cert.CertificateFactory
import java.util.zip.ZipFile
import org.robolectric.Shadows.shadowOf

/**
 * Stand-in for the device's package parser, which Robolectric lacks for signatures on the JVM:
 * computes, for an APK file, the PackageInfo that Android returns for GET_SIGNING_CERTIFICATES.
 * Package name and version come from Robolectric's own parse (flags 0), the signers from the
 * certificates of the APK's v1 signature blocks (the .RSA, .DSA or .EC files in META-INF).
 */
object DevicePackageParser {
    fun parse(context: Context, apk: File): PackageInfo {
        val info = context.packageManager.getPackageArchiveInfo(apk.path, 0) ?: error("not an APK: $apk")
        // Only v1 signature blocks are read and none is verified; Android also reads v2 and v3 APK
        // signatures.
        val signers = ZipFile(apk).use { zip ->
            zip.entries().toList().filter { it.name.matches(Regex("META-INF/[^/]+\\.(RSA|DSA|EC)")) }.map { block ->
                val cert = zip.getInputStream(block).use { CertificateFactory.getInstance("X.509").generateCertificates(it).first() }
                Signature(cert.encoded)
            }
        }
        info.signingInfo = SigningInfo().also { shadowOf(it).setSignatures(signers.toTypedArray()) }
        return info
    }

    /**
     * Registers, for each APK in [dir], what the device would parse from it at the path
     * StoreViewModel downloads that package's version to.
     */
    fun registerDownloads(context: Context, dir: File = File("stubs/catalog/apks")) {
        dir.listFiles()!!.forEach { apk ->
            val info = parse(context, apk)
            val target = File(context.cacheDir, "apk/${info.packageName}-${info.longVersionCode}.apk")
            shadowOf(context.packageManager).setPackageArchiveInfo(target.path, info)
        }
    }
}

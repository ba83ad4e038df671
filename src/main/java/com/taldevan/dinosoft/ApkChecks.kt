/*
 * Checks a downloaded APK against its catalog entry before installation, returning null when every
 * check passes or a message for the first one that fails. The file's size and SHA-256 are checked
 * before the archive is parsed. The downgrade check uses the installed version code. The package
 * manager then reads the archive, and its package name, version code and single signer certificate
 * hash must match the entry.
 */
package com.taldevan.dinosoft

import android.content.Context
import android.content.pm.PackageManager

import java.io.File

object ApkChecks {
    fun verify(
        context: Context,
        file: File,
        entry: CatalogEntry,
        installedVersionCode: Long?
    ): String? {
        // A size mismatch returns early, so a wrong-length file is never hashed.
        if (file.length() != entry.size) {
            return "Downloaded size does not match the catalog"
        }

        val actualSha256 = sha256Hex(file)
        // The comparison is an exact, case-sensitive string match, so the catalog's hex must use
        // the same letter case as sha256Hex.
        if (actualSha256 != entry.sha256) {
            return "Downloaded file does not match the catalog checksum"
        }

        // Null means not installed, so the check is skipped; for example, installed 5 and catalog
        // 5 is refused.
        if (installedVersionCode != null && entry.versionCode <= installedVersionCode) {
            return "Refusing to install an older or identical version"
        }

        val packageInfo = context.packageManager.getPackageArchiveInfo(
            file.path,
            PackageManager.GET_SIGNING_CERTIFICATES
        ) ?: return "Downloaded file is not a valid app"

        if (packageInfo.packageName != entry.id) {
            return "Package name does not match the catalog"
        }
        if (packageInfo.longVersionCode != entry.versionCode) {
            return "Version code does not match the catalog"
        }

        val signingInfo = packageInfo.signingInfo ?: return "Downloaded app is not signed"
        if (signingInfo.hasMultipleSigners()) {
            return "Unexpected multiple signers"
        }

        // singleOrNull yields null for zero signers as well as for several.
        val signature = signingInfo.apkContentsSigners.singleOrNull()
            ?: return "Downloaded app is not signed"
        val actualSignerSha256 = sha256Hex(signature.toByteArray())
        if (actualSignerSha256 != entry.signerSha256) {
            return "Signing certificate does not match the catalog"
        }

        return null
    }
}

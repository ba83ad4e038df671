/*
 * Describes one catalog app: identity, version, download URL, and the size, SHA-256 and signer
 * hash that ApkChecks verifies.
 */
package com.taldevan.dinosoft

data class CatalogEntry(
    val id: String,
    val name: String,
    val category: Category,
    val versionCode: Long,
    val versionName: String,
    val apkUrl: String,
    val sha256: String,
    val size: Long,
    val signerSha256: String,
    val minSdk: Int,
    val icon: String? = null
)

/*
 * Holds one catalog row's entry, installed version, update state, download progress and busy flag.
 */
package com.taldevan.dinosoft

data class AppRowState(
    val entry: CatalogEntry,
    val installedVersionCode: Long?,
    val installedVersionName: String?,
    val state: AppUpdateState,
    val downloadedBytes: Long? = null,
    val busy: Boolean = false
)

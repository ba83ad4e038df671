package com.taldevan.dinosoft

/**
 * Where the installed version stands relative to the catalog entry.
 */
enum class AppUpdateState {
    NotInstalled,
    UpdateAvailable,
    Current,
    NewerThanCatalog
}

/** Compares the installed version code (null when not installed) with the catalog's. */
fun appUpdateState(installed: Long?, catalog: Long): AppUpdateState = when {
    installed == null -> AppUpdateState.NotInstalled
    installed < catalog -> AppUpdateState.UpdateAvailable
    installed == catalog -> AppUpdateState.Current
    else -> AppUpdateState.NewerThanCatalog
}

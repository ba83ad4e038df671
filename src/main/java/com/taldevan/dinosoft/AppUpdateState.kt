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

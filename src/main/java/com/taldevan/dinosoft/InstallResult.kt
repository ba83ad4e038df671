/*
 * Closed set of install outcomes; only Failed carries a message.
 */
package com.taldevan.dinosoft

sealed interface InstallResult {
    data object Success : InstallResult
    data class Failed(val message: String) : InstallResult
    data object Blocked : InstallResult
}

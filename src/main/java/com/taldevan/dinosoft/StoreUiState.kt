package com.taldevan.dinosoft

/**
 * What the catalog screen shows; lastChecked is the time of the catalog in use, null before any.
 */
data class StoreUiState(
    val rows: List<AppRowState> = emptyList(),
    val message: String? = null,
    val blocked: Boolean = false,
    val checking: Boolean = false,
    val failed: Boolean = false,
    val lastChecked: Long? = null
)

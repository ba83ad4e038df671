/*
 * Process-wide bus for install outcomes; tryEmit never suspends, and outcomes emitted with no
 * collector are not replayed.
 */
package com.taldevan.dinosoft

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

object InstallEvents {
    private val _results = MutableSharedFlow<InstallResult>(extraBufferCapacity = 8)
    val results: SharedFlow<InstallResult> = _results

    fun emit(result: InstallResult) {
        _results.tryEmit(result)
    }
}

/*
 * A no-argument callback that calls dismissBlocked on the held StoreViewModel each time it runs.
 */
package com.taldevan.dinosoft

internal class CatalogScreenDismissBlocked(private val receiver: StoreViewModel) : () -> Unit {
    override fun invoke() {
        receiver.dismissBlocked()
    }
}

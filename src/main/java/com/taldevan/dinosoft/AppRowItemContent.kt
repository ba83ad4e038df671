/*
 * Turns a row list and StoreViewModel into a lazy-list item lambda that draws one AppCard per
 * index.
 */
package com.taldevan.dinosoft

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Renders one AppCard per list index. */
class AppRowItemContent(
    private val items: List<AppRowState>,
    private val store: StoreViewModel,
) {
    /**
     * The index must fall within items, or indexing throws.
     */
    val content: @Composable LazyItemScope.(index: Int) -> Unit = { index ->
        AppCard(items[index], store)
    }
}

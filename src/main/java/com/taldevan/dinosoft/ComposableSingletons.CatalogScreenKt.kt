package com.taldevan.dinosoft

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shared, input-free composable lambdas for the catalog screen, each held once so every
 * recomposition reuses the same instance instead of allocating a new one.
 */
internal object `ComposableSingletons$CatalogScreenKt` {

    /**
     * Button labels run in RowScope, so each must be passed as a button's content slot.
     */
    internal val `lambda$-713812873`: @Composable (RowScope.() -> Unit) = { Text("Retry") }

    internal val `lambda$-1427969929`: @Composable (RowScope.() -> Unit) = { Text("Open settings") }

    internal val `lambda$1149415300`: @Composable (RowScope.() -> Unit) = { Text("Dismiss") }

    internal val `lambda$-2005468278`: @Composable (RowScope.() -> Unit) = { Text("Cancel") }

    internal val `lambda$-421808671`: @Composable (RowScope.() -> Unit) = { Text("Installing") }

    internal val `lambda$-80811900`: @Composable (RowScope.() -> Unit) = { Text("Install") }

    internal val `lambda$-1945028731`: @Composable (RowScope.() -> Unit) = { Text("Update") }

    internal val `lambda$-1846247999`: @Composable (RowScope.() -> Unit) = { Text("Open") }

    /**
     * Shown as a list item when the catalog has no entries; full width with 48 dp vertical padding
     * centers the hint in the empty list area.
     */
    internal val `lambda$1201351746`: @Composable (LazyItemScope.() -> Unit) = {
        Text(
            "No apps yet. Pull down or tap Check now.",
            modifier = Modifier.fillMaxWidth().padding(vertical = 48.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge
        )
    }

    internal val `lambda$-532526529`: @Composable (() -> Unit) = {
        Text("DinoSoft", style = MaterialTheme.typography.titleLarge)
    }
}

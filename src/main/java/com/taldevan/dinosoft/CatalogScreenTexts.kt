/*
 * Holds the screen's fixed English text as prebuilt composable lambdas that can be passed straight
 * into content slots. Button labels take a RowScope receiver to match Material 3 button content,
 * the empty-catalog hint takes a LazyItemScope receiver so it can serve as a lazy-list item, and
 * the title takes no receiver.
 */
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

internal object CatalogScreenTexts {

    /**
     * Each label is stored once as an object property, so callers share the same lambda instance.
     */
    internal val retryLabel: @Composable (RowScope.() -> Unit) = { Text("Retry") }

    internal val openSettingsLabel: @Composable (RowScope.() -> Unit) = { Text("Open settings") }

    internal val dismissLabel: @Composable (RowScope.() -> Unit) = { Text("Dismiss") }

    internal val cancelLabel: @Composable (RowScope.() -> Unit) = { Text("Cancel") }

    internal val installingLabel: @Composable (RowScope.() -> Unit) = { Text("Installing") }

    internal val installLabel: @Composable (RowScope.() -> Unit) = { Text("Install") }

    internal val updateLabel: @Composable (RowScope.() -> Unit) = { Text("Update") }

    internal val openLabel: @Composable (RowScope.() -> Unit) = { Text("Open") }

    /**
     * Fills the width and adds 48 dp of vertical padding; the muted onSurfaceVariant color follows
     * the current theme.
     */
    internal val emptyCatalogHint: @Composable (LazyItemScope.() -> Unit) = {
        Text(
            "No apps yet. Pull down or tap Check now.",
            modifier = Modifier.fillMaxWidth().padding(vertical = 48.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge
        )
    }

    /**
     * Has no receiver, so it fits plain composable slots such as an app bar title.
     */
    internal val title: @Composable (() -> Unit) = {
        Text("DinoSoft", style = MaterialTheme.typography.titleLarge)
    }
}

/*
 * Renders the store's catalog from the ui state flow of StoreViewModel. The top bar's Check now
 * button, pull-to-refresh and the Retry button all call the same refresh. A status row shows how
 * long ago the catalog in use was fetched, and a lazy list holds one item per row, keyed by entry
 * id. A message in the state is shown once as a snackbar and then consumed. While the state is
 * blocked, a dialog offers the install settings or a dismiss. AppCard loads its icon in the
 * background and picks a single action button from the row's download, busy and update state.
 */
package com.taldevan.dinosoft

import android.text.format.DateUtils
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CatalogScreen(store: StoreViewModel) {
    val ui by store.ui.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    // The effect restarts whenever the message changes. showSnackbar suspends until the snackbar
    // goes away, so consumeMessage runs only after the user has seen the text. If a new message
    // arrives first, Compose cancels this run and starts one for the new message, and the old one
    // is never consumed here.
    LaunchedEffect(ui.message) {
        ui.message?.let {
            snackbar.showSnackbar(it)
            store.consumeMessage()
        }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = CatalogScreenTexts.title,
                actions = { TextButton(onClick = { store.refresh() }) { Text("Check now") } }
            )
        },
        snackbarHost = { SnackbarHost(snackbar) }
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = ui.checking,
            onRefresh = { store.refresh() },
            modifier = Modifier.padding(padding).fillMaxSize()
        ) {
            // Read once so the empty hint and the item count come from the same list.
            val rows = ui.rows
            Column {
                Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    ui.lastChecked?.let {
                        Text(
                            "Last checked ${DateUtils.getRelativeTimeSpanString(it)}",
                            Modifier.weight(1f),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // Shown only while the last check failed. It triggers the same refresh as
                    // pull-down and Check now.
                    if (ui.failed) TextButton(onClick = { store.refresh() }, content = CatalogScreenTexts.retryLabel)
                }
                LazyColumn(Modifier.fillMaxSize()) {
                    // The hint is an extra item. With no rows, items() below adds nothing, so the
                    // hint is the whole list.
                    if (rows.isEmpty()) item(content = CatalogScreenTexts.emptyCatalogHint)
                    // Items are keyed by entry id so each row keeps its state when the list
                    // changes. Lazy list keys must be unique, so two rows must never share an id.
                    items(
                        rows.size,
                        LazyItemsKey({ it.entry.id }, rows),
                        LazyItemsContentType(LazyItemsNullContentType, rows),
                        AppRowItemContent(rows, store).content
                    )
                }
            }
        }
    }
    if (ui.blocked) {
        // One dismiss callback serves both a tap outside the dialog and the Dismiss button.
        val dismiss = CatalogScreenDismissBlocked(store)
        AlertDialog(
            onDismissRequest = dismiss,
            confirmButton = {
                TextButton(onClick = CatalogScreenOpenInstallSettings(store), content = CatalogScreenTexts.openSettingsLabel)
            },
            dismissButton = { TextButton(onClick = dismiss, content = CatalogScreenTexts.dismissLabel) },
            text = { Text("Installing apps is not allowed for DinoSoft. Allow it in settings.") }
        )
    }
}

@Composable
fun AppCard(row: AppRowState, store: StoreViewModel) {
    val context = LocalContext.current
    val entry = row.entry
    val installed = row.installedVersionCode != null
    // The value starts as null, so the card shows no image until loading finishes or when the
    // loader returns null. It reloads when the entry or the installed flag changes, so a newly
    // installed app picks up a new icon.
    val icon by produceState<ImageBitmap?>(null, entry, installed) {
        value = IconLoader.load(context, entry, installed)
    }
    Card(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            icon?.let { Image(it, contentDescription = entry.name, modifier = Modifier.size(48.dp)) }
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(entry.name, style = MaterialTheme.typography.titleMedium)
                Text(entry.category.title, style = MaterialTheme.typography.bodySmall)
                // For example, installed 1.0 with catalog 2.0 gives "Installed 1.0 · Catalog 2.0".
                // With nothing installed, the line is just "Catalog 2.0".
                Text(
                    listOfNotNull(row.installedVersionName?.let { "Installed $it" }, "Catalog ${entry.versionName}")
                        .joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall
                )
                // The bar appears only while downloadedBytes is set. The progress is done bytes
                // over the catalog size, e.g. 512 of 1024 gives 0.5.
                row.downloadedBytes?.let { done ->
                    LinearProgressIndicator(
                        progress = { done.toFloat() / entry.size },
                        modifier = Modifier.fillMaxWidth().padding(top = 4.dp)
                    )
                }
            }
            when {
                // The order of these branches matters. A running download shows Cancel even if the
                // row is also busy. Busy wins over the update state. Current and NewerThanCatalog
                // both fall to Open.
                row.downloadedBytes != null ->
                    OutlinedButton(onClick = { store.cancel(entry.id) }, content = CatalogScreenTexts.cancelLabel)
                row.busy -> Button(onClick = {}, enabled = false, content = CatalogScreenTexts.installingLabel)
                row.state == AppUpdateState.NotInstalled ->
                    Button(onClick = { store.installOrUpdate(entry) }, content = CatalogScreenTexts.installLabel)
                row.state == AppUpdateState.UpdateAvailable ->
                    Button(onClick = { store.installOrUpdate(entry) }, content = CatalogScreenTexts.updateLabel)
                else -> OutlinedButton(onClick = { store.open(entry) }, content = CatalogScreenTexts.openLabel)
            }
        }
    }
}

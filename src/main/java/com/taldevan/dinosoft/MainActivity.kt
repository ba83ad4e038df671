package com.taldevan.dinosoft

import android.Manifest
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels

class MainActivity : ComponentActivity() {

    private val store: StoreViewModel by viewModels()

    // Schedule the recurring update check and ask for notification permission.
    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate so edge-to-edge applies from the first frame.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        UpdateCheckWorker.schedule(this)
        // The result is ignored; notifications simply do not appear if the permission is denied.
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }
            .launch(Manifest.permission.POST_NOTIFICATIONS)
        setContent {
            DinoSoftTheme {
                CatalogScreen(store)
            }
        }
    }

    // Re-read installed packages; they may have changed while the activity
    // was in the background.
    override fun onResume() {
        super.onResume()
        store.reloadInstalled()
    }
}

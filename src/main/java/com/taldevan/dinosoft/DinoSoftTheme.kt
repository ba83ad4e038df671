/*
 * Supplies the Material theme for the app's Compose content and follows the system's dark setting.
 * Only the primary colour changes: a lighter green on dark schemes and a darker green on light
 * ones.
 */
package com.taldevan.dinosoft

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val Green = Color(0xFF2E7D32)
private val LightGreen = Color(0xFF81C784)

/** The app's Material theme, following the system's light or dark setting. */
@Composable
fun DinoSoftTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) {
            darkColorScheme(primary = LightGreen)
        } else {
            lightColorScheme(primary = Green)
        },
        content = content
    )
}

/*
 * Wraps content in MaterialTheme without overriding its default colours, typography or shapes.
 */
package de.calteto.kirchham.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun RadioKirchhamTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}

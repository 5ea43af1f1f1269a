/*
 * Stacks a full-width back button above the webcam page; the button only calls onBack, so what
 * leaving the screen means is up to the caller.
 */
package de.calteto.kirchham.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun WebcamScreen(onBack: () -> Unit) {
    Column(modifier = Modifier.fillMaxSize()) {
        Button(
            onClick = onBack,
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            content = WebcamScreenComposables.backToRadioButtonContent
        )

        // Placed after the button, it fills the column's remaining height.
        WebPage("https://www.sender-musterstadt.example/webcam")
    }
}
